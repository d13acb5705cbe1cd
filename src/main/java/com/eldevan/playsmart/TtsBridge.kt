package com.eldevan.playsmart

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.webkit.JavascriptInterface

import java.util.Locale

/**
 * Native Chinese TTS bridge. Speaks through android.speech.tts.TextToSpeech
 * with the engine chosen by [TtsPicker]. Text requested before the engine is
 * ready is kept (last one only) and spoken once it is.
 */
class TtsBridge(ctx: Context) {
    private var tts: TextToSpeech? = null

    private var ready = false
    private var closed = false

    /**
     * Only the latest request made before init survives; earlier ones are overwritten.
     */
    private var pending: String? = null
    private val main = Handler(Looper.getMainLooper())

    init {
        // If no engine inits, onAllFail does nothing, so ready stays false and text only ever
        // lands in pending.
        TtsPicker.create(
            ctx.applicationContext,
            onOk = { t, _ ->
                // An engine that inits after shutdown is shut down at once.
                synchronized(this) {
                    if (closed) t.shutdown() else {
                        t.language = Locale.SIMPLIFIED_CHINESE
                        tts = t
                        ready = true
                        pending?.let { speakNow(it) }
                        pending = null
                    }
                }
            },
            onAllFail = { }
        )
    }

    @JavascriptInterface
    @Synchronized
    fun speak(text: String) {
        // Before init, each call replaces pending.
        if (ready) speakNow(text) else pending = text
    }

    private fun speakNow(text: String) {
        // speak on the main thread
        main.post {
            tts?.apply {
                setSpeechRate(1.15f)
                // QUEUE_FLUSH cuts off whatever is still being spoken.
                speak(text, TextToSpeech.QUEUE_FLUSH, null, "gametts")
            }
        }
    }

    @Synchronized
    fun shutdown() {
        closed = true
        tts?.shutdown()
        tts = null
    }
}
