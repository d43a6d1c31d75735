/*
 * Three singleton outcomes, plus Spiegelung, which carries a list of kindIds.
 */
package de.garvadex.core.daten

/** Ergebnis einer Löschprüfung. */
sealed interface Loeschbarkeit {
    data object Loeschbar : Loeschbarkeit

    data object Gesperrt : Loeschbarkeit

    data object Nein : Loeschbarkeit

    data class Spiegelung(val kindIds: List<String>) : Loeschbarkeit
}
