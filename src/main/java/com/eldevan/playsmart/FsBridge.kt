/*
 * Gives a game's JavaScript file access limited to its own folder under GameStore.dataDir. Every
 * path goes through resolve, and every method returns a JSON string with ok true or false. Writes
 * and appends measure the whole folder before writing so the total stays under the quota. Every
 * public method is synchronized, so calls on one instance never overlap between the quota check
 * and the write.
 */
package com.eldevan.playsmart

import android.content.Context
import android.util.Base64
import android.webkit.JavascriptInterface
import org.json.JSONObject
import java.io.File

/**
 * 给小游戏用的文件读写接口。
 *
 * 每个游戏只能读写自己的目录，路径会做检查，防止跑出这个目录；
 * 总用量受配额限制。
 */
class FsBridge(ctx: Context, gameId: String) {
    companion object {
        /**
         * The limit covers the whole game folder: 200 * 1024 * 1024 = 209,715,200 bytes.
         */
        const val QUOTA_BYTES = 200L * 1024 * 1024   // 每个游戏 200MB 上限
        const val MAX_READ_BYTES = 16L * 1024 * 1024 // 单次读取 16MB
        const val MAX_CALL_BYTES = 8L * 1024 * 1024  // 单次写入 8MB
    }

    /**
     * root is not created here. Writes create it through mkdirs, and usedBytes counts 0 while it
     * is missing.
     */
    private val root = File(GameStore.dataDir(ctx), gameId)

    /**
     * Extra pairs sit next to ok, so ok(listOf("size" to 5)) gives {"ok":true,"size":5}.
     */
    private fun ok(pairs: List<Pair<String, Any?>> = emptyList()): String =
        JSONObject().put("ok", true).also { o -> pairs.forEach { o.put(it.first, it.second) } }.toString()

    private fun err(msg: String): String =
        JSONObject().put("ok", false).put("error", msg).toString()

    /** 把游戏给的相对路径变成真实文件，并确保没钻出自己的文件夹。 */
    private fun resolve(path: String): File? {
        val cleaned = path.trim()
        if (cleaned.isEmpty() || cleaned.length > 255) return null
        if (cleaned.startsWith("/") || cleaned.contains('\\')) return null
        if (cleaned.any { it == '\u0000' }) return null
        // For example, "saves/a.json" splits into two parts. "a//b" and "a/" both produce an empty
        // part, which the loop rejects.
        val segs = cleaned.split('/')
        if (segs.size > 16) return null
        var f = root
        for (s in segs) {
            if (s.isEmpty() || s == "." || s == "..") return null
            f = File(f, s)
        }
        // The canonical path follows symlinks, so a link that points outside is rejected. Because
        // the separator is added, root itself is rejected, and so is a neighbour folder such as
        // "game1x" next to "game1".
        if (!f.canonicalPath.startsWith(root.canonicalPath + File.separator)) return null
        return f
    }

    /** 递归统计目录下所有文件的大小。 */
    private fun walkSize(f: File): Long =
        if (f.isDirectory) f.listFiles()?.sumOf { walkSize(it) } ?: 0L else f.length()

    private fun usedBytes(): Long =
        if (root.exists()) walkSize(root) else 0L

    // ===== 写入（文本 / 二进制 base64）=====

    @JavascriptInterface
    @Synchronized
    fun write(path: String, text: String): String =
        writeBytes(path, text.toByteArray(Charsets.UTF_8))

    @JavascriptInterface
    @Synchronized
    fun writeB64(path: String, b64: String): String {
        val bytes = try { Base64.decode(b64, Base64.DEFAULT) }
        catch (e: IllegalArgumentException) { return err("base64 内容不对") }
        return writeBytes(path, bytes)
    }

    private fun writeBytes(path: String, bytes: ByteArray): String {
        val f = resolve(path) ?: return err("路径不对")
        if (bytes.size > MAX_CALL_BYTES) return err("单次写入太大（上限 8MB），请用 append 分块写")
        if (f.exists() && f.isDirectory) return err("同名目录已存在")
        f.parentFile?.mkdirs()
        // Only the change in size counts. Replacing a 10-byte file with 4 bytes gives a delta of
        // -6, so a file can shrink even when the folder is over the quota.
        val delta = bytes.size - (if (f.exists()) f.length() else 0L)
        if (usedBytes() + delta > QUOTA_BYTES) return err("超出存储配额（200MB），请删除一些文件")
        // 先写临时文件再原子改名，写一半断电不会留下坏文件。
        val tmp = File(f.parentFile, f.name + ".tmp")
        return try {
            tmp.writeBytes(bytes)
            // If the first rename fails, the target is deleted and the rename tried again. If it
            // fails again, the temporary file is removed, so no .tmp file is left behind.
            if (!tmp.renameTo(f)) { f.delete(); if (!tmp.renameTo(f)) { tmp.delete(); return err("写入失败") } }
            ok(listOf("size" to bytes.size))
        } catch (e: Exception) { tmp.delete(); err("写入失败") }
    }

    @JavascriptInterface
    @Synchronized
    fun append(path: String, text: String): String =
        appendBytes(path, text.toByteArray(Charsets.UTF_8))

    @JavascriptInterface
    @Synchronized
    fun appendB64(path: String, b64: String): String {
        val bytes = try { Base64.decode(b64, Base64.DEFAULT) }
        catch (e: IllegalArgumentException) { return err("base64 内容不对") }
        return appendBytes(path, bytes)
    }

    private fun appendBytes(path: String, bytes: ByteArray): String {
        val f = resolve(path) ?: return err("路径不对")
        if (bytes.size > MAX_CALL_BYTES) return err("单次内容太大，请再分小一点")
        if (f.exists() && f.isDirectory) return err("不能往目录追加")
        f.parentFile?.mkdirs()
        // Appends add the full payload to the used bytes. The returned size is the file's total
        // length after the append, not the number of bytes added.
        if (usedBytes() + bytes.size > QUOTA_BYTES) return err("超出存储配额（200MB），请删除一些文件")
        return try {
            java.io.FileOutputStream(f, true).use { it.write(bytes) }
            ok(listOf("size" to f.length()))
        } catch (e: Exception) { err("写入失败") }
    }

    // ===== 读取（文本 / 二进制 base64）=====

    @JavascriptInterface
    @Synchronized
    fun read(path: String): String = readFile(path, asB64 = false)

    @JavascriptInterface
    @Synchronized
    fun readB64(path: String): String = readFile(path, asB64 = true)

    private fun readFile(path: String, asB64: Boolean): String {
        val f = resolve(path) ?: return err("路径不对")
        if (!f.exists()) return err("文件不存在")
        if (f.isDirectory) return err("这是目录")
        // The size is checked on disk before reading. At the 16 MB limit, base64 output is
        // 22,369,624 characters.
        if (f.length() > MAX_READ_BYTES) return err("文件太大，存储时请按小块拆分")
        return try {
            val data = if (asB64) Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)
                       else f.readText(Charsets.UTF_8)
            ok(listOf("data" to data))
        } catch (e: Exception) { err("读取失败") }
    }

    // ===== 目录 / 元信息 / 删除 / 清理 / 用量 =====

    @JavascriptInterface
    @Synchronized
    fun list(dir: String): String {
        // A blank dir means root. Before the first write root does not exist, so the result is the
        // "directory does not exist" error, not an empty list.
        val f = if (dir.trim().isEmpty()) root else resolve(dir) ?: return err("路径不对")
        if (!f.exists()) return err("目录不存在")
        if (!f.isDirectory) return err("这是文件")
        val arr = org.json.JSONArray()
        // false sorts before true, so folders come first, then entries are ordered by name.
        f.listFiles()?.sortedWith(compareBy({ !it.isDirectory }, { it.name }))?.forEach {
            arr.put(JSONObject().put("name", it.name).put("dir", it.isDirectory)
                .put("size", if (it.isDirectory) 0L else it.length()))
        }
        return ok(listOf("items" to arr))
    }

    @JavascriptInterface
    @Synchronized
    fun stat(path: String): String {
        val f = resolve(path) ?: return err("路径不对")
        if (!f.exists()) return err("文件不存在")
        // at is lastModified in milliseconds. For a folder, size is File.length of the folder
        // itself, not its contents.
        return ok(listOf("dir" to f.isDirectory, "size" to f.length(), "at" to f.lastModified()))
    }

    @JavascriptInterface
    @Synchronized
    fun delete(path: String): String {
        val f = resolve(path) ?: return err("路径不对")
        // A missing target counts as success, so deleting twice returns ok both times.
        if (!f.exists()) return ok()
        return try {
            if (f.deleteRecursively()) ok() else err("删除失败")
        } catch (e: Exception) { err("删除失败") }
    }

    @JavascriptInterface
    @Synchronized
    fun clear(): String = try {
        // root itself is removed too. The next write or append creates it again through mkdirs.
        if (root.exists()) root.deleteRecursively()
        ok()
    } catch (e: Exception) { err("清理失败") }

    @JavascriptInterface
    @Synchronized
    fun usage(): String = ok(listOf("bytes" to usedBytes(), "quota" to QUOTA_BYTES))
}
