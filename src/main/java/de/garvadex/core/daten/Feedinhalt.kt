package de.garvadex.core.daten

/**
 * Der Inhalt eines Feed-Eintrags: Art, optionaler Bezug und Details,
 * noch ohne Auslöser und Zeit.
 */
data class Feedinhalt(
    val art: String,
    val subjectId: String?,
    val details: Map<String, String>,
)
