package de.garvadex.core.net

/**
 * Nachführung der Zustellversuche je Envelope. Ohne Versuchsablage wird sofort aufgegeben.
 */
class Zustellversuche(
    private val ablage: Versuchsablage?,
    /** Versuche bis zum endgültigen Verwerfen (größer = nachgiebiger). */
    private val hoechstens: Int = MAX_VERSUCHE,
) {

    /**
     * Registriert einen abgewiesenen Versuch. `true` = Envelope endgültig verwerfen,
     * `false` = später neu versuchen.
     *
     * Aufgegeben wird erst, wenn die Versuche [hoechstens] erreicht haben **und** der erste
     * Fehlschlag mindestens [mindestDauer] ms zurückliegt.
     */
    fun aufgeben(envelopeId: String, grund: String, jetzt: Long, mindestDauer: Long = 0): Boolean {
        // Without a store nothing is counted, so every rejection gives up at once.
        val a = ablage ?: return true
        val versuch = a.versuche(envelopeId) + 1
        // A stored first failure of 0 or less counts as none, so this attempt starts the duration
        // clock.
        val erst = a.ersterFehlschlag(envelopeId)?.takeIf { it > 0 } ?: jetzt
        a.merke(envelopeId, versuch, grund, jetzt, erst)
        // Both must hold: with hoechstens 5 and mindestDauer 60000, a fifth failure 10 s after the
        // first still returns false.
        return versuch >= hoechstens && jetzt - erst >= mindestDauer
    }

    /** Envelope wurde zugestellt — die Zählung ist erledigt. */
    fun vergiss(envelopeId: String) {
        ablage?.vergiss(envelopeId)
    }

    companion object {
        /** Versuche bis zum endgültigen Verwerfen. */
        const val MAX_VERSUCHE = 5
    }
}
