package de.garvadex.core

import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.Loeschbarkeit
import de.garvadex.core.daten.Loeschregel
import de.garvadex.core.db.Gruppenloeschung
import de.garvadex.core.db.alsSql
import de.garvadex.core.net.ApiErgebnis

/**
 * Wann ist eine Gruppe vom Geraet loeschbar? Auch
 * [gruppeVomGeraetLoeschen] fragt diese Regel.
 */
fun GuardKern.gruppeLoeschbarkeit(gruppeId: String): Loeschbarkeit {
    // A closed store or a missing self always gives Nein.
    if (!offen.get() || self == null) return Loeschbarkeit.Nein
    val gruppe = ablage.gruppe(gruppeId) ?: return Loeschbarkeit.Nein
    return Loeschregel.guard(
        gruppe,
        ablage.gruppenEreignisse(gruppeId),
        ablage.kinder().map { it.id },
        offenerVorgang(gruppeId),
    )
}

/** Gibt es in dieser Ablage einen nicht abgeschlossenen Vorgang an der
 *  Gruppe? */
private fun GuardKern.offenerVorgang(gruppeId: String): Boolean {
    // Only the states "New" and "Preparing" count as unfinished joins.
    val offene = ablage.beitritt.beitritte().any {
        it.groupId == gruppeId &&
            (it.state == "New" ||
                it.state == "Preparing")
    }
    return offene ||
        ablage.beitritt.aenderungFuer(gruppeId) != null ||
        ablage.stand.aenderungFuer(gruppeId) != null
}

/**
 * Loescht die Gruppe vom Geraet der Ablage. Hat die Gruppe keine
 * aktiven Mitglieder mehr, wird zuvor ihr Beitrittscode zurueckgezogen.
 * Vor dem Loeschen wird jedes noch offene Medium der Gruppe beim
 * Server quittiert; das Ergebnis des Quittierens haelt das Loeschen
 * nicht auf.
 */
fun GuardKern.gruppeVomGeraetLoeschen(gruppeId: String): Handlung<Unit> {
    if (!offen.get() || self == null) {
        return Handlung.Abgelehnt("Die Ablage ist nicht offen.")
    }
    // Both locks are held so the deletability check and the deletion cannot interleave with other
    // work. Take them in this order, medienSperre before this.
    synchronized(medienSperre) { synchronized(this) {
        // Checked again inside the locks, because the state may have changed since the caller
        // asked.
        when (gruppeLoeschbarkeit(gruppeId)) {
            Loeschbarkeit.Gesperrt ->
                return Handlung.Abgelehnt("Wird noch abgeschlossen.")
            Loeschbarkeit.Loeschbar -> Unit
            else ->
                return Handlung.Abgelehnt("Diese Gruppe lässt sich hier nicht löschen.")
        }
        val gruppe = ablage.gruppe(gruppeId)
        // A missing group compares as false here, so no join-code step runs.
        if (gruppe?.aktiveMitglieder?.isEmpty() == true) {
            // Any other result, such as no connection or a rejection, stops the deletion and is
            // returned unchanged.
            beitrittscodeVorDemLoeschen(gruppeId).also { if (it !is Handlung.Erledigt) return it }
        }
        val sql = db.alsSql()
        for (medienId in Gruppenloeschung.zuQuittieren(sql, gruppeId, Gruppenloeschung.Geraet.Guard)) {
            // The result is ignored on purpose, so a failed acknowledgement never blocks the
            // deletion.
            api.post("/media/${medienId}/ack", null)
        }
        val dateien = Gruppenloeschung.loesche(
            sql, gruppeId, Gruppenloeschung.Geraet.Guard, System.currentTimeMillis(),
        )
        speicher.entferne(dateien)
        benachrichtigen()
        return Handlung.Erledigt(Unit)
    } }
}

private fun GuardKern.beitrittscodeVorDemLoeschen(gruppeId: String): Handlung<Unit> {
    return when (val erg = api.get("/chat-groups/${gruppeId}/join-code")) {
        is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
        is ApiErgebnis.Abgelehnt ->
            if (erg.status == 404 || erg.status == 403) Handlung.Erledigt(Unit)
            else Handlung.Abgelehnt(erg.meldung)
        is ApiErgebnis.Erfolg -> {
            val codeHash = erg.wert.optString("codeHash")
            beitrittscodeZurueckziehen(gruppeId, codeHash)
        }
    }
}

// ---------------------------------------------------------------------------
// Trennung: Pruefungen gehen mit
//
// Endet ein direkter Kontakt oder die Mitgliedschaft des Kindes in einer
// Gruppe, werden die Pruefungen des Kindes zu diesem Ziel beendet.
// ---------------------------------------------------------------------------

internal fun GuardKern.mitgliedschaftDesKindesEndet(
    memberKind: GroupMemberKind, kindId: String, gruppeId: String, operationId: String,
) {
    // Only child members have checks to end.
    if (memberKind != GroupMemberKind.Child) return
    if (ablage.kind(kindId) == null) return
    if (ablage.pruefungen.beende(kindId, gruppeId, operationId) > 0) benachrichtigen()
}

/** Ist das Ziel der Pruefung noch da, endet nichts. */
internal fun GuardKern.zielBeendet(kindId: String, chatId: String, chatKind: ChatKind): Zielende? {
    val operationId = when (chatKind) {
        ChatKind.Direct -> {
            val kontakt = ablage.kinderkontakteZuChat(chatId).firstOrNull { it.childAccountId == kindId }
                ?: return null
            // While the contact is still connected, nothing ends.
            if (kontakt.verbunden) return null
            ablage.feed.trennungsvorgang(kindId, kontakt.contactId)
        }
        else -> {
            val mitglied = ablage.gruppe(chatId)?.members
                ?.firstOrNull { it.memberKind == GroupMemberKind.Child && it.memberId == kindId }
                ?: return null
            if (mitglied.aktiv) return null
            // "op7:2" gives "op7". A missing id or a blank prefix such as ":2" gives null, so
            // nothing ends.
            mitglied.endedEventId?.substringBefore(':')?.ifBlank { null } ?: return null
        }
    }
    return Zielende(operationId)
}

/**
 * Beendet auf diesem Geraet die Pruefungen des Kindes zu dem Chat und
 * benachrichtigt, wenn dabei etwas beendet wurde.
 */
internal fun GuardKern.kontaktDesKindesGetrennt(kindId: String, chatId: String, operationId: String) {
    if (ablage.kind(kindId) == null) return
    if (ablage.pruefungen.beende(kindId, chatId, operationId) > 0) benachrichtigen()
}

internal fun GuardKern.gespraechGetrennt(gruppeId: String, operationId: String) {
    for (k in ablage.kinderkontakteZuGruppe(gruppeId)) {
        kontaktDesKindesGetrennt(k.childAccountId, k.chatId, operationId)
    }
}

/**
 * Die Vorgangs-Id ist der Teil der `eventId` vor dem ersten `:`.
 */
internal fun GuardKern.trennungImFeed(kindId: String, eventId: String, contactId: String?) {
    // A null contactId matches only a contact whose contactId is also null.
    val k = ablage.kinderkontakte(kindId).firstOrNull { it.contactId == contactId } ?: return
    val chatId = k.chatId ?: return
    // An eventId without ':' is used whole as the operation id.
    kontaktDesKindesGetrennt(kindId, chatId, eventId.substringBefore(':'))
}
