package de.garvadex.guard

/** Die Reiter: Chats, Kinder, Feed, Einstellungen. */
internal enum class Tab { Chats, Kinder, Feed, Einstellungen }
