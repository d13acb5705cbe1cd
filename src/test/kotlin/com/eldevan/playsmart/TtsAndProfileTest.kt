/*
 * Checks TtsPicker's fallback across speech engines and Profile's avatar scaling. The picker
 * creates one TextToSpeech at a time. An engine that reports ERROR is shut down and the next one
 * is created, and the first SUCCESS reports its package. If every engine fails, the second
 * callback gets the list of failures, four in this run.
 */
package com.eldevan.playsmart

import android.graphics.Bitmap
import android.net.Uri
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TtsAndProfileTest {
    @Test
    fun pickerMovesOnToTheNextEngineUntilOneStarts() {
        val started = ArrayList<String>(); var failed: List<String>? = null
        TtsPicker.create(app, { _, pkg -> started += pkg }, { failed = it })
        val first = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(first).onInitListener.onInit(TextToSpeech.ERROR)
        assertTrue(shadowOf(first).isShutdown)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
        // The first engine failed, so the second engine's package is the one reported.
        assertEquals(listOf("com.iflytek.speechsuite"), started)

        TtsPicker.create(app, { _, pkg -> started += pkg }, { failed = it })
        repeat(4) { shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.ERROR) }
        assertEquals(4, failed!!.size)
        assertEquals(1, started.size)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun avatarIsShrunkTo128OnItsLongEdge() {
        val f = File(app.cacheDir, "photo.png")
        f.outputStream().use { Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(Profile.saveAvatar(app, Uri.fromFile(f)))
        val a = Profile.avatarBitmap(app)!!
        // A 1000×500 image becomes 128×64: the long edge goes to 128 and the 2:1 ratio is kept.
        assertEquals(listOf(128, 64), listOf(a.width, a.height))
    }
}
