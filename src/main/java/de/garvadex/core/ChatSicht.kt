package de.garvadex.core

import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.Message

/** Sicht auf einen Chat inklusive seiner Nachrichten. */
data class ChatSicht(
    val chatId: String,
    val chatKind: ChatKind,
    val titel: String,
    val kindId: String?,
    val kindName: String,
    val partnerName: String,
    val istSpiegelung: Boolean,
    val darfSenden: Boolean,
    val textVerborgen: Boolean,
    val hinweis: String?,
    val nachrichten: List<Message>,
    /** Anzeigefähige Namen der Absender. */
    val absenderNamen: Map<String, String> = emptyMap(),
    /** Hinweis zum Ende des Chats, oder `null`. */
    val endeHinweis: String? = null,
    /** Ob gespeichert werden darf. */
    val darfSpeichern: Boolean = false
)
