/*
 * Keeps the game server address and the list of installed games, and fetches game pages from that
 * server. Every server call goes through post, which sends a JSON action to the server's /api path
 * with a device id header and parses the JSON reply. The installed list is a JSON array in
 * installed.json that saveInstalled rewrites whole and parseList reads back. Each game's page
 * lives at pkg/<id>/index.html and its settings in settings_<id>.json. uninstall removes a game's
 * page, its data directory and its list entry.
 */
package com.eldevan.playsmart

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * 服务器地址与本地已安装游戏表。
 * 安装 = 通过 /api 的 getHtml 把托管网页内容拉到本地 pkg/<id>/index.html 另存。
 */
object GameStore {
    /**
     * Falls back to the built-in address when nothing has been saved.
     */
    fun server(ctx: Context) = ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE).getString("server", "http://games.example")!!
    fun setServer(ctx: Context, v: String) =
        ctx.getSharedPreferences("cfg", Context.MODE_PRIVATE).edit().putString("server", v.trim().trimEnd('/')).apply()

    private fun rootDir(ctx: Context) = ctx.getDir("games", Context.MODE_PRIVATE)
    private fun pkgDir(ctx: Context) = File(rootDir(ctx), "pkg")       // 下载的游戏包
    /** 游戏本地存储目录；卸载时随游戏一起清除 */
    fun dataDir(ctx: Context) = File(rootDir(ctx), "data")
    private fun installedFile(ctx: Context) = File(rootDir(ctx), "installed.json")

    fun localGameFile(ctx: Context, id: String): File = File(File(pkgDir(ctx), id), "index.html")

    // ---- 本地已安装列表 ----
    fun installed(ctx: Context): List<Game> {
        val f = installedFile(ctx)
        if (!f.exists()) return emptyList()
        // A missing file and an unparseable file both yield an empty list rather than an error.
        return try { parseList(f.readText()) } catch (e: Exception) { emptyList() }
    }
    private fun saveInstalled(ctx: Context, list: List<Game>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().apply {
                put("id", it.id); put("type", it.type); put("name", it.name); put("emoji", it.emoji)
                put("desc", it.desc); put("version", it.version); put("downloads", it.downloads)
                // path and url are written only when set; parseList checks has() so that they come
                // back as null.
                it.path?.let { p -> put("path", p) }; it.url?.let { u -> put("url", u) }
            })
        }
        installedFile(ctx).writeText(arr.toString())
    }

    private fun parseList(s: String): List<Game> {
        val arr = JSONArray(s)
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            // Only id and name are required; the other fields default to html type, the 🎮 emoji,
            // an empty desc, version 1 and 0 downloads.
            Game(o.getString("id"), o.optString("type", "html"), o.getString("name"),
                o.optString("emoji", "🎮"), o.optString("desc", ""), o.optInt("version", 1),
                path = if (o.has("path")) o.getString("path") else null,
                url = if (o.has("url")) o.getString("url") else null,
                downloads = o.optInt("downloads", 0))
        }
    }

    // 请求带上设备 ID（X-Device-Id）
    private fun post(ctx: Context, body: JSONObject): JSONObject {
        val c = URL("${server(ctx)}/api").openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.connectTimeout = 5000; c.readTimeout = 20000
        c.doOutput = true; c.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        c.setRequestProperty("X-Device-Id", DeviceId.get(ctx))
        val r = try {
            c.outputStream.use { it.write(body.toString().toByteArray()) }
            // An HTTP status of 400 or above makes inputStream throw, which fetchList reports as
            // NETWORK and install as false.
            c.inputStream.bufferedReader().use { it.readText() }
        } finally { c.disconnect() }
        return JSONObject(r)
    }

    class FetchResult(val state: Int, val games: List<Game> = emptyList()) {
        companion object { const val OK = 0; const val NETWORK = 1; const val SERVER = 2 }
    }

    /** 区分"请求失败(NETWORK)"和"服务器返回失败(SERVER)"，前端据此给出提示 */
    fun fetchList(ctx: Context): FetchResult = try {
        val r = post(ctx, JSONObject().put("action", "list"))
        // A reply that parses but lacks ok=true gives SERVER; any exception, including bad JSON or
        // a missing games array, gives NETWORK.
        if (r.optBoolean("ok")) {
            FetchResult(FetchResult.OK, parseList(r.getJSONArray("games").toString()))
        } else FetchResult(FetchResult.SERVER)
    } catch (e: Exception) { FetchResult(FetchResult.NETWORK) }

    /**
     * 下载/导入一个游戏到本地。type 为 url 的外部网页游戏只登记，不下载；
     * 其它类型从服务器拉取 HTML 存到本地运行。
     */
    fun install(ctx: Context, g: Game): Boolean = try {
        if (g.type == "url") {
            // 外部网页游戏：不下载代码，只记录地址
            val keep = installed(ctx).filter { it.id != g.id }
            saveInstalled(ctx, keep + g)
            true
        } else {
            val r = post(ctx, JSONObject().put("action", "getHtml").put("id", g.id))
            if (r.optBoolean("ok")) {
                val dir = File(pkgDir(ctx), g.id); dir.mkdirs()
                // The page is written before the list is updated, so a failed write leaves the
                // installed list unchanged.
                File(dir, "index.html").writeText(r.getString("html"))
                // Any earlier entry with the same id is dropped and the new one appended, so
                // reinstalling moves the game to the end of the list.
                val keep = installed(ctx).filter { it.id != g.id }
                saveInstalled(ctx, keep + g)
                true
            } else false
        }
    } catch (e: Exception) { false }

    /** 粘贴/导入一页完整 HTML 为本地游戏 */
    fun importLocal(ctx: Context, name: String, emoji: String, desc: String, html: String): Boolean = try {
        // Imported games get a local- id built from the current milliseconds and are appended
        // without checking for an existing entry.
        val id = "local-" + System.currentTimeMillis()
        val dir = File(pkgDir(ctx), id); dir.mkdirs()
        File(dir, "index.html").writeText(html)
        val g = Game(id, "html", name, emoji, desc, 1, null, null)
        saveInstalled(ctx, installed(ctx) + g)
        true
    } catch (e: Exception) { false }

    // ---- 游戏内设置键值（settings_<id>.json）----
    fun gameSettings(ctx: Context, id: String): Map<String, String> {
        val f = File(rootDir(ctx), "settings_$id.json")
        val map = LinkedHashMap<String, String>()
        if (f.exists()) {
            // A parse failure is swallowed, returning the keys read so far, or none if the file is
            // not valid JSON.
            try { val o = JSONObject(f.readText()); for (k in o.keys()) map[k] = o.getString(k) }
            catch (e: Exception) { }
        }
        return map
    }
    fun setGameSetting(ctx: Context, id: String, key: String, value: String) {
        // Read-modify-write: the whole file is rewritten with every current key plus this one.
        val m = gameSettings(ctx, id).toMutableMap(); m[key] = value
        File(rootDir(ctx), "settings_$id.json").writeText(JSONObject(m).toString())
    }

    fun uninstall(ctx: Context, id: String) {
        // Delete the code dir of every downloaded game; url games just remove registration
        val g = installed(ctx).firstOrNull { it.id == id }
        // The type is looked up before the entry is removed; url games have no page directory to
        // delete.
        if (g != null && g.type != "url") File(pkgDir(ctx), id).deleteRecursively()
        // 连同游戏的本地存储目录一起清除
        File(dataDir(ctx), id).deleteRecursively()
        // An unknown id still clears its data directory and rewrites the list unchanged.
        saveInstalled(ctx, installed(ctx).filter { it.id != id })
    }
}
