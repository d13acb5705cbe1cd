/*
 * Gives a WebView page three calls: add, consume and balance. Each returns a JSON string with ok
 * and either balance or error. add and consume pass through to PointsStore, and a null result
 * becomes an error message. On success, a toast is posted through a main-looper Handler, because
 * JavascriptInterface methods run off the UI thread.
 */
package com.eldevan.playsmart

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.widget.Toast

import org.json.JSONObject

class PointsBridge(ctx: Context) {
    /**
     * The application context is used for both storage and toasts.
     */
    private val appCtx = ctx.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private fun ok(balance: Int): String = JSONObject().put("ok", true).put("balance", balance).toString()
    private fun err(msg: String): String = JSONObject().put("ok", false).put("error", msg).toString()
    private fun toast(text: String) { main.post { Toast.makeText(appCtx, text, Toast.LENGTH_SHORT).show() } }
    @JavascriptInterface
    fun add(points: Int, reason: String): String {
        // A blank reason falls back to a default label.
        val result = PointsStore.earn(appCtx, points, reason.ifBlank { "游戏奖励" })
        return if (result == null) err("单次积分数要在 1~999 之间") else { toast("+${points} 积分 🎉"); ok(result) }
    }
    @JavascriptInterface
    fun consume(points: Int, reason: String): String {
        val result = PointsStore.spend(appCtx, points, reason.ifBlank { "游戏消耗" })
        return if (result == null) err("积分不足") else { toast("${points} 积分已用于兑换"); ok(result) }
    }
    @JavascriptInterface
    fun balance(): String = PointsStore.state(appCtx).let {
        JSONObject().put("ok", true).put("balance", it.balance).put("earned", it.earned).put("spent", it.spent).toString()
    }
}
