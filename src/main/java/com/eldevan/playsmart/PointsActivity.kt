/*
 * Shows the points balance, a ring-shaped lottery board, a list of prizes that can be bought with
 * points, and the prizes already won, all read from PointsStore. renderAll rebuilds all four
 * sections on create and on every resume, so changes made to the store while the screen was away
 * show up when it returns. startSpin gets the winner from PointsStore first, then a main-thread
 * Handler lights the ring cells one by one for LAPS circuits plus the offset of a cell holding
 * that prize, and onSpinEnd announces the result. The spinning flag blocks a second spin and
 * redeem taps until the animation ends, and marking a prize as handed over is gated by withParent.
 */
package com.eldevan.playsmart

import android.app.Activity
import android.app.AlertDialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.gridlayout.widget.GridLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.random.Random

/** 积分抽奖：3 圈跑格 + 抽奖；奖项在「设置 → 奖项设置」里添加。 */
class PointsActivity : Activity() {
  companion object {
    /**
     * Full circuits run before the stop; the total tick count is slots.size * LAPS plus the target
     * index.
     */
    private const val LAPS = 3
  }

  /**
   * Read from display metrics on every access; d() converts dp to pixels and truncates, e.g. at
   * density 2.75 d(16) gives 44.
   */
  private val dp get() = resources.displayMetrics.density
  private fun d(v: Int) = (v * dp).toInt()
  /**
   * Bound to the main looper so spin ticks can touch views; onDestroy removes every pending
   * callback so no tick runs after the views are gone.
   */
  private val handler = Handler(Looper.getMainLooper())
  private var tts: TtsBridge? = null

  private val cream = Color.parseColor("#fff7e6")
  private val ink = Color.parseColor("#3a2c1a")
  private val sub = Color.parseColor("#a5988a")
  private val line = Color.parseColor("#f0e4cf")
  private val orange = Color.parseColor("#ff6a00")

  /**
   * Ring cells in ring order: slots[i] sits at ringPositions(k)[i] and shows slotPrizes[i], and
   * renderWheel rebuilds both lists together.
   */
  private val slots = ArrayList<LinearLayout>()
  private lateinit var wheelGrid: GridLayout
  /**
   * Replaced on every renderWheel, either by the orange center button or by the plain hint text
   * when there are no prizes.
   */
  private lateinit var spinBtn: TextView
  private lateinit var balanceText: TextView
  private lateinit var summaryText: TextView
  private lateinit var redeemBox: LinearLayout
  private lateinit var prizeBox: LinearLayout
  /**
   * True from the moment a winner is drawn until onSpinEnd.
   */
  private var spinning = false
  /**
   * Left empty when there are no prizes, which renderBalance uses to tell the hint from the real
   * button.
   */
  private var slotPrizes: List<Prize> = emptyList()

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    tts = TtsBridge(this)
    setContentView(buildUi())
    renderAll()
  }

  override fun onDestroy() {
    handler.removeCallbacksAndMessages(null)
    tts?.shutdown(); tts = null
    super.onDestroy()
  }

  override fun onResume() { super.onResume(); renderAll() }

  private fun card(): LinearLayout = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    background = GradientDrawable().apply {
      setColor(Color.WHITE); cornerRadius = d(16).toFloat(); setStroke(d(1), line)
    }
    setPadding(d(16), d(14), d(16), d(14))
    layoutParams = LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT,
      LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { bottomMargin = d(12) }
  }

  private fun sectionTitle(t: String) = TextView(this).apply {
    text = t; textSize = 17f; setTypeface(null, Typeface.BOLD); setTextColor(ink)
  }

  /**
   * Assigns every lateinit view field, so it must run before renderAll; wheelGrid stays empty
   * until renderWheel fills it.
   */
  private fun buildUi(): View {
    val root = ScrollView(this).apply { setBackgroundColor(cream) }
    val col = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL; setPadding(d(16), d(14), d(16), d(24)); root.addView(this)
    }

    col.addView(LinearLayout(this).apply {
      orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
      addView(TextView(this@PointsActivity).apply {
        text = "🎁 我的积分"; textSize = 24f; setTypeface(null, Typeface.BOLD); setTextColor(ink)
      })
    })

    col.addView(card().apply {
      balanceText = TextView(this@PointsActivity).apply {
        textSize = 44f; setTypeface(null, Typeface.BOLD); setTextColor(orange); gravity = Gravity.CENTER
      }
      summaryText = TextView(this@PointsActivity).apply {
        textSize = 12f; setTextColor(sub); gravity = Gravity.CENTER
      }
      addView(balanceText); addView(summaryText)
    })

    // 跑马灯 + 抽奖
    col.addView(card().apply {
      addView(sectionTitle("🎰 幸运跑马灯"))
      wheelGrid = GridLayout(this@PointsActivity).apply {
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.WRAP_CONTENT,
          LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
          gravity = Gravity.CENTER_HORIZONTAL; topMargin = d(6)
        }
      }
      addView(wheelGrid)
    })

    col.addView(card().apply {
      addView(sectionTitle("🏷 积分兑换"))
      addView(TextView(this@PointsActivity).apply {
        text = "不想碰运气？攒够积分直接换"; textSize = 12f; setTextColor(sub)
        setPadding(0, d(2), 0, d(8))
      })
      redeemBox = LinearLayout(this@PointsActivity).apply { orientation = LinearLayout.VERTICAL }
      addView(redeemBox)
    })

    col.addView(card().apply {
      addView(sectionTitle("🏆 我的奖品").apply { setPadding(0, 0, 0, d(8)) })
      prizeBox = LinearLayout(this@PointsActivity).apply { orientation = LinearLayout.VERTICAL }
      addView(prizeBox)
    })
    return root
  }

  /**
   * renderWheel goes first because it creates spinBtn, which renderBalance reads; the no-prize
   * path of renderWheel skips renderBalance, so the call here covers it.
   */
  private fun renderAll() { renderWheel(); renderBalance(); renderRedeem(); renderPrizes() }

  private fun renderBalance() {
    val s = PointsStore.state(this)
    balanceText.text = s.balance.toString()
    summaryText.text = "获得 ${s.earned} · 消耗 ${s.spent}"
    // While spinning, the button is disabled and shows progress instead of the cost. With no
    // prizes, spinBtn is the hint and keeps its text.
    if (slotPrizes.isNotEmpty()) spinBtn.text = if (spinning) "转动中…" else "抽奖\n-${s.drawCost}分"
    // Runs even in the no-prize case, where it only toggles the hint's enabled state.
    spinBtn.isEnabled = !spinning
  }

  /** 外圈围点位，(r,c)、以 0,0 为起点顺时针，k×k 网格最外一圈。 */
  private fun ringPositions(k: Int): List<Pair<Int, Int>> {
    // Capacity is the ring size 4k-4, and each corner is added once. For k=4 the order is
    // (0,0),(0,1),(0,2),(0,3),(1,3),(2,3),(3,3),(3,2),(3,1),(3,0),(2,0),(1,0), which gives 12
    // cells.
    val pos = ArrayList<Pair<Int, Int>>(k * 4 - 4)
    (0 until k).forEach { c -> pos.add(0 to c) }                       // 上排 →
    (1 until k).forEach { r -> pos.add(r to k - 1) }                   // 右列 ↓
    (k - 2 downTo 0).forEach { c -> pos.add(k - 1 to c) }              // 下排 ←
    (k - 2 downTo 1).forEach { r -> pos.add(r to 0) }                  // 左列 ↑
    return pos
  }

  private fun renderWheel() {
    slots.clear(); slotPrizes = emptyList()
    wheelGrid.removeAllViews()
    val prizes = PointsStore.prizes(this)
    if (prizes.isEmpty()) {
      // With no prizes, a hint spanning the 4×4 grid takes the place of the button; its side is
      // the screen width in dp minus 64, capped at 340. For example, a 411 dp screen gives 347, so
      // 340 is used.
      wheelGrid.columnCount = 4
      spinBtn = TextView(this).apply {
        gravity = Gravity.CENTER; textSize = 15f; setTextColor(sub)
        text = "先去「设置 → 奖项设置」\n添加奖品"
      }
      wheelGrid.addView(spinBtn, GridLayout.LayoutParams(
        GridLayout.spec(0, 4, GridLayout.CENTER), GridLayout.spec(0, 4, GridLayout.CENTER)
      ).apply {
        val w = (((resources.displayMetrics.widthPixels / dp) - 64).toInt()).coerceAtMost(340)
        width = d(w); height = d(w)
      })
      return
    }
    // 按奖项数量选跑圈大小（4→5→6）
    val k = when {
      prizes.size <= 12 -> 4     // 12 格
      prizes.size <= 16 -> 5     // 16 格
      else -> 6                  // 20 格
    }
    wheelGrid.columnCount = k
    val ring = ringPositions(k)
    // 按位置把奖品循环赋给外圈格子，奖品少于格子时按序循环重复
    slotPrizes = ring.indices.map { prizes[it % prizes.size] }
    // 用屏幕宽度定格子大小
    val winDp = resources.displayMetrics.widthPixels / dp
    // Each cell gets 4 dp of margin per column, plus 64 dp reserved for padding. On a 411 dp
    // screen with k=4 this leaves 411-64-16=331 and 331/4=82 dp per cell, and cells never go below
    // 36 dp.
    val availDp = (winDp - 64 - k * 4).toInt()
    val cellDp = (availDp / k).coerceAtLeast(36)
    val cellPx = d(cellDp)
    ring.forEachIndexed { i, (r, c) ->
      val cell = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER
        setPadding(d(2), d(3), d(2), d(3))
      }
      // 跑道格里放图标（随格子比例缩放）
      val icon = PrizeIcon.view(this, slotPrizes[i].emoji, slotPrizes[i].img,
        (cellDp * 0.44f).toInt(), dp, cellDp * 0.36f)
      val lab = TextView(this).apply {
        text = slotPrizes[i].name
        textSize = (cellDp * 0.16f).coerceAtLeast(8f)
        gravity = Gravity.CENTER; maxLines = 1; ellipsize = TextUtils.TruncateAt.END
        setTextColor(ink)
      }
      cell.addView(icon); cell.addView(lab)
      // The (icon, label) pair is read back by setCellLit to recolor the cell without searching
      // its children.
      cell.tag = icon to lab
      wheelGrid.addView(cell, GridLayout.LayoutParams(
        GridLayout.spec(r), GridLayout.spec(c)
      ).apply { width = cellPx; height = cellPx; setMargins(d(2), d(2), d(2), d(2)) })
      slots.add(cell)
    }
    // -1 matches no index, so every cell is drawn in its unlit style.
    setCellLit(-1)

    // 中间大按钮：抽奖（占中央 (k-2)×(k-2) 区，尺寸随格子大小缩放）
    val centerDp = (k - 2) * cellDp - 10
    spinBtn = TextView(this).apply {
      gravity = Gravity.CENTER; textSize = (centerDp * 0.1f).coerceAtLeast(13f); setTypeface(null, Typeface.BOLD); setTextColor(Color.WHITE)
      background = GradientDrawable().apply { setColor(orange); cornerRadius = d(20).toFloat() }
      setPadding(d(8), d(8), d(8), d(8))
      setOnClickListener { startSpin() }
    }
    wheelGrid.addView(spinBtn, GridLayout.LayoutParams(
      GridLayout.spec(1, k - 2, GridLayout.CENTER), GridLayout.spec(1, k - 2, GridLayout.CENTER)
    ).apply { width = d(centerDp); height = d(centerDp) })
    // Sets the button label and enabled state from the current balance and the spinning flag.
    renderBalance()
  }

  private fun setCellLit(idx: Int) {
    slots.forEachIndexed { i, cell ->
      val lit = i == idx
      // Relies on the tag set in renderWheel; the icon may not be a TextView, so only text icons
      // are recolored.
      val (icon, lab) = cell.tag as Pair<*, *>
      (icon as? TextView)?.setTextColor(if (lit) Color.WHITE else ink)
      (lab as TextView).setTextColor(if (lit) Color.WHITE else sub)
      cell.background = GradientDrawable().apply {
        setColor(if (lit) orange else Color.WHITE)
        cornerRadius = d(12).toFloat()
        setStroke(d(if (lit) 2 else 1), if (lit) Color.parseColor("#ffd2a0") else line)
      }
    }
  }

  /**
   * Lists only prizes whose cost is above 0. The button is greyed when the balance falls short but
   * stays clickable, and confirmRedeem then reports the missing points.
   */
  private fun renderRedeem() {
    redeemBox.removeAllViews()
    val s = PointsStore.state(this)
    val list = PointsStore.prizes(this).filter { it.cost > 0 }
    if (list.isEmpty()) { redeemBox.addView(hint("奖项设置里还没有可兑换的奖品")); return }
    list.forEach { p ->
      redeemBox.addView(LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(0, d(8), 0, d(8))
        addView(PrizeIcon.view(this@PointsActivity, p.emoji, p.img, 32, dp, 30f))
        addView(LinearLayout(this@PointsActivity).apply {
          orientation = LinearLayout.VERTICAL
          layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { setPadding(d(10), 0, 0, 0) }
          addView(TextView(this@PointsActivity).apply {
            text = p.name; textSize = 16f; setTypeface(null, Typeface.BOLD); setTextColor(ink)
          })
          addView(TextView(this@PointsActivity).apply {
            text = "${p.cost} 积分"; textSize = 12f; setTextColor(sub)
          })
        })
        addView(TextView(this@PointsActivity).apply {
          text = "兑换"; textSize = 14f; setTypeface(null, Typeface.BOLD)
          setPadding(d(18), d(8), d(18), d(8))
          val ok = s.balance >= p.cost
          setTextColor(if (ok) Color.WHITE else Color.parseColor("#c9b99b"))
          background = GradientDrawable().apply {
            setColor(if (ok) orange else Color.parseColor("#efe6d5"))
            cornerRadius = d(18).toFloat()
          }
          // Ignored while a spin is running.
          setOnClickListener { if (!spinning) confirmRedeem(p) }
        })
      })
    }
  }

  private fun renderPrizes() {
    prizeBox.removeAllViews()
    // Newest first by timestamp.
    val list = PointsStore.myPrizes(this).sortedByDescending { it.ts }
    if (list.isEmpty()) { prizeBox.addView(hint("还没有奖品\n抽个奖或攒积分兑换吧～")); return }
    val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
    list.forEach { m ->
      prizeBox.addView(LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(d(10), d(9), d(10), d(9))
        background = GradientDrawable().apply {
          setColor(Color.parseColor(if (m.redeemed) "#f2eee7" else "#fff3e0"))
          cornerRadius = d(12).toFloat()
        }
        layoutParams = LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = d(6) }
        addView(PrizeIcon.view(this@PointsActivity, m.emoji, m.img, 28, dp, 26f))
        addView(LinearLayout(this@PointsActivity).apply {
          orientation = LinearLayout.VERTICAL
          layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply { setPadding(d(10), 0, 0, 0) }
          addView(TextView(this@PointsActivity).apply {
            text = m.name; textSize = 15f; setTypeface(null, Typeface.BOLD)
            setTextColor(if (m.redeemed) sub else ink)
          })
          // Any source other than "redeem" is shown as won in a draw.
          val src = if (m.source == "redeem") "兑换" else "抽中"
          addView(TextView(this@PointsActivity).apply {
            text = "$src · ${fmt.format(Date(m.ts))}"; textSize = 11f; setTextColor(sub)
          })
        })
        addView(TextView(this@PointsActivity).apply {
          text = if (m.redeemed) "已兑换" else "待兑换"; textSize = 12f
          setTextColor(if (m.redeemed) sub else orange); setTypeface(null, Typeface.BOLD)
        })
        // Only unredeemed prizes react, and only after the parent check; returning true consumes
        // the long press.
        setOnLongClickListener { if (!m.redeemed) withParent { markRedeemed(m) }; true }
      })
    }
  }

  private fun hint(t: String) = TextView(this).apply {
    text = t; textSize = 13f; setTextColor(sub); gravity = Gravity.CENTER
    setPadding(0, d(14), 0, d(14))
  }

  // 抽奖
  private fun startSpin() {
    // The checks run in order: already spinning, then no prizes, then a balance below the draw
    // cost; each later check runs only when the one before it passes.
    if (spinning) return
    val prizes = PointsStore.prizes(this)
    if (prizes.isEmpty()) { toast("先去「设置 → 奖项设置」添加奖品"); return }
    val cost = PointsStore.state(this).drawCost
    if (PointsStore.state(this).balance < cost) { toast("积分不够啦，玩游戏赚积分吧～"); return }

    // A null draw returns quietly with spinning still false, so nothing is animated.
    val winner = PointsStore.draw(this) ?: return
    // A real prize is recorded before the animation starts, so it is kept even if the screen
    // closes mid-spin.
    if (winner.isRealReward) PointsStore.winPrize(this, winner)   // 真奖品直接进「我的奖品」
    spinning = true; renderBalance()

    // 落点取一个与该奖同 id 的格子，保证视觉中奖
    val targets = slots.indices.filter { slotPrizes[it].id == winner.id }
    if (targets.isEmpty()) { onSpinEnd(winner); return }
    val target = targets[Random.nextInt(targets.size)]
    val n = slots.size
    // Example: n=12 and target=5 give total=41. Steps 0..41 light step%n, so the last one lit is
    // 41%12=5; then step becomes 42, which is greater than 41, and the spin ends.
    val total = n * LAPS + target
    var step = 0
    val tick = object : Runnable {
      override fun run() {
        setCellLit(step % n)
        step++
        if (step > total) { onSpinEnd(winner); return }
        val p = step.toFloat() / total
        // The delay grows with the square of the progress, from 40 ms up to 360 ms at the end,
        // e.g. 120 ms halfway through.
        val delay = (40 + 320 * p * p).toLong()
        handler.postDelayed(this, delay)
      }
    }
    handler.post(tick)
  }

  /**
   * A real reward gets a congratulation, and any other result gets a try-again message; both are
   * spoken through TTS when it is available.
   */
  private fun onSpinEnd(winner: Prize) {
    spinning = false
    if (winner.isRealReward) {
      tts?.speak("恭喜获得${winner.name}")
      AlertDialog.Builder(this).setTitle("🎉 恭喜获得")
        .setMessage("${winner.emoji}  ${winner.name}\n\n去「我的奖品」找家长兑换吧～")
        .setPositiveButton("好耶！", null).show()
    } else {
      tts?.speak("再接再厉")
      AlertDialog.Builder(this).setTitle(winner.emoji)
        .setMessage("${winner.name}，下次一定中！")
        .setPositiveButton("再来一次", null).show()
    }
    // The wheel is not rebuilt here, so the winning cell stays lit until the next full render.
    renderBalance(); renderRedeem(); renderPrizes()
  }

  private fun confirmRedeem(p: Prize) {
    val s = PointsStore.state(this)
    // The balance is checked again at tap time, since it may have changed since the list was
    // drawn; the result of PointsStore.redeem decides success.
    if (s.balance < p.cost) { toast("还差 ${p.cost - s.balance} 积分"); return }
    AlertDialog.Builder(this)
      .setMessage("用 ${p.cost} 积分兑换「${p.emoji} ${p.name}」？")
      .setPositiveButton("兑换") { _, _ ->
        if (PointsStore.redeem(this, p)) { toast("兑换成功，找家长领取吧～"); tts?.speak("兑换成功"); renderAll() }
        else toast("兑换失败")
      }.setNegativeButton("取消", null).show()
  }

  // 家长核销：把「待兑换」奖品标记为已兑换（奖品已交给孩子）
  private fun markRedeemed(m: MyPrize) {
    AlertDialog.Builder(this)
      .setMessage("核销「${m.emoji} ${m.name}」？（确认奖品已交给孩子）")
      .setPositiveButton("已核销") { _, _ ->
        PointsStore.markRedeemed(this, m.id)
        // Rebuilds every section so the item shows as redeemed.
        renderAll()
      }.setNegativeButton("取消", null).show()
  }

  private fun withParent(action: () -> Unit) {
    // The password is asked for only when parental control is enabled and ParentCtl.unlocked is
    // false; after a correct entry unlocked is set, so later calls run the action directly.
    if (ParentCtl.enabled(this) && !ParentCtl.unlocked) {
      // A numeric password field, so the digits are masked.
      val input = EditText(this).apply { inputType = android.text.InputType.TYPE_CLASS_NUMBER or
        android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD; hint = "家长密码" }
      AlertDialog.Builder(this).setTitle("🔒 家长验证")
        .setView(LinearLayout(this).apply { setPadding(d(20), 0, d(20), 0); addView(input) })
        .setPositiveButton("确定") { _, _ ->
          if (ParentCtl.verifyPass(this, input.text.toString())) { ParentCtl.unlocked = true; action() } else toast("密码不对")
        }.setNegativeButton("取消", null).show()
    } else action()
  }

  private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
}
