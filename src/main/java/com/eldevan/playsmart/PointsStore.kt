/*
 * Keeps a points balance, a weighted prize pool and a list of won or redeemed prizes as JSON files
 * in the app's private "points" directory, with resized prize images in its "img" subfolder. Each
 * public method reads the file it needs, builds a new value and rewrites the whole file. The
 * public methods are @Synchronized on this object, so one read-modify-write finishes before the
 * next starts, and the monitor is reentrant so draw can call spend. Deducting points and recording
 * a prize are separate steps: draw only charges, and the caller records a win through winPrize.
 */
package com.eldevan.playsmart

import android.content.Context
import android.graphics.Bitmap
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

object PointsStore {
    private fun dir(ctx: Context) = ctx.getDir("points", Context.MODE_PRIVATE)
    private fun stateFile(ctx: Context) = File(dir(ctx), "state.json")
    private fun prizesFile(ctx: Context) = File(dir(ctx), "prizes.json")

    @Synchronized
    fun state(ctx: Context): PointsState = try {
        val o = JSONObject(stateFile(ctx).readText())
        val a = JSONArray(o.optString("log", "[]"))
        PointsState(
            balance = o.optInt("balance", 0), earned = o.optInt("earned", 0), spent = o.optInt("spent", 0),
            drawCost = o.optInt("drawCost", 5).coerceIn(1, 100),
            log = (0 until a.length()).map { a.getJSONObject(it) })
    } catch (e: Exception) { PointsState(0, 0, 0, 5, emptyList()) }

    private fun saveState(ctx: Context, s: PointsState) {
        // Only the newest 200 log entries are written, so the log can be shorter than the full
        // history behind earned and spent.
        val a = JSONArray(); s.log.takeLast(200).forEach { a.put(it) }
        stateFile(ctx).writeText(JSONObject()
            .put("balance", s.balance).put("earned", s.earned).put("spent", s.spent)
            .put("drawCost", s.drawCost).put("log", a).toString())
    }

    /** 加分(限制 1..999);返回新余额 */
    @Synchronized
    fun earn(ctx: Context, n: Int, reason: String): Int? {
        // Out-of-range amounts return null and write nothing. For example, with a balance of 10,
        // earn(5) stores and returns 15.
        if (n !in 1..999) return null
        val s = state(ctx)
        val ns = s.copy(balance = s.balance + n, earned = s.earned + n, log = s.log + logEntry(n, reason))
        saveState(ctx, ns)
        return ns.balance
    }

    /** 减分(1..余额);返回新余额 */
    @Synchronized
    fun spend(ctx: Context, n: Int, reason: String): Int? {
        // A balance of 0 makes this range empty, so every spend is rejected with null.
        if (n !in 1..state(ctx).balance) return null
        val s = state(ctx)
        val ns = s.copy(balance = s.balance - n, spent = s.spent + n, log = s.log + logEntry(-n, reason))
        saveState(ctx, ns)
        return ns.balance
    }

    /**
     * The reason is cut to 30 characters. The delta is negative for spends.
     */
    private fun logEntry(delta: Int, reason: String) = JSONObject()
        .put("ts", System.currentTimeMillis()).put("delta", delta).put("reason", reason.take(30))

    @Synchronized
    fun setDrawCost(ctx: Context, n: Int) {
        // Out-of-range values are clamped, so 0 becomes 1 and 500 becomes 100.
        val s = state(ctx); saveState(ctx, s.copy(drawCost = n.coerceIn(1, 100)))
    }

    // ===== 奖品池 =====
    @Synchronized
    fun prizes(ctx: Context): List<Prize> {
        // Defaults are seeded only when the file is absent. A file that exists but cannot be
        // parsed gives an empty list and is not reseeded.
        if (!prizesFile(ctx).exists()) seedDefaults(ctx)
        return try {
            val a = JSONArray(prizesFile(ctx).readText())
            (0 until a.length()).map { i ->
                val o = a.getJSONObject(i)
                Prize(o.getLong("id"), o.getString("name"), o.optString("emoji", "🎁"),
                    o.optInt("weight", 1).coerceAtLeast(1), o.optBoolean("isRealReward", true),
                    o.optInt("cost", 0).coerceIn(0, 99999), o.optString("img", ""))
            }
        } catch (e: Exception) { emptyList() }
    }

    private fun savePrizes(ctx: Context, list: List<Prize>) {
        val a = JSONArray(); list.forEach { a.put(JSONObject()
            .put("id", it.id).put("name", it.name).put("emoji", it.emoji).put("weight", it.weight)
            .put("isRealReward", it.isRealReward).put("cost", it.cost).put("img", it.img)) }
        prizesFile(ctx).writeText(a.toString())
    }

    @Synchronized fun upsertPrize(ctx: Context, p: Prize) {
        // A prize with an existing id is replaced and moved to the end of the list, which changes
        // the order draw walks but not the odds.
        val list = prizes(ctx).filterNot { it.id == p.id } + p; savePrizes(ctx, list)
    }

    @Synchronized fun deletePrize(ctx: Context, id: Long) {
        // The prize is looked up before removal so its image name is still known.
        val p = prizes(ctx).find { it.id == id }; savePrizes(ctx, prizes(ctx).filterNot { it.id == id })
        // 图如果没被别的奖品引用,一并删除
        if (p != null && p.img.isNotEmpty() && prizes(ctx).none { it.img == p.img }) {
            try { File(imgDir(ctx), p.img).delete() } catch (_: Exception) {}
        }
    }

    // ===== 奖品图片 =====
    private fun imgDir(ctx: Context) = File(dir(ctx), "img")

    /** 保存裁剪后的正方形位图到 app 内部存储,返回文件名 */
    @Synchronized fun saveCroppedImage(ctx: Context, square: Bitmap): String? {
        return try {
            val m = max(square.width, square.height)
            // The longer side is scaled down to 256 with the aspect ratio kept: 300×200 gives
            // s≈0.853 and 256×170.
            val scaled = if (m > 256) {
                val s = 256f / m
                Bitmap.createScaledBitmap(square, (square.width * s).toInt(), (square.height * s).toInt(), true)
            } else square
            imgDir(ctx).mkdirs()
            val name = "p${System.currentTimeMillis()}.jpg"
            FileOutputStream(File(imgDir(ctx), name)).use {
                scaled.compress(Bitmap.CompressFormat.JPEG, 88, it)
            }
            // Only the scaled copy is recycled. The caller's bitmap is left alone.
            if (scaled !== square) scaled.recycle()
            name
        } catch (e: Exception) { null }
    }

    private fun seedDefaults(ctx: Context) {
        // Adding 1 to 5 to one timestamp gives the seeded prizes distinct ids. Their weights total
        // 50, so the last prize comes up half the time.
        val base = System.currentTimeMillis()
        savePrizes(ctx, listOf(
            Prize(base + 1, "神秘小礼物", "🎁", 2, true, 100),
            Prize(base + 2, "小星星贴纸", "⭐", 5, true, 30),
            Prize(base + 3, "一颗糖果", "🍬", 8, true, 15),
            Prize(base + 4, "大红花", "🌹", 10, true, 10),
            Prize(base + 5, "再接再厉", "💪", 25, false, 0)))
    }

    /** 抽奖:按权重随机(加权概率)+扣积分;返回奖品或 null(没奖品/余额不足) */
    @Synchronized
    fun draw(ctx: Context): Prize? {
        val ps = prizes(ctx); if (ps.isEmpty()) return null
        val s = state(ctx); if (s.balance < s.drawCost) return null
        // The walk below subtracts each weight from r until r drops below zero. With weights
        // 2,5,8,10,25 and r=6, the second prize wins (6−2=4, then 4−5=−1).
        val total = ps.sumOf { it.weight }.coerceAtLeast(1)
        var r = Random.nextInt(total); var win = ps.last()
        for (p in ps) { r -= p.weight; if (r < 0) { win = p; break } }
        // The cost is charged only after a prize is chosen. The early returns above leave the
        // balance untouched.
        spend(ctx, s.drawCost, "抽奖")
        return win
    }

    /** 积分兑换奖品:扣 cost + 入 myprizes(source=redeem) */
    @Synchronized
    fun redeem(ctx: Context, p: Prize): Boolean {
        if (p.cost < 1) return false
        // Returns false before anything is recorded if the cost exceeds the balance.
        spend(ctx, p.cost, "兑换「${p.name}」") ?: return false
        addMyPrize(ctx, p, "redeem")
        return true
    }

    @Synchronized
    fun winPrize(ctx: Context, p: Prize) { addMyPrize(ctx, p, "lottery") }

    private fun addMyPrize(ctx: Context, p: Prize, source: String) {
        // Stores the prize's name, emoji and image at this moment, marked not yet redeemed, with
        // the current time used as both id and timestamp.
        val list = myPrizes(ctx) + MyPrize(System.currentTimeMillis(), p.name, p.emoji,
            System.currentTimeMillis(), source, false, p.img)
        writeMyPrizes(ctx, list)
    }

    @Synchronized
    fun myPrizes(ctx: Context): List<MyPrize> = try {
        val a = JSONArray(myFile(ctx).readText())
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            MyPrize(o.getLong("id"), o.getString("name"), o.optString("emoji", "🎁"),
                o.optLong("ts", 0), o.optString("source", "lottery"), o.optBoolean("redeemed", false), o.optString("img", ""))
        }
    } catch (e: Exception) { emptyList() }

    private fun myFile(ctx: Context) = File(dir(ctx), "myprizes.json")

    @Synchronized
    fun markRedeemed(ctx: Context, id: Long) {
        // An unknown id leaves every entry unchanged, but the file is still rewritten.
        val list = myPrizes(ctx).map { if (it.id == id) it.copy(redeemed = true) else it }
        writeMyPrizes(ctx, list)
    }

    private fun writeMyPrizes(ctx: Context, list: List<MyPrize>) {
        // The keys must match those read back in myPrizes.
        val a = JSONArray(); list.forEach { a.put(JSONObject()
            .put("id", it.id).put("name", it.name).put("emoji", it.emoji).put("ts", it.ts)
            .put("source", it.source).put("redeemed", it.redeemed).put("img", it.img)) }
        myFile(ctx).writeText(a.toString())
    }
}
