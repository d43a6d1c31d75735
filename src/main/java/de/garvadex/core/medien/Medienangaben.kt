package de.garvadex.core.medien

import java.io.File

/**
 * Eine Klartext-Datei samt den Metadaten für [de.garvadex.core.daten.MediaRef].
 */
class Medienangaben(
    val datei: File,
    val mimeType: String,
    val durationMs: Int?,
    val width: Int?,
    val height: Int?,
    val thumbnail: ByteArray?,
)
