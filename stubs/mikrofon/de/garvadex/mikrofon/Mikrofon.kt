/*
 * Stand-in for the device's microphone and audio encoder behind android.media.MediaRecorder, as a
 * Robolectric shadow that tests enable with @Config(shadows = [Mikrofon::class]). Robolectric's own
 * shadow keeps the recorder's states but writes nothing. This one writes, on stop(), a recording
 * file where the device would (the output path): an MPEG-4 container whose movie header (mvhd) holds
 * the time between start() and stop() on the wall clock (as Sprachaufnahme counts), with as many
 * bytes of media data as 64 kbit/s give for that time, and reports that duration for the file through
 * Robolectric's MediaMetadataRetriever shadow. The container has no track and its media data are
 * zeros, NOT AAC: no sound is recorded or encoded.
 */
package de.garvadex.mikrofon

import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import java.io.File
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class Mikrofon : ShadowMediaRecorder() {
    private var beginn = 0L

    @Implementation
    override fun start() {
        super.start()
        beginn = System.currentTimeMillis()
    }

    @Implementation
    override fun stop() {
        super.stop()
        val ms = System.currentTimeMillis() - beginn
        File(outputPath).writeBytes(mp4(ms, (ms * 8).toInt()))
        ShadowMediaMetadataRetriever.addMetadata(outputPath, MediaMetadataRetriever.METADATA_KEY_DURATION, ms.toString())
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
