package de.garvadex.core.daten

/**
 * Das eigene Gerät in der Gruppe.
 *
 * @property identityId der Account des Gerätsinhabers.
 * @property deviceId die ID dieses Geräts.
 * @property displayName Anzeigename des Accounts.
 * @property recoveryCodeAcknowledgedAt Zeitpunkt, an dem der Sicherheitscode bestätigt wurde, sonst `null`.
 */
data class GuardianSelf(
    val identityId: String,
    val deviceId: String,
    val displayName: String,
    val recoveryCodeAcknowledgedAt: Long?,
)
