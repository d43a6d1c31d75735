package de.garvadex.core.db

/** Eine Empfangsbestätigung, die noch an die Gruppe zu senden ist. */
data class OffeneBestaetigung(val chatId: String, val messageId: String, val groupId: String, val bestaetigtAt: Long)
