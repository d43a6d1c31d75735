package de.garvadex.core.daten

/** Eine Feld-Änderung: der Feld-Name plus sein Stand „alt → neu". */
data class Feldaenderung(val feld: String, val alt: String, val neu: String)
