package de.garvadex.core.daten

/**
 * Ein offener Beitrittscode einer Gruppe: immer der Hash, der Klartext und ein Begleittext nur,
 * wenn sie vorliegen.
 */
data class OffenerBeitrittscode(
    val groupId: String,
    val codeHash: String,
    val creatorIdentityId: String,
    val createdAt: Long,
    val expiresAt: Long,
    val code: String?,
    val accompanyingText: String?,
    val vonMirErzeugt: Boolean,
)
