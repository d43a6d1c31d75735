package de.garvadex.guard

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import de.garvadex.server.Server
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * Startet die App wie ein Mensch: den Server-Stand-in, dann MainActivity in Robolectric, und
 * schreibt den gezeigten Bildschirm nach target/start.png. Aufruf siehe README.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-xxhdpi")
class Start {
    @Test
    fun start() {
        val server = Server.starte()
        try {
            // commit() writes at once, so the URL is stored before the activity is built.
            RuntimeEnvironment.getApplication().getSharedPreferences("garvadex", Context.MODE_PRIVATE)
                .edit().putString("server", server.basisUrl).commit()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Runs what the start posted to the main looper, so the picture shows a settled
            // screen.
            ShadowLooper.idleMainLooper()
            val ansicht = activity.window.decorView
            val bild = Bitmap.createBitmap(ansicht.width, ansicht.height, Bitmap.Config.ARGB_8888)
            ansicht.draw(Canvas(bild))
            File("target/start.png").outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            // The server stops even when drawing or writing fails.
            server.stop()
        }
    }
}
