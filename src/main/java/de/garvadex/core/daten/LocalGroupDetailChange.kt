/*
 * Immutable record of a local group change whose kind and state are plain strings, with named
 * string constants in the companion.
 */
package de.garvadex.core.daten

data class LocalGroupDetailChange(
    val operationId: String,
    val groupId: String,
    val kind: String,
    val subjectIdentityId: String?,
    val appointmentId: String?,
    val newName: String?,
    val request: String,
    val payload: String,
    val state: String,
    val createdAt: Long
) {
    companion object {
        const val NEU = "New"
        const val UMBENENNEN = "Rename"
        const val GESENDET = "Sent"
        const val ABSETZEN = "Depose"
        const val ABGEBEN = "Resign"
        const val ANKUENDIGEN = "Announce"
        const val ANNEHMEN = "Accept"
    }
}
