package com.eldevan.playsmart

import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** The game-server stand-in from stubs/game-server, started once on a free loopback port. */
object StandIn {
    val url: String by lazy { start(File("stubs/game-server")) }

    /** Starts the stand-in kept in [dir] (a copy may hold another catalogue) and gives its address. */
    fun start(dir: File): String {
        val port = ServerSocket(0).use { it.localPort }
        val p = ProcessBuilder("python3", File(dir, "server.py").absolutePath, port.toString())
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        repeat(100) { try { Socket("127.0.0.1", port).close(); return "http://127.0.0.1:$port" } catch (e: Exception) { Thread.sleep(100) } }
        error("game-server stand-in did not start")
    }
}

val app: Application get() = RuntimeEnvironment.getApplication()

/** Runs what worker threads post to the paused main looper, until [done] or about 10 s. */
fun idleUntil(done: () -> Boolean = { false }) {
    val looper = shadowOf(Looper.getMainLooper())
    repeat(100) { looper.idle(); if (done()) return; Thread.sleep(100) }
    looper.idle()
}

fun texts(v: View): List<String> = when {
    v.visibility != View.VISIBLE -> emptyList()
    v is TextView -> listOf(v.text.toString())
    v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
    else -> emptyList()
}

fun findText(v: View, text: String): TextView? = when {
    v is TextView && v.text.toString() == text -> v
    v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findText(v.getChildAt(it), text) }
    else -> null
}

/** Taps the TextView showing [text], or the nearest clickable view holding it. */
fun tap(root: View, text: String, long: Boolean = false) {
    var v: View = findText(root, text) ?: error("no \"$text\" in ${texts(root)}")
    while (!(if (long) v.isLongClickable else v.isClickable)) v = v.parent as View
    if (long) v.performLongClick() else v.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

fun edits(v: View?): List<EditText> = when (v) {
    is EditText -> listOf(v)
    is ViewGroup -> (0 until v.childCount).flatMap { edits(v.getChildAt(it)) }
    else -> emptyList()
}

/** Types [values] into the latest dialog's fields, in order, and presses [button]. */
fun answer(vararg values: String, button: Int = DialogInterface.BUTTON_POSITIVE) {
    val d = dialog()
    edits(shadowOf(d).view).zip(values).forEach { (e, v) -> e.setText(v) }
    d.getButton(button).performClick()
    shadowOf(Looper.getMainLooper()).idle()
}
