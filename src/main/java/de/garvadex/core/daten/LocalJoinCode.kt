package de.garvadex.core.daten

/**
 * Beitrittscode einer Gruppe.
 */
data class LocalJoinCode(
    val groupId: String,
    val code: String,
    val codeHash: String,
    val accompanyingText: String?,
    val createdAt: Long,
    val expiresAt: Long,
)
