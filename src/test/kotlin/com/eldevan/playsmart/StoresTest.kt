/*
 * Checks the stores without any screen: PointsStore bounds, weighted draws and prize records,
 * ParentCtl's daily limit, day rollover and password, and DeviceId stability. Robolectric gives
 * each test fresh app data, so the points totals start from nothing.
 */
package com.eldevan.playsmart

import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StoresTest {
    @Test
    fun earnAndSpendStayInTheirBounds() {
        // earn takes only 1 to 999 per call and returns the new balance, or null when the call is
        // refused.
        assertNull(PointsStore.earn(app, 0, "x"))
        assertNull(PointsStore.earn(app, 1000, "x"))
        assertEquals(999, PointsStore.earn(app, 999, "x"))
        // With 999 held, spend refuses 1000 and refuses 0; spending 999 leaves 0.
        assertNull(PointsStore.spend(app, 1000, "x"))
        assertNull(PointsStore.spend(app, 0, "x"))
        assertEquals(0, PointsStore.spend(app, 999, "x"))
        val s = PointsStore.state(app)
        // Only the two accepted calls reach the log.
        assertEquals(listOf(999, 999, 2), listOf(s.earned, s.spent, s.log.size))
    }

    @Test
    fun drawIsWeightedAndCostsTheDrawCost() {
        PointsStore.prizes(app).forEach { PointsStore.deletePrize(app, it.id) }
        PointsStore.upsertPrize(app, Prize(1, "少", "a", 1, true, 0))
        PointsStore.upsertPrize(app, Prize(2, "多", "b", 3, true, 0))
        // The 400 points buy exactly 400 draws at cost 1, so the next draw finds no balance and
        // returns null.
        PointsStore.setDrawCost(app, 1)
        repeat(4) { PointsStore.earn(app, 100, "x") }
        val wins = (1..400).map { PointsStore.draw(app)!!.id }
        assertEquals(0, PointsStore.state(app).balance)
        assertNull(PointsStore.draw(app))
        // Prize 1 holds weight 1 of 4, so it should win about 100 of the 400 draws; the range
        // 60..140 leaves room for chance.
        assertTrue(wins.count { it == 1L } in 60..140)
        // draw by itself adds nothing to myPrizes.
        assertTrue(PointsStore.myPrizes(app).isEmpty())
    }

    @Test
    fun drawOnlyPrizeCannotBeRedeemedAndMarkRedeemedTouchesOnlyItsPrize() {
        PointsStore.earn(app, 100, "x")
        // A prize costing 0 cannot be redeemed, and the refusal takes no points.
        assertFalse(PointsStore.redeem(app, Prize(1, "抽奖专属", "a", 1, true, 0)))
        assertEquals(100, PointsStore.state(app).balance)
        PointsStore.winPrize(app, Prize(2, "贴纸", "b", 1, true, 0))
        // Keeps the two records' times apart; the listing then puts the lottery win first.
        Thread.sleep(5)
        assertTrue(PointsStore.redeem(app, Prize(3, "糖", "c", 1, true, 10)))
        PointsStore.markRedeemed(app, PointsStore.myPrizes(app).first().id)
        assertEquals(listOf(true, false), PointsStore.myPrizes(app).map { it.redeemed })
        assertEquals(listOf("lottery", "redeem"), PointsStore.myPrizes(app).map { it.source })
    }

    @Test
    fun limitRemainingMinutesAndDayRollover() {
        ParentCtl.setLimitMinutes(app, 2)
        // The limit counts only while parent mode is on.
        assertNull(ParentCtl.remainingMinutes(app))
        ParentCtl.setPass(app, "1234"); ParentCtl.setEnabled(app, true)
        ParentCtl.addPlayedMs(app, 30_000)
        // After 30 s of a 2 min limit, 90 s remain and are reported as 2, so minutes round up.
        // After 90 s played the result is 1, and after 150 s it floors at 0.
        assertEquals(2, ParentCtl.remainingMinutes(app))
        ParentCtl.addPlayedMs(app, 60_000)
        assertEquals(1, ParentCtl.remainingMinutes(app))
        assertFalse(ParentCtl.timeUp(app))
        ParentCtl.addPlayedMs(app, 60_000)
        assertEquals(0, ParentCtl.remainingMinutes(app))
        assertTrue(ParentCtl.timeUp(app))
        // An older stored date makes the next read start a new day with nothing played.
        app.getSharedPreferences("parent", 0).edit().putString("date", "2000-01-01").apply()
        assertEquals(0L, ParentCtl.playedMs(app))
        assertFalse(ParentCtl.timeUp(app))
    }

    @Test
    fun switchingParentModeOffClearsThePassword() {
        ParentCtl.setPass(app, "1234"); ParentCtl.setEnabled(app, true)
        assertTrue(ParentCtl.verifyPass(app, "1234"))
        assertFalse(ParentCtl.verifyPass(app, "4321"))
        ParentCtl.setEnabled(app, false)
        assertFalse(ParentCtl.unlocked)
        // Switching off clears the password and the unlocked flag, so not even an empty string
        // verifies.
        assertFalse(ParentCtl.verifyPass(app, "1234"))
        assertFalse(ParentCtl.verifyPass(app, ""))
    }

    @Test
    fun deviceIdKeepsItsFirstValue() {
        // The id has 32 characters and keeps its first value after ANDROID_ID changes.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "abc")
        val first = DeviceId.get(app)
        assertEquals(32, first.length)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "0123456789abcdef")
        assertEquals(first, DeviceId.get(app))
        assertNotEquals("0123456789abcdef", first)
    }
}
