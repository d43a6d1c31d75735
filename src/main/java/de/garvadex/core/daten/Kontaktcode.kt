/*
 * Immutable record of a code, its hash, owning child account and lifetime.
 */
package de.garvadex.core.daten

data class Kontaktcode(
    val codeHash: String,
    val childAccountId: String,
    val code: String,
    val createdAt: Long,
    val expiresAt: Long
)
