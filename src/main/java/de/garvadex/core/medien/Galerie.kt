/*
 * Decrypts a stored media entry and publishes it to the shared gallery, under Pictures or Movies
 * plus a subfolder. ablegen builds a timestamped name and then picks one of two paths. On API 29
 * and newer, alsEintrag writes through a pending MediaStore row. On older releases, alsDatei
 * writes a public file and asks the media scanner to index it. Both helpers remove their partial
 * output and rethrow, so ablegen turns any failure into a logged false.
 */
package de.garvadex.core.medien

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import de.garvadex.core.daten.MediaRef
import de.garvadex.core.daten.MessageKind
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Legt entschlüsselte Fotos und Clips in der Systemgalerie ab, im Unterordner
 * [ordner] von Bilder bzw. Filme. Abgelegt wird über den MediaStore (API 29+),
 * davor als Datei mit anschließendem Mediascan.
 */
object Galerie {

    /** Entschlüsselt den Eintrag und legt ihn in der Systemgalerie ab.
     *  Gibt bei Erfolg true zurück, bei Fehlern false. */
    fun ablegen(
        context: Context,
        speicher: Medienspeicher,
        ref: MediaRef,
        art: MessageKind,
        ordner: String,
    ): Boolean {
        val video = art == MessageKind.Video
        // Locale.ROOT keeps the digits ASCII. Because the name is only exact to the second, two
        // saves within one second produce the same name.
        val zeitstempel = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(Date())
        // Only MessageKind.Video gets mp4; every other kind is saved with a jpg extension.
        val name = "Garvadex_$zeitstempel.${if (video) "mp4" else "jpg"}"
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                alsEintrag(context, speicher, ref, video, name, ordner)
            } else {
                alsDatei(context, speicher, ref, video, name, ordner)
            }
            // This line is reached only if the chosen helper returned without throwing.
            true
        } catch (fehler: Exception) {
            Log.w(Medienarbeit.TAG, "Speichern in die Galerie fehlgeschlagen.", fehler)
            false
        }
    }

    @androidx.annotation.RequiresApi(Build.VERSION_CODES.Q)
    @Throws(Segmentchiffre.Ungueltig::class, IOException::class)
    private fun alsEintrag(
        context: Context,
        speicher: Medienspeicher,
        ref: MediaRef,
        video: Boolean,
        name: String,
        ordner: String,
    ) {
        val resolver = context.contentResolver
        val sammlung = if (video) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        val werte = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, ref.mimeType)
            val ort = (if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES) +
                "/" + ordner
            put(MediaStore.MediaColumns.RELATIVE_PATH, ort)
            // IS_PENDING 1 hides the row from other apps until the update below sets it to 0,
            // after all bytes are written.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        // insert may return null; error turns that into an IllegalStateException, which ablegen
        // catches.
        val eintrag = resolver.insert(sammlung, werte)
            ?: error("Der MediaStore hat keinen Eintrag angelegt.")
        try {
            // The !! throws if no stream is returned; that failure also reaches the catch, which
            // deletes the row.
            resolver.openOutputStream(eintrag)!!.use { aus -> speicher.entschluessele(ref, aus) }
            val fertig = ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }
            resolver.update(eintrag, fertig, null, null)
        } catch (fehler: Exception) {
            // Angefangene Einträge wieder entsorgen (IS_PENDING-Waisen).
            resolver.delete(eintrag, null, null)
            // The exception is rethrown so ablegen logs it and returns false.
            throw fehler
        }
    }

    @Suppress("DEPRECATION") // Nur Vor-API-29-Weg.
    @Throws(Segmentchiffre.Ungueltig::class, IOException::class)
    private fun alsDatei(
        context: Context,
        speicher: Medienspeicher,
        ref: MediaRef,
        video: Boolean,
        name: String,
        ordner: String,
    ) {
        val basis = Environment.getExternalStoragePublicDirectory(
            if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES,
        )
        // The mkdirs result is ignored; if the folder is missing, FileOutputStream fails below.
        val verzeichnis = File(basis, ordner).apply { mkdirs() }
        var datei = File(verzeichnis, name)
        // A second save within the same second gets a number instead of overwriting the first.
        var nummer = 1
        // replace swaps every dot, and the built name has only the one before the extension. So
        // Garvadex_X.jpg becomes Garvadex_X_1.jpg, then Garvadex_X_2.jpg.
        while (datei.exists()) datei = File(verzeichnis, name.replace(".", "_${nummer++}."))
        try {
            FileOutputStream(datei).use { aus -> speicher.entschluessele(ref, aus) }
        } catch (fehler: Exception) {
            // The partial file is removed so the scanner never indexes a truncated file.
            datei.delete()
            throw fehler
        }
        // The scan runs only after a complete write. The callback is null, so the result is not
        // awaited.
        MediaScannerConnection.scanFile(context, arrayOf(datei.absolutePath), arrayOf(ref.mimeType), null)
    }
}
