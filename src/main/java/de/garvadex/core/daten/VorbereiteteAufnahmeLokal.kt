package de.garvadex.core.daten

/** Binärzustand als ByteArray: Gleichheit und Hash hängen nur an [planId],
 *  da ein ByteArray keine strukturelle Gleichheit bietet. */
data class VorbereiteteAufnahmeLokal(
    val planId: String,
    val operationId: String,
    val groupId: String,
    val basisEpoche: Long,
    val zustand: ByteArray,
) {
    /**
     * Instances with the same planId are equal even when operationId, groupId, basisEpoche or
     * zustand differ, so sets and maps keep only one.
     */
    override fun equals(other: Any?) =
        other is VorbereiteteAufnahmeLokal && other.planId == planId
    override fun hashCode() = planId.hashCode()
}
