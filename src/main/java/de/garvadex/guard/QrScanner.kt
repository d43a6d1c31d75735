package de.garvadex.guard

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout

import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Der QR-Scanner über die volle Fläche: liest die Bilder der Rückkamera, bis ein QR-Code erkannt
 * ist, kehrt dann zur Seite davor zurück und gibt ihr den gelesenen Text an [bei].
 */
internal fun MainActivity.scanAnsicht(hinweis: String, bei: (String) -> Unit): View {
    val vorher = aktuelleAnsicht
    val tab = aktiverTab
    val zurueck = { if (vorher != null) zeige(vorher, tab) else oeffneTab(tab) }
    val flaeche = dunkleFlaeche(zurueck)
    val vorschau = PreviewView(this)
    flaeche.addView(vorschau, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
    flaeche.addView(zurueckKnopf(zurueck), FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP or Gravity.START))
    flaeche.addView(
        fliesstext(hinweis, Farbe.AUF_AKZENT).apply {
            gravity = Gravity.CENTER
            setBackgroundColor(0x99000000.toInt())
            setPadding(dp(24), dp(16), dp(24), dp(32))
        },
        FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM),
    )
    val gelesen = AtomicBoolean(false)
    val spaeter = ProcessCameraProvider.getInstance(this)
    spaeter.addListener({
        val anbieter = runCatching { spaeter.get() }.getOrNull()
        // Left before the camera was ready: nothing to bind.
        if (anbieter != null && !flaeche.isAttachedToWindow) return@addListener
        val analyse = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        analyse.setAnalyzer(Executor { imHintergrund { it.run() } }) { bild ->
            val text = bild.use { qrText(it) }
            // Only the first code read counts; later frames may still be in flight.
            if (text != null && gelesen.compareAndSet(false, true)) {
                imVordergrund { if (aktuelleAnsicht === flaeche) { zurueck(); bei(text) } }
            }
        }
        val gebunden = anbieter != null && runCatching {
            anbieter.unbindAll()
            val bild = Preview.Builder().build().also { it.setSurfaceProvider(vorschau.surfaceProvider) }
            anbieter.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, bild, analyse)
        }.isSuccess
        if (!gebunden) {
            melde(getString(R.string.kamera_fehlt))
            zurueck()
        } else {
            beimLoesen(flaeche) { anbieter.unbindAll() }
        }
    }, ContextCompat.getMainExecutor(this))
    return flaeche
}

/** Der Text eines QR-Codes in der Helligkeitsebene des Bildes; null, wenn keiner erkannt wird. */
private fun qrText(bild: ImageProxy): String? {
    val ebene = bild.planes[0]
    val daten = ByteArray(ebene.buffer.remaining()).also { ebene.buffer.get(it) }
    val quelle = PlanarYUVLuminanceSource(daten, ebene.rowStride, bild.height, 0, 0, bild.width, bild.height, false)
    return runCatching { QRCodeReader().decode(BinaryBitmap(HybridBinarizer(quelle))).text }.getOrNull()
}
