/*
 * Shows the installed games as a four-column grid of icons and launches them under a parental
 * daily time limit, with buttons for settings, points and sharing. Each resume redraws the grid
 * and starts a background catalogue fetch, whose id-to-version map is stored in serverVersions.
 * Icons whose server version is newer get an update overlay, and tapping one reinstalls that game
 * and redraws. Background threads hand results back through runOnUiThread, so render and the
 * serverVersions comparison happen on the UI thread. Leaving the screen and starting a game both
 * reset ParentCtl.unlocked.
 */
package com.eldevan.playsmart

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.gridlayout.widget.GridLayout
import kotlin.concurrent.thread

// —— 桌面主屏：我的游戏 ——
class MainActivity : Activity() {

    /**
     * Density is read from the display metrics on every call. d truncates, so 56 dp at density
     * 2.75 gives 154 pixels.
     */
    private val dp get() = resources.displayMetrics.density
    private fun d(v: Int) = (v * dp).toInt()

    /**
     * Maps game id to server version. It is empty until a fetch succeeds, so no icon shows an
     * update before then. It is replaced whole rather than mutated.
     */
    @Volatile private var serverVersions: Map<String, Int> = emptyMap()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<ImageButton>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
        findViewById<ImageButton>(R.id.btnPoints).setOnClickListener {
            startActivity(Intent(this, PointsActivity::class.java))
        }
        findViewById<ImageButton>(R.id.btnShare).setOnClickListener { shareApp() }
        // onResume follows onCreate, so the grid is drawn again at once and the update check
        // starts there.
        render()
    }

    // 推荐给朋友：把服务器地址复制到剪贴板 + 弹系统分享面板
    private fun shareApp() {
        val url = GameStore.server(this)
        val text = "「越玩越聪明」全家人的脑力游乐场，快来一起玩：$url"
        // Copying and sharing sit in separate try blocks, so a clipboard failure does not stop the
        // chooser from opening.
        try {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // The clipboard gets only the address, while the share intent carries the full
            // sentence.
            cm.setPrimaryClip(ClipData.newPlainText("越玩越聪明", url))
            toast("网址已复制，可粘贴或选择分享去处")
        } catch (_: Exception) {}
        try {
            val i = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
                putExtra(Intent.EXTRA_TITLE, "越玩越聪明")
            }
            startActivity(Intent.createChooser(i, "分享给朋友"))
        } catch (_: Exception) {
            toast("分享面板打不开，网址已复制")
        }
    }

    // 有服务器侧更新吗？（服务器版本号 > 本地已装版本号）
    private fun hasUpdate(g: Game): Boolean = (serverVersions[g.id] ?: 0) > g.version

    // 后台拉最新目录：服务器版本号有变化则刷新桌面
    private fun checkUpdates() {
        thread {
            val r = GameStore.fetchList(this)
            // A failed fetch leaves the previous map in place, so existing update overlays stay
            // and nothing is redrawn.
            if (r.state != GameStore.FetchResult.OK) return@thread
            val map = r.games.associate { it.id to it.version }
            runOnUiThread {
                // Map equality compares contents, so an unchanged catalogue such as {a=2} against
                // {a=2} causes no redraw.
                val changed = map != serverVersions
                serverVersions = map
                if (changed) render()
            }
        }
    }

    // 更新单个游戏为服务器最新版
    private fun updateGame(g: Game) {
        toast("正在更新「${g.name}」…")
        thread {
            // The whole list is fetched again instead of using serverVersions. If the game is
            // missing or install returns false, ok is false.
            val latest = GameStore.fetchList(this).games.find { it.id == g.id }
            val ok = latest != null && GameStore.install(this, latest)
            runOnUiThread {
                // render rereads the installed games, so each icon is rebuilt from the stored
                // version against serverVersions.
                if (ok) { toast("「${g.name}」已更新，可以玩啦"); render() }
                else toast("更新失败，请稍后再试")
            }
        }
    }

    // 回到主屏：重新刷一遍桌面，并在后台再查一次服务器更新
    override fun onResume() {
        super.onResume()
        render()
        checkUpdates()
    }

    // Activity 被 stop 后清掉家长验证状态
    override fun onStop() { super.onStop(); ParentCtl.unlocked = false }

    // —— 主屏：我的游戏桌面 ——
    private fun render() {
        val mine = GameStore.installed(this)
        val grid = findViewById<GridLayout>(R.id.gridMine)
        grid.removeAllViews()
        // When nothing is installed, the empty-state text shows and the loop below adds no rows.
        findViewById<TextView>(R.id.mineEmpty).visibility = if (mine.isEmpty()) View.VISIBLE else View.GONE
        val cols = 4
        var row: LinearLayout? = null
        // A new horizontal row starts at indexes 0, 4, 8 and so on, and each icon goes into the
        // current row.
        mine.forEachIndexed { i, g ->
            if (i % cols == 0) {
                row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL
                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                }; grid.addView(row)
            }
            row!!.addView(desktopIcon(g, ParentCtl.timeUp(this)))
        }
        // 补齐最后一行，保持左对齐
        val rem = mine.size % cols
        // With 6 games, rem is 2, so two empty weighted cells are added and the last two icons
        // keep quarter widths. When rem is 0, including an empty list, the possibly null row is
        // never touched.
        if (rem != 0) for (i in 0 until cols - rem) row!!.addView(LinearLayout(this).apply { layoutParams = rowIconLp() })
    }

    /**
     * Zero width with weight 1 splits each row equally among its four cells.
     */
    private fun rowIconLp() = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)

    // 桌面图标：圆角方块 emoji + 名称；单击打开（有更新时先更新）
    private fun desktopIcon(g: Game, timeUp: Boolean): View {
        // upd and timeUp are captured when the icon is built. Clicks use that snapshot until the
        // next render.
        val upd = hasUpdate(g)
        val cell = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(d(6), d(10), d(6), d(6))
            layoutParams = rowIconLp()
            isClickable = true; isLongClickable = true
            setOnClickListener {
                // A pending update takes precedence over the time limit, so an outdated game can
                // still be updated after time is up.
                if (upd) updateGame(g)
                else if (timeUp) toast("今天的时间已用完，明天再来～") else play(g)
            }
            setOnLongClickListener {  // 长按图标 = 打开设置界面
                startActivity(Intent(applicationContext, SettingsActivity::class.java)); true
            }
        }
        val tile = FrameLayout(this).apply {
            layoutParams = LinearLayout.LayoutParams(d(56), d(56))
            addView(TextView(this@MainActivity).apply {
                text = g.emoji; textSize = 38f; gravity = Gravity.CENTER
                background = GradientDrawable().apply { setColor(Color.WHITE); cornerRadius = d(16).toFloat(); setStroke(d(1), Color.parseColor("#f0e4cf")) }
                // An icon is dimmed only when time is up and no update is pending, because the
                // update tap still works then.
                alpha = if (timeUp && !upd) 0.45f else 1f
            }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // A translucent overlay with the same corner radius is stacked over the emoji tile.
            if (upd) addView(TextView(this@MainActivity).apply {
                text = "↻\n更新"; textSize = 13f; setTypeface(null, Typeface.BOLD)
                setTextColor(Color.WHITE); gravity = Gravity.CENTER
                background = GradientDrawable().apply { setColor(Color.parseColor("#ccff6a00")); cornerRadius = d(16).toFloat() }
            }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        val label = TextView(this).apply {
            text = g.name; textSize = 13f; setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#3a2c1a")); gravity = Gravity.CENTER
            maxWidth = d(84); setPadding(d(2), d(6), d(2), 0)
            alpha = if (timeUp && !upd) 0.45f else 1f
        }
        cell.addView(tile); cell.addView(label)
        return cell
    }

    // —— 启动（从桌面直接进游戏；强制限时：已用完则不让开） ——
    private fun play(g: Game) {
        // The limit is checked again here because the icon's timeUp snapshot can be stale.
        if (ParentCtl.timeUp(this)) { toast("今天的时间已用完，明天再来～"); return }
        // An html game needs its local file. A url game passes its address as an extra instead.
        if (g.type == "html" && !GameStore.localGameFile(this, g.id).exists()) {
            toast("本地文件丢失，请长按图标更新"); return
        }
        ParentCtl.unlocked = false  // 进游戏即清除家长验证状态
        startActivity(Intent(this, GameActivity::class.java).apply {
            putExtra("id", g.id); putExtra("name", g.name)
            if (g.type == "url") putExtra("url", g.url)
        })
    }
    private fun confirmDelete(g: Game) {
        // Confirming removes the game through GameStore and redraws the grid. Cancel just closes
        // the dialog.
        AlertDialog.Builder(this).setMessage("删除「${g.name}」？")
            .setPositiveButton("删除") { _, _ -> GameStore.uninstall(this, g.id); render() }
            .setNegativeButton("取消", null).show()
    }
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
