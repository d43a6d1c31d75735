package de.garvadex.core.daten

/**
 * Vorschau eines Beitrittscodes.
 */
data class JoinCodePreview(
    val groupId: String,
    val codeHash: String,
    val creatorIdentityId: String,
    val creatorDisplayName: String,
    val groupName: String,
    val accompanyingText: String?,
    val expiresAt: Long,
)
