package de.garvadex.core.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache

import de.garvadex.core.daten.MediaRef
import de.garvadex.core.medien.Medienspeicher

import java.io.File

/**
 * Bilder vorbereiten: Vorschauen aus dem Eintrag, Darstellungen mit der passenden
 * Größe — immer nur so groß wie gebraucht. Zwischengedächtnis, begrenzt.
 */
object Medienbilder {

    /**
     * The limit is 24 MiB of bitmap bytes, counted through sizeOf rather than by number of
     * entries. The least recently used bitmaps are evicted first.
     */
    private val zwischenspeicher = object : LruCache<String, Bitmap>(24 * 1024 * 1024) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    /** Die kleine Vorschau, die mit dem Eintrag reist. */
    fun vorschau(ref: MediaRef): Bitmap? = ref.thumbnail?.takeIf { it.isNotEmpty() }?.let {
        // A missing thumbnail, an empty one, or one that cannot be decoded all give null.
        // Thumbnails are never cached.
        runCatching { BitmapFactory.decodeByteArray(it, 0, it.size) }.getOrNull()
    }

    /**
     * Darstellung auf eine bestimmte Größe (Kantenlänge in Pixeln): erst nur die Maße
     * lesen, dann verkleinert dekodieren — so muss nie ein zu großes Bild in den Speicher.
     */
    fun lade(speicher: Medienspeicher, ref: MediaRef, kante: Int): Bitmap? {
        // The key includes the edge length, so the same image requested at two sizes is cached
        // twice.
        val schlüssel = "${ref.sha}:$kante"
        zwischenspeicher.get(schlüssel)?.let { return it }
        if (!speicher.hat(ref)) return null
        val bild = runCatching {
            val bytes = speicher.klartext(ref)
            var probe = 1
            val grenzen = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, grenzen)
            // Doubles the sample size while the halved long side still reaches kante, so the
            // result's long side stays at least kante. E.g. 4000 px with kante 500 gives probe 8,
            // which yields 500 px.
            while (maxOf(grenzen.outWidth, grenzen.outHeight) / (probe * 2) >= kante) probe *= 2
            val optionen = BitmapFactory.Options().apply { inSampleSize = probe }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, optionen)
        }.getOrNull()
        // Only successful decodes are cached, so a failed load is retried on the next call.
        if (bild != null) zwischenspeicher.put(schlüssel, bild)
        return bild
    }

    /**
     * Lokale Bilddatei auf passende Größe.
     */
    fun ausDatei(datei: File, kante: Int): Bitmap? = runCatching {
        var probe = 1
        val grenzen = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(datei.absolutePath, grenzen)
        // The sampling works as in lade, but these results bypass the cache.
        while (maxOf(grenzen.outWidth, grenzen.outHeight) / (probe * 2) >= kante) probe *= 2
        BitmapFactory.decodeFile(datei.absolutePath, BitmapFactory.Options().apply { inSampleSize = probe })
    }.getOrNull()
}
