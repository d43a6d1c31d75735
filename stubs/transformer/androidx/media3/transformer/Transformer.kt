/*
 * Stand-in for Media3's Transformer (androidx.media3:media3-transformer), whose extractors and codecs
 * cannot run under Robolectric; the rest of that library stays (build/vorbereiten.sh leaves only
 * Transformer's own classes out). Only the members that de.garvadex.core.medien.Aufbereitung calls.
 * start() copies the picked item's bytes unchanged to the output path, tells Robolectric's
 * MediaMetadataRetriever shadow that the output holds what the media framework reports for the item
 * (duration, size, rotation), and reports onCompleted on the given looper, or onError if the item
 * cannot be read. It does NOT remux: no extractor, no muxer (the muxer factory is kept unused), and
 * the item's metadata stays in the copied bytes.
 */
package androidx.media3.transformer

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.muxer.Muxer
import java.io.File
import org.robolectric.shadows.ShadowMediaMetadataRetriever

class Transformer private constructor(private val context: Context, private val looper: Looper, private val zuhoerer: List<Listener>) {
    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult)
        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException)
    }

    class Builder(private val context: Context) {
        private var looper = Looper.myLooper() ?: Looper.getMainLooper()
        private val zuhoerer = mutableListOf<Listener>()
        fun setLooper(looper: Looper) = apply { this.looper = looper }
        fun setMuxerFactory(fabrik: Muxer.Factory) = this
        fun addListener(zuhoerer: Listener) = apply { this.zuhoerer += zuhoerer }
        fun build() = Transformer(context, looper, zuhoerer.toList())
    }

    fun start(item: MediaItem, pfad: String) {
        val uri = item.localConfiguration!!.uri
        val komposition = Composition.Builder(EditedMediaItemSequence.Builder(EditedMediaItem.Builder(item).build()).build()).build()
        val fehler = runCatching {
            context.contentResolver.openInputStream(uri)!!.use { ein -> File(pfad).outputStream().use { ein.copyTo(it) } }
            val r = MediaMetadataRetriever()
            try {
                r.setDataSource(context, uri)
                for (schluessel in listOf(MediaMetadataRetriever.METADATA_KEY_DURATION, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH,
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION))
                    r.extractMetadata(schluessel)?.let { ShadowMediaMetadataRetriever.addMetadata(pfad, schluessel, it) }
            } finally {
                r.release()
            }
        }.exceptionOrNull()
        val ergebnis = ExportResult.Builder().setFileSizeBytes(File(pfad).length()).build()
        Handler(looper).post {
            zuhoerer.forEach {
                if (fehler == null) it.onCompleted(komposition, ergebnis)
                else it.onError(komposition, ergebnis, ExportException.createForAssetLoader(fehler, ExportException.ERROR_CODE_IO_UNSPECIFIED))
            }
        }
    }
}
