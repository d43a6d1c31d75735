package de.garvadex.core.daten

/** Eine noch ausstehende Änderung an einem Kinderkonto. */
data class AusstehendeAenderung(
    val changeId: String,
    val childAccountId: String,
    val feld: String,
    val neuerWert: String,
)
