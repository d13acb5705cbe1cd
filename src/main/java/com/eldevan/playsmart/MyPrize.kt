package com.eldevan.playsmart

/** 家里真奖品（奖品库）。 */
data class MyPrize(val id: Long, val name: String, val emoji: String,
                   val ts: Long, val source: String, val redeemed: Boolean, val img: String = "")// img：自定义奖品图，空则用 emoji
