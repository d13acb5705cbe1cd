package com.eldevan.playsmart

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.gridlayout.widget.GridLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DesktopTest {
    private fun urlGame(id: String) = Game(id, "url", "网页$id", "🌐", "", 1, null, "http://127.0.0.1:9/$id")
    private fun desktop() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun showsTheHintWhenEmptyAndInstalledGamesFourToARow() {
        assertEquals(View.VISIBLE, desktop().findViewById<View>(R.id.mineEmpty).visibility)
        (1..5).forEach { GameStore.install(app, urlGame("u$it")) }
        val main = desktop()
        assertEquals(View.GONE, main.findViewById<View>(R.id.mineEmpty).visibility)
        val grid = main.findViewById<GridLayout>(R.id.gridMine)
        assertEquals(2, grid.childCount)
        assertEquals(listOf(4, 4), (0..1).map { (grid.getChildAt(it) as ViewGroup).childCount })
        assertEquals(listOf("🌐", "网页u1", "🌐", "网页u2", "🌐", "网页u3", "🌐", "网页u4"), texts(grid.getChildAt(0)))
    }

    @Test
    fun tapOpensTheGameAndTimeUpDimsAndRefuses() {
        GameStore.install(app, urlGame("u1"))
        tap(desktop().window.decorView, "网页u1")
        val started = shadowOf(app).nextStartedActivity
        assertEquals(GameActivity::class.java.name, started.component?.className)
        assertEquals("u1", started.getStringExtra("id"))
        assertEquals("http://127.0.0.1:9/u1", started.getStringExtra("url"))

        ParentCtl.setPass(app, "1234"); ParentCtl.setEnabled(app, true); ParentCtl.setLimitMinutes(app, 1)
        ParentCtl.addPlayedMs(app, 60_000)
        val root = desktop().window.decorView
        assertEquals(0.45f, findText(root, "网页u1")!!.alpha)
        tap(root, "网页u1")
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("今天的时间已用完，明天再来～", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun htmlGameWithoutItsFileIsRefused() {
        GameStore.setServer(app, StandIn.url)
        GameStore.install(app, Game("guess", "html", "猜数字", "🔢", "", 1, null, null))
        GameStore.localGameFile(app, "guess").delete()
        tap(desktop().window.decorView, "猜数字")
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("本地文件丢失，请长按图标更新", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun newerServerVersionShowsTheBadgeAndATapInstallsIt() {
        GameStore.setServer(app, StandIn.url)
        GameStore.install(app, Game("math", "html", "口算小达人", "🧮", "", 1, null, null))
        val root = desktop().window.decorView
        idleUntil { findText(root, "↻\n更新") != null }
        tap(root, "口算小达人")
        idleUntil { GameStore.installed(app).single().version == 2 }
        assertEquals(2, GameStore.installed(app).single().version)
        idleUntil { findText(root, "↻\n更新") == null }
        assertNull(findText(root, "↻\n更新"))
    }

    @Test
    fun shareCopiesTheAddressAndOpensAChooser() {
        GameStore.setServer(app, "http://127.0.0.1:8765")
        val main = desktop()
        main.findViewById<ImageButton>(R.id.btnShare).performClick()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("http://127.0.0.1:8765", clip.getItemAt(0).text)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("http://127.0.0.1:8765"))
    }

    @Test
    fun buttonsAndLongPressOpenTheirScreens() {
        GameStore.install(app, urlGame("u1"))
        val main = desktop()
        main.findViewById<ImageButton>(R.id.btnPoints).performClick()
        assertEquals(PointsActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        main.findViewById<ImageButton>(R.id.btnSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        tap(main.window.decorView, "网页u1", long = true)
        assertEquals(SettingsActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }
}
