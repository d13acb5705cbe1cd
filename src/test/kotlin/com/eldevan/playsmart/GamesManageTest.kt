/*
 * Drives GamesManageActivity under Robolectric against the local game server that StandIn starts.
 * It covers the installed list, the catalogue, and the update, download and delete actions. Each
 * step taps a label, then polls with idleUntil because the work finishes off the main thread, and
 * the results are read back from GameStore. The second test points at loopback port 1 and waits
 * for the connection error line.
 */
package com.eldevan.playsmart

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GamesManageTest {
    private fun screen() = Robolectric.buildActivity(GamesManageActivity::class.java).setup().get().window.decorView

    @Test
    fun listsInstalledAndCatalogueGamesAndUpdatesDownloadsAndDeletes() {
        GameStore.setServer(app, StandIn.url)
        // Version 1 is installed so that the catalogue's v2 of the same id shows up as an update.
        GameStore.install(app, Game("math", "html", "口算小达人", "🧮", "", 1, null, null))
        val root = screen()
        idleUntil { findText(root, "↻ 更新") != null }
        val shown = texts(root)
        assertTrue(shown.containsAll(listOf("已下载 · 1", "口算小达人", "可更新到 v2", "删除", "游戏库 · 未下载", "猜数字", "认钟表")))
        assertEquals(2, shown.count { it == "⬇ 下载" })

        tap(root, "↻ 更新")
        idleUntil { findText(root, "↻ 已最新") != null }
        assertEquals(2, GameStore.installed(app).single().version)

        tap(root, "⬇ 下载")
        idleUntil { findText(root, "已下载 · 2") != null }
        assertEquals(listOf("math", "guess"), GameStore.installed(app).map { it.id })

        tap(root, "删除")
        answer()
        idleUntil { findText(root, "已下载 · 1") != null }
        assertEquals(listOf("guess"), GameStore.installed(app).map { it.id })
    }

    @Test
    fun unreachableServerGetsAClearMessage() {
        GameStore.setServer(app, "http://127.0.0.1:1")
        val root = screen()
        idleUntil { findText(root, "游戏库 · 未下载") != null }
        assertTrue(texts(root).any { it.startsWith("连不上服务器：http://127.0.0.1:1") })
    }
}
