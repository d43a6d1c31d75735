package de.garvadex.core.medien

import android.media.MediaDataSource
import java.io.IOException

/**
 * Eine [MediaDataSource] über eine verschlüsselt liegende Datei: lesend mit
 * wahlfreiem Zugriff (readAt), ohne Klartext auf die Platte zu legen.
 */
class Medienquelle(private val leser: Segmentchiffre.Leser) : MediaDataSource() {
    @Throws(IOException::class)
    override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        // A zero-length request returns 0 without touching the reader.
        if (size == 0) return 0
        return leser.lies(position, buffer, offset, size)
    }

    override fun getSize(): Long = leser.groesse

    @Throws(IOException::class)
    override fun close() = leser.close()
}
