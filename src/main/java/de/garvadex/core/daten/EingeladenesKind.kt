package de.garvadex.core.daten

/**
 * Keyed by childAccountId, which is a separate field from Child.id.
 */
data class EingeladenesKind(
    val childAccountId: String,
    /** Name des Kindes. */
    val name: String
)
