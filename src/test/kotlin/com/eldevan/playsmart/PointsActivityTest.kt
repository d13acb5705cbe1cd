/*
 * Exercises PointsActivity: a wheel draw, redeeming a prize by its cost, and handing over a won
 * prize behind the parent password. Each test seeds PointsStore, opens the screen, taps through
 * the Harness helpers, and checks both the store and the shown texts. The draw is random, so the
 * spin test accepts either prize and checks that the lit cell, the stored win and the spoken line
 * agree.
 */
package com.eldevan.playsmart

import android.graphics.Color
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PointsActivityTest {
    /**
     * Deletes every stored prize before upserting the given ones, so the wheel shows only these;
     * with no arguments the wheel is left empty.
     */
    private fun prizes(vararg p: Prize) {
        PointsStore.prizes(app).forEach { PointsStore.deletePrize(app, it.id) }
        p.forEach { PointsStore.upsertPrize(app, it) }
    }
    private fun screen() = Robolectric.buildActivity(PointsActivity::class.java).setup().get().window.decorView

    @Test
    fun spinCostsTheDrawCostLandsOnTheDrawnPrizeRecordsItAndSpeaks() {
        // The weights are equal. The second prize has its flag false, and winning it records
        // nothing.
        prizes(Prize(1, "贴纸", "⭐", 1, true, 0), Prize(2, "再接再厉", "💪", 1, false, 0))
        // The 12 points, less the 5-point cost shown on the button, leave the 7 checked below.
        PointsStore.earn(app, 12, "test")
        val root = screen()
        // Robolectric does not run the init callback by itself, so success is reported here to let
        // the activity speak.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        tap(root, "抽奖\n-5分")
        // Runs 30 simulated seconds of posted work so the spin settles before the results are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        assertEquals(7, PointsStore.state(app).balance)
        val lit = litName(root)
        val won = PointsStore.myPrizes(app)
        val spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText
        if (lit == "贴纸") {
            assertEquals(listOf("贴纸"), won.map { it.name }); assertEquals("恭喜获得贴纸", spoken)
        } else {
            assertEquals("再接再厉", lit); assertTrue(won.isEmpty()); assertEquals("再接再厉", spoken)
        }
    }

    @Test
    fun withNoPrizesTheWheelTellsWhereToAddThem() {
        prizes()
        assertTrue(texts(screen()).contains("先去「设置 → 奖项设置」\n添加奖品"))
    }

    /** The name on the ring cell that is lit (its label turns white). */
    private fun litName(v: View): String? = when {
        // Ring cells carry a Pair tag whose second item is the label; a white label marks the lit
        // cell.
        v.tag is Pair<*, *> -> ((v.tag as Pair<*, *>).second as TextView).takeIf { it.currentTextColor == Color.WHITE }?.text?.toString()
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { litName(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun redeemTakesTheCostAndRefusesAShortBalance() {
        // The prize costs 30 against 40 earned. The first redeem leaves 10, so the second falls
        // short by 30 − 10 = 20.
        prizes(Prize(1, "冰淇淋", "🍦", 1, true, 30))
        PointsStore.earn(app, 40, "test")
        val root = screen()
        tap(root, "兑换")
        answer()
        assertEquals(10, PointsStore.state(app).balance)
        assertEquals(listOf("冰淇淋"), PointsStore.myPrizes(app).map { it.name })
        assertTrue(texts(root).contains("待兑换"))
        tap(root, "兑换")
        assertEquals("还差 20 积分", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun handingOverAPrizeAsksTheParentPasswordThenMarksItRedeemed() {
        PointsStore.winPrize(app, Prize(1, "贴纸", "⭐", 1, true, 0))
        // ParentCtl.unlocked lives in memory, so it is cleared to force the password prompt.
        ParentCtl.setPass(app, "1234"); ParentCtl.setEnabled(app, true); ParentCtl.unlocked = false
        val root = screen()
        tap(root, "贴纸", long = true)
        answer("0000")
        assertEquals("密码不对", ShadowToast.getTextOfLatestToast())
        tap(root, "贴纸", long = true)
        answer("1234")
        answer()
        assertTrue(PointsStore.myPrizes(app).single().redeemed)
        assertTrue(texts(root).contains("已兑换"))
    }
}
