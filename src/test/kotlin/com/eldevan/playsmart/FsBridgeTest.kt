package com.eldevan.playsmart

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.io.RandomAccessFile

@RunWith(RobolectricTestRunner::class)
class FsBridgeTest {
    private val fs by lazy { FsBridge(app, "g1") }
    private fun ok(s: String) = JSONObject(s).getBoolean("ok")
    /** A sparse file of [size] bytes in the game's folder, counted by the quota without filling the disk. */
    private fun sparse(name: String, size: Long) = File(GameStore.dataDir(app), "g1/$name").apply {
        parentFile!!.mkdirs(); RandomAccessFile(this, "rw").use { it.setLength(size) }
    }

    @Test
    fun pathsOutsideTheGamesFolderAreRefused() {
        File(GameStore.dataDir(app), "g1x").mkdirs()
        for (bad in listOf("/etc/passwd", "../g1x/a", "a/../../b", "a//b", "a/", "./a", "", "a\\b", "a\u0000b", (1..17).joinToString("/") { "d" }))
            assertFalse(bad, ok(fs.write(bad, "x")))
        assertFalse(ok(fs.list("..")))
        assertTrue(ok(fs.write("a/b/c.txt", "x")))
    }

    @Test
    fun perCallAndReadLimits() {
        val big = ByteArray((FsBridge.MAX_CALL_BYTES + 1).toInt())
        assertFalse(ok(fs.write("a.bin", String(big))))
        assertFalse(ok(fs.append("a.bin", String(big))))
        assertFalse(ok(fs.writeB64("a.bin", "A")))
        sparse("huge.bin", FsBridge.MAX_READ_BYTES + 1)
        assertFalse(ok(fs.read("huge.bin")))
    }

    @Test
    fun quotaCountsOnlyTheSizeChangeOnOverwrite() {
        sparse("fill.bin", FsBridge.QUOTA_BYTES - 5)
        assertFalse(ok(fs.write("a.txt", "123456")))
        assertTrue(ok(fs.write("a.txt", "12345")))
        assertFalse(ok(fs.append("a.txt", "x")))
        assertFalse(ok(fs.write("b.txt", "x")))
        assertTrue(ok(fs.write("a.txt", "1234")))
        assertTrue(ok(fs.write("b.txt", "x")))
        assertEquals(FsBridge.QUOTA_BYTES, JSONObject(fs.usage()).getLong("bytes"))
    }
}
