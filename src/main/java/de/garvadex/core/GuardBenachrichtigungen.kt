package de.garvadex.core

import de.garvadex.core.daten.ChatNeues

/**
 * Gesammelte ungelesene Eltern-Aufmerksamkeit:
 * - [chats]: Chats mit ungelesenen Nachrichten (Zähler je Chat);
 * - [feed]/[feedNeu]: ungelesene Hinweise;
 * - [freigaben]/[freigabeNeu]: ungesichtete Freigaben;
 * - [neueChats]: seit der letzten Benachrichtigung dazugekommene Chats.
 */
data class GuardBenachrichtigungen(
    val chats: List<ChatNeues>,
    val neueChats: Set<String>,
    val feed: List<GuardKern.FeedZeile>,
    val feedAnzahl: Int,
    val feedNeu: Boolean,
    val freigaben: List<Freigabekarte>,
    val freigabenAnzahl: Int,
    val freigabeNeu: Boolean
) {
    /** Irgendetwas Neues? */
    val hatNeues: Boolean get() = neueChats.isNotEmpty() || feedNeu || freigabeNeu

    /** Summe der ungelesenen Nachrichten über alle betroffenen Chats. */
    val chatsAnzahl: Int get() = chats.sumOf { it.anzahl }

    /** Summe aus Hinweisen und Freigaben. */
    val activityFeedAnzahl: Int get() = feedAnzahl + freigabenAnzahl
}
