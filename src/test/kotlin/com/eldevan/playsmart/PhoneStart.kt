package com.eldevan.playsmart

import android.graphics.Bitmap
import android.graphics.Canvas
import org.robolectric.RuntimeEnvironment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start, not a test: Robolectric plays the phone. Points the server setting at the game-server
 * stand-in given by -Dserver, opens the desktop as the launcher does, lets the catalogue check
 * finish, prints what the screen shows and saves it as target/desktop.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PhoneStart {
    @Test
    fun start() {
        GameStore.setServer(RuntimeEnvironment.getApplication(), System.getProperty("server") ?: StandIn.url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idleUntil()
        val screen = activity.window.decorView
        println("—— 屏幕 ——"); texts(screen).forEach { println(it) }
        val bmp = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bmp))
        File("target/desktop.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/desktop.png")
    }
}
