package com.eldevan.playsmart

import android.content.Context
import android.webkit.JavascriptInterface

import org.json.JSONException
import org.json.JSONObject

/**
 * JS-readable player profile: name from SharedPreferences, avatar from
 * filesDir, exposed over the bridge.
 *
 * Returns JSON: {"name":"…","avatar":"data:image/jpeg;base64,…" (or "")}.
 */
class ProfileBridge(private val ctx: Context) {
    /**
     * Callable from the page's JavaScript, on the WebView's bridge thread rather than the main
     * thread.
     */
    @JavascriptInterface
    @Throws(JSONException::class)
    fun profile(): String {
        val o = JSONObject()
        o.put("name", Profile.name(ctx))
        // Always a string, so JS sees "" instead of null when there is no avatar.
        o.put("avatar", Profile.avatarDataUrl(ctx) ?: "")
        return o.toString()
    }
}
