/*
 * Stand-in for the device's media player behind android.media.MediaPlayer, as a Robolectric shadow
 * (registered in robolectric.properties). Robolectric's own shadow plays a source on the test clock,
 * but only one it was told about beforehand, and rejects all others. This one reads the source the
 * app hands over (a MediaDataSource, a file path or a content URI), takes the duration from the
 * movie header (moov/mvhd) of its MPEG-4 container and lets Robolectric's shadow play it for that long: position,
 * pause, seeking and the end follow the test clock. A source without that header is refused with an
 * IOException. It decodes NOTHING: no sound, no picture, no video size; sources given as a file
 * descriptor stay unknown, as with Robolectric's shadow.
 */
package de.garvadex.abspieler

import android.content.Context
import android.media.MediaDataSource
import android.media.MediaPlayer
import android.net.Uri
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@Implements(MediaPlayer::class)
class Abspieler : ShadowMediaPlayer() {

    @Implementation
    @Throws(IOException::class)
    override fun setDataSource(quelle: MediaDataSource) {
        bekannt(DataSource.toDataSource(quelle), quelle.size) { stelle, puffer -> quelle.readAt(stelle, puffer, 0, puffer.size) }
        super.setDataSource(quelle)
    }

    @Implementation
    @Throws(IOException::class)
    override fun setDataSource(pfad: String) {
        RandomAccessFile(pfad, "r").use { f -> bekannt(DataSource.toDataSource(pfad), f.length()) { stelle, puffer -> f.seek(stelle); f.read(puffer) } }
        super.setDataSource(pfad)
    }

    @Implementation
    @Throws(IOException::class)
    override fun setDataSource(context: Context, uri: Uri) {
        val daten = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: throw IOException("Nicht lesbar: $uri")
        bekannt(DataSource.toDataSource(context, uri, null, null), daten.size.toLong()) { stelle, puffer ->
            (daten.size - stelle).coerceIn(0, puffer.size.toLong()).toInt().also { daten.copyInto(puffer, 0, stelle.toInt(), stelle.toInt() + it) }
        }
        super.setDataSource(context, uri)
    }

    /**
     * Meldet Robolectrics Spieler die Dauer der Quelle von [groesse] Bytes, gelesen über [lies]
     * (Stelle, Puffer → gelesene Bytes).
     */
    private fun bekannt(quelle: DataSource, groesse: Long, lies: (Long, ByteArray) -> Int) {
        val moov = kasten(lies, 0, groesse, "moov")
        val mvhd = moov?.let { kasten(lies, it.first, it.second, "mvhd") } ?: throw IOException("Kein MPEG-4 mit Filmkopf.")
        val kopf = ByteBuffer.allocate(32)
        if (lies(mvhd.first, kopf.array()) < 32) throw IOException("Filmkopf unvollständig.")
        // Version 1 has 64-bit times: creation and modification, then timescale and duration.
        val (takt, dauer) = if (kopf.get(0).toInt() == 1) kopf.getInt(20).toLong() to kopf.getLong(24)
            else kopf.getInt(12).toLong() to (kopf.getInt(16).toLong() and 0xFFFFFFFFL)
        if (takt <= 0) throw IOException("Filmkopf ohne Zeitmaß.")
        addMediaInfo(quelle, MediaInfo((dauer * 1000 / takt).toInt(), 0))
    }

    /** Inhalt (Anfang, Ende) des ersten Kastens [typ] zwischen [von] und [bis]; null, wenn keiner da ist. */
    private fun kasten(lies: (Long, ByteArray) -> Int, von: Long, bis: Long, typ: String): Pair<Long, Long>? {
        val kopf = ByteBuffer.allocate(16)
        var stelle = von
        while (stelle + 8 <= bis) {
            if (lies(stelle, kopf.array()) < 8) return null
            var groesse = kopf.getInt(0).toLong() and 0xFFFFFFFFL
            var inhalt = stelle + 8
            // Size 1: a 64-bit size follows the type; size 0: the box runs to the end.
            if (groesse == 1L) { groesse = kopf.getLong(8); inhalt += 8 } else if (groesse == 0L) groesse = bis - stelle
            if (String(kopf.array(), 4, 4, Charsets.ISO_8859_1) == typ) return inhalt to stelle + groesse
            if (groesse < 8) return null
            stelle += groesse
        }
        return null
    }
}
