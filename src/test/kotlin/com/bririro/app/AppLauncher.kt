package com.bririro.app

import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.os.Looper
import stubs.server.ProviderStandIn
import java.io.File

/**
 * The start command (README): starts the provider stand-in on the port named by -Dstandin.port,
 * launches MainActivity with Robolectric as its host and writes what is on screen to the PNG named
 * by -Dscreenshot. Not part of the test run (its name matches no test pattern); start.sh runs it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class AppLauncher {
    @Test
    fun start() {
        val standIn = ProviderStandIn(port = System.getProperty("standin.port")?.toIntOrNull() ?: 0)
        standIn.start()
        println("Provider stand-in: ${standIn.baseUrl} (Xtream user demo, password demo; M3U ${standIn.baseUrl}/playlist.m3u)")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The start reads the database off the main thread: give it real time as well as looper time.
        repeat(30) {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(System.getProperty("screenshot") ?: "screenshot.png").absoluteFile
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot written to $file")
        standIn.stop()
    }
}
