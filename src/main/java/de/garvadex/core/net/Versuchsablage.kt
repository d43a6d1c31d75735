package de.garvadex.core.net

/**
 * Ablage der lokalen Fehlversuche pro Umschlag: Anzahl der Versuche, Grund und Zeitpunkt
 * des ersten Fehlschlags.
 */
interface Versuchsablage {
    /**
     * Null when no first failure is stored for the envelope.
     */
    fun ersterFehlschlag(envelopeId: String): Long?
    fun merke(envelopeId: String, versuche: Int, grund: String, zeitpunkt: Long, ersterFehlschlag: Long)
    fun vergiss(envelopeId: String)
    fun versuche(envelopeId: String): Int
}
