package de.garvadex.core.daten

/**
 * Info fuer die Profilwahl: was in den Chats dieses Profils neu ist.
 */
data class ProfilNeues(
    val identityId: String,
    val name: String,
    val abgemeldet: Boolean,
    val chats: List<ChatNeues>,
    /** Identitaeten, zu denen es seither etwas Neues gibt. */
    val neuSeither: Set<String> = emptySet(),
) {
    /**
     * Zero when chats is empty; chats with 2 and 3 new items give 5.
     */
    val anzahl: Int get() = chats.sumOf { it.anzahl }
}
