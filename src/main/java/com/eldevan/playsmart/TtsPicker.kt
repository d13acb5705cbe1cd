package com.eldevan.playsmart

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.speech.tts.TextToSpeech

/**
 * TTS engine selection: starts with the system `tts_default_synth`, then walks
 * the other installed engines and a few known packages until one inits.
 */
object TtsPicker {
    /** Package of the user's system-default TTS engine */
    fun defaultEngine(ctx: Context): String? = try {
        Settings.Secure.getString(ctx.contentResolver, Settings.Secure.TTS_DEFAULT_SYNTH)
    } catch (e: Exception) { null }

    /** All installed TTS engine packages, in no particular order */
    fun installedEngines(ctx: Context): List<String> = try {
        ctx.packageManager.queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)
            .map { it.serviceInfo.packageName }
    } catch (e: Exception) { emptyList() }

    /**
     * Walk default-first across the candidate engines; callback the first one
     * that inits successfully.
     * onOk(engine, package); onAllFail(triedPackages) when nothing works.
     */
    fun create(
        ctx: Context,
        onOk: (TextToSpeech, String) -> Unit,
        onAllFail: (List<String>) -> Unit
    ) {
        val def = defaultEngine(ctx)
        // Default first, then all other installed engines, then known packages by name
        val candidates = buildList {
            if (def != null) add(def)
            addAll(installedEngines(ctx).filter { it != def })
            for (extra in listOf(
                "com.iflytek.speechcloud",
                "com.iflytek.speechsuite",
                "com.google.android.tts",
                "com.baidu.duersdk.opensdk"
            )) if (extra !in this) add(extra)
        }
        if (candidates.isEmpty()) { onAllFail(emptyList()); return }

        var idx = 0
        // lateinit lets the lambda call itself from inside the init callback.
        lateinit var tryNext: () -> Unit
        // The next candidate starts only from the previous one's callback or exception, so engines
        // are tried one at a time.
        tryNext = {
            if (idx >= candidates.size) {
                // Receives every package that was tried.
                onAllFail(candidates)
            } else {
                val pkg = candidates[idx++]
                var created: TextToSpeech? = null
                try {
                    created = TextToSpeech(ctx, { status ->
                        val t = created
                        if (status == TextToSpeech.SUCCESS && t != null) {
                            onOk(t, pkg)
                        } else {
                            // Shut down a failed engine before moving on, so it doesn't stay
                            // bound.
                            try { t?.shutdown() } catch (e2: Exception) {}
                            tryNext()
                        }
                    }, pkg)
                } catch (e: Exception) {
                    try { created?.shutdown() } catch (e2: Exception) {}
                    tryNext()
                }
            }
        }
        tryNext()
    }
}
