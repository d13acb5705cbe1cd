package com.eldevan.playsmart

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {
    private fun game(id: String, url: String? = null): ActivityController<GameActivity> =
        Robolectric.buildActivity(GameActivity::class.java, Intent(app, GameActivity::class.java)
            .putExtra("id", id).putExtra("name", "游戏").apply { if (url != null) putExtra("url", url) }).setup()

    private fun web(a: GameActivity) = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    private fun bridge(a: GameActivity, name: String) = shadowOf(web(a)).getJavascriptInterface(name)
    private fun json(s: String) = JSONObject(s)

    @Test
    fun htmlGameLoadsItsSavedPageOnTheServerBaseAndUrlGameItsAddress() {
        GameStore.setServer(app, StandIn.url)
        GameStore.install(app, Game("guess", "html", "猜数字", "🔢", "", 1, null, null))
        val page = shadowOf(web(game("guess").get())).lastLoadDataWithBaseURL
        assertEquals(StandIn.url + "/", page.baseUrl)
        assertTrue(page.data.contains("<title>猜数字</title>"))
        val clock = game("clock", "http://127.0.0.1:9/clock").get()
        assertEquals("http://127.0.0.1:9/clock", shadowOf(web(clock)).lastLoadedUrl)
        // An outside page gets none of the native bridges.
        listOf("NativeTTS", "NativeHub", "NativeFS", "NativePoints").forEach { assertNull(bridge(clock, it)) }
    }

    @Test
    fun playTimeAddsUpAndTheGameClosesWhenTheLimitIsReached() {
        ParentCtl.setPass(app, "1234"); ParentCtl.setEnabled(app, true); ParentCtl.setLimitMinutes(app, 1)
        val looper = shadowOf(Looper.getMainLooper())
        val c = game("g")
        looper.idleFor(Duration.ofSeconds(10))
        c.pause()
        assertEquals(10L, ParentCtl.playedMs(app) / 1000)
        c.resume()
        looper.idleFor(Duration.ofSeconds(30))
        assertEquals(40L, ParentCtl.playedMs(app) / 1000)
        assertFalse(c.get().isFinishing)
        looper.idleFor(Duration.ofSeconds(30))
        assertTrue(c.get().isFinishing)
        assertEquals("今天的时间用完啦，明天再来～", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesBackInTheWebViewElseAsksBeforeLeaving() {
        val a = game("g").get()
        shadowOf(web(a)).setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, shadowOf(web(a)).goBackInvocations)
        shadowOf(web(a)).setCanGoBack(false)
        a.onBackPressed()
        assertEquals("退出游戏？", shadowOf(dialog()).title)
        answer(button = DialogInterface.BUTTON_NEGATIVE)
        assertTrue(a.isFinishing)
    }

    @Test
    fun nativeFsKeepsFilesInTheGamesOwnFolder() {
        val fs = bridge(game("g1").get(), "NativeFS") as FsBridge
        assertEquals(5, json(fs.write("save/a.txt", "hello")).getInt("size"))
        assertEquals(7, json(fs.append("save/a.txt", "!!")).getInt("size"))
        assertEquals("hello!!", json(fs.read("save/a.txt")).getString("data"))
        assertTrue(json(fs.writeB64("b.bin", "AAEC")).getBoolean("ok"))
        assertEquals("AAEC", json(fs.readB64("b.bin")).getString("data"))
        assertEquals(listOf("save", "b.bin"), json(fs.list("")).getJSONArray("items").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("name") } })
        assertTrue(json(fs.stat("save")).getBoolean("dir"))
        assertEquals(10L, json(fs.usage()).getLong("bytes"))
        assertTrue(java.io.File(GameStore.dataDir(app), "g1/save/a.txt").exists())
        assertFalse(json(fs.read("../g2/a.txt")).getBoolean("ok"))
        assertTrue(json(fs.delete("save")).getBoolean("ok"))
        assertFalse(json(fs.stat("save/a.txt")).getBoolean("ok"))
        assertTrue(json(fs.clear()).getBoolean("ok"))
        assertEquals(0L, json(fs.usage()).getLong("bytes"))
    }

    @Test
    fun nativePointsAddsConsumesAndTellsTheBalance() {
        val pts = bridge(game("g").get(), "NativePoints") as PointsBridge
        assertEquals(30, json(pts.add(30, "")).getInt("balance"))
        assertFalse(json(pts.add(1000, "")).getBoolean("ok"))
        assertEquals(20, json(pts.consume(10, "道具")).getInt("balance"))
        assertFalse(json(pts.consume(21, "")).getBoolean("ok"))
        val b = json(pts.balance())
        assertEquals(listOf(20, 30, 10), listOf(b.getInt("balance"), b.getInt("earned"), b.getInt("spent")))
    }

    @Test
    fun nativeHubGivesTheProfile() {
        Profile.setName(app, "  小明  ")
        val p = json((bridge(game("g").get(), "NativeHub") as ProfileBridge).profile())
        assertEquals("小明", p.getString("name"))
        assertEquals("", p.getString("avatar"))
    }

    @Test
    fun nativeTtsSpeaksTextAskedBeforeTheEngineStartedOnceItDoes() {
        val tts = bridge(game("g").get(), "NativeTTS") as TtsBridge
        tts.speak("你好")
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(engine).onInitListener.onInit(TextToSpeech.SUCCESS)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("你好", shadowOf(engine).lastSpokenText)
        tts.speak("再见")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("再见", shadowOf(engine).lastSpokenText)
    }
}
