/*
 * Immutable value pairing a code and its hash with child account, creator identity and name,
 * optional accompanying text, and expiry time.
 */
package de.garvadex.core.daten

data class GeprueftesKontaktangebot(
    val code: String,
    val codeHash: String,
    val childAccountId: String,
    val creatorIdentityId: String,
    val creatorDisplayName: String,
    val childName: String,
    val accompanyingText: String?,
    val expiresAt: Long,
    val eigenesKind: Boolean,
)
