/*
 * Holds one game's listing data; path and url may be null, and downloads defaults to 0.
 */
package com.eldevan.playsmart

data class Game(
    val id: String,
    val type: String,      // 游戏类型
    val name: String,
    val emoji: String,
    val desc: String,
    val version: Int,
    val path: String?,     // 游戏文件夹路径，可为空
    val url: String?,      // 游戏网址，可为空
    val downloads: Int = 0
)
