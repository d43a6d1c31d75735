package de.garvadex.core

import android.content.ContentValues
import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.FeedArt
import de.garvadex.core.daten.FeedDetail
import de.garvadex.core.daten.FeedEntry
import de.garvadex.core.daten.Feedregeln
import de.garvadex.core.daten.MediaAvailability
import de.garvadex.core.daten.MediaReview
import de.garvadex.core.daten.Medienkontrolle
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.ReviewDirection
import de.garvadex.core.daten.ReviewState
import de.garvadex.core.daten.SenderRole
import de.garvadex.core.db.AusstehendeEntscheidung
import de.garvadex.core.db.OffeneBestaetigung
import de.garvadex.core.db.merkeBestaetigung
import de.garvadex.core.db.merkeDownload
import de.garvadex.core.db.nachricht
import de.garvadex.core.db.nachrichten
import de.garvadex.core.db.setzeNachricht
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Auftragsausgang
import de.garvadex.core.net.Empfang
import de.garvadex.core.net.auftragsausgang
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Nutzlasten

/*
 * Chats, Feed und Medienfreigaben des GuardKern: der Empfang von Medien, Gruppen- und
 * Kontaktnachrichten, Freigabeanfragen, Entscheidungen und Feed-Einträgen, der Ausgang der
 * Entscheidungen und des Feeds und die Freigabekarten.
 */

// --- Empfang ---

/** Ein Medium im Chat mit dem eigenen Kind, in einem gespiegelten Chat, einer Gruppe oder einem Kontaktchat. */
internal fun GuardKern.empfangeMedien(kind: Child?, empfang: Empfang, n: Nutzlast.MediaMessage) {
    if (n.senderIdentityId != empfang.absenderKennung) return
    val m = Message(n.messageId, n.chatId, ChatKind.Direct, n.senderIdentityId, n.senderRole, n.sentAt, "",
        MessageState.Sent, null, kind = n.kind, media = n.media, mediaAvailability = MediaAvailability.Loading,
        createdAt = n.createdAt)
    when {
        kind != null -> kinderchat(kind, m)
        ablage.gruppe(empfang.gruppe) != null -> gruppennachricht(empfang, m.copy(chatKind = ChatKind.Group), n.senderDisplayName)
        else -> kontaktnachricht(empfang, m)
    }
}

/** Ein Medium im Chat eines Kindes: im eigenen vom Kind (mit Bestätigung), im gespiegelten vom Kind oder dem Guardian. */
private fun GuardKern.kinderchat(kind: Child, m: Message) {
    val ich = self ?: return
    val vomKind = m.senderRole == SenderRole.Child && kind.profiles.any { it.identityId == m.senderIdentityId }
    val eigener = m.chatId == kind.chatId
    val spiegel = kind.spiegelKontakte(ich).firstOrNull { it.chatId == m.chatId }
    val gilt = if (eigener) vomKind
        else spiegel != null && (vomKind || m.senderRole == SenderRole.Guardian && m.senderIdentityId == spiegel.identityId)
    if (gilt) lege(m, eigener, kind.supervisionGroupId.takeIf { eigener })
}

/** Eine Textnachricht einer Gruppe. */
internal fun GuardKern.empfangeGruppentext(empfang: Empfang, n: Nutzlast.GroupTextMessage) {
    if (n.senderIdentityId == empfang.absenderKennung) gruppennachricht(empfang, Message(n.messageId, n.chatId,
        ChatKind.Group, n.senderIdentityId, n.senderRole, n.sentAt, n.text, MessageState.Sent, null), n.senderDisplayName)
}

/** Eine Textnachricht im Kontaktchat eines eigenen Kindes. */
internal fun GuardKern.empfangeKontakttext(empfang: Empfang, n: Nutzlast.TextMessage) {
    if (n.senderIdentityId == empfang.absenderKennung) kontaktnachricht(empfang, Message(n.messageId, n.chatId,
        ChatKind.Direct, n.senderIdentityId, n.senderRole, n.sentAt, n.text, MessageState.Sent, null))
}

/** Eine Text- oder Mediennachricht einer Gruppe; der mitgesandte Name wird als Absendername gemerkt. */
private fun GuardKern.gruppennachricht(empfang: Empfang, m: Message, name: String?) {
    if (m.chatId != empfang.gruppe || ablage.gruppe(m.chatId) == null) return
    if (!lege(m, true, null) || name.isNullOrBlank()) return
    db.schreibe("group_sender", ContentValues().apply {
        put("group_id", m.chatId)
        put("identity_id", m.senderIdentityId)
        put("display_name", name)
    })
}

/** Eine Nachricht im Kontaktchat eines eigenen Kindes, mitgelesen; gilt nur von einem Profil der beiden Kinder. */
private fun GuardKern.kontaktnachricht(empfang: Empfang, m: Message) {
    val kontakte = ablage.kinderkontakteZuGruppe(empfang.gruppe).filter { it.chatId == m.chatId }
    val profile = kontakte.flatMap { k -> k.peerProfileIds + ablage.kind(k.childAccountId)?.profiles?.map { it.identityId }.orEmpty() }
    if (m.senderRole == SenderRole.Child && m.senderIdentityId in profile) lege(m, false, null)
}

/** Legt eine empfangene Nachricht ab, wenn sie neu ist; ein Medium wird zum Laden vorgemerkt. */
private fun GuardKern.lege(m: Message, teilnehmer: Boolean, bestaetigenIn: String?): Boolean {
    // A message id already stored is ignored, so redelivery stores nothing twice.
    if (db.nachricht(m.chatId, m.id) != null) return false
    val neu = m.copy(isNew = neuImChat(m.chatId, teilnehmer, m.senderIdentityId))
    db.imBlock {
        db.setzeNachricht(neu)
        m.media?.let { db.merkeDownload(it) }
        bestaetigenIn?.let { db.merkeBestaetigung(OffeneBestaetigung(m.chatId, m.id, it, System.currentTimeMillis())) }
    }
    return true
}

/**
 * Eine Freigabeanfrage vom Gerät des Kindes: legt die Prüfung an und merkt das Medium zum
 * Laden vor. Kommt das Medium von einem Gerät des Kindes, ist es ausgehend.
 */
internal fun GuardKern.empfangeFreigabeanfrage(kind: Child, empfang: Empfang, n: Nutzlast.MediaReviewRequest) {
    if (kind.profiles.none { it.identityId == empfang.absenderKennung }) return
    val ausgehend = kind.profiles.any { it.deviceId == n.originDeviceId }
    val absender = if (ausgehend) empfang.absenderKennung else db.nachricht(n.chatId, n.messageId)?.senderIdentityId.orEmpty()
    val pruefung = MediaReview(n.messageId, kind.id, n.chatId, n.chatKind,
        if (ausgehend) ReviewDirection.Outgoing else ReviewDirection.Incoming, ReviewState.Waiting,
        System.currentTimeMillis(), null, null, null, 0, absender, n.kind, n.media, MediaAvailability.Loading, n.createdAt)
    db.imBlock {
        if (ablage.pruefungen.legeAn(pruefung)) {
            db.merkeDownload(n.media)
            neueFreigabe.set(true)
        }
    }
}

/** Die Entscheidung eines anderen Guardians des Kindes über eine Prüfung. */
internal fun GuardKern.empfangeEntscheidung(kind: Child, empfang: Empfang, n: Nutzlast.MediaDecision) {
    val guardian = kind.aktiveGuardians.firstOrNull { it.identityId == empfang.absenderKennung } ?: return
    val p = ablage.pruefungen.pruefung(n.messageId, kind.id)?.takeIf { it.chatId == n.chatId } ?: return
    val stand = Medienkontrolle.zusammenfuehren(p.state, n.decision)
    if (stand != p.state) ablage.pruefungen.setzeEntscheidung(p.messageId, kind.id, stand, guardian.identityId,
        guardian.displayName, n.decidedAt, p.decisionCount + 1)
}

/** Ein Eintrag aus der Feed-Gruppe eines Kindes, wenn die Feedregeln ihn annehmen. */
internal fun GuardKern.empfangeFeed(empfang: Empfang, n: Nutzlast.FeedEvent) {
    val kind = ablage.kinder().firstOrNull { it.guardianFeedGroupId == empfang.gruppe } ?: return
    if (ablage.feed.beendet(kind.id)) return
    val guardian = kind.guardianContacts.any { it.identityId == empfang.absenderKennung }
    if (!Feedregeln.annehmbar(n.eventKind, n.childAccountId, kind.id, n.actorIdentityId, empfang.absenderKennung,
            guardian, n.details[FeedDetail.CodeKind])) return
    val neu = neuImFeed(n.actorIdentityId)
    if (ablage.feed.eintragen(eintrag(n, empfang.sequence), neu) && neu) feedNeuSeither.set(true)
}

private fun eintrag(n: Nutzlast.FeedEvent, sequence: Long) = FeedEntry(n.eventId, n.childAccountId, n.eventKind,
    n.occurredAt, sequence, n.actorIdentityId, n.actorDisplayName, n.subjectId, n.details)

// --- Ausgang ---

/**
 * Merkt einen eigenen Feed-Eintrag für das Kind vor; er geht mit dem nächsten Senden des
 * Ausgangs in die Feed-Gruppe und steht erst danach im eigenen Feed.
 */
internal fun GuardKern.feedVormerken(kindId: String, art: String, subjectId: String?, details: Map<String, String>) {
    val ich = self()
    val jetzt = System.currentTimeMillis()
    val n = Nutzlast.FeedEvent(Hex.neueKennzeichnung(), art, kindId, jetzt, ich.identityId, ich.displayName, subjectId, details)
    ablage.feed.vormerken(n.eventId, kindId, Nutzlasten.kodiere(n), jetzt)
}

/**
 * Sendet den Feed-Ausgang in die Feed-Gruppen. Der eigene Eintrag entsteht mit der Sequenz
 * des Dienstes; lehnt der Dienst endgültig ab oder hat das Kind keine Feed-Gruppe, bleibt er
 * nur hier.
 */
internal fun GuardKern.sendeFeedAusgang() { synchronized(this) {
    val s = sitzung ?: return
    for (a in ablage.feed.ausgang()) {
        val n = Nutzlasten.lies(a.nutzlast) as? Nutzlast.FeedEvent
        val gruppe = ablage.kind(a.childId)?.guardianFeedGroupId
        if (n == null || gruppe == null) {
            ablage.feed.erledige(a, n?.let { eintrag(it, 0) })
            continue
        }
        if (!s.postfach.kenntGruppe(gruppe)) continue
        // The submission id is kept before sending, so a lost answer sends nothing twice.
        val einreichung = a.submissionId ?: Hex.neueKennzeichnung().also { ablage.feed.merkeEinreichung(a.eventId, a.childId, it) }
        val r = s.postfach.sende(gruppe, n, einreichung)
        if (r is ApiErgebnis.Erfolg) {
            ablage.feed.erledige(a, eintrag(n, r.wert.sequence.toLong()))
            s.postfach.einreichungBestaetigen(einreichung)
        } else if (auftragsausgang(r) == Auftragsausgang.Erledigt) ablage.feed.erledige(a, eintrag(n, 0))
    }
} }

/**
 * Sendet die vorgemerkten Entscheidungen an die Aufsichtsgruppe. Erst wenn der Dienst eine
 * angenommen hat, gilt sie hier und kommt als Eintrag in den Feed-Ausgang.
 */
internal fun GuardKern.sendeEntscheidungen() { synchronized(this) {
    val s = sitzung ?: return
    val ich = self ?: return
    for (e in ablage.pruefungen.ausstehend()) {
        val kind = ablage.kind(e.childAccountId)
        val p = ablage.pruefungen.pruefung(e.messageId, e.childAccountId)
        if (kind == null || p == null) {
            ablage.pruefungen.erledigeAusstehend(e.messageId, e.childAccountId)
            continue
        }
        if (!s.postfach.kenntGruppe(kind.supervisionGroupId)) continue
        val einreichung = e.submissionId ?: Hex.neueKennzeichnung().also { ablage.pruefungen.merkeAusstehend(e.copy(submissionId = it)) }
        val r = s.postfach.sende(kind.supervisionGroupId,
            Nutzlast.MediaDecision(p.messageId, p.chatId, p.direction, e.decision, e.decidedAt), einreichung)
        if (r is ApiErgebnis.Erfolg) {
            val karte = freigabekarte(p)
            db.imBlock {
                ablage.pruefungen.setzeEntscheidung(p.messageId, kind.id, Medienkontrolle.zusammenfuehren(p.state, e.decision),
                    ich.identityId, ich.displayName, e.decidedAt, p.decisionCount + 1)
                ablage.pruefungen.erledigeAusstehend(p.messageId, kind.id)
                feedVormerken(kind.id, if (e.decision == ReviewState.Approved) FeedArt.MediaApproved else FeedArt.MediaRejected,
                    p.messageId, mapOf(FeedDetail.MessageId to p.messageId, FeedDetail.ChatId to p.chatId,
                        FeedDetail.MediaKind to p.kind.name, FeedDetail.ChatKind to p.chatKind.name,
                        FeedDetail.Direction to p.direction.name, FeedDetail.PreviousState to p.state.name,
                        FeedDetail.PeerName to (karte.gruppenName
                            ?: if (p.direction == ReviewDirection.Outgoing) karte.zielName else karte.absenderName)))
            }
            s.postfach.einreichungBestaetigen(einreichung)
        } else if (auftragsausgang(r) == Auftragsausgang.Erledigt) ablage.pruefungen.erledigeAusstehend(p.messageId, kind.id)
    }
} }

// --- Freigaben ---

/** Die wartenden Medienfreigaben der eigenen Kinder als Karten, älteste zuerst. */
fun GuardKern.wartendeFreigaben(): List<Freigabekarte> {
    if (!offen.get() || self == null) return emptyList()
    return ablage.pruefungen.wartende(ablage.kinder().map { it.id }).map { freigabekarte(it) }
}

/** Die abgelehnte Freigabe hinter einem Feed-Eintrag, oder `null`, wenn sie nicht (mehr) abgelehnt ist. */
fun GuardKern.abgelehnteZuEintrag(messageId: String, kindId: String): Freigabekarte? {
    if (!offen.get() || self == null) return null
    return ablage.pruefungen.pruefung(messageId, kindId)?.takeIf { it.state == ReviewState.Rejected }?.let { freigabekarte(it) }
}

/**
 * Gibt ein Medium frei oder lehnt es ab. Die Entscheidung wird vorgemerkt und gleich
 * gesendet; ohne Verbindung geht sie im nächsten Lauf, die Karte zeigt bis dahin die Übertragung.
 */
fun GuardKern.medienEntscheiden(messageId: String, kindId: String, freigeben: Boolean): Handlung<Unit> {
    if (!offen.get() || self == null) return Handlung.Abgelehnt("Es gibt noch keine Kennung.")
    val p = ablage.pruefungen.pruefung(messageId, kindId) ?: return Handlung.Abgelehnt("Diese Freigabe gibt es nicht mehr.")
    val stand = if (freigeben) ReviewState.Approved else ReviewState.Rejected
    when {
        p.state == ReviewState.Ended -> return Handlung.Abgelehnt("Das Medium wird nicht mehr gesendet.")
        p.state == ReviewState.Approved -> return Handlung.Abgelehnt("Das Medium ist schon freigegeben.")
        p.state == stand -> return Handlung.Erledigt(Unit)
        ablage.pruefungen.ausstehend(messageId, kindId) != null -> return Handlung.Abgelehnt("Die Entscheidung wird noch übertragen.")
        freigeben && p.mediaAvailability != MediaAvailability.Available ->
            return Handlung.Abgelehnt("Freigeben geht erst, wenn das Medium geladen ist.")
    }
    ablage.pruefungen.merkeAusstehend(AusstehendeEntscheidung(messageId, kindId, stand, System.currentTimeMillis(), null))
    sendeEntscheidungen()
    sendeFeedAusgang()
    return Handlung.Erledigt(Unit)
}

/** Eine Prüfung mit den Namen für die Anzeige. */
private fun GuardKern.freigabekarte(p: MediaReview): Freigabekarte {
    val sicht = chat(p.chatId)
    return Freigabekarte(p, ablage.kind(p.childAccountId)?.name.orEmpty(), sicht?.absenderNamen?.get(p.senderIdentityId).orEmpty(),
        sicht?.partnerName?.ifEmpty { sicht.titel }.orEmpty(), ablage.gruppe(p.chatId)?.name,
        ablage.pruefungen.ausstehend(p.messageId, p.childAccountId) != null)
}

// --- Sichten ---

/** Der Kontaktchat eines eigenen Kindes zum Mitlesen; geschrieben wird darin nicht. */
internal fun GuardKern.kontaktChat(chatId: String, eigene: Map<String, String>): ChatSicht? {
    val k = ablage.kinderkontakteZuChat(chatId).firstOrNull() ?: return null
    val kind = ablage.kind(k.childAccountId) ?: return null
    return ChatSicht(chatId, ChatKind.Direct, k.peerName, kind.id, kind.name, k.peerName, true, false,
        !kind.rules.readAlong, null, db.nachrichten(chatId), k.peerProfileIds.associateWith { k.peerName } + eigene)
}
