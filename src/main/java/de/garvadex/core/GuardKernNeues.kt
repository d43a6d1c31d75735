package de.garvadex.core

import de.garvadex.core.daten.Anzeige
import de.garvadex.core.daten.BENACHRICHTIGUNG_ZEILEN
import de.garvadex.core.daten.Benachrichtigungsplan
import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.ChatNeues
import de.garvadex.core.daten.NeueNachricht
import de.garvadex.core.daten.Neuregel
import de.garvadex.core.db.Neuablage
import de.garvadex.core.db.alsSql
import de.garvadex.core.db.neueNachrichten

/**
 * Zählen und Melden neuer Nachrichten und Feed-Einträge. Gezählt wird nur, was angezeigt wird.
 */

/** Gilt eine eingegangene Nachricht als neu? Wenn ja, wird der Chat für die nächste Meldung
 *  vorgemerkt. */
fun GuardKern.neuImChat(chatId: String, teilnehmer: Boolean, absender: String): Boolean {
    val gilt = Neuregel.guard(teilnehmer, absender, self().identityId, Anzeige.zeigt(chatId))
    if (gilt) neuSeither += chatId
    return gilt
}

/** Gilt ein Feed-Eintrag dieses Handelnden als neu? */
fun GuardKern.neuImFeed(handelnder: String): Boolean =
    Neuregel.feed(handelnder, self().identityId, Anzeige.zeigtFeed())

fun GuardKern.neueJeChat(): Map<String, Int> {
    if (!offen.get() || self == null) return emptyMap()
    // Nur Chats von Kindern mit Profil und Gruppen zählen.
    val sichtbareChats = (ablage.kinder().filter { it.hatProfil }.map { it.chatId } +
        ablage.gruppen().map { it.id }).toSet()
    // Stored counts for chats outside the visible set are dropped, for example a child without a
    // profile.
    return Neuablage.jeChat(db.alsSql()).filterKeys { it in sichtbareChats }
}

/** Der Chat wurde angezeigt. Hat sich dadurch etwas geändert, wird neu gemeldet. */
fun GuardKern.chatAngezeigt(chatId: String) {
    if (!offen.get()) return
    // A false result means nothing changed, so no report follows.
    if (!Neuablage.chatAngezeigt(db.alsSql(), chatId)) return
    benachrichtigen()
}

/** Das Feed wurde angezeigt. */
fun GuardKern.feedAngezeigt() {
    if (!offen.get()) return
    if (!Neuablage.feedAngezeigt(db.alsSql())) return
    benachrichtigen()
}

/**
 * Erzeugt den Benachrichtigungsstand und meldet ihn an [beiBenachrichtigung]. Fehler beim
 * Auslesen oder beim Melden werden verschluckt.
 */
fun GuardKern.benachrichtigen() {
    // Without a listener no state is built, so the marked chats and the flags stay set.
    val melden = beiBenachrichtigung ?: return
    if (!offen.get() || self == null) return
    synchronized(hinweisSperre) {
        // A failure while building the state ends the call without a report and leaves
        // zuletztGemeldet unchanged.
        val stand = runCatching { benachrichtigungsstand() }.getOrNull() ?: return
        // Ohne Neues und unverändert wird nicht erneut gemeldet.
        if (stand == zuletztGemeldet && !stand.hatNeues) return
        // The state is recorded before the listener runs, so a failing callback still counts as
        // reported.
        zuletztGemeldet = stand
        runCatching { melden(stand) }
    }
}

/** Die Zahl der neuen Chatnachrichten und die der neuen Feed-Einträge. */
fun GuardKern.zaehler(): Pair<Int, Int> {
    if (!offen.get() || self == null) return 0 to 0
    val chats = neueJeChat().values.sum()
    val feed = Neuablage.feedZahl(db.alsSql(), ablage.kinder().map { it.id })
    return chats to feed
}

/**
 * Was zu melden ist: je Chat mit neuen Nachrichten die jüngsten und ihre Zahl, das neue Feed und
 * die wartenden Freigaben, jeweils mit der Angabe, ob seit der letzten Meldung Neues hinzukam.
 */
private fun GuardKern.benachrichtigungsstand(): GuardBenachrichtigungen {
    val kinder = ablage.kinder().associateBy { it.id }
    val neueJeChat = neueJeChat()
    val chats = neueJeChat.mapNotNull { (chatId, anzahl) ->
        chatNeues(chatId, anzahl)
    }
    val neuesFeed = ablage.feed.neue(kinder.keys)
    val freigaben = wartendeFreigaben()
    // Die vorgemerkten Chats werden übernommen und für die nächste Meldung geleert.
    val chatIds = synchronized(neuSeither) {
        neuSeither.toSet().also { neuSeither.clear() }
    }
    val feed = Benachrichtigungsplan.juengste(neuesFeed)
        .map { feedZeile(it, kinder) }
    // Both flags are read and reset in one step, so each is reported once. The list holds at most
    // 5 approvals, while freigabenAnzahl keeps the full count.
    return GuardBenachrichtigungen(
        chats = chats,
        neueChats = chatIds,
        feed = feed,
        feedAnzahl = neuesFeed.size,
        feedNeu = feedNeuSeither.getAndSet(false),
        freigaben = freigaben.take(BENACHRICHTIGUNG_ZEILEN),
        freigabenAnzahl = freigaben.size,
        freigabeNeu = neueFreigabe.getAndSet(false),
    )
}

private fun GuardKern.chatNeues(chatId: String, anzahl: Int): ChatNeues? {
    // A missing chat view yields null, and the mapNotNull above drops that chat.
    val sicht = chat(chatId) ?: return null
    val gruppe = sicht.chatKind == ChatKind.Group
    val nachrichten = Benachrichtigungsplan.juengste(db.neueNachrichten(chatId)).map { message ->
        NeueNachricht(
            messageId = message.id,
            absender = sicht.absenderNamen[message.senderIdentityId] ?: "",
            art = message.kind,
            text = message.text,
            sentAt = message.sentAt,
            vorschaubild = message.media?.thumbnail,
        )
    }
    return ChatNeues(
        chatId = chatId,
        titel = if (gruppe) ablage.gruppe(chatId)?.name.orEmpty() else sicht.kindName,
        gruppe = gruppe,
        nachrichten = nachrichten,
        anzahl = anzahl,
    )
}
