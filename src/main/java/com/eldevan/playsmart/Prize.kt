package com.eldevan.playsmart

/**
 * Weight is the relative draw chance. Values below 1 are read back as 1.
 */
data class Prize(
    val id: Long, val name: String, val emoji: String, val weight: Int, val isRealReward: Boolean,
    /** 0 = 抽奖专属(不能兑换) ;>0 = 可用积分兑换(同时参与抽奖池) */
    val cost: Int,
    /** 图片文件名（存在 points 目录的 img 子目录里） */
    val img: String = "")
