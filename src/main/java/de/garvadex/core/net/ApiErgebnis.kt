/*
 * Sealed outcome of an API request: success with a value, server rejection, or an unreachable
 * server.
 */
package de.garvadex.core.net

/** Ausgang einer API-Anfrage. */
sealed interface ApiErgebnis<out T> {
    data class Erfolg<T>(val wert: T) : ApiErgebnis<T>
    data class Abgelehnt(val status: Int, val meldung: String, val code: String? = null, val rumpf: String = "") :
        ApiErgebnis<Nothing>
    data class NichtErreichbar(val grund: String) : ApiErgebnis<Nothing>
}
