package de.garvadex.core

import android.content.ContentValues
import de.garvadex.core.daten.AusstehendeAenderung
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.ChildDeviceInfo
import de.garvadex.core.daten.ChildProfileRef
import de.garvadex.core.daten.EingeladenesKind
import de.garvadex.core.daten.Einladung
import de.garvadex.core.daten.EinloeseErgebnis
import de.garvadex.core.daten.EinloesePhase
import de.garvadex.core.daten.Einloesevorgang
import de.garvadex.core.daten.GeprueftesKontaktangebot
import de.garvadex.core.daten.GuardianContact
import de.garvadex.core.daten.Kinderkontakt
import de.garvadex.core.daten.OffenerCode
import de.garvadex.core.daten.OffenerKontaktcode
import de.garvadex.core.daten.Regelaenderung
import de.garvadex.core.daten.Regeln
import de.garvadex.core.daten.Rules
import de.garvadex.core.daten.Standsregel
import de.garvadex.core.daten.Standswirkung
import de.garvadex.core.mls.garvadexKennungAusGeheimnis
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Einreichung
import de.garvadex.core.net.Empfang
import de.garvadex.core.net.zeitpunkt
import de.garvadex.core.protokoll.Base64Text
import de.garvadex.core.protokoll.Einladungen
import de.garvadex.core.protokoll.Kontaktcodes
import de.garvadex.core.protokoll.Loesehinweis
import de.garvadex.core.protokoll.Nesthinweis
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Nutzlasten
import de.garvadex.core.protokoll.Trennungssiegel
import java.security.SecureRandom
import org.json.JSONArray
import org.json.JSONObject

/**
 * Was der [GuardKern] für die eigenen Kinder über das Anlegen hinaus tut: Name und
 * Freigabestufen, Lösen, Gerätekopplung, Guardian-Einladungen und Kinderkontakte. Der Kern
 * reicht seine Mitglieder dieses Bereichs hierher weiter.
 *
 * Codes kennt der Dienst nur als Hash (SHA-256, hex); Namen reisen nur verschlüsselt, in
 * Einladungen, Vorschauen und den Gruppen des Kindes und seiner Kontakte.
 */
internal class GuardKinder(private val kern: GuardKern) {
    private val db get() = kern.db
    private val api get() = kern.api
    private val ablage get() = kern.ablage

    // --- Name und Freigabestufen ---

    /**
     * Setzt den Namen des Kindes und den eigenen Namen für das Kind (`null` heißt unverändert,
     * ein leerer eigener Name den Anzeigenamen). Beides geht als Standsänderung an die
     * Aufsichtsgruppe und gilt hier, sobald der Dienst sie annimmt.
     */
    fun kindUmbenennen(kindId: String, name: String?, spiegelName: String?): Handlung<Unit> {
        val kind = kern.kind(kindId) ?: return Handlung.Abgelehnt(KIND_FEHLT)
        val neuerName = if (name == null) kind.name else Regeln.nameJeKind(name) ?: return Handlung.Abgelehnt(NAME_LEER)
        val spiegel = if (spiegelName == null) kind.guardianDisplayNameOverride else spiegelName.trim().ifEmpty { null }
        if (neuerName == kind.name && spiegel == kind.guardianDisplayNameOverride) return Handlung.Erledigt(Unit)
        return standSenden(kindId, Hex.neueKennzeichnung(), neuerName.takeIf { it != kind.name }, null, spiegel) { k, revision ->
            ablage.setzeKind(k.copy(name = neuerName, guardianDisplayNameOverride = spiegel, stateRevision = revision))
            if (neuerName != k.name) einstellung(k.id, "ChildName", k.name, neuerName)
            if (spiegel != k.guardianDisplayNameOverride) einstellung(k.id, "GuardianDisplayName",
                k.guardianDisplayName(kern.self()), spiegel ?: kern.self().displayName)
        }
    }

    /** Merkt die Änderung als ausstehend vor und sendet alle ausstehenden; sie gilt, sobald der Dienst sie annimmt. */
    fun freigabestufeAendern(kindId: String, aenderung: Regelaenderung): Handlung<Unit> {
        val kind = kern.kind(kindId) ?: return Handlung.Abgelehnt(KIND_FEHLT)
        if (runCatching { aenderung.anwenden(kind.rules) }.isFailure) return Handlung.Abgelehnt("Diese Freigabestufe gibt es nicht.")
        db.schreibe("pending_child_change", ContentValues().apply {
            put("change_id", Hex.neueKennzeichnung())
            put("child_id", kindId)
            put("feld", aenderung.feld)
            put("neuer_wert", aenderung.wert)
        })
        return ausstehendeSenden()
    }

    fun ausstehendeAenderungen(kindId: String): List<AusstehendeAenderung> = ausstehende().filter { it.childAccountId == kindId }

    private fun ausstehende() = db.lies("SELECT change_id, child_id, feld, neuer_wert FROM pending_child_change ORDER BY rowid") {
        AusstehendeAenderung(it.getString(0), it.getString(1), it.getString(2), it.getString(3))
    }

    /**
     * Sendet die ausstehenden Änderungen der Reihe nach, jede mit ihrer Kennung als Einsendung;
     * eine abgelehnte fällt weg, ohne Verbindung bleiben sie für den nächsten Lauf stehen.
     */
    fun ausstehendeSenden(): Handlung<Unit> {
        var ausgang: Handlung<Unit> = Handlung.Erledigt(Unit)
        for (a in ausstehende()) {
            val regel = Regelaenderung(a.feld, a.neuerWert)
            val spiegel = kern.kind(a.childAccountId)?.guardianDisplayNameOverride
            val r = standSenden(a.childAccountId, a.changeId, null, regel, spiegel) { k, revision ->
                val ich = kern.self()
                db.imBlock {
                    // Another round may have taken the same answer already.
                    if (ausstehende().none { it.changeId == a.changeId }) return@imBlock
                    ablage.setzeKind(k.copy(rules = regel.anwenden(k.rules), stateRevision = revision))
                    protokolliere(k.id, a.changeId, k.rules, regel.anwenden(k.rules), ich.identityId, k.guardianDisplayName(ich),
                        revision)
                    einstellung(k.id, regel.feld, k.rules.felder().getValue(regel.feld), regel.wert)
                    db.entferne("pending_child_change", "change_id = ?", a.changeId)
                }
            }
            if (r is Handlung.Abgelehnt) db.entferne("pending_child_change", "change_id = ?", a.changeId)
            if (r !is Handlung.Erledigt) ausgang = r
            if (r == Handlung.KeineVerbindung) break
        }
        return ausgang
    }

    /**
     * Sendet eine Standsänderung an die Aufsichtsgruppe, auf der gespeicherten Standsrevision und
     * mit dem eigenen Guardian-Eintrag ([spiegel] als Name); ist die Revision veraltet, wird erst
     * abgeholt und dann noch einmal gesendet. [uebernimm] schreibt das Ergebnis mit der neuen
     * Revision.
     */
    private fun standSenden(
        kindId: String, aenderung: String, name: String?, regel: Regelaenderung?, spiegel: String?,
        uebernimm: (Child, Long) -> Unit,
    ): Handlung<Unit> {
        val s = kern.sitzung ?: return Handlung.Abgelehnt(KEINE_KENNUNG)
        repeat(2) { versuch ->
            val kind = kern.kind(kindId) ?: return Handlung.Abgelehnt(KIND_FEHLT)
            val eigener = kind.guardianContacts.first { it.chatId == kind.chatId }
                .copy(displayName = spiegel ?: kern.self().displayName)
            val n = Nutzlast.ChildStateUpdate(aenderung, kind.stateRevision, name, regel?.anwenden(kind.rules), eigener)
            // The change id is the submission id, so a repeat after a lost answer gets the first answer.
            when (val r = s.postfach.sende(kind.supervisionGroupId, n, aenderung, kind.stateRevision)) {
                is ApiErgebnis.Erfolg -> {
                    uebernimm(kind, r.wert.stateRevision)
                    s.postfach.einreichungBestaetigen(aenderung)
                    return Handlung.Erledigt(Unit)
                }
                // A stale revision or epoch: the fetch brings the other change, this one goes on top.
                is ApiErgebnis.Abgelehnt ->
                    if (r.status == 409 && versuch == 0) kern.abholen() else return Handlung.Abgelehnt(r.meldung)
                is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
            }
        }
        return Handlung.Abgelehnt("Der Stand des Kindes hat sich inzwischen geändert.")
    }

    /** Übernimmt einen Stand, den ein anderer Guardian des Kindes in die Aufsichtsgruppe gesendet hat. */
    fun standEmpfangen(kind: Child, e: Empfang, n: Nutzlast) {
        val ich = kern.self ?: return
        val von = kind.guardianContacts.firstOrNull { it.identityId == e.absenderKennung && it.identityId != ich.identityId } ?: return
        // Names of other guardians come from their own entries; the own entry keeps the own name.
        val namen = (n as? Nutzlast.ChildStateSnapshot)?.guardianContacts
            ?: listOfNotNull((n as? Nutzlast.ChildStateUpdate)?.guardianContact)
        var neu = kind.copy(guardianContacts = kind.guardianContacts.map { g ->
            namen.firstOrNull { it.chatId == g.chatId && it.identityId == g.identityId && g.identityId != ich.identityId }
                ?.let { g.copy(displayName = it.displayName) } ?: g
        })
        if (n is Nutzlast.ChildStateUpdate) {
            val w = Standsregel.wirkung(kind.stateRevision, e.standsRevision, n.baseStateRevision, n.rules != null)
            if (w is Standswirkung.Uebernehmen) {
                neu = neu.copy(name = n.childName?.takeIf { w.nameGilt } ?: kind.name, rules = n.regelnAuf(kind.rules) ?: kind.rules,
                    stateRevision = w.revision)
                protokolliere(kind.id, n.changeId, kind.rules, neu.rules, von.identityId,
                    n.guardianContact?.displayName ?: von.displayName, w.revision)
            }
        } else if (n is Nutzlast.ChildStateSnapshot && n.stateRevision >= kind.stateRevision) {
            neu = neu.copy(name = kind.name.ifBlank { n.childName }, rules = n.rules, stateRevision = n.stateRevision)
        }
        ablage.setzeKind(neu)
    }

    /** Trägt jede geänderte Regel ins Protokoll des Kindes ein; eine erneute Zustellung ersetzt ihren Eintrag. */
    private fun protokolliere(kindId: String, aenderung: String, alt: Rules, neu: Rules, wer: String, name: String, revision: Long) {
        val vorher = alt.felder()
        for ((feld, wert) in neu.felder()) if (vorher[feld] != wert) db.schreibe("rule_change", ContentValues().apply {
            put("change_id", "$aenderung:$feld")
            put("child_id", kindId)
            put("rule", feld)
            put("old_value", vorher[feld])
            put("new_value", wert)
            put("changed_by_identity_id", wer)
            put("changed_by_display_name", name)
            put("changed_at", System.currentTimeMillis())
            put("state_revision", revision)
        })
    }

    /** Eine eigene Änderung am Kind als Eintrag für den Feed seiner Guardians. */
    private fun einstellung(kindId: String, feld: String, alt: String, neu: String) =
        feed(kindId, "ChildSettingChanged", "field" to feld, "oldValue" to alt, "newValue" to neu)

    private fun feed(kindId: String, art: String, vararg angaben: Pair<String, String>) =
        kern.feedVormerken(kindId, art, null, mapOf(*angaben))

    private fun Rules.felder() = listOf(Regelaenderung.mitlesen(readAlong), Regelaenderung.medienkontrolle(mediaControl),
        Regelaenderung.bilderUndVideos(sendImagesAndVideos), Regelaenderung.sprachnachrichten(sendVoice),
        Regelaenderung.speichern(saveToDevice)).associate { it.feld to it.wert }

    // --- Lösen ---

    fun loesenLaeuft(kindId: String): Boolean =
        db.liesEines("SELECT 1 FROM guardianship_ending WHERE child_id = ?", kindId) { true } ?: false

    /**
     * Beendet die eigene Betreuung des Kindes; mit [nestVerlassen] als letzter Guardian, dann
     * verlässt das Kind das Nest. Der Vorgang steht vor dem ersten Senden in der Ablage; der
     * signierte Hinweis geht an die Aufsichtsgruppe, dann endet die Betreuung beim Dienst, und
     * das Kind verschwindet von diesem Gerät.
     */
    fun vonKindLoesen(kindId: String, nestVerlassen: Boolean): Handlung<Unit> {
        val s = kern.sitzung ?: return Handlung.Abgelehnt(KEINE_KENNUNG)
        val kind = kern.kind(kindId) ?: return Handlung.Abgelehnt(KIND_FEHLT)
        val ich = kern.self()
        // The service's list of guardians decides which of the two ways is open; this device may not know yet.
        val liste = api.getListe("/children")
        if (liste !is ApiErgebnis.Erfolg) return liste.ablehnung()
        val einziger = liste.wert.objekte().firstOrNull { it.getString("childAccountId") == kindId }
            ?.getJSONArray("guardians")?.length() == 1
        if (einziger && !nestVerlassen) return Handlung.Abgelehnt("Sie sind inzwischen der einzige Guardian dieses Kindes.")
        if (!einziger && nestVerlassen) return Handlung.Abgelehnt("Dieses Kind hat inzwischen einen weiteren Guardian.")
        val jetzt = System.currentTimeMillis()
        val op = db.liesEines("SELECT operation_id FROM guardianship_ending WHERE child_id = ?", kindId) { it.getString(0) }
            ?: Hex.neueKennzeichnung().also { op ->
                db.schreibe("guardianship_ending", ContentValues().apply {
                    put("operation_id", op)
                    put("child_id", kindId)
                    put("request", JSONObject().put("operationId", op).put("leaveNest", nestVerlassen).toString())
                    put("state", "Pending")
                    put("created_at", jetzt)
                })
            }
        val sk = schluessel()
        val name = kind.guardianDisplayName(ich)
        val hinweis = if (nestVerlassen) Nutzlast.ChildLeftNestNotice(op, kindId, kind.chatId, ich.identityId,
            sk.oeffentlicherSchluessel, Nesthinweis.unterschreibe(op, kindId, kind.chatId, ich.identityId, sk.geheimerSchluessel))
        else Nutzlast.GuardianLeft(op, op, kindId, kind.chatId, ich.identityId, name, sk.oeffentlicherSchluessel,
            Loesehinweis.unterschreibe(op, kindId, kind.chatId, ich.identityId, name, sk.geheimerSchluessel))
        s.postfach.sende(kind.supervisionGroupId, hinweis, op).let { if (it !is ApiErgebnis.Erfolg) return it.ablehnung() }
        val r = api.post("/children/$kindId/guardianship-ending", JSONObject().put("operationId", op).put("leaveNest", nestVerlassen))
        // An unknown child means an earlier attempt already ended the guardianship.
        if (r !is ApiErgebnis.Erfolg && (r as? ApiErgebnis.Abgelehnt)?.status != 404) return r.ablehnung()
        db.imBlock {
            for (g in listOfNotNull(kind.supervisionGroupId, kind.guardianFeedGroupId)) db.schreibe("left_group", ContentValues().apply {
                put("group_id", g)
                put("child_id", kindId)
                put("left_at", jetzt)
                put("operation_id", op)
            })
            db.entferne("child", "id = ?", kindId)
            for (t in listOf("guardian_chat", "child_profile", "rule_change", "pending_child_change", "kinderkontakt",
                    "guardianship_ending")) db.entferne(t, "child_id = ?", kindId)
        }
        return Handlung.Erledigt(Unit)
    }

    /** Beendet den Eintrag eines anderen Guardians, der sich mit einem echten Hinweis gelöst hat. */
    fun guardianGegangen(kind: Child, e: Empfang, n: Nutzlast.GuardianLeft) {
        if (n.actorIdentityId != e.absenderKennung || n.childAccountId != kind.id || !Loesehinweis.echt(n)) return
        ablage.setzeKind(kind.copy(guardianContacts = kind.guardianContacts.map {
            if (it.chatId != n.chatId || it.identityId != n.actorIdentityId) it
            else it.copy(state = GuardianContact.BEENDET, endedOperationId = n.operationId, endedSequence = e.sequence,
                endedAt = e.angenommenAt.takeIf { t -> t > 0 } ?: System.currentTimeMillis())
        }))
    }

    // --- Gerät und Kopplung ---

    fun geraeteInfo(deviceId: String): ChildDeviceInfo? = db.liesEines(
        "SELECT device_id, installation_id, version_code, version_name, reported_at FROM child_device_info WHERE device_id = ?", deviceId,
    ) { ChildDeviceInfo(it.getString(0), it.getString(1), it.getInt(2), it.getString(3), it.getLong(4)) }

    /** Die Profile eigener Kinder auf dem Gerät, erkannt an der Installation, die seine Profile melden. */
    fun profileAufGeraet(deviceId: String): List<Pair<Child, ChildProfileRef>> {
        val geraete = geraeteInfo(deviceId)?.installationId?.ifEmpty { null }?.let { i ->
            db.lies("SELECT device_id FROM child_device_info WHERE installation_id = ?", i) { it.getString(0) }
        }.orEmpty() + deviceId
        return kern.kinder().flatMap { k -> k.profiles.filter { it.deviceId in geraete }.map { k to it } }
    }

    /** Übernimmt die Versionsmeldung eines Profils des Kindes über sein eigenes Gerät. */
    fun versionGemeldet(kind: Child, absender: String, n: Nutzlast.DeviceVersion) {
        if (kind.profiles.none { it.identityId == absender && it.deviceId == n.deviceId }) return
        db.schreibe("child_device_info", ContentValues().apply {
            put("device_id", n.deviceId)
            put("installation_id", n.installationId)
            put("version_code", n.versionCode)
            put("version_name", n.versionName)
            put("reported_at", n.reportedAt)
        })
    }

    /** Meldet einen frischen Kopplungscode für ein Gerät des Kindes beim Dienst an. */
    fun kopplungscodeErzeugen(kindId: String): Handlung<GuardKern.Kopplungscode> {
        if (kern.kind(kindId) == null) return Handlung.Abgelehnt(KIND_FEHLT)
        val zufall = SecureRandom()
        val code = String(CharArray(Regeln.CODE_LAENGE) { Regeln.CODE_ALPHABET[zufall.nextInt(Regeln.CODE_ALPHABET.length)] })
        val bis = System.currentTimeMillis() + KOPPLUNG_MS
        return api.post("/children/$kindId/pairing-codes", JSONObject().put("codeHash", Kontaktcodes.hash(code)).put("expiresAt", bis))
            .alsHandlung { GuardKern.Kopplungscode(code, bis) }
    }

    /**
     * Ob das Gerät des Kindes den Code eingelöst hat; dann kommt sein Profil in die Ablage und das
     * Gerät in die Gruppen des Kindes. Abgelehnt, wenn der Code nicht mehr gilt.
     */
    fun kopplungPruefen(kindId: String, code: String): Handlung<Boolean> {
        val r = api.get("/children/$kindId/pairing-codes/${Kontaktcodes.hash(code)}")
        if (r !is ApiErgebnis.Erfolg) return r.ablehnung()
        val eingeloest = r.wert.optBoolean("redeemed") && kern.kinderAktualisieren()
        if (eingeloest) aufnahmenNachholen(kindId)
        if (eingeloest) feed(kindId, "CodeRedeemed", "codeKind" to "Pairing")
        return Handlung.Erledigt(eingeloest && kern.kind(kindId)?.hatProfil == true)
    }

    fun kopplungscodeBeenden(kindId: String, code: String): Handlung<Unit> =
        zurueckziehen("/children/$kindId/pairing-codes/${Kontaktcodes.hash(code)}")

    /**
     * Nimmt Geräte, die der Dienst in den Gruppen eigener Kinder vermisst, in die Gruppen auf, die
     * dieses Gerät führt: Guardians nach einer Einladung, Profile nach einer Kopplung, beide in
     * Kontaktgruppen. Je Gruppe ein Commit mit einem Welcome je Gerät; danach bekommt die Gruppe
     * den Stand des Kindes oder die Namen des Kontakts.
     */
    fun aufnahmenNachholen(nurKind: String? = null): Unit = synchronized(kern) {
        val s = kern.sitzung ?: return
        for (kind in kern.kinder().filter { nurKind == null || it.id == nurKind }) {
            val fehlend = (api.getListe("/children/${kind.id}/missing-devices") as? ApiErgebnis.Erfolg)?.wert?.objekte() ?: continue
            for ((gruppe, geraete) in fehlend.groupBy { it.getString("groupId") }) {
                if (!s.postfach.kenntGruppe(gruppe)) continue
                val ids = geraete.map { it.getString("deviceId") }
                // A claim hands out a key package for every device of the identity; only the missing ones are used.
                val pakete = geraete.map { it.getString("identityId") }.distinct().flatMap { k ->
                    (api.post("/identities/$k/key-packages/claim", null) as? ApiErgebnis.Erfolg)
                        ?.wert?.getJSONArray("items")?.objekte().orEmpty()
                }.filter { it.getString("deviceId") in ids }
                if (pakete.isEmpty()) continue
                val nachricht = nachAufnahme(kind, gruppe)
                val a = s.mls.aufnahmeVorbereiten(Hex.zuBytes(gruppe), pakete.map { Base64Text.lies(it.getString("keyPackage")) },
                    nachricht?.let(Nutzlasten::kodiere) ?: ByteArray(0))
                val items = listOf(Einreichung("Commit", a.commit)) +
                    a.welcomes.mapIndexed { i, w -> Einreichung("Welcome", w, pakete[i].getString("deviceId")) }
                // The new epoch counts only once the service took the commit.
                if (s.postfach.einreichen(gruppe, s.postfach.epoche(gruppe), items, pakete.map { it.getString("deviceId") })
                        !is ApiErgebnis.Erfolg) continue
                s.mls.aufnahmeUebernehmen(a.zustand)
                nachricht?.let { s.postfach.sende(gruppe, it) }
            }
        }
    }

    /** Was eine Gruppe des Kindes nach einer Aufnahme bekommt: den Stand des Kindes oder die Namen des Kontakts. */
    private fun nachAufnahme(kind: Child, gruppe: String): Nutzlast? {
        val ich = kern.self()
        val eigene = kind.guardianContacts.map {
            if (it.identityId == ich.identityId) it.copy(displayName = kind.guardianDisplayName(ich)) else it
        }
        return if (gruppe == kind.supervisionGroupId)
            Nutzlast.ChildStateSnapshot(kind.id, kind.name, kind.rules, kind.stateRevision, eigene, kind.profiles)
        else ablage.gespraeche.gespraech(gruppe)?.let { Nutzlast.ContactInit(it.childAId, it.childAName, it.childBId, it.childBName) }
    }

    // --- Guardian-Einladungen ---

    /** Erzeugt eine signierte Einladung für die Kinder und meldet den Hash ihres Codes beim Dienst an. */
    fun guardianEinladen(kinderIds: List<String>): Handlung<Einladung> {
        val ich = kern.self ?: return Handlung.Abgelehnt(KEINE_KENNUNG)
        val kinder = kinderIds.map { kern.kind(it) ?: return Handlung.Abgelehnt(KIND_FEHLT) }
        if (kinder.isEmpty()) return Handlung.Abgelehnt("Bitte mindestens ein Kind wählen.")
        val e = Einladungen.erzeuge(Regeln.neuerGuardiancode(), ich.identityId, ich.displayName,
            kinder.map { EingeladenesKind(it.id, it.name) }, System.currentTimeMillis() + EINLADUNG_MS, schluessel().geheimerSchluessel)
        return api.post("/guardian-codes", JSONObject().put("codeHash", Kontaktcodes.hash(e.code))
            .put("childAccountIds", JSONArray(kinderIds)).put("expiresAt", e.expiresAt)).alsHandlung {
            kinderIds.forEach { feed(it, "CodeCreated", "codeKind" to "Guardian") }
            e
        }
    }

    /** Die offenen Guardiancodes, die eigene Kinder nennen; Kinder anderer Guardians werden nur gezählt. */
    fun offeneGuardiancodes(): Handlung<List<OffenerCode>> = api.getListe("/guardian-codes").alsHandlung { liste ->
        liste.objekte().map { c ->
            val ids = c.getJSONArray("childAccountIds").texte()
            val eigene = ids.filter { kern.kind(it) != null }
            OffenerCode(c.getString("codeHash"), c.getString("creatorIdentityId"), eigene, ids.size - eigene.size,
                c.getLong("createdAt"), c.getLong("expiresAt"), c.getString("creatorIdentityId") == kern.self?.identityId)
        }
    }

    fun guardiancodeZurueckziehen(code: OffenerCode): Handlung<Unit> = zurueckziehen("/guardian-codes/${code.codeHash}").also {
        if (it is Handlung.Erledigt) code.eigeneKinder.forEach { k -> feed(k, "CodeRevoked", "codeKind" to "Guardian") }
    }

    /**
     * Prüft einen eingegebenen Guardiancode oder den Inhalt einer Einladung beim Dienst; eine
     * Einladung mit Namen muss vom Ersteller des Codes für genau seine Kinder signiert sein.
     */
    fun einladungPruefen(eingabe: String): Handlung<GuardKern.GepruefteEinladung> {
        val einladung = Einladungen.lies(eingabe)
        val code = einladung?.code ?: Regeln.guardiancode(eingabe) ?: return Handlung.Abgelehnt("Das ist kein Guardiancode.")
        val r = api.get("/guardian-codes/${Kontaktcodes.hash(code)}")
        if (r !is ApiErgebnis.Erfolg) return r.ablehnung()
        val ids = r.wert.getJSONArray("childAccountIds").texte()
        if (einladung != null && !Einladungen.pruefe(einladung, r.wert.getString("creatorIdentityId"),
                Base64Text.lies(r.wert.getString("creatorPublicKey")), ids)) return Handlung.Abgelehnt("Die Einladung ist nicht echt.")
        return Handlung.Erledigt(GuardKern.GepruefteEinladung(code, einladung?.creatorDisplayName,
            einladung?.children ?: ids.map { EingeladenesKind(it, "") }, einladung != null,
            ids.filter { kern.kind(it) != null }.toSet(), r.wert.getLong("expiresAt")))
    }

    /** Legt den Einlösevorgang an und führt ihn aus; er bleibt zu sehen, bis er abgeschlossen wird. */
    fun einladungAnnehmen(geprueft: GuardKern.GepruefteEinladung, einladung: Einladung?): Handlung<Unit> {
        val offen = offeneEinloesung()
        if (offen != null && offen.code != geprueft.code) return Handlung.Abgelehnt("Es läuft noch eine andere Einlösung.")
        if (offen == null) db.schreibe("redemption_draft", ContentValues().apply {
            put("id", 1)
            put("operation_id", Hex.neueKennzeichnung())
            put("code", geprueft.code)
            put("invitation", einladung?.let(Einladungen::kodiere))
            put("phase", EinloesePhase.Vorbereitung.name)
        })
        return einloesungFortsetzen()
    }

    fun offeneEinloesung(): Einloesevorgang? = db.liesEines(
        "SELECT operation_id, code, invitation, phase, result, rejection_reason FROM redemption_draft WHERE id = 1",
    ) { c ->
        Einloesevorgang(c.getString(0), c.getString(1), c.getString(2)?.let(Einladungen::lies), EinloesePhase.valueOf(c.getString(3)),
            c.getString(4)?.let { JSONObject(it) }?.let {
                EinloeseErgebnis(it.getJSONArray("newChildAccountIds").texte(), it.getJSONArray("existingChildAccountIds").texte(),
                    emptyList())
            }, c.getString(5))
    }

    /**
     * Löst den Code des offenen Vorgangs beim Dienst ein, unter derselben Vorgangskennung wie beim
     * ersten Versuch; danach sind die Kinder hier, mit den Namen aus der Einladung.
     */
    fun einloesungFortsetzen(): Handlung<Unit> {
        val v = offeneEinloesung() ?: return Handlung.Abgelehnt("Es läuft gerade keine Einlösung.")
        if (v.phase != EinloesePhase.Vorbereitung) return Handlung.Erledigt(Unit)
        val r = api.post("/guardian-codes/${Kontaktcodes.hash(v.code)}/redeem", JSONObject().put("operationId", v.operationId))
        val grund = when (r) {
            is ApiErgebnis.Erfolg -> null
            is ApiErgebnis.Abgelehnt -> if (r.status == 404 || r.status == 410) r.code.orEmpty() else return r.ablehnung()
            is ApiErgebnis.NichtErreichbar -> return Handlung.KeineVerbindung
        }
        if (grund == null && !kern.kinderAktualisieren()) return Handlung.KeineVerbindung
        // A typed code brings no names; they come with the first state the child's group sends.
        v.einladung?.children?.forEach { e ->
            kern.kind(e.childAccountId)?.takeIf { it.name.isBlank() }?.let { ablage.setzeKind(it.copy(name = e.name)) }
        }
        (r as? ApiErgebnis.Erfolg)?.wert?.getJSONArray("newChildAccountIds")?.texte()
            ?.forEach { feed(it, "CodeRedeemed", "codeKind" to "Guardian") }
        db.aendere("redemption_draft", ContentValues().apply {
            put("phase", (if (grund == null) EinloesePhase.Abgeschlossen else EinloesePhase.Abgewiesen).name)
            put("result", (r as? ApiErgebnis.Erfolg)?.wert?.toString())
            put("rejection_reason", grund?.ifEmpty { null })
        }, "id = 1")
        return Handlung.Erledigt(Unit)
    }

    fun einloesungAbschliessen() = db.entferne("redemption_draft", "id = 1")

    // --- Kinderkontakte ---

    /**
     * Lädt die Kontakte des Kindes vom Dienst in die Ablage; Namen und wer getrennt hat kommen
     * aus der Gruppe des Kontakts.
     */
    fun kontakteAktualisieren(kindId: String): Handlung<List<Kinderkontakt>> {
        val r = api.getListe("/children/$kindId/contacts")
        if (r !is ApiErgebnis.Erfolg) return r.ablehnung()
        // Everything is parsed before anything is written, so a malformed answer changes nothing.
        val zeilen = r.wert.objekte().map { c ->
            ContentValues().apply {
                put("contact_id", c.getString("contactId"))
                put("child_id", kindId)
                put("peer_child_id", c.getString("peerChildAccountId"))
                put("chat_id", c.getString("chatId"))
                put("group_id", c.getString("groupId"))
                put("state", c.getString("state"))
                put("created_at", zeitpunkt(c.getString("createdAt")))
                put("separated_at", if (c.isNull("separatedAt")) null else zeitpunkt(c.getString("separatedAt")))
                put("peer_profiles", c.optJSONArray("peerProfileIdentityIds").texte().joinToString(","))
                put("separation_kind", if (c.isNull("separationKind")) null else c.getString("separationKind"))
            }
        }
        db.imBlock {
            db.entferne("kinderkontakt", "child_id = ?", kindId)
            zeilen.forEach { db.schreibe("kinderkontakt", it) }
        }
        return Handlung.Erledigt(ablage.kinderkontakte(kindId))
    }

    /** Gleicht die Kontakte aller eigenen Kinder ab; `true`, wenn es für alle gelang. */
    fun kontakteAbgleichen(): Boolean = kern.kinder().all { kontakteAktualisieren(it.id) is Handlung.Erledigt }

    /**
     * Stellt einen Kontaktcode für das Kind aus. Der Klartext bleibt auf diesem Gerät und steht in
     * der Ablage, bevor der Dienst den Hash und die verschlüsselte, signierte Vorschau bekommt.
     */
    fun kontaktcodeAusstellen(kindId: String, text: String): Handlung<Kontaktcodes.Ausgestellt> {
        val kind = kern.kind(kindId) ?: return Handlung.Abgelehnt(KIND_FEHLT)
        val ich = kern.self()
        if (!Regeln.begleittextZulaessig(text)) return Handlung.Abgelehnt("Der Begleittext ist zu lang.")
        val jetzt = System.currentTimeMillis()
        val a = Kontaktcodes.stelleAus(Kontaktcodes.neuerCode(), Kontaktcodes.Vorschau(kindId, ich.identityId, ich.displayName,
            kind.name, Regeln.begleittext(text), jetzt + KONTAKTCODE_MS), schluessel().geheimerSchluessel)
        db.schreibe("kontaktcode", ContentValues().apply {
            put("code_hash", a.codeHash)
            put("child_id", kindId)
            put("code", a.code)
            put("created_at", jetzt)
            put("expires_at", a.vorschau.expiresAt)
        })
        val r = api.post("/children/$kindId/contact-codes", JSONObject().put("codeHash", a.codeHash)
            .put("ciphertext", Base64Text.kodiere(a.ciphertext)).put("nonce", Base64Text.kodiere(a.nonce))
            .put("signature", Base64Text.kodiere(a.signatur)).put("expiresAt", a.vorschau.expiresAt))
        if (r is ApiErgebnis.Erfolg) return Handlung.Erledigt(a).also { feed(kindId, "CodeCreated", "codeKind" to "Contact") }
        db.entferne("kontaktcode", "code_hash = ?", a.codeHash)
        return r.ablehnung()
    }

    /** Die offenen Kontaktcodes des Kindes; den Klartext kennt nur das Gerät, das ihn ausstellte. */
    fun offeneKontaktcodes(kindId: String): Handlung<List<OffenerKontaktcode>> =
        api.getListe("/children/$kindId/contact-codes").alsHandlung { liste ->
            val ich = kern.self()
            liste.objekte().map { c ->
                val eigener = c.getString("creatorIdentityId") == ich.identityId
                val klartext = db.liesEines("SELECT code FROM kontaktcode WHERE code_hash = ?", c.getString("codeHash")) { it.getString(0) }
                OffenerKontaktcode(c.getString("codeHash"), kindId, c.getString("creatorIdentityId"),
                    if (eigener) ich.displayName else "", c.getLong("createdAt"), c.getLong("expiresAt"), klartext, eigener)
            }
        }

    fun kontaktcodeZurueckziehen(code: OffenerKontaktcode): Handlung<Unit> = zurueckziehen("/contact-codes/${code.codeHash}").also {
        if (it !is Handlung.Erledigt) return@also
        db.entferne("kontaktcode", "code_hash = ?", code.codeHash)
        feed(code.childAccountId, "CodeRevoked", "codeKind" to "Contact")
    }

    /** Holt die Vorschau zum Kontaktcode und prüft, dass der Ersteller sie für sein Kind signiert hat. */
    fun kontaktangebotPruefen(code: String): Handlung<GeprueftesKontaktangebot> {
        val c = Kontaktcodes.ausInhalt(code) ?: return Handlung.Abgelehnt("Das ist kein Kontaktcode.")
        val hash = Kontaktcodes.hash(c)
        val r = api.get("/contact-codes/$hash")
        if (r !is ApiErgebnis.Erfolg) return r.ablehnung()
        val o = r.wert
        val v = Kontaktcodes.liesVorschau(c, o.getJSONArray("childAccountIds").getString(0), o.getString("creatorIdentityId"),
            Base64Text.lies(o.getString("creatorPublicKey")), Base64Text.lies(o.getString("ciphertext")),
            Base64Text.lies(o.getString("nonce")), Base64Text.lies(o.getString("signature")))
            ?: return Handlung.Abgelehnt("Die Vorschau des Kontaktcodes ist nicht echt.")
        return Handlung.Erledigt(GeprueftesKontaktangebot(c, hash, v.childAccountId, v.creatorIdentityId, v.creatorDisplayName,
            v.childName, v.accompanyingText, v.expiresAt, kern.kind(v.childAccountId) != null))
    }

    fun kontaktangebotEinloesen(angebot: GeprueftesKontaktangebot, kinderIds: List<String>): Handlung<Unit> =
        verbinden(kinderIds.map { kern.kind(it) ?: return Handlung.Abgelehnt(KIND_FEHLT) }, angebot.childAccountId, angebot.childName,
            "/contact-codes/${angebot.codeHash}/redeem")

    fun kontaktcodeAblehnen(angebot: GeprueftesKontaktangebot): Handlung<Unit> = zurueckziehen("/contact-codes/${angebot.codeHash}")

    fun kinderVerbinden(kindId: String, anderesKindId: String): Handlung<Unit> {
        val kind = kern.kind(kindId) ?: return Handlung.Abgelehnt(KIND_FEHLT)
        return verbinden(listOf(kern.kind(anderesKindId) ?: return Handlung.Abgelehnt(KIND_FEHLT)), kindId, kind.name,
            "/children/$kindId/contacts")
    }

    /**
     * Legt für jedes der [kinder] die Gruppe eines Kontakts mit [peerId] an, lässt den Dienst die
     * Kontakte anlegen und nimmt die Geräte beider Seiten in die Gruppen auf, die danach die
     * Namen des Paars bekommen.
     */
    private fun verbinden(kinder: List<Child>, peerId: String, peerName: String, pfad: String): Handlung<Unit> {
        val s = kern.sitzung ?: return Handlung.Abgelehnt(KEINE_KENNUNG)
        // Groups left over from a refused attempt are never used and cost nothing.
        val gruppen = kinder.map { Hex.neueKennzeichnung().also { g -> s.mls.gruppeAnlegen(Hex.zuBytes(g)) } }
        val r = api.post(pfad, JSONObject().put("children", JSONArray(kinder.zip(gruppen) { k, g ->
            JSONObject().put("childAccountId", k.id).put("groupId", g) })))
        if (r !is ApiErgebnis.Erfolg) return r.ablehnung()
        kinder.zip(gruppen).forEach { (k, g) -> ablage.gespraeche.setzeNamen(g, peerId, peerName, k.id, k.name) }
        val weg = if (kern.kind(peerId) == null) "Code" else "Direct"
        for (k in kinder) feed(k.id, "ContactConnected", "peerChildId" to peerId, "via" to weg)
        for (k in kinder + listOfNotNull(kern.kind(peerId))) {
            kontakteAktualisieren(k.id)
            aufnahmenNachholen(k.id)
        }
        return Handlung.Erledigt(Unit)
    }

    /**
     * Trennt den Kontakt beim Dienst und sagt es mit einem signierten Hinweis in der Gruppe des
     * Paars; die Prüfungen des Kindes zu diesem Chat enden.
     */
    fun kontaktTrennen(kontakt: Kinderkontakt, grund: String): Handlung<Unit> {
        val s = kern.sitzung ?: return Handlung.Abgelehnt(KEINE_KENNUNG)
        if (!Regeln.trennungsgrundZulaessig(grund)) return Handlung.Abgelehnt("Die Mitteilung ist zu lang.")
        val ich = kern.self()
        val op = Hex.neueKennzeichnung()
        val r = api.post("/contacts/${kontakt.contactId}/separation", JSONObject().put("operationId", op))
        if (r !is ApiErgebnis.Erfolg) return r.ablehnung()
        val sk = schluessel()
        val beleg = Trennungssiegel.unterschreibe(Trennungssiegel.Angaben(op, kontakt.contactId, ich.identityId, ich.displayName,
            Regeln.trennungsgrund(grund)), sk.oeffentlicherSchluessel, sk.geheimerSchluessel).hinweis!!
        val hinweis = Nutzlast.ChildContactSeparated(op, op, kontakt.contactId, System.currentTimeMillis(), ich.identityId,
            ich.displayName, beleg.oeffentlicherSchluessel, beleg.signatur)
        if (s.postfach.kenntGruppe(kontakt.groupId)) s.postfach.sende(kontakt.groupId, hinweis, op)
        ablage.gespraeche.setzeGetrenntVon(kontakt.groupId, ich.displayName)
        feed(kontakt.childAccountId, "ContactSeparated", "peerChildId" to kontakt.peerChildId, "reason" to grund)
        kontakteAktualisieren(kontakt.childAccountId)
        kern.gespraechGetrennt(kontakt.groupId, op)
        return Handlung.Erledigt(Unit)
    }

    /** Namen und Trennung aus der Gruppe eines Kontakts eigener Kinder; eine Trennung nur mit echtem Hinweis. */
    fun kontaktEmpfangen(e: Empfang, n: Nutzlast) {
        if (ablage.kinderkontakteZuGruppe(e.gruppe).isEmpty()) return
        if (n is Nutzlast.ContactInit) ablage.gespraeche.setzeNamen(e.gruppe, n.childAId, n.childAName, n.childBId, n.childBName)
        if (n is Nutzlast.ChildContactSeparated && n.actorIdentityId == e.absenderKennung && Trennungssiegel.hinweisEcht(n.operationId,
                n.contactId, n.actorIdentityId, n.actorDisplayName, n.actorSigningPublicKey, n.signature)) {
            ablage.gespraeche.setzeGetrenntVon(e.gruppe, n.actorDisplayName)
            kern.gespraechGetrennt(e.gruppe, n.operationId)
            kern.abgleiche.nachher(GuardAbgleich.Kontakte)
        }
    }

    /** Zieht einen Code beim Dienst zurück; einen, den er nicht mehr kennt, gilt als zurückgezogen. */
    private fun zurueckziehen(pfad: String): Handlung<Unit> = api.delete(pfad).let { r ->
        if (r is ApiErgebnis.Abgelehnt && r.status == 404) Handlung.Erledigt(Unit) else r.alsHandlung { }
    }

    private fun schluessel() = garvadexKennungAusGeheimnis(ablage.geheimnis() ?: throw IllegalStateException(KEINE_KENNUNG))

    private companion object {
        const val KIND_FEHLT = "Dieses Kind gibt es hier nicht mehr."
        const val KEINE_KENNUNG = "Es gibt noch keine Kennung."
        const val NAME_LEER = "Bitte einen Namen für das Kind eingeben."
        const val KOPPLUNG_MS = 10 * 60 * 1000L
        const val EINLADUNG_MS = 48 * 60 * 60 * 1000L
        const val KONTAKTCODE_MS = 7 * 24 * 60 * 60 * 1000L
    }
}

private fun <T, R> ApiErgebnis<T>.alsHandlung(wert: (T) -> R): Handlung<R> = when (this) {
    is ApiErgebnis.Erfolg -> Handlung.Erledigt(wert(this.wert))
    else -> ablehnung()
}

private fun ApiErgebnis<*>.ablehnung(): Handlung<Nothing> =
    if (this is ApiErgebnis.Abgelehnt) Handlung.Abgelehnt(meldung) else Handlung.KeineVerbindung

private fun JSONArray.objekte(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

private fun JSONArray?.texte(): List<String> = if (this == null) emptyList() else (0 until length()).map { getString(it) }
