/*
 * Shows the games installed on the device alongside the server catalog, and lets the user update,
 * delete or download them. buildUi creates the scrolling column once and stores it in listCol.
 * load then fetches the catalog on a worker thread and, back on the UI thread, sets serverGames
 * and fetched before calling render to rebuild every row below the header. Installs, updates and
 * deletes all end by calling load again, so the list always reflects fresh installed and catalog
 * data.
 */
package com.eldevan.playsmart

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread

/**
 * 游戏管理：
 * 已下载的游戏可更新/删除；未下载的游戏库也列在这里，点下载即装。
 */
class GamesManageActivity : Activity() {

    /**
     * Shared palette for text, card borders and pill buttons, so both sections look alike.
     */
    private val ink = Color.parseColor("#3a2c1a")
    private val sub = Color.parseColor("#a5988a")
    private val line = Color.parseColor("#f0e4cf")
    private val orange = Color.parseColor("#ff6a00")
    private val green = Color.parseColor("#35c46a")
    private val red = Color.parseColor("#ff5a5f")

    /**
     * Read on each use from the current display metrics; d rounds toward zero, so d(16) at density
     * 2.75 gives 44 px.
     */
    private val dp get() = resources.displayMetrics.density
    private fun d(v: Int) = (v * dp).toInt()

    /**
     * The same column that holds the title and subtitle, so render must keep its first two
     * children.
     */
    private lateinit var listCol: LinearLayout
    /**
     * Stays empty whenever the last fetch failed, which makes every installed game look current
     * and leaves nothing to download.
     */
    private var serverGames: List<Game> = emptyList()
    /**
     * True only when the most recent fetch returned OK; render uses it to choose between
     * catalog rows and an error message.
     */
    private var fetched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(buildUi())
        // Must run after buildUi, because render writes into listCol and a lateinit read before
        // assignment throws.
        load()
    }

    private fun buildUi(): View {
        val root = ScrollView(this).apply { setBackgroundColor(Color.parseColor("#fff7e6")) }
        val col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(d(16), d(14), d(16), d(24))
        }
        root.addView(col)
        col.addView(TextView(this).apply {
            text = "🗂 游戏管理"; textSize = 24f; setTypeface(null, Typeface.BOLD)
            setTextColor(ink); setPadding(0, 0, 0, d(4))
        })
        col.addView(TextView(this).apply {
            text = "更新/删除已下载的，或从游戏库下载新的"
            textSize = 12f; setTextColor(sub); setPadding(0, 0, 0, d(10))
        })
        listCol = col
        col.addView(TextView(this).apply {
            text = "加载中…"; textSize = 14f; setTextColor(Color.parseColor("#b8a88e"))
            gravity = Gravity.CENTER; setPadding(0, d(40), 0, 0)
        })
        return root
    }

    private fun load() {
        // The catalog fetch runs off the main thread, and all view work is posted back with
        // runOnUiThread.
        thread {
            val res = GameStore.fetchList(this)
            runOnUiThread {
                // OK means success; any other state goes to render as errState to choose the
                // error text.
                fetched = res.state == GameStore.FetchResult.OK
                serverGames = if (fetched) res.games else emptyList()
                render(errState = if (fetched) null else res.state)
            }
        }
    }

    /**
     * Rounded button-like label; the optional stroke draws a 1 dp outline for light variants on a
     * white card.
     */
    private fun pill(text: String, bg: Int, fg: Int, stroke: Int? = null): TextView =
        TextView(this).apply {
            this.text = text; textSize = 13f; setTypeface(null, Typeface.BOLD); setTextColor(fg)
            background = GradientDrawable().apply {
                cornerRadius = d(18).toFloat(); setColor(bg)
                if (stroke != null) setStroke(d(1), stroke)
            }
            setPadding(d(14), d(7), d(14), d(7))
        }

    /**
     * Wraps a row in a white rounded box with a thin border and an 8 dp gap below, stacking rows
     * as cards.
     */
    private fun card(row: View): View = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; addView(row)
        background = GradientDrawable().apply {
            setColor(Color.WHITE); cornerRadius = d(16).toFloat(); setStroke(d(1), line)
        }
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = d(8) }
    }

    private fun sectionLabel(t: String): TextView = TextView(this).apply {
        text = t; textSize = 13f; setTypeface(null, Typeface.BOLD)
        setTextColor(Color.parseColor("#b08a3e")); setPadding(d(4), d(12), 0, d(6))
    }

    private fun render(errState: Int?) {
        val col = listCol
        // Removes everything after index 1, including the initial loading text, so repeated
        // renders never duplicate rows.
        while (col.childCount > 2) col.removeViewAt(2) // 保留标题+提示

        // ── 已下载 ──
        val installed = GameStore.installed(this)
        col.addView(sectionLabel("已下载 · ${installed.size}"))
        if (installed.isEmpty()) {
            col.addView(TextView(this).apply {
                text = "还没有下载游戏\n去下面的「游戏库」下载，或回设置导入本地 HTML"
                textSize = 13f; setTextColor(sub); gravity = Gravity.CENTER
                setPadding(0, d(16), 0, d(16))
            })
        }
        for (g in installed) {
            // A game is updatable only when the catalog has the same id with a higher version, for
            // example installed 2 and server 3 gives an orange "update to v3" line and an orange
            // button.
            val latest = serverGames.firstOrNull { it.id == g.id }
            val updatable = latest != null && latest.version > g.version
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                setPadding(d(14), d(10), d(10), d(10))
            }
            row.addView(TextView(this).apply { text = g.emoji; textSize = 30f })
            row.addView(LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                setPadding(d(10), 0, 0, 0)
                addView(TextView(this@GamesManageActivity).apply {
                    text = g.name; textSize = 16f; setTypeface(null, Typeface.BOLD); setTextColor(ink)
                })
                addView(TextView(this@GamesManageActivity).apply {
                    // updatable being true implies latest is non-null, so the !! assertion holds
                    // here.
                    text = (if (g.desc.isNotEmpty()) "${g.desc} · " else "") +
                        (if (updatable) "可更新到 v${latest!!.version}" else "v${g.version} 最新") +
                        (if (g.type == "url") " · 网址" else "")
                    textSize = 12f
                    setTextColor(if (updatable) orange else sub)
                })
            })
            // Button column; url-type games get no update pill, only delete, and tapping an
            // up-to-date pill just shows a toast with the version.
            val btns = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL; gravity = Gravity.END
            }
            // 网址型游戏不显示更新按钮
            if (g.type != "url") btns.addView(pill(
                if (updatable) "↻ 更新" else "↻ 已最新",
                if (updatable) orange else Color.WHITE,
                if (updatable) Color.WHITE else sub,
                if (!updatable) line else null,
            ).apply { setOnClickListener { if (updatable) installGame(latest!!) else toast("已是最新版本 v${g.version}") } })
            // Delete asks for confirmation first; the 6 dp top margin separates it from the update
            // pill above.
            btns.addView(pill("删除", Color.WHITE, red, Color.parseColor("#f5c6c8")).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = d(6) }
                setOnClickListener { confirmDelete(g) }
            })
            row.addView(btns)
            col.addView(card(row))
        }

        // ── 未下载的（游戏库里有、本地没装的） ──
        col.addView(sectionLabel("游戏库 · 未下载"))
        // After a failed fetch this section shows only a message and returns early; NETWORK adds
        // the server address and connection hints, and any other state gets the generic text.
        if (!fetched) {
            col.addView(TextView(this).apply {
                text = when (errState) {
                    GameStore.FetchResult.NETWORK -> "连不上服务器：${GameStore.server(this@GamesManageActivity)}\n" +
                        "① 电脑上平台是否在运行\n② 手机与电脑是否同一 Wi-Fi\n" +
                        "③ 防火墙是否放行"
                    else -> "服务器应答异常，稍后再试"
                }
                textSize = 13f; setTextColor(sub); gravity = Gravity.CENTER
                setPadding(0, d(16), 0, d(16))
            })
            return
        }
        // Keeps catalog games whose id matches no installed game, by scanning the installed list
        // once per catalog entry.
        val notDownloaded = serverGames.filter { s -> installed.none { it.id == s.id } }
        if (notDownloaded.isEmpty()) {
            col.addView(TextView(this).apply {
                text = "游戏库里的都下载过啦"
                textSize = 13f; setTextColor(sub); gravity = Gravity.CENTER
                setPadding(0, d(16), 0, d(16))
            })
        } else {
            for (g in notDownloaded) {
                val row = LinearLayout(this).apply {
                    orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
                    setPadding(d(14), d(10), d(10), d(10))
                }
                row.addView(TextView(this).apply { text = g.emoji; textSize = 30f })
                row.addView(LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                    setPadding(d(10), 0, 0, 0)
                    addView(TextView(this@GamesManageActivity).apply {
                        text = g.name; textSize = 16f; setTypeface(null, Typeface.BOLD); setTextColor(ink)
                    })
                    addView(TextView(this@GamesManageActivity).apply {
                        text = (if (g.desc.isNotEmpty()) "${g.desc} · " else "") +
                            "v${g.version} · ⬇${g.downloads}"
                        textSize = 12f; setTextColor(sub)
                    })
                })
                // Download uses the same installGame path as an update.
                row.addView(pill("⬇ 下载", green, Color.WHITE).apply {
                    setOnClickListener { installGame(g) }
                })
                col.addView(card(row))
            }
        }
    }

    private fun installGame(g: Game) {
        // The toast says adding or downloading depending on the game type.
        toast((if (g.type == "url") "正在添加「" else "正在下载「") + g.name + "」…")
        // Installation runs on a worker thread; the list reloads only on success, so a failure
        // leaves the rows unchanged.
        thread {
            val ok = GameStore.install(this, g)
            runOnUiThread {
                if (ok) toast("完成 ✓「${g.name}」") else
                    toast(if (g.type == "url") "添加失败" else "下载失败，请检查网络")
                if (ok) load()
            }
        }
    }

    /**
     * Uninstall runs on the UI thread inside the dialog callback, then load refetches the catalog
     * and redraws both sections.
     */
    private fun confirmDelete(g: Game) {
        AlertDialog.Builder(this)
            .setMessage("删除「${g.name}」？")
            .setPositiveButton("删除") { _, _ ->
                GameStore.uninstall(this, g.id)
                toast("已删除"); load()
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Short toast shared by every status message on this screen.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
