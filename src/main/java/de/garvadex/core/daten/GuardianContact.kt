package de.garvadex.core.daten

/**
 * Ein Gegenbetreuer dieser Kindidentität. Mit `Ended` bleibt der Betreuer nur noch als
 * beendeter Eintrag lesbar.
 */
data class GuardianContact(
    /** Die Betreuungsidentität. */
    val identityId: String,
    val displayName: String,
    /** Der Kanal zu ihr. */
    val chatId: String,
    /** Kennung der Betreuung; ohne Angabe leer. */
    val guardianshipId: String = "",
    /** Der Anzeigename der Gegenidentität; ohne Angabe leer. */
    val identityDisplayName: String = "",
    /** `Active`/`Ended`; ohne Angabe aktiv. */
    val state: String = AKTIV,
    val endedAt: Long? = null,
    val endedOperationId: String? = null,
    val endedSequence: Long? = null,
) {
    /**
     * Only the exact string `Ended` counts as ended; any other or unknown state reads as active.
     */
    val beendet: Boolean get() = state == BEENDET
    /** Ob zum Ende bereits ein Hinweis mit Operationskennung empfangen wurde. */
    val hinweisEmpfangen: Boolean get() = endedOperationId != null

    /**
     * These strings are the stored state values; comparisons are exact and case-sensitive.
     */
    companion object {
        const val AKTIV = "Active"
        const val BEENDET = "Ended"
    }
}
