package de.garvadex.core.daten

/**
 * Wer beim Wiederverbinden wessen Stand gewinnt: meldet der Betreiber einen
 * Stand, gilt dieser (bei Gleichstand nur Kontakt); sonst zählt bei Regeln der
 * Entwurf basis + 1, wenn er über dem lokalen Stand liegt.
 */
object Standsregel {
    fun wirkung(lokal: Long, vomBetreiber: Long?, basis: Long, traegtRegeln: Boolean): Standswirkung {
        if (vomBetreiber != null) {
            // An operator stand equal to the local one only means contact, never a jump.
            if (vomBetreiber == lokal) return Standswirkung.NurKontakt
            return Standswirkung.Uebernehmen(vomBetreiber, nameGilt = true)
        }
        if (traegtRegeln) {
            val entwurf = basis + 1
            // Strictly greater is required: basis 4 with local 5 gives draft 5, so only contact.
            if (entwurf > lokal) return Standswirkung.Uebernehmen(entwurf, nameGilt = false)
        }
        return Standswirkung.NurKontakt
    }

    /** Nach einem Abgleich gilt der kleinere der beiden Stände. */
    fun nachAbgleich(lokal: Long, betreiber: Long): Long = minOf(lokal, betreiber)
}
