/*
 * Holds one attempt to create a group, including optional submission and payload bytes.
 */
package de.garvadex.core.daten

/**
 * Ein Gruppen-Anlageversuch. Gleichheit und Hashwert hängen allein an der [operationId].
 */
data class GruppenEntwurf(
    val operationId: String,
    val groupId: String,
    val name: String,
    val selectedChildIds: List<String>,
    val leaveAfterCreation: Boolean,
    val pendingSubmission: ByteArray?,
    val initialPayload: ByteArray?,
) {
    /**
     * Byte arrays and other fields are ignored, so drafts sharing an operationId collapse into one
     * entry in sets.
     */
    override fun equals(other: Any?): Boolean = other is GruppenEntwurf && other.operationId == operationId

    override fun hashCode(): Int = operationId.hashCode()
}
