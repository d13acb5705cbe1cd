/*
 * Hosts one game in a full-screen WebView and meters how long it stays on screen. onCreate picks
 * the page from the intent extras: a url extra is loaded directly, otherwise the locally saved
 * HTML for the id is shown and four native bridges are exposed to it. While the activity is
 * resumed, a 30-second tick adds elapsed time through ParentCtl and closes the game once
 * ParentCtl.timeUp reports true. onPause flushes the remaining time and stops the tick, and the
 * back key walks WebView history before asking to quit.
 */
package com.eldevan.playsmart

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast

class GameActivity : Activity() {
    private lateinit var gameWeb: WebView
    /**
     * Zero until the first onResume, so accumulate does nothing before then; afterwards it marks
     * the start of the span not yet counted.
     */
    private var resumedAt = 0L                 // 本次进入游戏的时刻
    private val handler = Handler(Looper.getMainLooper())
    private val tick = object : Runnable {
        override fun run() {
            // 每 30 秒累计一次用时：到点就提示并退出游戏
            accumulate()
            if (ParentCtl.timeUp(this@GameActivity)) {
                Toast.makeText(this@GameActivity, "今天的时间用完啦，明天再来～", Toast.LENGTH_LONG).show()
                finish()
                return
            }
            // Reschedules itself, so the tick keeps running until time is up or onPause removes
            // it.
            handler.postDelayed(this, 30_000)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without an id there is no game to load, so the activity closes at once.
        val id = intent.getStringExtra("id") ?: return finish()
        val url = intent.getStringExtra("url")
        val name = intent.getStringExtra("name") ?: ""

        gameWeb = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = true
            settings.allowFileAccessFromFileURLs = true
            settings.allowUniversalAccessFromFileURLs = true
            settings.mediaPlaybackRequiresUserGesture = false
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.textZoom = 100        // 忽略系统"大字号"缩放，避免游戏排版错乱
            // 原生接口只给本地 HTML 游戏；外部网页拿不到
            if (url == null) {
                // The TTS bridge is also kept in a field so onDestroy can shut it down.
                addJavascriptInterface(TtsBridge(this@GameActivity).also { ttsBridge = it }, "NativeTTS")
                addJavascriptInterface(ProfileBridge(this@GameActivity), "NativeHub")
                addJavascriptInterface(FsBridge(this@GameActivity, id), "NativeFS")
                addJavascriptInterface(PointsBridge(this@GameActivity), "NativePoints")
            }
            overScrollMode = View.OVER_SCROLL_NEVER   // 去掉边缘发光
        }
        setContentView(gameWeb)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        actionBar?.hide()
        title = name

        if (url != null) {
            // 外部网页游戏：直接 webview 加载
            gameWeb.loadUrl(url)
        } else {
            // 本地 HTML 游戏：读本地文件，以服务器地址为 base 解析相对资源；
            // 读取失败时直接加载本地文件
            val f = GameStore.localGameFile(this, id)
            // Using the server address plus a slash as base URL lets relative paths in the saved
            // page resolve against the server; if the file cannot be read, the page is loaded from
            // its file path instead.
            try { gameWeb.loadDataWithBaseURL(GameStore.server(this) + "/", f.readText(), "text/html", "utf-8", null) }
            catch (e: Exception) { gameWeb.loadUrl("file://" + f.absolutePath) }
        }
    }

    override fun onResume() {
        super.onResume()
        resumedAt = SystemClock.elapsedRealtime()
        handler.postDelayed(tick, 30_000)
    }
    override fun onPause() { accumulate(); handler.removeCallbacks(tick); super.onPause() }
    private var ttsBridge: TtsBridge? = null
    override fun onDestroy() { ttsBridge?.shutdown(); ttsBridge = null; super.onDestroy() }
    /**
     * Adds the time since resumedAt and moves resumedAt to now, so repeated calls never count the
     * same span twice; resumed at 1000 ms and ticked at 31000 ms, it adds 30000 and the next call
     * counts from 31000.
     */
    private fun accumulate() {
        if (resumedAt > 0) {
            val now = SystemClock.elapsedRealtime()
            ParentCtl.addPlayedMs(this, now - resumedAt)
            resumedAt = now
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // WebView 有历史记录时优先后退，否则确认是否退出
        if (gameWeb.canGoBack()) { gameWeb.goBack(); return }
        AlertDialog.Builder(this)
            .setTitle("退出游戏？").setMessage("正在玩的游戏会中断哦")
            .setPositiveButton("继续玩", null)
            .setNegativeButton("退出") { _, _ -> finish() }
            .show()
    }
}
