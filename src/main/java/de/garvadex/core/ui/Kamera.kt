/*
 * Wraps CameraX so that one preview, a still capture and a video capture are bound together to a
 * lifecycle owner, with switching between the front and back cameras. starten must run first. It
 * fetches the camera provider asynchronously on the main executor, records whether both cameras
 * exist, and then calls binden. binden stores the foto and video use cases, which fotografieren
 * and videoStarten read. Until starten succeeds, both are null and every request fails at once.
 * aufnahme holds the running recording from start until its Finalize event, and beenden closes it
 * and unbinds everything.
 */
package de.garvadex.core.ui

import android.content.Context
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FallbackStrategy
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import de.garvadex.core.daten.Medienkontrolle
import java.io.File

/** Kamera mit CameraX — für alle Chats gleich (Foto, Video, Vorder-/Rückkamera). */
class Kamera(
    private val context: Context,
    private val besitzer: LifecycleOwner,
    val vorschau: PreviewView,
) {
    private var anbieter: ProcessCameraProvider? = null
    private var foto: ImageCapture? = null
    private var video: VideoCapture<Recorder>? = null
    /**
     * Non-null only while a recording runs; nimmtAuf and wechseln read it to block camera
     * switching during video.
     */
    private var aufnahme: Recording? = null
    private var vorne = false

    /** Ob es eine zweite Kamera zum Umschalten gibt. */
    var zweiKameras = false
        private set

    fun starten(bereit: () -> Unit, fehler: () -> Unit) {
        val spaeter = ProcessCameraProvider.getInstance(context)
        spaeter.addListener({
            // get() may throw if the provider could not be created; runCatching turns that into
            // null so fehler is reported instead.
            val provider = runCatching { spaeter.get() }.getOrNull()
            if (provider == null) { fehler(); return@addListener }
            anbieter = provider
            zweiKameras = runCatching {
                provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) &&
                    provider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA)
            }.getOrDefault(false)
            // Without a back camera, binden picks the front one, even when zweiKameras is false.
            if (!runCatching { provider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA) }.getOrDefault(false)) {
                vorne = true // Ohne Rückkamera die vordere nutzen
            }
            if (binden()) bereit() else fehler()
        }, ContextCompat.getMainExecutor(context))
    }

    /**
     * Returns false when starten has not supplied a provider or any step throws. foto and video
     * are only replaced after bindToLifecycle succeeds.
     */
    private fun binden(): Boolean {
        val provider = anbieter ?: return false
        return runCatching {
            // All previous use cases are released first, so binding with the other camera selector
            // does not collide with the old binding.
            provider.unbindAll()
            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(vorschau.surfaceProvider)
            }
            val bild = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
            // Video klein halten: höchstens HD, gemäßigte Bitrate.
            val recorder = Recorder.Builder()
                .setQualitySelector(QualitySelector.from(Quality.HD, FallbackStrategy.lowerQualityOrHigherThan(Quality.SD)))
                .setTargetVideoEncodingBitRate(2_500_000)
                .build()
            val film = VideoCapture.withOutput(recorder)
            val wahl = if (vorne) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA
            provider.bindToLifecycle(besitzer, wahl, preview, bild, film)
            foto = bild
            video = film
        }.isSuccess
    }

    /** Schaltet die Kamera um — erst, wenn nichts aufgenommen wird. */
    fun wechseln() {
        if (!zweiKameras || aufnahme != null) return
        vorne = !vorne
        binden()
    }

    fun fotografieren(ziel: File, fertig: (Boolean) -> Unit) {
        // With no bound still capture, the callback gets false synchronously and takePicture is
        // never called.
        val capture = foto ?: run { fertig(false); return }
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(ziel).build(),
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(ergebnis: ImageCapture.OutputFileResults) = fertig(true)
                override fun onError(e: ImageCaptureException) = fertig(false)
            },
        )
    }

    /** Nimmt ein Video auf; [laufzeit] meldet die bisherige Dauer in ms. */
    fun videoStarten(
        ziel: File,
        mitTon: Boolean,
        laufzeit: (Long) -> Unit,
        fertig: (Boolean) -> Unit,
    ) {
        val capture = video ?: run { fertig(false); return }
        // Aufnahmen sind auf 2 Minuten begrenzt.
        val optionen = FileOutputOptions.Builder(ziel)
            .setDurationLimitMillis(Medienkontrolle.VIDEO_MAX_MS.toLong()).build()
        val vorbereitet = capture.output
            .prepareRecording(context, optionen)
            .let { if (mitTon) it.withAudioEnabled() else it }
        // The listener runs on the main executor. Status durations arrive in nanoseconds and are
        // divided down to milliseconds, so 1_500_000_000 ns reports 1500.
        aufnahme = vorbereitet.start(ContextCompat.getMainExecutor(context)) { ereignis ->
            when (ereignis) {
                is VideoRecordEvent.Status -> laufzeit(ereignis.recordingStats.recordedDurationNanos / 1_000_000)
                is VideoRecordEvent.Finalize -> {
                    // Cleared before fertig runs, so nimmtAuf already reads false inside the
                    // callback. Success also requires that the target file is not empty.
                    aufnahme = null
                    // Erreichte Zeitgrenze gilt als fertig.
                    fertig((ereignis.error == VideoRecordEvent.Finalize.ERROR_NONE ||
                        ereignis.error == VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED) &&
                        ziel.length() > 0)
                }
                else -> Unit
            }
        }
    }

    val nimmtAuf: Boolean get() = aufnahme != null

    /**
     * Stopping is asynchronous; the result reaches fertig through the Finalize event in
     * videoStarten.
     */
    fun videoStoppen() { aufnahme?.stop() }

    fun beenden() {
        // Both steps are guarded so shutdown continues if closing fails. aufnahme is reset
        // directly because it is not left to a later Finalize event.
        runCatching { aufnahme?.close() }
        aufnahme = null
        runCatching { anbieter?.unbindAll() }
    }
}
