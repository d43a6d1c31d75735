/*
 * Holds one group join operation as an immutable record whose optional waiting, ergebnis and
 * abweisungsgrund fields default to null.
 */
package de.garvadex.core.daten

/**
 * Beitrittsvorgang zu einer Gruppe.
 */
data class LocalGroupJoin(
    val operationId: String,
    val groupId: String,
    val codeHash: String,
    val request: String,
    val selectedChildIds: List<String>,
    val joinSelf: Boolean,
    val state: String,
    val preview: JoinCodePreview,
    val createdAt: Long,
    val waiting: String? = null,
    val ergebnis: BeitrittErgebnis? = null,
    val abweisungsgrund: String? = null,
) {
    /**
     * The state field is a plain String, so nothing in the type limits it to these constants.
     */
    companion object {
        const val NEU = "New"
        const val VORBEREITUNG = "Preparing"
        const val ABGESCHLOSSEN = "Completed"
        const val ABGEWIESEN = "Rejected"
    }
}
