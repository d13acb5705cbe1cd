package com.eldevan.playsmart

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class GameStoreTest {
    private fun catalogue() = GameStore.fetchList(app).games.associateBy { it.id }

    @Test
    fun installsUrlAndHtmlGamesAndUninstallClearsTheirFiles() {
        GameStore.setServer(app, StandIn.url)
        val cat = catalogue()
        assertTrue(GameStore.install(app, cat.getValue("guess")))
        assertTrue(GameStore.install(app, cat.getValue("clock")))
        assertFalse(GameStore.install(app, cat.getValue("guess").copy(id = "nope")))
        assertTrue(GameStore.localGameFile(app, "guess").readText().contains("NativeFS.append"))
        assertFalse(GameStore.localGameFile(app, "clock").exists())
        assertEquals(StandIn.url + "/games/clock.html", GameStore.installed(app).single { it.id == "clock" }.url)
        FsBridge(app, "guess").write("save.txt", "1")
        GameStore.uninstall(app, "guess")
        assertFalse(GameStore.localGameFile(app, "guess").exists())
        assertFalse(File(GameStore.dataDir(app), "guess").exists())
        assertEquals(listOf("clock"), GameStore.installed(app).map { it.id })
    }

    @Test
    fun installedListFillsInDefaults() {
        File(app.getDir("games", 0), "installed.json").writeText("""[{"id":"a","name":"A"}]""")
        val g = GameStore.installed(app).single()
        assertEquals(listOf("html", "🎮", "", 1, 0), listOf(g.type, g.emoji, g.desc, g.version, g.downloads))
        assertNull(g.path); assertNull(g.url)
    }

    @Test
    fun unreachableServerIsNetworkAndAFailedAnswerIsServer() {
        GameStore.setServer(app, "http://127.0.0.1:1")
        assertEquals(GameStore.FetchResult.NETWORK, GameStore.fetchList(app).state)
        val copy = Files.createTempDirectory("stand-in").toFile()
        File("stubs/game-server").copyRecursively(copy)
        File(copy, "catalog.json").writeText("not json")
        GameStore.setServer(app, StandIn.start(copy))
        assertEquals(GameStore.FetchResult.SERVER, GameStore.fetchList(app).state)
    }

    @Test
    fun standInCountsADownloadOncePerDevice() {
        GameStore.setServer(app, StandIn.url)
        val before = catalogue().getValue("math").downloads
        repeat(2) { GameStore.install(app, catalogue().getValue("math")) }
        assertEquals(before + 1, catalogue().getValue("math").downloads)
        app.getSharedPreferences("device", 0).edit().clear().commit()
        GameStore.install(app, catalogue().getValue("math"))
        assertEquals(before + 2, catalogue().getValue("math").downloads)
    }
}
