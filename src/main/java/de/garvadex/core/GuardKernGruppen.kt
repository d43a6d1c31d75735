package de.garvadex.core

import android.content.ContentValues
import de.garvadex.core.daten.BeitrittErgebnis
import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.Ernennung
import de.garvadex.core.daten.GeprueftesBeitrittsangebot
import de.garvadex.core.daten.GroupGuardian
import de.garvadex.core.daten.GroupMember
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.GruppenEntwurf
import de.garvadex.core.daten.Gruppennamen
import de.garvadex.core.daten.Gruppenstandsregel
import de.garvadex.core.daten.JoinCodePreview
import de.garvadex.core.daten.LocalGroupJoin
import de.garvadex.core.daten.LocalJoinCode
import de.garvadex.core.daten.Loeschbarkeit
import de.garvadex.core.daten.Namensmeldung
import de.garvadex.core.daten.OffenerBeitrittscode
import de.garvadex.core.daten.Regeln
import de.garvadex.core.db.EigeneZugehoerigkeit
import de.garvadex.core.db.Gruppenloeschung
import de.garvadex.core.db.Mitgliedschaftsende
import de.garvadex.core.db.Namensmeldungen
import de.garvadex.core.db.alsAngaben
import de.garvadex.core.db.alsGruppenGuardians
import de.garvadex.core.db.alsSql
import de.garvadex.core.db.schreibeMitglied
import de.garvadex.core.db.setzeGruppenStand
import de.garvadex.core.db.uebernimmAustritt
import de.garvadex.core.db.uebernimmBeitritt
import de.garvadex.core.db.uebernimmStand
import de.garvadex.core.db.uebernimmStandAusDaten
import de.garvadex.core.mls.garvadexKennungAusGeheimnis
import de.garvadex.core.net.Annahme
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Einreichung
import de.garvadex.core.net.Empfang
import de.garvadex.core.net.zeitpunkt
import de.garvadex.core.protokoll.Beitrittscodes
import de.garvadex.core.protokoll.GruppenStand
import de.garvadex.core.protokoll.Mitgliedschaft
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Nutzlasten
import de.garvadex.core.protokoll.Zweck
import org.json.JSONArray
import org.json.JSONObject

/*
 * Gruppen und Beitritte des GuardKern: Anlegen, Abgleich und Empfang der Chatgruppen, Mitglieder,
 * Namen und Gruppen-Guardians, Ernennungen, Beitrittscodes, Beitritte und die direkte Aufnahme.
 * Jede Änderung geht als Umschlag durch die MLS-Gruppe; was der Dienst davon wissen muss
 * (Mitglieder, Gruppen-Guardians, Ernennungen), ändert er mit demselben Aufruf, der den Umschlag
 * annimmt. Wer aufgenommen wird, kommt per Commit und Welcome in die Gruppe; ein Gruppen-Guardian
 * nimmt die Beitrittsanfragen seiner Gruppen beim Aktualisieren auf.
 */

/** Ergebnis von [GuardKern.gruppeAnlegen]; [groupId] fehlt, solange die Anlage erst übertragen wird. */
data class GruppenAnlage(val groupId: String?, val chatGroupId: String)

private const val KEINE_KENNUNG = "Es gibt noch keine Kennung."
private const val KEINE_GRUPPE = "Diese Gruppe gibt es hier nicht."
private const val UEBERTRAGUNG = "Eine Änderung der Gruppe wird noch übertragen …"
private const val NUR_GRUPPEN_GUARDIAN = "Das kann nur ein Gruppen-Guardian."

// --- Lesen ---

internal fun GuardKern.namenDer(g: ChatGroup): Gruppennamen = Gruppennamen.fuer(g,
    self?.let { mapOf(it.identityId to it.displayName) }.orEmpty(), ablage.gruppenAbsender(g.id))

/** Der Sperrhinweis, solange eine Änderung der Gruppe noch nicht hier angekommen ist; sonst `null`. */
fun GuardKern.standGesperrt(gruppe: ChatGroup): String? =
    UEBERTRAGUNG.takeIf { gruppe.standAusstehend || ablage.stand.aenderungFuer(gruppe.id) != null }

/** Die Beitritte dieses Geräts, bis sie abgeschlossen sind. */
fun GuardKern.offeneBeitritte(): List<LocalGroupJoin> = if (self == null) emptyList() else ablage.beitritt.beitritte()

fun GuardKern.beitritt(operationId: String): LocalGroupJoin? = if (self == null) null else ablage.beitritt.beitritt(operationId)

/** Schließt einen abgeschlossenen oder abgewiesenen Beitritt ab; er verschwindet aus der Liste. */
fun GuardKern.beitrittAbschliessen(operationId: String) {
    val j = beitritt(operationId) ?: return
    if (j.state == LocalGroupJoin.ABGESCHLOSSEN || j.state == LocalGroupJoin.ABGEWIESEN) ablage.beitritt.verwirfBeitritt(operationId)
}

/** Das Angebot, eigene Kinder oder sich selbst direkt aufzunehmen; nur für Gruppen-Guardians mit etwas aufzunehmen. */
fun GuardKern.direkteAufnahmeAngebot(gruppeId: String): DirekteAufnahmeAngebot? {
    val ich = self ?: return null
    val g = ablage.gruppe(gruppeId)?.takeIf { it.isOwnGroupGuardian && !it.beendet } ?: return null
    val aktiv = g.aktiveMitglieder
    return DirekteAufnahmeAngebot(g.id, g.name ?: return null,
        aktiv.filter { it.memberKind == GroupMemberKind.Child }.map { it.memberId },
        aktiv.any { it.memberKind == GroupMemberKind.Guardian && it.memberId == ich.identityId },
    ).takeIf { it.hatEtwas(ablage.kinder().map { k -> k.id }) }
}

// --- Anlegen ---

internal fun GuardKern.gruppenEntwurf(): GruppenEntwurf? = db.liesEines(
    "SELECT operation_id, group_id, name, selected_child_ids, leave_after_creation, pending_submission, " +
        "initial_payload FROM group_draft WHERE id = 1",
) {
    GruppenEntwurf(it.getString(0), it.getString(1), it.getString(2), it.getString(3).split(',').filter(String::isNotBlank),
        it.getInt(4) != 0, if (it.isNull(5)) null else it.getBlob(5), if (it.isNull(6)) null else it.getBlob(6))
}

private fun GuardKern.setzeEntwurf(e: GruppenEntwurf) = db.schreibe("group_draft", ContentValues().apply {
    put("id", 1)
    put("operation_id", e.operationId)
    put("group_id", e.groupId)
    put("name", e.name)
    put("selected_child_ids", e.selectedChildIds.joinToString(","))
    put("leave_after_creation", if (e.leaveAfterCreation) 1 else 0)
    put("pending_submission", e.pendingSubmission)
    put("initial_payload", e.initialPayload)
})

internal fun GuardKern.verwirfGruppenAnlage() = db.entferne("group_draft", "id = 1")

/**
 * Legt eine Gruppe an: erst der Entwurf in der Ablage, dann die MLS-Gruppe, dann die Anmeldung
 * beim Dienst; danach werden die Geräte gekoppelter Kinder aufgenommen. [austreten]: man bleibt
 * Gruppen-Guardian, wird aber nicht Mitglied. Unter der Sperre des Abholens, wie die Runde, die
 * einen offenen Entwurf auch fortsetzt.
 */
internal fun GuardKern.legeGruppeAn(name: String, kinder: List<String>, austreten: Boolean): Handlung<GruppenAnlage> =
    synchronized(abholSperre) {
    if (sitzung == null || self == null) return Handlung.Abgelehnt(KEINE_KENNUNG)
    val gesetzt = Regeln.name(name) ?: return Handlung.Abgelehnt("Bitte einen Namen für die Gruppe eingeben.")
    if (kinder.any { ablage.kind(it) == null }) return Handlung.Abgelehnt("Aufnehmen lassen sich nur eigene Kinder.")
    gruppenEntwurf()?.let { if (it.pendingSubmission != null) return Handlung.Abgelehnt("Eine Gruppe wird noch angelegt.") else anlageFortsetzen(it) }
    val id = Hex.neueKennzeichnung()
    val anfrage = JSONObject().put("groupId", id).put("childAccountIds", JSONArray(kinder)).put("leave", austreten)
    val e = GruppenEntwurf(Hex.neueKennzeichnung(), id, gesetzt, kinder, austreten, anfrage.toString().toByteArray(), null)
    setzeEntwurf(e)
    return when (val r = anlageFortsetzen(e)) {
        is Handlung.Erledigt -> Handlung.Erledigt(GruppenAnlage(id.takeIf { gruppenEntwurf() == null }, id))
        is Handlung.Abgelehnt -> r
        Handlung.KeineVerbindung -> Handlung.KeineVerbindung
    }
}

/**
 * Führt den Entwurf weiter: die Anmeldung beim Dienst (eine wiederholte Anfrage liefert dieselbe
 * Gruppe), danach die Aufnahme der Kindgeräte. Der Entwurf verschwindet, wenn beides getan oder
 * die Anmeldung abgelehnt ist.
 */
private fun GuardKern.anlageFortsetzen(e: GruppenEntwurf): Handlung<ChatGroup> {
    val s = sitzung ?: return Handlung.Abgelehnt(KEINE_KENNUNG)
    val ich = self ?: return Handlung.Abgelehnt(KEINE_KENNUNG)
    e.pendingSubmission?.let { anfrage ->
        val gid = Hex.zuBytes(e.groupId)
        if (!s.mls.gruppeBesteht(gid)) s.mls.gruppeAnlegen(gid)
        val antwort = when (val r = api.post("/chat-groups", JSONObject(String(anfrage)))) {
            is ApiErgebnis.Erfolg -> r.wert
            is ApiErgebnis.Abgelehnt -> return Handlung.Abgelehnt(r.meldung).also { verwirfGruppenAnlage() }
            is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
        }
        val seit = zeitpunkt(antwort.getString("createdAt"))
        val mitglieder = listOfNotNull(Nutzlast.MitgliedAngabe(GroupMemberKind.Guardian, ich.identityId, ich.displayName)
            .takeUnless { e.leaveAfterCreation }) +
            e.selectedChildIds.map { Nutzlast.MitgliedAngabe(GroupMemberKind.Child, it, ablage.kind(it)?.name.orEmpty()) }
        val beitritt = Nutzlast.GroupMembersJoined(e.operationId, e.groupId, mitglieder, seit)
        val geraete = e.selectedChildIds.any { ablage.kind(it)?.hatProfil == true }
        db.imBlock {
            db.ergaenze("chat_group", ContentValues().apply {
                put("id", e.groupId)
                put("status", antwort.optString("status", "Open"))
                put("is_own_member", 0)
                put("is_own_group_guardian", 1)
                put("creator_identity_id", ich.identityId)
                put("created_at", seit)
            })
            db.setzeGruppenStand(e.groupId, e.name, listOf(GroupGuardian(ich.identityId, ich.displayName)), 1)
            db.uebernimmBeitritt(ablage.gruppe(e.groupId)!!, beitritt, 0, 0, seit, eigenes())
            // The children's devices still have to be admitted; the draft keeps that step.
            if (geraete) setzeEntwurf(e.copy(pendingSubmission = null, initialPayload = Nutzlasten.kodiere(beitritt)))
            else verwirfGruppenAnlage()
        }
    }
    val g = ablage.gruppe(e.groupId) ?: return Handlung.Abgelehnt(KEINE_GRUPPE)
    val beitritt = gruppenEntwurf()?.initialPayload?.let { Nutzlasten.lies(it) as? Nutzlast.GroupMembersJoined }
        ?: return Handlung.Erledigt(g)
    val kennungen = e.selectedChildIds.flatMap { k -> ablage.kind(k)?.profiles.orEmpty().map { it.identityId } }
    return when (val r = aufnehmen(s, g, beitritt, kennungen, JSONObject())) {
        is Handlung.Erledigt -> Handlung.Erledigt(ablage.gruppe(g.id)!!).also { verwirfGruppenAnlage() }
        // The group exists; only the admission waits for the next try.
        else -> Handlung.Erledigt(g)
    }
}

internal fun GuardKern.klaereGruppenAnlage(): Handlung<ChatGroup?> =
    synchronized(abholSperre) { gruppenEntwurf()?.let { anlageFortsetzen(it) } ?: Handlung.Erledigt(null) }

/** Bricht die Anlage ab: eine beim Dienst schon angelegte Gruppe bleibt und wird geliefert. */
internal fun GuardKern.brichGruppenAnlageAb(): Handlung<ChatGroup?> = synchronized(abholSperre) {
    val e = gruppenEntwurf() ?: return Handlung.Erledigt(null)
    if (e.pendingSubmission != null) {
        if (gruppenAbgleich() == null) return Handlung.KeineVerbindung
        if (ablage.gruppe(e.groupId) == null) return Handlung.Erledigt(null).also { verwirfGruppenAnlage() }
    }
    return anlageFortsetzen(e)
}

// --- Abgleich und Empfang ---

internal fun GuardKern.eigenes() = EigeneZugehoerigkeit(self?.identityId, ablage.kinder().map { it.id }.toSet())

/**
 * Zieht die sichtbaren Chatgruppen vom Dienst in die Ablage: Mitglieder, eigene Rolle, offene
 * Ernennung und Stand-Revision des Dienstes. Was er nicht mehr aufführt, ist beendet. Liefert die
 * Einträge des Dienstes, `null` ohne Antwort.
 */
internal fun GuardKern.gruppenAbgleich(): List<JSONObject>? {
    val ich = self ?: return null
    val liste = (api.getListe("/chat-groups") as? ApiErgebnis.Erfolg)?.wert ?: return null
    val eintraege = liste.jsonObjekte().filterNot { Gruppenloeschung.istGeloescht(db.alsSql(), it.getString("id")) }
    val kinder = ablage.kinder().map { it.id }.toSet()
    db.imBlock {
        for (j in eintraege) {
            val id = j.getString("id")
            db.ergaenze("chat_group", ContentValues().apply {
                put("id", id)
                put("status", "Open")
                put("is_own_member", 0)
                put("is_own_group_guardian", 0)
                put("creator_identity_id", j.optString("creatorIdentityId"))
                put("created_at", zeitpunkt(j.getString("createdAt")))
            })
            val lokal = ablage.gruppe(id)!!
            val mitglieder = j.getJSONArray("members").jsonObjekte().map {
                GroupMember(GroupMemberKind.valueOf(it.getString("memberKind")), it.getString("memberId"), "",
                    zeitpunkt(it.getString("joinedAt")))
            }
            fun gleich(a: GroupMember, b: GroupMember) = a.memberKind == b.memberKind && a.memberId == b.memberId
            // Names stay local; the service is the truth about who is an active member.
            for (m in mitglieder) if (lokal.aktiveMitglieder.none { gleich(it, m) })
                db.schreibeMitglied(id, m.copy(displayName = lokal.members.firstOrNull { gleich(it, m) }?.displayName.orEmpty()))
            for (m in lokal.aktiveMitglieder) if (mitglieder.none { gleich(it, m) })
                db.schreibeMitglied(id, m.copy(state = GroupMember.GEGANGEN))
            val guardian = ich.identityId in j.optJSONArray("groupGuardians").jsonTexte()
            db.aendere("chat_group", ContentValues().apply {
                put("status", j.optString("status", "Open"))
                put("is_own_member", if (j.optBoolean("isOwnMember")) 1 else 0)
                put("is_own_group_guardian", if (Gruppenstandsregel.rolleImAbgleich(lokal, ich.identityId, guardian)) 1 else 0)
                put("own_child_ids", mitglieder.filter { it.memberKind == GroupMemberKind.Child && it.memberId in kinder }
                    .joinToString(",") { it.memberId })
                put("server_details_revision", j.optLong("detailsRevision"))
                put("open_appointment", j.optJSONObject("openAppointment")?.let {
                    JSONObject().put("appointmentId", it.getString("appointmentId"))
                        .put("appointedByIdentityId", it.getString("appointedByIdentityId"))
                        .put("createdAt", zeitpunkt(it.getString("createdAt"))).toString()
                })
            }, "id = ?", id)
        }
        val ids = eintraege.map { it.getString("id") }.toSet()
        ablage.gruppen().filter { it.id !in ids && !it.beendet }.forEach { gruppeEndet(it.id) }
    }
    return eintraege
}

/** Eine Gruppe, die der Dienst nicht mehr führt: beendet, ohne eigene Mitgliedschaft und Rolle. */
private fun GuardKern.gruppeEndet(gruppeId: String) {
    db.aendere("chat_group", ContentValues().apply {
        put("access_state", ChatGroup.ZUGANG_BEENDET)
        put("is_own_member", 0)
        put("is_own_group_guardian", 0)
        put("own_child_ids", "")
    }, "id = ?", gruppeId)
    Mitgliedschaftsende.nichtGesendet(db.alsSql(), gruppeId)
}

/**
 * Die ganze Runde der Gruppen: Abgleich, eine offene Anlage, als Gruppen-Guardian die
 * Beitrittsanfragen der eigenen Gruppen aufnehmen und die eigenen Beitritte nachfragen.
 * Unter der Sperre des Abholens, damit zwei Runden nicht dieselbe Anfrage aus veraltetem Stand aufnehmen.
 */
internal fun GuardKern.aktualisiereGruppen(): Boolean = synchronized(abholSperre) {
    if (!offen.get()) return false
    val eintraege = gruppenAbgleich() ?: return false
    gruppenEntwurf()?.let { anlageFortsetzen(it) }
    val s = sitzung ?: return true
    for (j in eintraege) for (r in j.optJSONArray("joinRequests")?.jsonObjekte().orEmpty()) {
        val g = ablage.gruppe(j.getString("id"))?.takeIf { it.isOwnGroupGuardian } ?: continue
        val mitglieder = r.getJSONArray("childAccountIds").jsonTexte().map { Nutzlast.MitgliedAngabe(GroupMemberKind.Child, it, "") } +
            listOfNotNull(Nutzlast.MitgliedAngabe(GroupMemberKind.Guardian, r.getString("identityId"), "")
                .takeIf { r.optBoolean("joinSelf") })
        // Names are not known here; the joining guardian announces them once admitted.
        aufnehmen(s, g, Nutzlast.GroupMembersJoined(r.getString("operationId"), g.id, mitglieder, System.currentTimeMillis()),
            r.getJSONArray("identities").jsonTexte(), JSONObject().put("joinRequestId", r.getString("operationId")))
    }
    for (b in ablage.beitritt.beitritte()) if (b.state == LocalGroupJoin.NEU || b.state == LocalGroupJoin.VORBEREITUNG)
        beitrittFortsetzen(b.operationId)
    return true
}

/** Wendet einen empfangenen Eintrag einer Chatgruppe an. */
internal fun GuardKern.gruppenEmpfang(e: Empfang) {
    val g = ablage.gruppe(e.gruppe) ?: return
    when (val n = e.nutzlast) {
        is Nutzlast.ChatGroupSnapshot -> if (n.groupId == g.id) db.imBlock {
            // Members still without a name take the snapshot's, and a newer stand replaces the local one.
            for (m in n.members) {
                val lokal = g.members.firstOrNull { it.memberKind == m.memberKind && it.memberId == m.memberId }
                if (lokal?.displayName.isNullOrBlank() && (lokal == null || lokal.aktiv))
                    db.schreibeMitglied(g.id, GroupMember(m.memberKind, m.memberId, m.displayName, lokal?.joinedAt ?: g.createdAt))
            }
            db.uebernimmStandAusDaten(g.id, n.name, n.groupGuardians?.alsGruppenGuardians(), n.detailsRevision, eigenes())
        }
        is Nutzlast.GroupMembersJoined -> if (n.groupId == g.id)
            db.uebernimmBeitritt(g, n, e.sequence, e.itemIndex, e.angenommenAt, eigenes())
        is Nutzlast.GroupMemberLeft -> if (n.groupId == g.id &&
            (n.memberKind == GroupMemberKind.Child || n.memberId == e.absenderKennung)) {
            db.uebernimmAustritt(g, n.operationId, n.memberKind, n.memberId, n.memberDisplayName, null, null,
                e.sequence, e.itemIndex, e.angenommenAt, eigenes())
            mitgliedschaftDesKindesEndet(n.memberKind, n.memberId, g.id, n.operationId)
        }
        is Nutzlast.GroupMemberRemoved -> if (n.groupId == g.id && n.actorIdentityId == e.absenderKennung &&
            Mitgliedschaft.echt(n)) {
            db.uebernimmAustritt(g, n.operationId, n.memberKind, n.memberId, n.memberDisplayName, n.actorIdentityId,
                n.actorDisplayName, e.sequence, e.itemIndex, e.angenommenAt, eigenes())
            mitgliedschaftDesKindesEndet(n.memberKind, n.memberId, g.id, n.operationId)
        }
        is Nutzlast.GroupDetailsChanged -> if (n.groupId == g.id && n.actorIdentityId == e.absenderKennung &&
            GruppenStand.echt(n)) db.uebernimmStand(g, n, e.sequence, e.itemIndex, e.angenommenAt, eigenes())
        is Nutzlast.GuardianDisplayNameChanged -> if (Namensmeldung.gueltig(g, e.gruppe, e.absenderKennung, n))
            Namensmeldungen.uebernimm(db.alsSql(), g.id, n.identityId, n.displayName,
                Namensmeldung.ereignis(n, e.sequence, e.itemIndex, e.angenommenAt))
        else -> Unit
    }
}

// --- Mitglieder ---

/**
 * Nimmt Mitglieder auf: die Geräte der [kennungen], die noch nicht in der MLS-Gruppe sind, per
 * Commit und Welcome; die bisherigen Geräte erfahren den [beitritt] in der neuen Epoche, danach alle,
 * auch die neuen, Name, Mitglieder und Stand der Gruppe. [zusatz] sagt dem Dienst, wer dazukommt.
 * Wie jede Änderung der MLS-Gruppe hier läuft das unter der Sperre des Abholens, damit kein
 * empfangener Commit dazwischenkommt.
 */
private fun GuardKern.aufnehmen(
    s: GuardKern.Sitzung, g: ChatGroup, beitritt: Nutzlast.GroupMembersJoined, kennungen: Collection<String>,
    zusatz: JSONObject,
): Handlung<Annahme> = synchronized(abholSperre) {
    val gid = Hex.zuBytes(g.id)
    val neu = kennungen.toSet() - s.mls.mitgliederKennungen(gid).toSet()
    // One key package per device of each identity; without them the group stays as it is, for a later try.
    val pakete = neu.flatMap { k ->
        val r = api.post("/identities/$k/key-packages/claim", null) as? ApiErgebnis.Erfolg
            ?: return Handlung.KeineVerbindung
        r.wert.getJSONArray("items").jsonObjekte().map { it.getString("deviceId") to Base64.dekodiere(it.getString("keyPackage")) }
            .ifEmpty { return Handlung.Abgelehnt("Es fehlen noch Schlüssel der Geräte, die dazukommen.") }
    }
    val inhalt = Nutzlasten.kodiere(beitritt)
    val plan = if (pakete.isEmpty()) null else s.mls.aufnahmeVorbereitenMehrfach(gid, pakete.map { it.second }, listOf(inhalt))
    val teile = if (plan == null) listOf(Einreichung("Application", s.mls.verschluesseln(gid, inhalt)))
        else listOf(Einreichung("Commit", plan.commit)) +
            plan.welcomes.mapIndexed { i, w -> Einreichung("Welcome", w, pakete[i].first) } +
            plan.nachrichten.map { Einreichung("Application", it) }
    // A prepared commit is made in the epoch before the one it leads to.
    val epoche = plan?.let { it.epoche.toLong() - 1 } ?: s.postfach.epoche(g.id)
    val r = umschlagEinreichen("/chat-groups/${g.id}/membership", epoche, teile, zusatz, pakete.map { it.first })
    if (r !is ApiErgebnis.Erfolg) return r.verweigert()
    plan?.let { s.mls.aufnahmeUebernehmen(it.zustand) }
    db.uebernimmBeitritt(g, beitritt, r.wert.sequence.toLong(), teile.size - 1, r.wert.angenommenAt, eigenes())
    if (plan != null) ablage.gruppe(g.id)?.let { s.postfach.sende(g.id, schnappschuss(it)) }
    Handlung.Erledigt(r.wert)
}

private fun GuardKern.schnappschuss(g: ChatGroup): Nutzlast.ChatGroupSnapshot {
    val namen = namenDer(g)
    return Nutzlast.ChatGroupSnapshot(g.id, g.name.orEmpty(), namen.mitgliedAngaben(g), g.detailsRevision,
        namen.gruppenGuardians(g.groupGuardians).alsAngaben())
}

/**
 * Beendet eine Mitgliedschaft: den eigenen Austritt, das Herausnehmen eines eigenen Kindes ([eigen])
 * oder das Entfernen durch einen Gruppen-Guardian. Wer danach nicht mehr zur Gruppe gehört, verlässt
 * mit demselben Umschlag auch die MLS-Gruppe.
 */
private fun GuardKern.mitgliedschaftEnden(gruppeId: String, art: GroupMemberKind, id: String, eigen: Boolean): Handlung<Unit> =
    synchronized(abholSperre) {
    val s = sitzung ?: return Handlung.Abgelehnt(KEINE_KENNUNG)
    val ich = self ?: return Handlung.Abgelehnt(KEINE_KENNUNG)
    val g = ablage.gruppe(gruppeId) ?: return Handlung.Abgelehnt(KEINE_GRUPPE)
    val m = g.aktiveMitglieder.firstOrNull { it.memberKind == art && it.memberId == id }
        ?: return Handlung.Abgelehnt("Dieses Mitglied ist nicht mehr in der Gruppe.")
    if (!eigen && !g.isOwnGroupGuardian) return Handlung.Abgelehnt(NUR_GRUPPEN_GUARDIAN)
    val name = namenDer(g).mitglied(m)
    val op = Hex.neueKennzeichnung()
    val n = if (eigen) Nutzlast.GroupMemberLeft(op, g.id, art, id, name) else gruppenSchluessel().let { k ->
        Nutzlast.GroupMemberRemoved(op, g.id, art, id, name, ich.identityId, ich.displayName, k.oeffentlicherSchluessel,
            Mitgliedschaft.unterschreibe(op, g.id, art, id, ich.identityId, ich.displayName, k.geheimerSchluessel))
    }
    val gid = Hex.zuBytes(g.id)
    // A group guardian keeps their device in the group to manage it; a child leaves with its profiles.
    val kennungen = when {
        art == GroupMemberKind.Child -> ablage.kind(id)?.profiles.orEmpty().map { it.identityId }
        g.groupGuardians.any { it.identityId == id } -> emptyList()
        else -> listOf(id)
    }.filter { it in s.mls.mitgliederKennungen(gid) }
    val plan = if (kennungen.isEmpty()) null else s.mls.entfernenVorbereiten(gid, kennungen)
    val teile = listOf(Einreichung("Application", s.mls.verschluesseln(gid, Nutzlasten.kodiere(n)))) +
        listOfNotNull(plan?.let { Einreichung("Commit", it.commit) })
    val r = umschlagEinreichen("/chat-groups/${g.id}/membership", s.postfach.epoche(g.id), teile,
        JSONObject().put("remove", JSONObject().put("memberKind", art.name).put("memberId", id)))
    if (r !is ApiErgebnis.Erfolg) return r.verweigert()
    // Who takes their own device out does not move on to the new epoch.
    if (plan != null && ich.identityId !in kennungen) s.mls.aufnahmeUebernehmen(plan.zustand)
    db.uebernimmAustritt(g, op, art, id, name, ich.identityId.takeUnless { eigen }, ich.displayName.takeUnless { eigen },
        r.wert.sequence.toLong(), 0, r.wert.angenommenAt, eigenes())
    mitgliedschaftDesKindesEndet(art, id, g.id, op)
    Handlung.Erledigt(Unit)
}

fun GuardKern.austreten(gruppeId: String): Handlung<Unit> =
    mitgliedschaftEnden(gruppeId, GroupMemberKind.Guardian, self?.identityId.orEmpty(), true)

fun GuardKern.kindHerausnehmen(gruppeId: String, kindId: String): Handlung<Unit> =
    if (ablage.kind(kindId) == null) Handlung.Abgelehnt("Herausnehmen lassen sich nur eigene Kinder.")
    else mitgliedschaftEnden(gruppeId, GroupMemberKind.Child, kindId, true)

fun GuardKern.mitgliedEntfernen(gruppeId: String, art: GroupMemberKind, id: String): Handlung<Unit> =
    mitgliedschaftEnden(gruppeId, art, id, false)

/**
 * Beendet die Gruppe beim Dienst für alle (nur ein Gruppen-Guardian); hier endet sie ebenso und
 * wird, wenn die Löschregel es erlaubt, vom Gerät gelöscht.
 */
internal fun GuardKern.loescheGruppe(gruppeId: String): Handlung<Unit> {
    val g = ablage.gruppe(gruppeId) ?: return Handlung.Abgelehnt(KEINE_GRUPPE)
    if (!g.isOwnGroupGuardian) return Handlung.Abgelehnt(NUR_GRUPPEN_GUARDIAN)
    when (val r = api.delete("/chat-groups/$gruppeId")) {
        is ApiErgebnis.Abgelehnt -> if (r.status != 404) return Handlung.Abgelehnt(r.meldung)
        is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
        is ApiErgebnis.Erfolg -> Unit
    }
    db.imBlock { ablage.beitritt.verwirfBeitrittscode(gruppeId); gruppeEndet(gruppeId) }
    return if (gruppeLoeschbarkeit(gruppeId) == Loeschbarkeit.Loeschbar) gruppeVomGeraetLoeschen(gruppeId)
        else Handlung.Erledigt(Unit)
}

/** Nimmt eigene Kinder und auf Wunsch sich selbst direkt auf, als Gruppen-Guardian ohne Beitrittscode. */
fun GuardKern.direktAufnehmen(gruppeId: String, kinder: List<String>, selbst: Boolean): Handlung<LocalGroupJoin> {
    val s = sitzung ?: return Handlung.Abgelehnt(KEINE_KENNUNG)
    val ich = self ?: return Handlung.Abgelehnt(KEINE_KENNUNG)
    val angebot = direkteAufnahmeAngebot(gruppeId) ?: return Handlung.Abgelehnt("Hier gibt es niemanden aufzunehmen.")
    val g = ablage.gruppe(gruppeId)!!
    val neu = kinder.mapNotNull { ablage.kind(it) }.filter { it.id !in angebot.bereitsMitgliedKinder }
    val mitSelbst = selbst && !angebot.selbstMitglied
    if (neu.isEmpty() && !mitSelbst) return Handlung.Abgelehnt("Wähle mindestens ein Kind oder dich selbst aus.")
    val mitglieder = neu.map { Nutzlast.MitgliedAngabe(GroupMemberKind.Child, it.id, it.name) } +
        listOfNotNull(Nutzlast.MitgliedAngabe(GroupMemberKind.Guardian, ich.identityId, ich.displayName).takeIf { mitSelbst })
    val zusatz = JSONObject().put("add", JSONArray(mitglieder.map {
        JSONObject().put("memberKind", it.memberKind.name).put("memberId", it.memberId) }))
    val jetzt = System.currentTimeMillis()
    val beitritt = Nutzlast.GroupMembersJoined(Hex.neueKennzeichnung(), g.id, mitglieder, jetzt)
    val r = aufnehmen(s, g, beitritt, neu.flatMap { k -> k.profiles.map { it.identityId } }, zusatz)
    if (r !is Handlung.Erledigt) return if (r is Handlung.Abgelehnt) r else Handlung.KeineVerbindung
    val j = LocalGroupJoin(beitritt.operationId, g.id, "", zusatz.toString(), neu.map { it.id }, mitSelbst,
        LocalGroupJoin.ABGESCHLOSSEN, JoinCodePreview(g.id, "", ich.identityId, ich.displayName, angebot.gruppenname, null, 0),
        jetzt, ergebnis = BeitrittErgebnis(neu.map { it.id }, emptyList(), mitSelbst, angebot.selbstMitglied))
    ablage.beitritt.setzeBeitritt(j)
    return Handlung.Erledigt(j)
}

// --- Stand: Name, Gruppen-Guardians, Ernennungen ---

/**
 * Ändert den Stand der Gruppe: signiert, mit der erwarteten Revision eingereicht und hier gleich
 * übernommen. [guardians] bildet aus den bisherigen Gruppen-Guardians die neuen.
 */
private fun GuardKern.standAendern(
    gruppeId: String, aenderung: String, name: String?, subjekt: String?, zusatz: JSONObject = JSONObject(),
    guardians: (List<GroupGuardian>, GroupGuardian) -> List<GroupGuardian>,
): Handlung<Unit> = synchronized(abholSperre) {
    val s = sitzung ?: return Handlung.Abgelehnt(KEINE_KENNUNG)
    val ich = self ?: return Handlung.Abgelehnt(KEINE_KENNUNG)
    val g = ablage.gruppe(gruppeId) ?: return Handlung.Abgelehnt(KEINE_GRUPPE)
    if (standGesperrt(g) != null || g.name == null) return Handlung.Abgelehnt(UEBERTRAGUNG)
    val namen = namenDer(g)
    val ichAls = GroupGuardian(ich.identityId, ich.displayName)
    val liste = namen.gruppenGuardians(guardians(Gruppenstandsregel.basis(g, ichAls), ichAls)).alsAngaben()
    if (liste.isEmpty()) return Handlung.Abgelehnt("Ohne Gruppen-Guardian bliebe die Gruppe unverwaltet.")
    val k = gruppenSchluessel()
    val op = Hex.neueKennzeichnung()
    val neuerName = name ?: g.name
    val n = Nutzlast.GroupDetailsChanged(op, g.id, aenderung, g.detailsRevision + 1, neuerName, liste, subjekt,
        subjekt?.let { namen.guardian(it) }, ich.identityId, ich.displayName, k.oeffentlicherSchluessel,
        GruppenStand.unterschreibe(op, g.id, aenderung, g.detailsRevision + 1, neuerName, liste, subjekt, ich.identityId,
            ich.displayName, k.geheimerSchluessel))
    val teile = listOf(Einreichung("Application", s.mls.verschluesseln(Hex.zuBytes(g.id), Nutzlasten.kodiere(n))))
    val r = umschlagEinreichen("/chat-groups/${g.id}/details", s.postfach.epoche(g.id), teile,
        zusatz.put("change", aenderung).put("subjectIdentityId", subjekt), revision = g.detailsRevision)
    if (r !is ApiErgebnis.Erfolg) return r.verweigert()
    db.uebernimmStand(g, n, r.wert.sequence.toLong(), 0, r.wert.angenommenAt, eigenes())
    Handlung.Erledigt(Unit)
}

/** Benennt die Gruppe um; liefert den offenen Beitrittscode, der noch den alten Namen zeigt. */
internal fun GuardKern.benenneGruppeUm(gruppeId: String, name: String): Handlung<OffenerBeitrittscode?> {
    val neu = Regeln.name(name) ?: return Handlung.Abgelehnt("Bitte einen Namen für die Gruppe eingeben.")
    if (ablage.gruppe(gruppeId)?.isOwnGroupGuardian != true) return Handlung.Abgelehnt(NUR_GRUPPEN_GUARDIAN)
    return when (val r = standAendern(gruppeId, Nutzlast.GroupDetailsChanged.UMBENANNT, neu, null) { alt, _ -> alt }) {
        is Handlung.Erledigt -> Handlung.Erledigt((beitrittscodeStand(gruppeId) as? Handlung.Erledigt)?.wert)
        is Handlung.Abgelehnt -> r
        Handlung.KeineVerbindung -> Handlung.KeineVerbindung
    }
}

fun GuardKern.rolleAbgeben(gruppeId: String): Handlung<Unit> =
    standAendern(gruppeId, Nutzlast.GroupDetailsChanged.ABGEGEBEN, null, self?.identityId) { alt, ich ->
        alt.filter { it.identityId != ich.identityId } }

fun GuardKern.gruppenGuardianAbsetzen(gruppeId: String, identityId: String): Handlung<Unit> =
    standAendern(gruppeId, Nutzlast.GroupDetailsChanged.ABGESETZT, null, identityId) { alt, _ ->
        alt.filter { it.identityId != identityId } }

/** Nimmt die offene Ernennung an: man wird Gruppen-Guardian, und alle in der Gruppe sehen es. */
fun GuardKern.ernennungAnnehmen(gruppeId: String): Handlung<Unit> {
    val e = ablage.gruppe(gruppeId)?.openAppointment ?: return Handlung.Abgelehnt("Es gibt keine offene Ernennung.")
    return standAendern(gruppeId, Nutzlast.GroupDetailsChanged.HINZU, null, self?.identityId,
        JSONObject().put("appointmentId", e.appointmentId)) { alt, ich -> alt + ich }
        .also { if (it is Handlung.Erledigt) ernennungErledigt(gruppeId) }
}

fun GuardKern.ernennungAblehnen(gruppeId: String): Handlung<Unit> {
    val e = ablage.gruppe(gruppeId)?.openAppointment ?: return Handlung.Abgelehnt("Es gibt keine offene Ernennung.")
    return ernennungSchliessen(e.appointmentId, Ernennung.ABGELEHNT).also { if (it is Handlung.Erledigt) ernennungErledigt(gruppeId) }
}

fun GuardKern.ernennungZurueckziehen(appointmentId: String): Handlung<Unit> =
    ernennungSchliessen(appointmentId, Ernennung.ZURUECKGEZOGEN)

private fun GuardKern.ernennungSchliessen(id: String, zustand: String): Handlung<Unit> =
    when (val r = api.post("/appointments/$id", JSONObject().put("state", zustand))) {
        is ApiErgebnis.Erfolg -> Handlung.Erledigt(Unit)
        else -> r.verweigert()
    }

private fun GuardKern.ernennungErledigt(gruppeId: String) =
    db.aendere("chat_group", ContentValues().apply { putNull("open_appointment") }, "id = ?", gruppeId)

/** Ernennt ein Guardian-Mitglied zum Gruppen-Guardian; es wird es, sobald es annimmt. */
fun GuardKern.ernennen(gruppeId: String, identityId: String): Handlung<Unit> {
    if (self == null) return Handlung.Abgelehnt(KEINE_KENNUNG)
    // The operation id stays the same across retries, so a lost answer makes no second appointment.
    val op = ablage.stand.ernennungsvorgang(gruppeId, identityId)
    return when (val r = api.post("/chat-groups/$gruppeId/appointments",
        JSONObject().put("appointmentId", op).put("appointeeIdentityId", identityId))) {
        is ApiErgebnis.Erfolg -> Handlung.Erledigt(Unit).also { ablage.stand.verwirfErnennungsvorgang(op) }
        is ApiErgebnis.Abgelehnt -> Handlung.Abgelehnt(r.meldung).also { ablage.stand.verwirfErnennungsvorgang(op) }
        is ApiErgebnis.NichtErreichbar -> Handlung.KeineVerbindung
    }
}

fun GuardKern.ernennungen(gruppeId: String): Handlung<List<Ernennung>> =
    when (val r = api.getListe("/chat-groups/$gruppeId/appointments")) {
        is ApiErgebnis.Erfolg -> Handlung.Erledigt(r.wert.jsonObjekte().map {
            Ernennung(it.getString("appointmentId"), it.getString("appointeeIdentityId"), it.getString("appointedByIdentityId"),
                zeitpunkt(it.getString("createdAt")), it.getString("state"),
                zeitpunkt(it.optString("closedAt")).takeIf { t -> t > 0 }, it.optString("closedByIdentityId").ifEmpty { null })
        })
        else -> r.verweigert()
    }

// --- Beitrittscodes und Beitritte ---

/** Der offene Beitrittscode der Gruppe beim Dienst, mit Klartext, wenn dieses Gerät ihn erzeugt hat. */
fun GuardKern.beitrittscodeStand(gruppeId: String): Handlung<OffenerBeitrittscode?> {
    val ich = self ?: return Handlung.Abgelehnt(KEINE_KENNUNG)
    val lokal = ablage.beitritt.beitrittscode(gruppeId)
    val j = when (val r = api.get("/chat-groups/$gruppeId/join-code")) {
        is ApiErgebnis.Erfolg -> r.wert
        is ApiErgebnis.Abgelehnt -> if (r.status == 404 || r.status == 403) null else return Handlung.Abgelehnt(r.meldung)
        is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
    }?.takeIf { it.getLong("expiresAt") > System.currentTimeMillis() }
    val meiner = lokal?.takeIf { it.codeHash == j?.getString("codeHash") }
    // A code replaced, revoked or expired at the service is of no more use here.
    if (lokal != null && meiner == null) ablage.beitritt.verwirfBeitrittscode(gruppeId)
    return Handlung.Erledigt(j?.let {
        OffenerBeitrittscode(gruppeId, it.getString("codeHash"), it.getString("creatorIdentityId"),
            zeitpunkt(it.optString("createdAt")), it.getLong("expiresAt"), meiner?.code, meiner?.accompanyingText,
            it.getString("creatorIdentityId") == ich.identityId)
    })
}

/**
 * Erzeugt einen neuen Beitrittscode mit Begleittext (ein offener gilt danach nicht mehr) oder zieht
 * mit [zurueckziehen] den offenen zurück. Der Klartext liegt nur auf diesem Gerät.
 */
fun GuardKern.beitrittscode(gruppeId: String, text: String?, zurueckziehen: Boolean): Handlung<OffenerBeitrittscode?> {
    val ich = self ?: return Handlung.Abgelehnt(KEINE_KENNUNG)
    if (zurueckziehen) {
        val stand = beitrittscodeStand(gruppeId)
        val offen = (stand as? Handlung.Erledigt)?.wert ?: return stand
        return when (val h = beitrittscodeZurueckziehen(gruppeId, offen.codeHash)) {
            is Handlung.Erledigt -> Handlung.Erledigt(null)
            is Handlung.Abgelehnt -> h
            Handlung.KeineVerbindung -> Handlung.KeineVerbindung
        }
    }
    val g = ablage.gruppe(gruppeId)?.takeIf { it.isOwnGroupGuardian && !it.beendet }
        ?: return Handlung.Abgelehnt(NUR_GRUPPEN_GUARDIAN)
    val name = g.name ?: return Handlung.Abgelehnt(UEBERTRAGUNG)
    val begleittext = try { text?.let { Beitrittscodes.begleittext(it) } } catch (e: IllegalArgumentException) {
        return Handlung.Abgelehnt(e.message.orEmpty())
    }
    val k = gruppenSchluessel()
    val code = Beitrittscodes.neuerCode()
    val jetzt = System.currentTimeMillis()
    val ablauf = jetzt + Beitrittscodes.GUELTIG_MS
    val a = Beitrittscodes.stelleAus(code,
        Beitrittscodes.Vorschau(g.id, ich.identityId, ich.displayName, name, begleittext, ablauf), k.geheimerSchluessel)
    // The plaintext is stored first, so a lost answer does not lose a code the service holds.
    ablage.beitritt.setzeBeitrittscode(LocalJoinCode(g.id, code, a.codeHash, begleittext, jetzt, ablauf))
    val r = api.put("/chat-groups/${g.id}/join-code", JSONObject().put("codeHash", a.codeHash)
        .put("creatorPublicKey", Base64.kodiere(k.oeffentlicherSchluessel)).put("ciphertext", Base64.kodiere(a.ciphertext))
        .put("nonce", Base64.kodiere(a.nonce)).put("signature", Base64.kodiere(a.signatur)).put("expiresAt", ablauf))
    if (r is ApiErgebnis.Abgelehnt) ablage.beitritt.verwirfBeitrittscode(g.id)
    if (r !is ApiErgebnis.Erfolg) return r.verweigert()
    return Handlung.Erledigt(OffenerBeitrittscode(g.id, a.codeHash, ich.identityId, jetzt, ablauf, code, begleittext, true))
}

/** Prüft einen eingegebenen oder gescannten Beitrittscode: die Vorschau muss sich öffnen und die Signatur stimmen. */
fun GuardKern.beitrittscodePruefen(eingabe: String): Handlung<GeprueftesBeitrittsangebot> {
    val ich = self ?: return Handlung.Abgelehnt(KEINE_KENNUNG)
    val code = Beitrittscodes.ausInhalt(eingabe) ?: return Handlung.Abgelehnt("Das ist kein Beitrittscode.")
    val hash = Beitrittscodes.hash(code)
    val j = when (val r = api.get("/join-codes/$hash")) {
        is ApiErgebnis.Erfolg -> r.wert
        else -> return r.verweigert()
    }
    val v = Beitrittscodes.liesVorschau(code, j.getString("groupId"), j.getString("creatorIdentityId"),
        Base64.dekodiere(j.getString("creatorPublicKey")), j.getLong("expiresAt"), Base64.dekodiere(j.getString("ciphertext")),
        Base64.dekodiere(j.getString("nonce")), Base64.dekodiere(j.getString("signature")))
        ?: return Handlung.Abgelehnt("Dieser Beitrittscode lässt sich nicht prüfen.")
    val aktiv = ablage.gruppe(v.groupId)?.takeIf { !it.beendet }?.aktiveMitglieder.orEmpty()
    return Handlung.Erledigt(GeprueftesBeitrittsangebot(code,
        JoinCodePreview(v.groupId, hash, v.creatorIdentityId, v.creatorDisplayName, v.groupName, v.accompanyingText, v.expiresAt),
        aktiv.any { it.memberKind == GroupMemberKind.Guardian && it.memberId == ich.identityId },
        aktiv.filter { it.memberKind == GroupMemberKind.Child && ablage.kind(it.memberId) != null }.map { it.memberId }))
}

/**
 * Tritt mit den gewählten Kindern und auf Wunsch selbst bei (ohne Kind immer selbst): der Vorgang
 * liegt zuerst in der Ablage, dann geht die Anfrage an den Dienst; ein Gruppen-Guardian nimmt auf.
 */
fun GuardKern.beitritt(angebot: GeprueftesBeitrittsangebot, kinder: List<String>, selbst: Boolean): Handlung<LocalGroupJoin> {
    if (self == null) return Handlung.Abgelehnt(KEINE_KENNUNG)
    if (kinder.any { ablage.kind(it) == null }) return Handlung.Abgelehnt("Beitreten lassen sich nur eigene Kinder.")
    val mitSelbst = (selbst || kinder.isEmpty()) && !angebot.selbstMitglied
    val v = angebot.vorschau
    val op = Hex.neueKennzeichnung()
    val anfrage = JSONObject().put("operationId", op).put("childAccountIds", JSONArray(kinder)).put("joinSelf", mitSelbst)
        .put("existingChildAccountIds", JSONArray(kinder.filter { it in angebot.bereitsMitgliedKinder }))
        .put("selfExisting", angebot.selbstMitglied)
    ablage.beitritt.setzeBeitritt(LocalGroupJoin(op, v.groupId, v.codeHash, anfrage.toString(), kinder, mitSelbst,
        LocalGroupJoin.NEU, v, System.currentTimeMillis()))
    return when (val r = beitrittFortsetzen(op)) {
        is Handlung.Abgelehnt -> r.also { ablage.beitritt.verwirfBeitritt(op) }
        else -> r
    }
}

/**
 * Führt einen Beitritt weiter: eine noch nicht angenommene Anfrage geht (wieder) an den Dienst,
 * danach zählt sein Stand. Aufgenommen ist er hier, wenn die Gruppe angekommen ist und die anderen
 * die Namen der Neuen kennen. Unter der Sperre des Abholens, wie die Runde, die ihn auch fortsetzt.
 */
fun GuardKern.beitrittFortsetzen(operationId: String): Handlung<LocalGroupJoin> = synchronized(abholSperre) {
    val j = beitritt(operationId) ?: return Handlung.Abgelehnt("Diesen Beitritt gibt es nicht mehr.")
    if (j.state == LocalGroupJoin.ABGESCHLOSSEN || j.state == LocalGroupJoin.ABGEWIESEN) return Handlung.Erledigt(j)
    val anfrage = JSONObject(j.request)
    if (j.state == LocalGroupJoin.NEU) when (val r = api.post("/join-codes/${j.codeHash}/requests", anfrage)) {
        is ApiErgebnis.Abgelehnt -> return Handlung.Abgelehnt(r.meldung)
            .also { ablage.beitritt.setzeBeitritt(j.copy(state = LocalGroupJoin.ABGEWIESEN, abweisungsgrund = r.code)) }
        is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
        is ApiErgebnis.Erfolg -> Unit
    }
    val stand = when (val r = api.get("/join-requests/$operationId")) {
        is ApiErgebnis.Erfolg -> r.wert
        else -> return r.verweigert()
    }
    val neu = if (stand.getString("state") != "Completed") j.copy(state = LocalGroupJoin.VORBEREITUNG, waiting = "Coordinator")
    else {
        val bestehend = anfrage.optJSONArray("existingChildAccountIds").jsonTexte()
        val ergebnis = BeitrittErgebnis(j.selectedChildIds - bestehend.toSet(), bestehend, j.joinSelf, anfrage.optBoolean("selfExisting"))
        val fertig = !j.joinSelf || beitrittAnsagen(j)
        j.copy(state = if (fertig) LocalGroupJoin.ABGESCHLOSSEN else LocalGroupJoin.VORBEREITUNG, waiting = null, ergebnis = ergebnis)
    }
    ablage.beitritt.setzeBeitritt(neu)
    return Handlung.Erledigt(neu)
}

/** Sagt nach der Aufnahme die eigenen Namen und die der Kinder in der Gruppe an; `false`, solange sie hier fehlt. */
private fun GuardKern.beitrittAnsagen(j: LocalGroupJoin): Boolean {
    val s = sitzung ?: return false
    val ich = self ?: return false
    val g = ablage.gruppe(j.groupId)?.takeIf { it.name != null && s.postfach.kenntGruppe(it.id) } ?: return false
    val n = Nutzlast.GroupMembersJoined(j.operationId, g.id,
        j.selectedChildIds.map { Nutzlast.MitgliedAngabe(GroupMemberKind.Child, it, ablage.kind(it)?.name.orEmpty()) } +
            Nutzlast.MitgliedAngabe(GroupMemberKind.Guardian, ich.identityId, ich.displayName), System.currentTimeMillis())
    val r = s.postfach.sende(g.id, n) as? ApiErgebnis.Erfolg ?: return false
    db.uebernimmBeitritt(g, n, r.wert.sequence.toLong(), 0, r.wert.angenommenAt, eigenes())
    return true
}

// --- Hilfen ---

private fun GuardKern.gruppenSchluessel() = garvadexKennungAusGeheimnis(ablage.geheimnis()!!)

/**
 * Reicht Umschläge über einen Weg des Dienstes ein, der mit ihnen zugleich seinen eigenen Stand
 * ändert ([zusatz]); der Rumpf ist der von `POST /groups/{g}/envelopes`.
 */
private fun GuardKern.umschlagEinreichen(
    weg: String, epoche: Long, teile: List<Einreichung>, zusatz: JSONObject,
    geraete: List<String> = emptyList(), revision: Long? = null,
): ApiErgebnis<Annahme> {
    zusatz.put("epoch", epoche).put("purpose", Zweck.Membership.name)
        .put("items", JSONArray(teile.map {
            JSONObject().put("kind", it.kind).put("payload", Base64.kodiere(it.payload)).put("recipientDeviceId", it.recipientDeviceId)
        }))
        .put("expectedStateRevision", revision)
    if (geraete.isNotEmpty()) zusatz.put("addMemberDeviceIds", JSONArray(geraete))
    return when (val r = api.post(weg, zusatz)) {
        is ApiErgebnis.Erfolg -> ApiErgebnis.Erfolg(Annahme(r.wert.optInt("sequence"), r.wert.optLong("stateRevision"),
            zeitpunkt(r.wert.optString("acceptedAt"))))
        is ApiErgebnis.Abgelehnt -> r
        is ApiErgebnis.NichtErreichbar -> r
    }
}

private fun ApiErgebnis<*>.verweigert(): Handlung<Nothing> =
    if (this is ApiErgebnis.Abgelehnt) Handlung.Abgelehnt(meldung) else Handlung.KeineVerbindung

private fun JSONArray?.jsonTexte(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }
private fun JSONArray.jsonObjekte(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
