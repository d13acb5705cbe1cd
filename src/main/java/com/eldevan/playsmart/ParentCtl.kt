/*
 * Keeps the parent switch, a SHA-256 hex hash of the passcode, the daily minute cap, the
 * played-time total and its date in the "parent" SharedPreferences, plus a per-process unlocked
 * flag. Every read or add of played time first runs rollover, so a new local date zeroes the total
 * before it is used. remainingMinutes uses the switch, the cap and that total, and timeUp reads
 * remainingMinutes.
 */
package com.eldevan.playsmart

import android.content.Context
import android.content.SharedPreferences

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 家长控制：口令 + 每日游戏时长上限 + 控制开关。本机存 SP（口令 SHA-256 后存）。
 *  - 关闭控制时重置会话解锁态并清除口令，下次再开需重设
 *  - 时长：每天累计游玩时长，与上限比较得出剩余分钟
 *  - 用量跨天自动清零（按设备本地日期） */
object ParentCtl {
    private const val PREF = "parent"
    // 会话内是否已通过口令校验
    var unlocked = false

    private fun p(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    // 开关
    fun enabled(ctx: Context) = p(ctx).getBoolean("enabled", false)
    fun setEnabled(ctx: Context, v: Boolean) {
        p(ctx).edit().putBoolean("enabled", v).apply()
        // 关闭控制 → 重置解锁态并清除口令
        if (!v) { unlocked = false; p(ctx).edit().remove("pass").apply() }
    }

    // 口令（SHA-256 存，不存明文）
    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
            .joinToString("") { "%02x".format(it) }
    // 设口令后会话内直接解禁
    fun setPass(ctx: Context, new: String) {
        // String.toByteArray() encodes as UTF-8, so the same passcode always hashes to the same
        // lowercase hex string that verifyPass compares against.
        p(ctx).edit().putString("pass", sha256(new)).apply(); unlocked = true
    }
    fun verifyPass(ctx: Context, input: String) = p(ctx).getString("pass", "") == sha256(input)

    // 每日可玩时长（分钟；0=不限）
    fun limitMinutes(ctx: Context) = p(ctx).getInt("limitMin", 0)
    fun setLimitMinutes(ctx: Context, m: Int) = p(ctx).edit().putInt("limitMin", m).apply()
    /**
     * A cap of 0 or less counts as no limit, even with the switch on.
     */
    fun limitActive(ctx: Context) = enabled(ctx) && limitMinutes(ctx) > 0

    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .format(Date())
    private fun rollover(ctx: Context) {   // 跨天清零
        val pr = p(ctx)
        // The date is stored as a yyyy-MM-dd string in the device time zone, so any change of
        // date, forward or back, resets the total.
        if (pr.getString("date", "") != today()) pr.edit().putString("date", today()).putLong("playedMs", 0L).apply()
    }
    fun playedMs(ctx: Context): Long { rollover(ctx); return p(ctx).getLong("playedMs", 0L) }
    fun addPlayedMs(ctx: Context, ms: Long) {
        rollover(ctx); val pr = p(ctx)
        // This is a read-modify-write on the stored total, and ms is added as given.
        pr.edit().putLong("playedMs", pr.getLong("playedMs", 0L) + ms).apply()
    }
    /**
     * Only the total is cleared, and the stored date is left as it is.
     */
    fun resetToday(ctx: Context) = p(ctx).edit().putLong("playedMs", 0L).apply()

    fun remainingMinutes(ctx: Context): Int? =   // null=不限；否则今日剩余分钟
        if (!limitActive(ctx)) null else (((limitMinutes(ctx) * 60000L - playedMs(ctx) + 59999L) / 60000L).toInt()).coerceAtLeast(0)
    /**
     * With no active limit, the result is null and time is never up.
     */
    fun timeUp(ctx: Context): Boolean = remainingMinutes(ctx)?.let { it <= 0 } ?: false
}
