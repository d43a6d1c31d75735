/*
 * Links an identity ID to a device ID, with the pairing value in pairedAt.
 */
package de.garvadex.core.daten

data class ChildProfileRef(
    val identityId: String,
    val deviceId: String,
    val pairedAt: Long
)
