/*
 * Stand-in for CameraX's camera-video (androidx.camera:camera-video), which needs the device's
 * camera and encoders. Only the members that de.garvadex.core.ui.Kamera calls. A recording reports
 * its running time about four times a second and, when stopped, writes an MPEG-4 container whose
 * movie header (mvhd) holds the recorded length, and tells Robolectric's MediaMetadataRetriever
 * shadow that length and the camera picture's size for it, so the app reads and plays it as a video
 * of that length and size. The container has no track: no encoder, no frames, no sound.
 */
package androidx.camera.video

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import androidx.camera.core.UseCase
import androidx.core.util.Consumer
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import kotlin.concurrent.thread
import org.robolectric.shadows.ShadowMediaMetadataRetriever

class Quality private constructor() {
    companion object {
        @JvmField val HD = Quality()
        @JvmField val SD = Quality()
    }
}

class FallbackStrategy private constructor() {
    companion object {
        @JvmStatic fun lowerQualityOrHigherThan(qualitaet: Quality) = FallbackStrategy()
    }
}

class QualitySelector private constructor() {
    companion object {
        @JvmStatic fun from(qualitaet: Quality, ersatz: FallbackStrategy) = QualitySelector()
    }
}

class FileOutputOptions private constructor(internal val datei: File, internal val grenzeMs: Long) {
    class Builder(private val datei: File) {
        private var grenzeMs = 0L
        fun setDurationLimitMillis(ms: Long) = apply { grenzeMs = ms }
        fun build() = FileOutputOptions(datei, grenzeMs)
    }
}

abstract class RecordingStats {
    abstract val recordedDurationNanos: Long
}

abstract class VideoRecordEvent internal constructor(val recordingStats: RecordingStats) {
    class Status internal constructor(stand: RecordingStats) : VideoRecordEvent(stand)

    class Finalize internal constructor(stand: RecordingStats, val error: Int) : VideoRecordEvent(stand) {
        companion object {
            const val ERROR_NONE = 0
            const val ERROR_SOURCE_INACTIVE = 4
            const val ERROR_ENCODING_FAILED = 6
            const val ERROR_DURATION_LIMIT_REACHED = 9
        }
    }
}

class Recorder private constructor() {
    @Volatile internal var bild: (() -> Bitmap)? = null

    fun prepareRecording(context: Context, optionen: FileOutputOptions) = PendingRecording(this, optionen)

    class Builder {
        fun setQualitySelector(wahl: QualitySelector) = this
        fun setTargetVideoEncodingBitRate(bitrate: Int) = this
        fun build() = Recorder()
    }
}

class PendingRecording internal constructor(private val recorder: Recorder, private val optionen: FileOutputOptions) {
    fun withAudioEnabled() = this

    /** Runs until [Recording.stop] or the duration limit, then writes the file and reports Finalize. */
    fun start(executor: Executor, zuhoerer: Consumer<VideoRecordEvent>): Recording {
        val aufnahme = Recording()
        val beginn = SystemClock.elapsedRealtime()
        val stand = object : RecordingStats() {
            override val recordedDurationNanos get() = ((aufnahme.ende ?: SystemClock.elapsedRealtime()) - beginn) * 1_000_000
        }
        thread(isDaemon = true, name = "videoaufnahme") {
            val grenze = optionen.grenzeMs.takeIf { it > 0 } ?: Long.MAX_VALUE
            while (!aufnahme.gestoppt && SystemClock.elapsedRealtime() - beginn < grenze) {
                executor.execute { zuhoerer.accept(VideoRecordEvent.Status(stand)) }
                Thread.sleep(250)
            }
            val ms = stand.recordedDurationNanos / 1_000_000
            val sicht = recorder.bild?.invoke()
            val fehler = when {
                // The camera was unbound while recording.
                sicht == null -> VideoRecordEvent.Finalize.ERROR_SOURCE_INACTIVE
                runCatching { optionen.datei.writeBytes(mp4(ms)) }.isFailure -> VideoRecordEvent.Finalize.ERROR_ENCODING_FAILED
                aufnahme.gestoppt -> VideoRecordEvent.Finalize.ERROR_NONE
                else -> VideoRecordEvent.Finalize.ERROR_DURATION_LIMIT_REACHED
            }
            if (sicht != null && fehler != VideoRecordEvent.Finalize.ERROR_ENCODING_FAILED) {
                // What the media framework reads from the file: the recorded length and the camera's size.
                for ((schluessel, wert) in listOf(MediaMetadataRetriever.METADATA_KEY_DURATION to ms,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH to sicht.width, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT to sicht.height))
                    ShadowMediaMetadataRetriever.addMetadata(optionen.datei.path, schluessel, wert.toString())
            }
            executor.execute { zuhoerer.accept(VideoRecordEvent.Finalize(stand, fehler)) }
        }
        return aufnahme
    }
}

class Recording internal constructor() : AutoCloseable {
    /** When stop() came; the recording's length ends there, however late the recording thread notices. */
    @Volatile internal var ende: Long? = null
    internal val gestoppt get() = ende != null
    fun stop() { if (ende == null) ende = SystemClock.elapsedRealtime() }
    override fun close() = stop()
}

class VideoCapture<T> private constructor(val output: T) : UseCase() {
    override fun angebunden(bild: () -> Bitmap) {
        super.angebunden(bild)
        (output as? Recorder)?.bild = bild
    }

    override fun abgebunden() {
        super.abgebunden()
        (output as? Recorder)?.bild = null
    }

    companion object {
        @JvmStatic fun <T> withOutput(ausgabe: T) = VideoCapture(ausgabe)
    }
}

/**
 * Ein MPEG-4 ohne Spuren: ftyp, moov mit dem Filmkopf (mvhd) für [ms] Millisekunden und mdat mit
 * [daten] Null-Bytes.
 */
fun mp4(ms: Long, daten: Int = 0): ByteArray = ByteBuffer.allocate(144 + daten).apply {
    putInt(20); put("ftypmp42".toByteArray()); putInt(0); put("isom".toByteArray())
    putInt(116); put("moov".toByteArray()); putInt(108); put("mvhd".toByteArray())
    // Version 0, creation and modification time, timescale 1000 per second, duration.
    putInt(0); putInt(0); putInt(0); putInt(1000); putInt(ms.toInt())
    // Rate 1.0, volume 1.0, reserved, unity matrix, pre-defined, next track id.
    putInt(0x10000); putShort(0x100); position(position() + 10)
    intArrayOf(0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000).forEach { putInt(it) }
    position(position() + 24); putInt(1)
    putInt(8 + daten); put("mdat".toByteArray())
}.array()
