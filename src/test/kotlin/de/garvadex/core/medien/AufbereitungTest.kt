/*
 * Runs Aufbereitung.bild under Robolectric's native graphics mode, so real image decoding and
 * encoding take place. A 3000×1000 blue PNG is written to the files directory and comes back as a
 * JPEG whose width is 2048, with a non-empty target file. One hundred bytes that form no image
 * come back as Abgelehnt with reason Unlesbar, not as an exception.
 */
package de.garvadex.core.medien

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AufbereitungTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun bildWirdVerkleinertUndUnlesbaresAbgelehnt() {
        val quelle = File(context.filesDir, "gross.png")
        Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
            .compress(Bitmap.CompressFormat.PNG, 100, quelle.outputStream())
        val ziel = File(context.filesDir, "ziel.jpg")
        val fertig = Aufbereitung.bild(context, Uri.fromFile(quelle), ziel) as Aufbereitung.Ergebnis.Fertig
        assertEquals("image/jpeg", fertig.angaben.mimeType)
        // The 3000-pixel width comes down to 2048.
        assertEquals(2048, fertig.angaben.width)
        assertTrue(ziel.length() > 0)

        val kaputt = File(context.filesDir, "kaputt.jpg").apply { writeBytes(ByteArray(100) { it.toByte() }) }
        assertEquals(
            Aufbereitung.Ergebnis.Abgelehnt(Aufbereitung.Grund.Unlesbar),
            Aufbereitung.bild(context, Uri.fromFile(kaputt), File(context.filesDir, "z2.jpg")),
        )
    }
}
