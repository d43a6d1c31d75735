package de.garvadex.core.daten

/**
 * Ein Hinweis: wie viel vorliegt und ob es neu ist.
 */
sealed interface Hinweis {
    val anzahl: Int
    val neu: Boolean

    /**
     * Only a Chat note can leave this null. A Profil note always carries one.
     */
    val profil: String?

    val kennung: String

    /** Hinweis zu einem Profil. */
    data class Profil(
        override val profil: String,
        val name: String?,
        override val anzahl: Int,
        override val neu: Boolean,
    ) : Hinweis {
        override val kennung: String get() = profil
    }

    /** Neue Nachrichten in einem Chat. */
    data class Chat(
        val chat: ChatNeues,
        override val neu: Boolean,
        override val profil: String? = null,
    ) : Hinweis {
        override val kennung: String get() = chat.chatId
        /**
         * Read from the wrapped chat on each access, so it never differs from chat.anzahl.
         */
        override val anzahl: Int get() = chat.anzahl
    }
}
