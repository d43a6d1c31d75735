package de.garvadex.core.daten

/**
 * Wie weit die Einlösung eines Codes ist.
 */
data class Einloesevorgang(
    val operationId: String,
    val code: String,
    val einladung: Einladung?,
    val phase: EinloesePhase,
    val ergebnis: EinloeseErgebnis?,
    /** Der Grund einer Abweisung; sonst `null`. */
    val abweisungsgrund: String? = null,
)
