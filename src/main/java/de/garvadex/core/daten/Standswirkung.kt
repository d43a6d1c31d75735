/*
 * A sealed choice between the NurKontakt case and Uebernehmen, which carries a revision and a name
 * flag.
 */
package de.garvadex.core.daten

sealed interface Standswirkung {
    data object NurKontakt : Standswirkung
    data class Uebernehmen(val revision: Long, val nameGilt: Boolean) : Standswirkung
}
