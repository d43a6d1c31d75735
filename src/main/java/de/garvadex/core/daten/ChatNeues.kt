package de.garvadex.core.daten

/** Neue Nachrichten eines Chats samt deren Anzahl. */
data class ChatNeues(
    val chatId: String,
    val titel: String,
    val gruppe: Boolean,
    val nachrichten: List<NeueNachricht>,
    val anzahl: Int
)
