package de.garvadex.core

/** Ausgang einer Handlung, die den Server braucht. */
sealed interface Handlung<out T> {
    /**
     * The server carried out the action, and wert holds the result.
     */
    data class Erledigt<T>(val wert: T) : Handlung<T>

    /** Der Server hat abgelehnt. */
    data class Abgelehnt(val meldung: String) : Handlung<Nothing>

    /** Der Server war nicht zu erreichen. */
    data object KeineVerbindung : Handlung<Nothing>
}
