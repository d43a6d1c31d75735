/*
 * Stand-in for the device's microphone and audio encoder behind android.media.MediaRecorder, as a
 * Robolectric shadow (registered in robolectric.properties). Robolectric's own shadow keeps the
 * recorder's states but writes nothing. This one writes, on stop(), a recording file where the
 * device would (the output path): an MPEG-4 container (the camera-video stand-in's mp4) whose movie
 * header holds the time between start() and stop() on the wall clock (as Sprachaufnahme counts),
 * with as many bytes of media data as 64 kbit/s give for that time, and reports that duration for
 * the file through Robolectric's MediaMetadataRetriever shadow. The container has no track and its
 * media data are zeros, NOT AAC: no sound is recorded or encoded.
 */
package de.garvadex.mikrofon

import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import androidx.camera.video.mp4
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
        File(outputPath).writeBytes(mp4(ms, (ms * 8).toInt()))
        ShadowMediaMetadataRetriever.addMetadata(outputPath, MediaMetadataRetriever.METADATA_KEY_DURATION, ms.toString())
    }
}
