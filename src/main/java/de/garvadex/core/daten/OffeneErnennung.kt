package de.garvadex.core.daten

/**
 * Eine noch offene Ernennung samt ernennender Identität und Zeitpunkt.
 */
data class OffeneErnennung(
    val appointmentId: String,
    val appointedByIdentityId: String,
    val createdAt: Long,
)
