package de.garvadex.core.daten

/**
 * Ein offener Kontaktcode. [code] kann null sein, dann ist nur sein [codeHash] bekannt.
 */
data class OffenerKontaktcode(
    val codeHash: String,
    val childAccountId: String,
    val creatorIdentityId: String,
    val creatorDisplayName: String,
    val createdAt: Long,
    val expiresAt: Long,
    val code: String?,
    val vonMirErzeugt: Boolean,
)
