/*
 * Each getter and setter reopens the private preferences through prefs(), so the object keeps no
 * state of its own and every read sees whatever any caller last wrote.
 */
package com.eldevan.playsmart

import android.content.Context
import android.content.SharedPreferences

/**
 * Sound settings (music / sfx / voice) toggles, stored in the "sound" prefs;
 * each defaults to on.
 */
object SoundCtl {
    private const val PREF = "sound"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE)

    fun music(ctx: Context) = prefs(ctx).getBoolean("music", true)
    /**
     * apply() updates the in-memory copy at once and writes to disk in the background, so a read
     * right after this returns the new value.
     */
    fun setMusic(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean("music", v).apply()
    }

    fun sfx(ctx: Context) = prefs(ctx).getBoolean("sfx", true)
    fun setSfx(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean("sfx", v).apply()
    }

    fun voice(ctx: Context) = prefs(ctx).getBoolean("voice", true)
    fun setVoice(ctx: Context, v: Boolean) {
        prefs(ctx).edit().putBoolean("voice", v).apply()
    }
}
