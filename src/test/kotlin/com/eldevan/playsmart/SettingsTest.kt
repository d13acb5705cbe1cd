/*
 * Drives SettingsActivity and checks that each setting lands where the rest of the app reads it:
 * ProfileBridge, SoundCtl, PointsStore, GameStore and ParentCtl. Every test starts with the server
 * on loopback port 1 and the parent flag locked. settings() returns only after the games row
 * leaves its loading label. Image picks are answered through pick(), which replays a picker result
 * into the open activity.
 */
package com.eldevan.playsmart

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    /**
     * ParentCtl.unlocked is held in memory, not in app data, so it is reset before each test along
     * with the server address.
     */
    @Before
    fun offline() { GameStore.setServer(app, "http://127.0.0.1:1"); ParentCtl.unlocked = false }

    /**
     * Returns once the loading label is gone, or after idleUntil's limit of about 10 s.
     */
    private fun settings(): Activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { a ->
        idleUntil { findText(a.window.decorView, "加载中…  ›") == null }
    }

    /**
     * Writes a w×h PNG into the cache and wraps its file Uri in an Intent, the way a picker result
     * carries it.
     */
    private fun picture(w: Int, h: Int): Intent {
        val f = File(app.cacheDir, "pic.png")
        f.outputStream().use { Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        return Intent().setData(Uri.fromFile(f))
    }

    /** Picks [result] for the image request that the last tap made. */
    private fun pick(a: Activity, result: Intent) {
        val req = shadowOf(a).nextStartedActivityForResult
        // Confirms that the tap asked for an image through GET_CONTENT before the request is
        // answered.
        assertEquals(Intent.ACTION_GET_CONTENT, req.intent.action)
        assertEquals("image/*", req.intent.type)
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, result)
    }

    /**
     * Climbs from the label to its nearest clickable row, so a later tap searched within that row
     * hits this prize's own buttons.
     */
    private fun rowOf(root: View, text: String): View {
        var v: View = findText(root, text)!!
        while (!v.isClickable) v = v.parent as View
        return v
    }

    @Test
    fun parentPasswordComesFirst() {
        ParentCtl.setPass(app, "1234"); ParentCtl.setEnabled(app, true); ParentCtl.unlocked = false
        val wrong = settings()
        // Until the password is entered, the settings content is not shown.
        assertFalse(texts(wrong.window.decorView).contains("个人资料"))
        answer("0000")
        assertEquals("密码不对", ShadowToast.getTextOfLatestToast())
        // A wrong password finishes the activity, so a fresh one is opened for the right password.
        assertTrue(wrong.isFinishing)
        val right = settings()
        answer("1234")
        assertTrue(texts(right.window.decorView).contains("个人资料"))
        assertTrue(ParentCtl.unlocked)
    }

    @Test
    fun nameAndAvatarReachTheGamesProfile() {
        val a = settings()
        tap(a.window.decorView, "点这里填名字")
        answer("小明")
        tap(a.window.decorView, "🙂")
        // A 512×256 PNG goes in, and the profile carries it as a JPEG data URL.
        pick(a, picture(512, 256))
        assertEquals("头像已更新", ShadowToast.getTextOfLatestToast())
        val p = JSONObject(ProfileBridge(app).profile())
        assertEquals("小明", p.getString("name"))
        assertTrue(p.getString("avatar").startsWith("data:image/jpeg;base64,"))
    }

    @Test
    fun soundSwitchesSetSoundCtl() {
        // Tapping the sound-effects row turns only the effects off; music stays on.
        tap(settings().window.decorView, "音效")
        assertFalse(SoundCtl.sfx(app))
        assertTrue(SoundCtl.music(app))
    }

    @Test
    fun prizesAndDrawCostReachThePointsScreen() {
        val a = settings()
        tap(a.window.decorView, "每次抽奖消耗")
        answer("8")
        tap(a.window.decorView, "＋ 添加奖品")
        // An empty name is refused with a toast and adds nothing.
        answer("")
        assertEquals("奖品名字不能为空", ShadowToast.getTextOfLatestToast())
        tap(a.window.decorView, "＋ 添加奖品")
        // The fields fill in order: name, emoji, weight, cost. A prize added here has its
        // real-reward flag set.
        answer("冰淇淋", "🍦", "3", "50")
        val added = PointsStore.prizes(app).last()
        assertEquals(listOf("冰淇淋", "🍦", 3, 50, true), listOf(added.name, added.emoji, added.weight, added.cost, added.isRealReward))
        tap(a.window.decorView, "冰淇淋")
        answer("大冰淇淋")
        // Editing keeps the id, so the rename updates the prize in place.
        assertEquals(added.id, PointsStore.prizes(app).single { it.name == "大冰淇淋" }.id)

        tap(rowOf(a.window.decorView, "大冰淇淋"), "图片")
        pick(a, picture(600, 300))
        val img = PointsStore.prizes(app).single { it.id == added.id }.img
        val saved = BitmapFactory.decodeFile(File(app.getDir("points", 0), "img/$img").path)
        // The 600×300 picture is stored as 256×256 under the img folder of the points directory.
        assertEquals(listOf(256, 256), listOf(saved.width, saved.height))

        val points = Robolectric.buildActivity(PointsActivity::class.java).setup().get().window.decorView
        // A newly built PointsActivity reads the same store, so it shows the renamed prize and the
        // draw cost of 8 set above.
        assertTrue(texts(points).containsAll(listOf("大冰淇淋", "抽奖\n-8分")))

        tap(rowOf(a.window.decorView, "大冰淇淋"), "删除")
        answer()
        assertTrue(PointsStore.prizes(app).none { it.id == added.id })
    }

    @Test
    fun serverAddressIsTheOneGameStoreCalls() {
        val a = settings()
        tap(a.window.decorView, "http://127.0.0.1:1")
        // A blank address is refused.
        answer(" ")
        assertEquals("地址不能为空", ShadowToast.getTextOfLatestToast())
        tap(a.window.decorView, "http://127.0.0.1:1")
        answer(StandIn.url + "/")
        // The trailing slash is dropped before the address is stored.
        assertEquals(StandIn.url, GameStore.server(app))
        // The games row reloads from the new server and counts three addable games.
        idleUntil { findText(a.window.decorView, "3 个可添加  ›") != null }
        assertTrue(texts(a.window.decorView).contains("3 个可添加  ›"))
    }

    @Test
    fun gamesSectionOpensManagementAndImportsAPageThatPlaysFromTheDesktop() {
        val a = settings()
        tap(a.window.decorView, "🗂 游戏管理")
        assertEquals(GamesManageActivity::class.java.name, shadowOf(a).nextStartedActivity.component?.className)
        tap(a.window.decorView, "📄 导入本地 HTML")
        // A blank HTML field is refused even when a name is given.
        answer("我的游戏", "🐱", "", " ")
        assertEquals("名字和 HTML 都要填", ShadowToast.getTextOfLatestToast())
        tap(a.window.decorView, "📄 导入本地 HTML")
        answer("我的游戏", "🐱", "自己做的", "<p>hi</p>")
        val g = GameStore.installed(app).single()
        assertEquals(listOf("我的游戏", "🐱", "自己做的"), listOf(g.name, g.emoji, g.desc))

        tap(Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView, "我的游戏")
        val play = shadowOf(app).nextStartedActivity
        val game = Robolectric.buildActivity(GameActivity::class.java, play).setup().get()
        // The game's WebView is the first child of the content view, and its loaded data must be
        // the imported HTML unchanged.
        val web = game.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.webkit.WebView
        assertEquals("<p>hi</p>", shadowOf(web).lastLoadDataWithBaseURL.data)
    }

    @Test
    fun parentModeSetsTheDailyLimitResetsAndSwitchesOff() {
        val a = settings()
        tap(a.window.decorView, "🔒 开启家长模式")
        // The new password is typed twice.
        answer("1234", "1234")
        assertTrue(ParentCtl.enabled(app))
        tap(a.window.decorView, "每日可玩时长")
        answer("1")
        assertEquals(1, ParentCtl.remainingMinutes(app))
        // One minute played uses up the whole one-minute limit.
        ParentCtl.addPlayedMs(app, 60_000)
        assertTrue(ParentCtl.timeUp(app))
        tap(a.window.decorView, "重置今日用时")
        assertFalse(ParentCtl.timeUp(app))
        tap(a.window.decorView, "关闭家长模式")
        // Switching off asks for confirmation and also clears the password, so 1234 no longer
        // verifies.
        answer()
        assertFalse(ParentCtl.enabled(app))
        assertFalse(ParentCtl.verifyPass(app, "1234"))
        assertTrue(texts(a.window.decorView).contains("🔒 开启家长模式"))
    }
}
