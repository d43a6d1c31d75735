package de.garvadex.core.db

import de.garvadex.core.daten.ReviewState

/** Ein Prüfstand einer Nachricht, der noch an die Gruppe zu melden ist. */
data class OffenerPruefstand(val chatId: String, val messageId: String, val groupId: String, val state: ReviewState)
