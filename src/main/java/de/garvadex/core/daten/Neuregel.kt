package de.garvadex.core.daten

/**
 * Wann eine eintreffende Nachricht als "Neu" gilt.
 *
 * Nur Nachrichten *fremder* Absender zählen, und nur solange sie noch nicht angezeigt wurden.
 */
object Neuregel {
    /**
     * Neu nur für Teilnehmer, bei fremdem Absender und wenn noch nicht angezeigt.
     */
    fun guard(
        teilnehmer: Boolean,
        absender: String,
        eigeneKennung: String,
        angezeigt: Boolean,
    ): Boolean = teilnehmer && absender != eigeneKennung && !angezeigt

    /**
     * Neu nur bei einem Absender außerhalb der eigenen Kennungen, ohne Abstimmungsstand (`null`)
     * oder freigegeben, und wenn noch nicht angezeigt.
     */
    fun kind(
        absender: String,
        eigeneKennungen: Set<String>,
        review: ReviewState?,
        angezeigt: Boolean,
    ): Boolean =
        absender !in eigeneKennungen &&
            (review == null || review == ReviewState.Approved) &&
            !angezeigt

    /**
     * Passt den "Neu"-Zustand einer eingehenden Nachricht nach einer Entscheidung an: Ablehnung
     * nimmt ihn weg, eine neue Freigabe setzt ihn, sofern noch nicht angezeigt. Sonst bleibt der
     * bisherige Zustand.
     */
    fun nachEntscheidung(
        bisherNeu: Boolean,
        bisher: ReviewState?,
        neu: ReviewState?,
        eingehend: Boolean,
        angezeigt: Boolean,
    ): Boolean =
        when {
            // Outgoing messages keep their previous state, even when rejected.
            !eingehend -> bisherNeu
            // Rejection always clears New, whatever the earlier state or display.
            neu == ReviewState.Rejected -> false
            // Only a change into Approved sets New, so repeated approval keeps the old value.
            // Example: null to Approved while not yet shown gives true.
            neu == ReviewState.Approved && bisher != ReviewState.Approved -> !angezeigt
            else -> bisherNeu
        }

    /**
     * Neu nur, wenn jemand anderes gehandelt hat und es noch nicht angezeigt wurde.
     */
    fun feed(
        handelnder: String,
        eigeneKennung: String,
        angezeigt: Boolean,
    ): Boolean = handelnder != eigeneKennung && !angezeigt
}
