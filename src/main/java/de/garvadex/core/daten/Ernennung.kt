/*
 * Models one identity's appointment by another; the state is a plain string matched against the
 * companion constants, and closing fields stay nullable.
 */
package de.garvadex.core.daten

/**
 * Eine Ernennung und ihr Zustand.
 */
data class Ernennung(
    val appointmentId: String,
    val appointeeIdentityId: String,
    val appointedByIdentityId: String,
    val createdAt: Long,
    /** [OFFEN] · [ANGENOMMEN] · [ABGELEHNT] · [ZURUECKGEZOGEN] · [ERLOSCHEN]. */
    val state: String,
    val closedAt: Long?,
    val closedByIdentityId: String?,
) {
    /**
     * True only for the exact value Open; any other string counts as not open.
     */
    val offen get() = state == OFFEN

    companion object {
        const val OFFEN = "Open"
        const val ANGENOMMEN = "Accepted"
        const val ABGELEHNT = "Declined"
        const val ZURUECKGEZOGEN = "Withdrawn"
        const val ERLOSCHEN = "Lapsed"
    }
}
