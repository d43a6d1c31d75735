package de.garvadex.core.medien

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.transformer.Composition
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import de.garvadex.core.daten.Medienkontrolle
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * Bereitet eine gewählte oder aufgenommene Datei zum Senden auf: Bilder werden verkleinert und
 * ohne Metadaten neu geschrieben, Videos ohne Metadaten umverpackt, Sprachnachrichten bleiben,
 * wie sie sind. Dazu kommen die [Medienangaben] samt Vorschaubild.
 */
@OptIn(UnstableApi::class)
object Aufbereitung {

    sealed interface Ergebnis {
        data class Fertig(val angaben: Medienangaben) : Ergebnis
        data class Abgelehnt(val grund: Grund) : Ergebnis
    }

    enum class Grund { ZuGross, ZuLang, Unlesbar }

    /** Half a second of slack over a duration limit, as in [Galerieauswahl]. */
    private const val TOLERANZ_MS = 500

    private val UNLESBAR = Ergebnis.Abgelehnt(Grund.Unlesbar)

    /** Schreibt das Bild auf höchstens [Medienkontrolle.BILD_KANTE] verkleinert als JPEG nach [ziel]. */
    fun bild(context: Context, uri: Uri, ziel: File): Ergebnis {
        val quelle = context.contentResolver
        val grenzen = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        runCatching { quelle.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, grenzen) } }
        if (grenzen.outWidth <= 0 || grenzen.outHeight <= 0) return UNLESBAR
        // Decode at the smallest power-of-two reduction that still covers the target edge.
        var probe = 1
        while (maxOf(grenzen.outWidth, grenzen.outHeight) / (probe * 2) >= Medienkontrolle.BILD_KANTE) probe *= 2
        val roh = runCatching {
            quelle.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = probe }) }
        }.getOrNull() ?: return UNLESBAR
        // The EXIF orientation is dropped with the metadata, so it is applied to the pixels.
        val grad = runCatching {
            quelle.openInputStream(uri)?.use {
                when (ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                    else -> 0f
                }
            }
        }.getOrNull() ?: 0f
        var bild = verkleinert(roh, Medienkontrolle.BILD_KANTE)
        if (grad != 0f) bild = Bitmap.createBitmap(bild, 0, 0, bild.width, bild.height, Matrix().apply { postRotate(grad) }, true)
        ziel.outputStream().use { bild.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        if (!Medienkontrolle.passtInGrenze(ziel.length())) return Ergebnis.Abgelehnt(Grund.ZuGross)
        return Ergebnis.Fertig(Medienangaben(ziel, "image/jpeg", null, bild.width, bild.height, vorschau(bild)))
    }

    /** Verpackt das gewählte Video ohne Metadaten nach [ziel] (MP4). */
    fun video(context: Context, uri: Uri, ziel: File): Ergebnis {
        val dauer = dauerMs(context, uri) ?: return UNLESBAR
        if (dauer > Medienkontrolle.VIDEO_MAX_MS + TOLERANZ_MS) return Ergebnis.Abgelehnt(Grund.ZuLang)
        if (!umverpackt(context, uri, ziel)) return UNLESBAR
        return film(ziel)
    }

    /** Ein mit der Kamera aufgenommenes Video; die Datei bleibt, wie sie ist. */
    fun kameravideo(datei: File): Ergebnis = film(datei)

    /** Eine aufgenommene Sprachnachricht; die Datei bleibt, wie sie ist. */
    fun sprache(aufnahme: File): Ergebnis = messe({ it.setDataSource(aufnahme.path) }) { r ->
        val dauer = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        when {
            // A recording shorter than the minimum holds nothing usable.
            dauer == null || dauer < Medienkontrolle.SPRACHE_MIN_MS -> UNLESBAR
            dauer > Medienkontrolle.SPRACHE_MAX_MS + TOLERANZ_MS -> Ergebnis.Abgelehnt(Grund.ZuLang)
            !Medienkontrolle.passtInGrenze(aufnahme.length()) -> Ergebnis.Abgelehnt(Grund.ZuGross)
            else -> Ergebnis.Fertig(Medienangaben(aufnahme, "audio/mp4", dauer.toInt(), null, null, null))
        }
    } ?: UNLESBAR

    /**
     * Ein vorbereiteter Rekorder, der AAC in MPEG-4 nach [ziel] schreibt; [amEnde] läuft, wenn er
     * an der Höchstdauer von selbst endet.
     */
    fun sprachrekorder(context: Context, ziel: File, amEnde: () -> Unit): MediaRecorder =
        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()).apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioSamplingRate(44_100)
            setAudioEncodingBitRate(64_000)
            setMaxDuration(Medienkontrolle.SPRACHE_MAX_MS)
            setOutputFile(ziel.path)
            setOnInfoListener { _, was, _ -> if (was == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) amEnde() }
            prepare()
        }

    /** Die Dauer des Mediums in Millisekunden; `null`, wenn sie sich nicht lesen lässt. */
    fun dauerMs(context: Context, uri: Uri): Long? = messe({ it.setDataSource(context, uri) }) {
        it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
    }

    private fun film(datei: File): Ergebnis = messe({ it.setDataSource(datei.path) }) { r ->
        fun zahl(schluessel: Int) = r.extractMetadata(schluessel)?.toIntOrNull()
        val dauer = zahl(MediaMetadataRetriever.METADATA_KEY_DURATION)
        // A quarter or three-quarter turn swaps the displayed width and height.
        val quer = (zahl(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) ?: 0) % 180 != 0
        val breite = zahl(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        val hoehe = zahl(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        when {
            dauer == null -> UNLESBAR
            dauer > Medienkontrolle.VIDEO_MAX_MS + TOLERANZ_MS -> Ergebnis.Abgelehnt(Grund.ZuLang)
            !Medienkontrolle.passtInGrenze(datei.length()) -> Ergebnis.Abgelehnt(Grund.ZuGross)
            else -> Ergebnis.Fertig(Medienangaben(datei, "video/mp4", dauer, if (quer) hoehe else breite,
                if (quer) breite else hoehe, r.frameAtTime?.let(::vorschau)))
        }
    } ?: UNLESBAR

    /** Runs [lies] on a retriever opened by [oeffne]; any failure gives null. */
    private fun <T> messe(oeffne: (MediaMetadataRetriever) -> Unit, lies: (MediaMetadataRetriever) -> T): T? {
        val r = MediaMetadataRetriever()
        return try {
            oeffne(r)
            lies(r)
        } catch (e: Exception) {
            null
        } finally {
            r.release()
        }
    }

    /** Media3 Transformer with the muxer that writes no metadata; blocks until the export ends. */
    private fun umverpackt(context: Context, uri: Uri, ziel: File): Boolean {
        val faden = HandlerThread("aufbereitung").apply { start() }
        val fertig = CountDownLatch(1)
        var gelungen = false
        try {
            // The Transformer must be built and started on its own looper's thread.
            Handler(faden.looper).post {
                runCatching {
                    Transformer.Builder(context).setLooper(faden.looper).setMuxerFactory(OhneMetadaten.fabrik())
                        .addListener(object : Transformer.Listener {
                            override fun onCompleted(c: Composition, e: ExportResult) {
                                gelungen = true
                                fertig.countDown()
                            }

                            override fun onError(c: Composition, e: ExportResult, x: ExportException) = fertig.countDown()
                        }).build().start(MediaItem.fromUri(uri), ziel.path)
                }.onFailure { fertig.countDown() }
            }
            fertig.await()
        } finally {
            faden.quitSafely()
        }
        return gelungen && ziel.length() > 0
    }

    private fun verkleinert(bild: Bitmap, kante: Int): Bitmap {
        val laengste = maxOf(bild.width, bild.height)
        if (laengste <= kante) return bild
        val f = kante.toFloat() / laengste
        return Bitmap.createScaledBitmap(bild, maxOf(1, (bild.width * f).toInt()), maxOf(1, (bild.height * f).toInt()), true)
    }

    /** JPEG thumbnail at the preview edge, lowering quality until it fits the byte limit; else null. */
    private fun vorschau(bild: Bitmap): ByteArray? {
        val klein = verkleinert(bild, Medienkontrolle.VORSCHAU_KANTE)
        for (qualitaet in 80 downTo 20 step 20) {
            val bytes = ByteArrayOutputStream().also { klein.compress(Bitmap.CompressFormat.JPEG, qualitaet, it) }.toByteArray()
            if (bytes.size <= Medienkontrolle.VORSCHAU_MAX_BYTES) return bytes
        }
        return null
    }
}
