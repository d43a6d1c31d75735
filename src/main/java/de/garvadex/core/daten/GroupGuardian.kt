/*
 * Immutable value pairing an identity id with its display name.
 */
package de.garvadex.core.daten

data class GroupGuardian(
    val identityId: String,
    val displayName: String,
)
