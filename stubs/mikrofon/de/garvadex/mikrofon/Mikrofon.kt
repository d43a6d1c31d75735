/*
 * Stand-in for the device's microphone and audio encoder behind android.media.MediaRecorder, as a
 * Robolectric shadow that tests enable with @Config(shadows = [Mikrofon::class]). Robolectric's own
 * shadow keeps the recorder's states but writes nothing. This one writes, on stop(), a recording
 * file where the device would (the output path) with as many bytes as 64 kbit/s give for the time
 * between start() and stop() on the wall clock (as Sprachaufnahme counts), and reports that duration
 * for the file through Robolectric's MediaMetadataRetriever shadow. The bytes are zeros, NOT AAC in
 * MPEG-4: no sound is recorded or encoded.
 */
package de.garvadex.mikrofon

import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import java.io.File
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
        File(outputPath).writeBytes(ByteArray((ms * 8).toInt()))
        ShadowMediaMetadataRetriever.addMetadata(outputPath, MediaMetadataRetriever.METADATA_KEY_DURATION, ms.toString())
    }
}
