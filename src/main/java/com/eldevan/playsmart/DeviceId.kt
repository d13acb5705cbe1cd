/*
 * Returns an ID that stays the same across calls: the first call picks ANDROID_ID or a random
 * value and saves it in private preferences, and every later call returns the saved value.
 */
package com.eldevan.playsmart

import android.content.Context
import java.util.UUID

/** 匿名设备标识：优先用 ANDROID_ID，太短或取不到就生成随机 ID，并保存下来重复使用。 */
object DeviceId {
    private const val PREF = "device"
    private const val KEY = "did"

    fun get(ctx: Context): String {
        val sp = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        sp.getString(KEY, null)?.let { return it }
        val androidId = try {
            android.provider.Settings.Secure.getString(
                ctx.contentResolver, android.provider.Settings.Secure.ANDROID_ID
            )
        } catch (e: Exception) { null }
        // ANDROID_ID is used only if it is at least 8 characters; otherwise a UUID with its four
        // dashes removed is exactly 32 hex characters, so take(32) keeps all of it.
        val id = if (androidId.isNullOrEmpty() || androidId.length < 8)
            UUID.randomUUID().toString().replace("-", "").take(32)
        else androidId
        sp.edit().putString(KEY, id).apply()
        return id
    }
}
