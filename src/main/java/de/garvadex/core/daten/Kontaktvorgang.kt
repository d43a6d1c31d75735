/*
 * Immutable record of a contact operation: five fields are required, the optional ones default to
 * empty strings, and state starts as NEU.
 */
package de.garvadex.core.daten

data class Kontaktvorgang(
    val operationId: String,
    val kind: String,
    val childId: String,
    val code: String,
    val createdAt: Long,
    val peerName: String = "",
    val peerChildId: String = "",
    val contactId: String = "",
    val reason: String = "",
    val request: String = "",
    val state: String = NEU
) {
    companion object {
        const val NEU = "New"
        const val VORBEREITUNG = "Preparing"
    }
}
