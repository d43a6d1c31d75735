/*
 * Stand-in for CameraX's camera-core (androidx.camera:camera-core), which needs a device camera
 * and a camera implementation (camera-camera2) and cannot run under Robolectric. It has just the
 * members that de.garvadex.core.ui.Kamera and the guard QR scanner call. The camera it stands for
 * sees one picture, ProcessCameraProvider.motiv: the preview shows it, a photo writes it as JPEG,
 * image analysis gets it as luminance frames, each turned a quarter from the one before, as a held
 * camera never sees a picture the same way twice. It does NOT drive any camera hardware, focus,
 * exposure, rotation or resolution choice.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector()
    }
}

/** A use case the stand-in camera serves while it is bound; [bild] gives what the camera sees. */
abstract class UseCase {
    @Volatile internal var bild: (() -> Bitmap)? = null
    open fun angebunden(bild: () -> Bitmap) { this.bild = bild }
    open fun abgebunden() { bild = null }
}

/** What a preview surface receives: the picture the camera sees. */
class SurfaceRequest(val bild: Bitmap)

class Preview private constructor() : UseCase() {
    fun interface SurfaceProvider { fun onSurfaceRequested(anfrage: SurfaceRequest) }

    private var anbieter: SurfaceProvider? = null

    fun setSurfaceProvider(anbieter: SurfaceProvider?) {
        this.anbieter = anbieter
        bild?.let { anbieter?.onSurfaceRequested(SurfaceRequest(it())) }
    }

    override fun angebunden(bild: () -> Bitmap) {
        super.angebunden(bild)
        anbieter?.onSurfaceRequested(SurfaceRequest(bild()))
    }

    class Builder { fun build() = Preview() }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)

class ImageCapture private constructor() : UseCase() {
    class Builder {
        fun setCaptureMode(modus: Int) = this
        fun build() = ImageCapture()
    }

    class OutputFileOptions private constructor(internal val datei: File) {
        class Builder(private val datei: File) { fun build() = OutputFileOptions(datei) }
    }

    class OutputFileResults internal constructor()

    interface OnImageSavedCallback {
        fun onImageSaved(ergebnis: OutputFileResults)
        fun onError(fehler: ImageCaptureException)
    }

    /** Writes what the camera sees as JPEG to the file, then reports on [executor]. */
    fun takePicture(optionen: OutputFileOptions, executor: Executor, rueckruf: OnImageSavedCallback) {
        val fehler = runCatching {
            val sicht = checkNotNull(bild) { "not bound" }()
            optionen.datei.outputStream().use { check(sicht.compress(Bitmap.CompressFormat.JPEG, 95, it)) }
        }.exceptionOrNull()
        executor.execute {
            if (fehler == null) rueckruf.onImageSaved(OutputFileResults())
            else rueckruf.onError(ImageCaptureException(ERROR_FILE_IO, fehler.message ?: "", fehler))
        }
    }

    companion object {
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val ERROR_FILE_IO = 1
    }
}

/** A camera frame: only the luminance plane (Y of YUV_420_888), which is all the scanner reads. */
interface ImageProxy : AutoCloseable {
    val width: Int
    val height: Int
    val planes: Array<PlaneProxy>
    override fun close()

    interface PlaneProxy {
        val rowStride: Int
        val pixelStride: Int
        val buffer: ByteBuffer
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer { fun analyze(bild: ImageProxy) }

    @Volatile private var ziel: Pair<Executor, Analyzer>? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { ziel = executor to analyzer }
    fun clearAnalyzer() { ziel = null }

    /**
     * About ten frames a second on the camera's own thread; the next comes after the last was closed.
     * A QR reader misses a few codes in one exact position, so each frame is turned a quarter further.
     */
    override fun angebunden(bild: () -> Bitmap) {
        super.angebunden(bild)
        thread(isDaemon = true, name = "kamera") {
            var viertel = 0
            while (this.bild === bild) {
                val (executor, analyzer) = ziel ?: (null to null)
                if (executor != null && analyzer != null) {
                    val frei = CountDownLatch(1)
                    val frame = luminanz(bild(), viertel++ % 4) { frei.countDown() }
                    executor.execute { analyzer.analyze(frame) }
                    while (!frei.await(100, TimeUnit.MILLISECONDS) && this.bild === bild) continue
                }
                Thread.sleep(100)
            }
        }
    }

    /** The luminance of [sicht], turned clockwise by [viertel] quarters. */
    private fun luminanz(sicht: Bitmap, viertel: Int, geschlossen: () -> Unit): ImageProxy {
        val breite = sicht.width
        val hoehe = sicht.height
        val farben = IntArray(breite * hoehe).also { sicht.getPixels(it, 0, breite, 0, 0, breite, hoehe) }
        val b = if (viertel % 2 == 0) breite else hoehe
        val h = if (viertel % 2 == 0) hoehe else breite
        val y = ByteArray(b * h) { i ->
            val x = i % b
            val z = i / b
            val c = when (viertel) {
                0 -> farben[i]
                1 -> farben[(hoehe - 1 - x) * breite + z]
                2 -> farben[(hoehe - 1 - z) * breite + breite - 1 - x]
                else -> farben[x * breite + breite - 1 - z]
            }
            ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000).toByte()
        }
        val ebene = object : ImageProxy.PlaneProxy {
            override val rowStride = b
            override val pixelStride = 1
            override val buffer: ByteBuffer = ByteBuffer.wrap(y)
        }
        return object : ImageProxy {
            override val width = b
            override val height = h
            override val planes = arrayOf<ImageProxy.PlaneProxy>(ebene)
            override fun close() = geschlossen()
        }
    }

    class Builder {
        fun setBackpressureStrategy(strategie: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
