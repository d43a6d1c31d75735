package de.garvadex.core.daten

/**
 * Ein Kontakt zwischen dem eigenen Kind und einem anderen Kind.
 *
 * @property contactId Kennung des Kontakts.
 * @property childAccountId Das eigene Kind.
 * @property peerChildId Das andere Kind.
 * @property peerName Anzeigename des anderen Kindes.
 * @property chatId Der gemeinsame Chat.
 * @property groupId Die zugehörige Gruppe.
 * @property state Zustand des Kontakts, z. B. `Connected`.
 * @property separatedAt Zeitpunkt der Trennung, sonst `null`.
 * @property separatedByName Name dessen, der getrennt hat.
 * @property peerProfileIds Profile des anderen Kindes.
 * @property separationKind Art der Trennung, z. B. `NestLeft`.
 */
data class Kinderkontakt(
    val contactId: String,
    val childAccountId: String,
    val peerChildId: String,
    val peerName: String,
    val chatId: String,
    val groupId: String,
    val state: String,
    val createdAt: Long,
    val separatedAt: Long?,
    val separatedByName: String,
    val peerProfileIds: List<String> = emptyList(),
    val separationKind: String? = null,
) {
    /**
     * Only the exact, case-sensitive string "Connected" counts. Any other state, including an
     * unknown one, reads as not connected.
     */
    val verbunden: Boolean get() = state == "Connected"

    /** Nicht mehr verbunden, weil das Nest verlassen wurde. */
    val nestVerlassen: Boolean get() = !verbunden && separationKind == NEST_VERLASSEN

    companion object {
        /**
         * Matched exactly against separationKind. A connected contact is never reported as
         * nest-left, whatever its separationKind says.
         */
        const val NEST_VERLASSEN = "NestLeft"
    }
}
