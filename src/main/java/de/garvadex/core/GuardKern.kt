package de.garvadex.core

import android.content.Context
import android.util.Base64
import androidx.work.ListenableWorker
import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.ChildProfileRef
import de.garvadex.core.daten.EingeladenesKind
import de.garvadex.core.daten.Einladung
import de.garvadex.core.daten.FeedEntry
import de.garvadex.core.daten.GeprueftesKontaktangebot
import de.garvadex.core.daten.GuardianContact
import de.garvadex.core.daten.GuardianSelf
import de.garvadex.core.daten.Gruppennamen
import de.garvadex.core.daten.Kinderkontakt
import de.garvadex.core.daten.MediaAvailability
import de.garvadex.core.daten.Medienkontrolle
import de.garvadex.core.daten.Medienquelle
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.Namensmeldung
import de.garvadex.core.daten.OffenerCode
import de.garvadex.core.daten.OffenerKontaktcode
import de.garvadex.core.daten.Regelaenderung
import de.garvadex.core.daten.Regeln
import de.garvadex.core.daten.Rules
import de.garvadex.core.daten.SenderRole
import de.garvadex.core.db.Datenbank
import de.garvadex.core.db.GuardSchema
import de.garvadex.core.db.Gruppenloeschung
import de.garvadex.core.db.MlsSpeicherDb
import de.garvadex.core.db.Namensmeldungen
import de.garvadex.core.db.OffeneBestaetigung
import de.garvadex.core.db.alsSql
import de.garvadex.core.db.erledigeBestaetigung
import de.garvadex.core.db.erledigeEinreichung
import de.garvadex.core.db.hochzuladen
import de.garvadex.core.db.merkeBestaetigung
import de.garvadex.core.db.merkeEinreichung
import de.garvadex.core.db.nachricht
import de.garvadex.core.db.nachrichten
import de.garvadex.core.db.offeneBestaetigungen
import de.garvadex.core.db.offeneDownloads
import de.garvadex.core.db.offeneEinreichung
import de.garvadex.core.db.setzeNachricht
import de.garvadex.core.db.wartende
import de.garvadex.core.medien.Medienangaben
import de.garvadex.core.medien.Medienarbeit
import de.garvadex.core.medien.Medienspeicher
import de.garvadex.core.medien.Medientransfer
import de.garvadex.core.medien.Medienziel
import de.garvadex.core.mls.Kennungsschluessel
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.mls.garvadexGeheimnisErzeugen
import de.garvadex.core.mls.garvadexKennungAusGeheimnis
import de.garvadex.core.net.Abgebrochen
import de.garvadex.core.net.Abgleiche
import de.garvadex.core.net.Annahme
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Auftragsausgang
import de.garvadex.core.net.Empfang
import de.garvadex.core.net.NachAbgleichErneut
import de.garvadex.core.net.Postfach
import de.garvadex.core.net.Weckruf
import de.garvadex.core.net.Weckrufziel
import de.garvadex.core.net.auftragsausgang
import de.garvadex.core.net.zeitpunkt
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Zweck
import java.io.File
import java.security.SecureRandom
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Der Kern der Guard-App: die eigene Kennung, die Kinder, das Senden und Abholen über den
 * Dienst. Er öffnet auch ohne App (für jeden Weckruf ein eigener Kern) und auch, bevor es eine
 * Kennung gibt; MLS-Sitzung, Postfach und Medientransfer entstehen erst mit der Kennung.
 *
 * Die Guard-Datenbank ist mit einem zufälligen Passwort verschlüsselt, das in den privaten
 * SharedPreferences `garvadex-kern` liegt. Das Geheimnis der Kennung (15 Bytes, aus dem auch
 * der Wiederherstellungscode entsteht) liegt in der Zeile `guardian_self` dieser Datenbank.
 */
class GuardKern internal constructor(
    private val context: Context,
    internal val db: Datenbank,
    internal val ablage: GuardKernAblage,
    internal val api: ApiClient,
    val speicher: Medienspeicher,
    private val medienPlanen: () -> Unit,
    private val sitzungFuer: (Kennungsschluessel, String) -> Sitzung,
) : AutoCloseable, Weckrufziel, Medienziel {

    /** Was es erst mit der Kennung gibt. */
    internal class Sitzung(val mls: MlsSitzung, val postfach: Postfach, val transfer: Medientransfer)

    internal val offen = AtomicBoolean(true)
    // Locks are taken in the order medienSperre, abholSperre, this.
    internal val medienSperre = Any()
    internal val abholSperre = Any()
    internal val hinweisSperre = Any()

    /** MLS-Sitzung, Postfach und Medientransfer; `null`, solange es keine Kennung gibt. */
    @Volatile internal var sitzung: Sitzung? = ablage.self()?.let { s ->
        ablage.geheimnis()?.let { sitzungFuer(garvadexKennungAusGeheimnis(it), s.deviceId) }
    }
        private set

    /** Nachholbare Abgleiche mit dem Server, je Art. */
    internal val abgleiche = Abgleiche<GuardAbgleich> { art ->
        when (art) {
            GuardAbgleich.Kinder -> kinderAktualisieren()
            // Groups and contacts are synced by the members that manage them.
            GuardAbgleich.Gruppen -> gruppenAbgleich() != null
            GuardAbgleich.Kontakte -> pflege.kontakteAbgleichen()
        }
    }

    /** Empfängt den Benachrichtigungsstand, sooft sich etwas ändert. */
    @Volatile var beiBenachrichtigung: ((GuardBenachrichtigungen) -> Unit)? = null
    @Volatile internal var zuletztGemeldet: GuardBenachrichtigungen? = null
    /** Chats mit neuen eingehenden Nachrichten seit der letzten Meldung; nicht in der Ablage. */
    internal val neuSeither: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())
    internal val feedNeuSeither = AtomicBoolean(false)
    internal val neueFreigabe = AtomicBoolean(false)

    /** Eine Seite des Aktivitäts-Feeds; [weitere], wenn ältere Einträge folgen. */
    data class FeedSeite(val zeilen: List<FeedZeile>, val weitere: Boolean)

    /** Ein Feed-Eintrag mit den Namen für die Anzeige. */
    data class FeedZeile(
        val eintrag: FeedEntry,
        val kindName: String,
        val handelnderName: String,
        /** Namen der eigenen Kinder und ihrer Kontakte, je Kinderkonto. */
        val kindNamen: Map<String, String>,
        /** Wie viele Medienprüfungen der Vorgang des Eintrags beendet hat. */
        val nichtMehrGesendet: Int,
    )

    /** Eine geprüfte Guardian-Einladung, bevor sie angenommen wird. */
    data class GepruefteEinladung(
        val code: String,
        val creatorDisplayName: String?,
        val kinder: List<EingeladenesKind>,
        /** Ob die Namen der Kinder bekannt sind (sonst nur ihre Zahl). */
        val namenBekannt: Boolean,
        /** Die Kinder der Einladung, für die man schon Guardian ist. */
        val bereitsZustaendigFuer: Set<String>,
        val expiresAt: Long,
    )

    /** Ein Code zum Koppeln eines Kindgeräts, gültig bis [gueltigBis] (ms). */
    data class Kopplungscode(val code: String, val gueltigBis: Long)

    // Closes only once; waits for a running round, so the database is not closed under it.
    override fun close() = synchronized(medienSperre) { synchronized(abholSperre) {
        if (offen.compareAndSet(true, false)) {
            Weckruf.gibtAb(this)
            Medienarbeit.gibtAb(this)
            db.close()
        }
    } }

    // --- Kennung ---

    /** Die eigene Kennung; `null`, solange es keine gibt oder der Kern geschlossen ist. */
    val self: GuardianSelf? get() = if (offen.get()) ablage.self() else null

    /** Die eigene Kennung; nur im Zustand [GuardZustand.Bereit] oder mit offenem Code aufzurufen. */
    fun self(): GuardianSelf = self ?: throw IllegalStateException("Es gibt noch keine Kennung.")

    /** Der Zustand, nach dem die App ihren ersten Bildschirm wählt. */
    fun zustand(): GuardZustand {
        val s = self ?: return GuardZustand.KeineKennung
        if (s.recoveryCodeAcknowledgedAt != null) return GuardZustand.Bereit(s)
        val geheimnis = ablage.geheimnis() ?: return GuardZustand.KeineKennung
        return GuardZustand.WiederherstellungscodeOffen(Wiederherstellungscode.ausGeheimnis(geheimnis))
    }

    /**
     * Legt die Kennung dieses Geräts an: ein neues Geheimnis, daraus der Schlüssel, die
     * Anmeldung von Kennung und Gerät beim Dienst, danach KeyPackages und Weckruf-Adresse.
     * Liefert den Wiederherstellungscode, der bis zur Bestätigung offen bleibt.
     */
    fun kennungAnlegen(anzeigename: String): Handlung<String> = synchronized(abholSperre) {
        if (!offen.get()) return Handlung.Abgelehnt(GESCHLOSSEN)
        if (self != null) return Handlung.Abgelehnt("Auf diesem Gerät gibt es schon eine Kennung.")
        val name = Regeln.name(anzeigename) ?: return Handlung.Abgelehnt(NAME_LEER)
        val geheimnis = garvadexGeheimnisErzeugen()
        val schluessel = garvadexKennungAusGeheimnis(geheimnis)
        val geraet = Hex.neueKennzeichnung()
        // The registering request is signed by the new key itself and carries its public key.
        api.mitKennung(schluessel.kennung, geraet, schluessel.geheimerSchluessel)
        val antwort = api.post("/identities", JSONObject().put("deviceId", geraet)
            .put("publicKey", Base64.encodeToString(schluessel.oeffentlicherSchluessel, Base64.NO_WRAP)))
        // Only an identity the service knows is stored; a lost answer leaves an unused one there.
        if (antwort !is ApiErgebnis.Erfolg) return antwort.ablehnung()
        ablage.setzeSelf(GuardianSelf(schluessel.kennung, geraet, name, null), geheimnis)
        val neu = sitzungFuer(schluessel, geraet).also { sitzung = it }
        neu.postfach.fuelleKeyPackages()
        Weckruf.adresse(context) { token -> if (token != null && offen.get()) weckrufAdresse(token) }
        Handlung.Erledigt(Wiederherstellungscode.ausGeheimnis(geheimnis))
    }

    /** Vermerkt, dass der Wiederherstellungscode gesichert ist. */
    fun wiederherstellungscodeBestaetigen(): Handlung<Unit> {
        if (self == null) return Handlung.Abgelehnt(KEINE_KENNUNG)
        ablage.bestaetigeWiederherstellungscode(System.currentTimeMillis())
        return Handlung.Erledigt(Unit)
    }

    /**
     * Ändert den eigenen Anzeigenamen und merkt die Meldung an jede Gruppe und jede
     * Aufsichtsgruppe vor, die ihn zeigt; gesendet wird gleich oder im nächsten Lauf.
     */
    fun anzeigenameAendern(anzeigename: String): Handlung<Unit> {
        val bisher = self ?: return Handlung.Abgelehnt(KEINE_KENNUNG)
        val name = Regeln.name(anzeigename) ?: return Handlung.Abgelehnt(NAME_LEER)
        if (name == bisher.displayName) return Handlung.Erledigt(Unit)
        val sql = db.alsSql()
        db.imBlock {
            ablage.setzeAnzeigename(name)
            Namensmeldungen.vormerken(sql, Namensmeldung.ziele(ablage.gruppen(), ablage.kinder()) {
                Gruppenloeschung.istGeloescht(sql, it) }, bisher.displayName, name, System.currentTimeMillis(),
                Hex::neueKennzeichnung)
        }
        synchronized(abholSperre) { sendeNamensmeldungen() }
        return Handlung.Erledigt(Unit)
    }

    // --- Abholen und Senden ---

    /**
     * Ein ganzer Lauf: Wartendes senden, abholen (mit nachgeholten Abgleichen), Bestätigungen
     * und Namensmeldungen senden, Wartendes erneut senden, Medienarbeit planen, KeyPackages
     * auffüllen und benachrichtigen.
     */
    fun durchlauf() {
        val s = sitzung ?: return
        synchronized(abholSperre) {
            if (!offen.get()) return
            sendeWartende()
            holeAb(s)
            // Joins waiting on own groups, pending rule changes and devices still to admit.
            aktualisiereGruppen()
            pflege.ausstehendeSenden()
            pflege.aufnahmenNachholen()
            sendeWartendeBestaetigungen(s)
            sendeNamensmeldungen()
            sendeEntscheidungen()
            sendeFeedAusgang()
            // Pending messages go again, as the fetch may have brought the groups they need.
            sendeWartende()
            if (db.hochzuladen(self().identityId).isNotEmpty() || db.offeneDownloads().isNotEmpty()) medienPlanen()
            s.postfach.fuelleKeyPackagesBeiBedarf()
        }
        benachrichtigen()
    }

    /** Holt ab, was am Server für dieses Gerät liegt; liefert die Zahl der verarbeiteten Umschläge. */
    fun abholen(): ApiErgebnis<Int> {
        val s = sitzung ?: return ApiErgebnis.Erfolg(0)
        val ergebnis = synchronized(abholSperre) { if (offen.get()) holeAb(s) else return ApiErgebnis.Erfolg(0) }
        benachrichtigen()
        return ergebnis
    }

    /** Setzt die Adresse, über die der Dienst dieses Gerät weckt. */
    fun weckrufAdresse(token: String) {
        if (offen.get()) sitzung?.postfach?.setzeWeckrufAdresse(token)
    }

    override fun neueAdresse(token: String) = weckrufAdresse(token)
    override fun geweckt() = durchlauf()
    override fun uebertrage(): Boolean = medienUebertragen()

    internal val transfer: Medientransfer? get() = sitzung?.transfer

    private fun holeAb(s: Sitzung): ApiErgebnis<Int> {
        abgleiche.beginne()
        val ergebnis = s.postfach.abholen(
            welcome = { gruppe -> if (!bekannt(gruppe)) abgleiche.nachher(GuardAbgleich.Kinder) },
            abgleichen = { abgleiche.fuehreAus() },
            verlassen = { ablage.verlassen(it) },
        ) { empfang ->
            if (!offen.get()) throw Abgebrochen()
            empfange(empfang)
        }
        abgleiche.fuehreNachherAus()
        return ergebnis
    }

    private fun bekannt(gruppe: String): Boolean = ablage.gruppe(gruppe) != null ||
        ablage.kinderkontakteZuGruppe(gruppe).isNotEmpty() ||
        ablage.kinder().any { it.supervisionGroupId == gruppe || it.guardianFeedGroupId == gruppe }

    /** Wendet einen empfangenen Eintrag an; eine noch unbekannte Gruppe lässt erst die Kinder abgleichen. */
    @Throws(NachAbgleichErneut::class)
    private fun empfange(empfang: Empfang) {
        if (!bekannt(empfang.gruppe)) {
            // After the sync an entry of a group still unknown is dropped.
            abgleiche.verlange("Gruppe ${empfang.gruppe} noch unbekannt", GuardAbgleich.Kinder, GuardAbgleich.Kontakte, GuardAbgleich.Gruppen)
            return
        }
        val kind = ablage.kinder().firstOrNull { it.supervisionGroupId == empfang.gruppe }
        when (val n = empfang.nutzlast) {
            is Nutzlast.TextMessage -> if (kind != null) empfangeText(kind, empfang.absenderKennung, n) else empfangeKontakttext(empfang, n)
            is Nutzlast.DeliveryReceipt -> if (kind != null) empfangeBestaetigung(kind, empfang.absenderKennung, n)
            is Nutzlast.MediaMessage -> empfangeMedien(kind, empfang, n)
            is Nutzlast.GroupTextMessage -> empfangeGruppentext(empfang, n)
            is Nutzlast.MediaReviewRequest -> if (kind != null) empfangeFreigabeanfrage(kind, empfang, n)
            is Nutzlast.MediaDecision -> if (kind != null) empfangeEntscheidung(kind, empfang, n)
            is Nutzlast.FeedEvent -> empfangeFeed(empfang, n)
            is Nutzlast.DeviceVersion -> if (kind != null) pflege.versionGemeldet(kind, empfang.absenderKennung, n)
            is Nutzlast.ChildStateUpdate, is Nutzlast.ChildStateSnapshot -> if (kind != null) pflege.standEmpfangen(kind, empfang, n)
            is Nutzlast.ContactInit, is Nutzlast.ChildContactSeparated -> pflege.kontaktEmpfangen(empfang, n)
            is Nutzlast.ChatGroupSnapshot, is Nutzlast.GroupMembersJoined, is Nutzlast.GroupMemberLeft,
                is Nutzlast.GroupMemberRemoved, is Nutzlast.GroupDetailsChanged,
                is Nutzlast.GuardianDisplayNameChanged -> gruppenEmpfang(empfang)
            is Nutzlast.GuardianLeft -> if (kind != null) pflege.guardianGegangen(kind, empfang, n)
            // Feed, group and contact payloads are applied by the members that manage them.
            else -> Unit
        }
    }

    /**
     * Übernimmt eine Textnachricht der Aufsichtsgruppe: im eigenen Chat nur vom Kind (mit
     * Zustellbestätigung), im gespiegelten Chat eines anderen Guardians vom Kind oder von ihm.
     */
    private fun empfangeText(kind: Child, absender: String, n: Nutzlast.TextMessage) {
        val ich = self ?: return
        val vomKind = n.senderRole == SenderRole.Child && kind.profiles.any { it.identityId == absender }
        val eigener = n.chatId == kind.chatId
        val spiegel = kind.spiegelKontakte(ich).firstOrNull { it.chatId == n.chatId }
        val gilt = if (eigener) vomKind
            else spiegel != null && (vomKind || n.senderRole == SenderRole.Guardian && absender == spiegel.identityId)
        // A message id already stored is ignored, so redelivery stores nothing twice.
        if (n.senderIdentityId != absender || !gilt || db.nachricht(n.chatId, n.messageId) != null) return
        val nachricht = Message(n.messageId, n.chatId, ChatKind.Direct, absender, n.senderRole, n.sentAt, n.text,
            MessageState.Sent, null, isNew = neuImChat(n.chatId, eigener, absender))
        db.imBlock {
            db.setzeNachricht(nachricht)
            if (eigener) db.merkeBestaetigung(
                OffeneBestaetigung(n.chatId, n.messageId, kind.supervisionGroupId, System.currentTimeMillis()))
        }
    }

    /** Eine Zustellbestätigung des Kindes für eine eigene Nachricht im eigenen Chat. */
    private fun empfangeBestaetigung(kind: Child, absender: String, n: Nutzlast.DeliveryReceipt) {
        if (n.chatId != kind.chatId || kind.profiles.none { it.identityId == absender }) return
        val ziel = db.nachricht(n.chatId, n.messageId) ?: return
        if (ziel.senderIdentityId != self?.identityId || ziel.state == MessageState.Delivered) return
        db.setzeNachricht(ziel.copy(state = MessageState.Delivered, deliveredAt = n.deliveredAt))
    }

    /**
     * Stellt die wartenden eigenen Nachrichten zu, Medien sobald hochgeladen: an ein Kind über seine
     * Aufsichtsgruppe, an eine Gruppe direkt. Eine offene Einreichung wird erst geklärt, damit eine verlorene
     * Antwort keine zweite Nachricht erzeugt.
     */
    @Synchronized
    internal fun sendeWartende() {
        val s = sitzung ?: return
        val ich = self ?: return
        for (eintrag in db.wartende()) {
            // Media messages go out once their upload has given them a media id.
            if (eintrag.senderIdentityId != ich.identityId || eintrag.media?.mediaId?.isBlank() == true) continue
            val kind = ablage.kinder().firstOrNull { it.chatId == eintrag.chatId }
            val gruppe = if (kind == null) ablage.gruppe(eintrag.chatId) else null
            val (ziel, nutzlast) = when {
                eintrag.istMedien -> (kind?.supervisionGroupId ?: gruppe?.takeIf { it.darfSenden }?.id ?: continue) to
                    Nutzlast.MediaMessage(eintrag.chatId, eintrag.id, ich.identityId, SenderRole.Guardian, eintrag.sentAt,
                        eintrag.createdAt, eintrag.kind, eintrag.media!!, ich.displayName.takeIf { gruppe != null })
                kind != null -> kind.supervisionGroupId to Nutzlast.TextMessage(eintrag.chatId, eintrag.id,
                    ich.identityId, SenderRole.Guardian, eintrag.sentAt, eintrag.text)
                gruppe?.darfSenden == true -> gruppe.id to Nutzlast.GroupTextMessage(eintrag.chatId, eintrag.id,
                    ich.identityId, SenderRole.Guardian, ich.displayName, eintrag.sentAt, eintrag.text)
                else -> continue
            }
            db.offeneEinreichung(eintrag.chatId, eintrag.id)?.let { frueher ->
                when (val geklaert = s.postfach.einreichungGeklaert(frueher)) {
                    is ApiErgebnis.Erfolg -> geklaert.wert?.let { gesendet(s, eintrag, frueher, it); continue }
                    else -> continue
                }
                // Not accepted: the submission is dropped and a fresh one follows.
                db.erledigeEinreichung(eintrag.chatId, eintrag.id)
            }
            val einreichung = Hex.neueKennzeichnung()
            db.merkeEinreichung(eintrag.chatId, eintrag.id, einreichung)
            when (val r = s.postfach.sende(ziel, nutzlast, einreichung, medien = listOfNotNull(eintrag.media?.mediaId),
                zweck = if (gruppe != null && eintrag.istMedien) Zweck.GroupMedia else Zweck.fuer(nutzlast))) {
                is ApiErgebnis.Erfolg -> gesendet(s, eintrag, einreichung, r.wert)
                is ApiErgebnis.Abgelehnt -> {
                    db.erledigeEinreichung(eintrag.chatId, eintrag.id)
                    // A final refusal ends the message; a conflict (409) waits for the next fetch.
                    if (auftragsausgang(r) == Auftragsausgang.Erledigt)
                        db.setzeNachricht(eintrag.copy(state = MessageState.NotSent))
                }
                is ApiErgebnis.NichtErreichbar -> Unit
            }
        }
    }

    private fun gesendet(s: Sitzung, eintrag: Message, einreichung: String, annahme: Annahme) {
        db.imBlock {
            db.setzeNachricht(eintrag.copy(state = MessageState.Sent, acceptedSequence = annahme.sequence.toLong()))
            db.erledigeEinreichung(eintrag.chatId, eintrag.id)
        }
        s.postfach.einreichungBestaetigen(einreichung)
    }

    /** Sendet offene Zustellbestätigungen an Gruppen, die die MLS-Sitzung kennt. */
    private fun sendeWartendeBestaetigungen(s: Sitzung) {
        for (b in db.offeneBestaetigungen()) {
            if (!s.postfach.kenntGruppe(b.groupId)) continue
            val auftrag = s.postfach.sende(b.groupId, Nutzlast.DeliveryReceipt(b.chatId, b.messageId, b.bestaetigtAt))
            if (auftragsausgang(auftrag) == Auftragsausgang.Erledigt) db.erledigeBestaetigung(b.chatId, b.messageId)
        }
    }

    /** Sendet die vorgemerkten Namensmeldungen; jede geht mit ihrer festen Einsendungskennung. */
    private fun sendeNamensmeldungen() {
        val s = sitzung ?: return
        val ich = self ?: return
        val sql = db.alsSql()
        for (a in Namensmeldungen.auftraege(sql)) {
            if (!s.postfach.kenntGruppe(a.groupId)) continue
            val n = Nutzlast.GuardianDisplayNameChanged(a.operationId, a.groupId, ich.identityId,
                a.previousDisplayName, a.displayName, a.createdAt)
            Namensmeldungen.merkeEingereicht(sql, a, true)
            val r = s.postfach.sende(a.groupId, n, a.submissionId)
            if (r is ApiErgebnis.Erfolg) {
                // Only a group keeps a history event of the rename.
                Namensmeldungen.angenommen(sql, a, Namensmeldung.ereignis(n, r.wert.sequence.toLong(), 0,
                    r.wert.angenommenAt).takeIf { a.target == Namensmeldung.ZIEL_GRUPPE })
                s.postfach.einreichungBestaetigen(a.submissionId)
            } else if (auftragsausgang(r) == Auftragsausgang.Erledigt) Namensmeldungen.erledige(sql, a)
        }
    }

    // --- Kinder ---

    fun kinder(): List<Child> = if (offen.get()) ablage.kinder() else emptyList()
    fun kind(id: String): Child? = if (offen.get()) ablage.kind(id) else null

    /**
     * Legt ein Kinderkonto an: Aufsichtsgruppe und Feed-Gruppe entstehen zuerst in der
     * MLS-Sitzung, dann meldet der Dienst das Konto mit beiden Gruppen und dem eigenen Chat an.
     * Der Name bleibt auf den Geräten.
     */
    fun kindAnlegen(name: String): Handlung<Child> {
        val s = sitzung ?: return Handlung.Abgelehnt(KEINE_KENNUNG)
        val gesetzt = Regeln.name(name) ?: return Handlung.Abgelehnt("Bitte einen Namen für das Kind eingeben.")
        val (id, aufsicht, feed, chat) = List(4) { Hex.neueKennzeichnung() }
        // Groups left over from a refused attempt are never used and cost nothing.
        s.mls.gruppeAnlegen(Hex.zuBytes(aufsicht))
        s.mls.gruppeAnlegen(Hex.zuBytes(feed))
        val antwort = api.post("/children", JSONObject().put("childAccountId", id).put("supervisionGroupId", aufsicht)
            .put("guardianFeedGroupId", feed).put("chatId", chat))
        if (antwort !is ApiErgebnis.Erfolg) return antwort.ablehnung()
        val kind = kindAus(antwort.wert, null, gesetzt)
        ablage.setzeKind(kind)
        return Handlung.Erledigt(kind)
    }

    /**
     * Zieht die betreuten Kinder vom Dienst in die Ablage. Namen, Regeln und Protokoll kennt
     * der Dienst nicht; ein hier noch unbekanntes Kind bleibt ohne Namen, bis einer ankommt.
     */
    fun kinderAktualisieren(): Boolean {
        if (!offen.get() || self == null) return false
        val liste = (api.getListe("/children") as? ApiErgebnis.Erfolg)?.wert ?: return false
        // Everything is parsed before anything is written, so a malformed answer changes nothing.
        val kinder = (0 until liste.length()).map { liste.getJSONObject(it) }
            .map { k -> ablage.kind(k.getString("childAccountId")).let { kindAus(k, it, it?.name.orEmpty()) } }
        db.imBlock { kinder.forEach { ablage.setzeKind(it) } }
        return true
    }

    /** Ein Kind aus der Angabe des Dienstes, ergänzt um das, was nur die Ablage kennt. */
    private fun kindAus(k: JSONObject, lokal: Child?, name: String): Child {
        val ich = self()
        val guardians = k.getJSONArray("guardians").objekte().map { g ->
            val bisher = lokal?.guardianContacts?.firstOrNull { it.chatId == g.getString("chatId") }
            GuardianContact(g.getString("identityId"),
                if (g.getString("identityId") == ich.identityId) ich.displayName else bisher?.displayName.orEmpty(),
                g.getString("chatId"), g.getString("guardianshipId"), bisher?.identityDisplayName.orEmpty())
        }
        return Child(
            id = k.getString("childAccountId"), name = name,
            guardianDisplayNameOverride = lokal?.guardianDisplayNameOverride,
            supervisionGroupId = k.getString("supervisionGroupId"),
            guardianFeedGroupId = k.optString("guardianFeedGroupId").ifEmpty { null },
            chatId = guardians.first { it.identityId == ich.identityId }.chatId,
            stateRevision = lokal?.stateRevision ?: k.optLong("stateRevision"),
            rules = lokal?.rules ?: Rules.Startwert, ruleChanges = lokal?.ruleChanges.orEmpty(),
            profiles = k.getJSONArray("profiles").objekte().map {
                ChildProfileRef(it.getString("identityId"), it.getString("deviceId"), zeitpunkt(it.getString("pairedAt")))
            },
            // Guardians the service no longer lists stay as they are; ending them is the release's job.
            guardianContacts = guardians + lokal?.guardianContacts.orEmpty().filter { l -> guardians.none { it.chatId == l.chatId } },
            createdAt = zeitpunkt(k.getString("createdAt")),
        )
    }

    // --- Sichten ---

    /** Ein Chat mit einem eigenen Kind, der gespiegelte eines anderen Guardians oder eine Gruppe. */
    fun chat(chatId: String): ChatSicht? {
        val ich = self ?: return null
        val kinder = ablage.kinder()
        // Own names: this identity and the profiles of the own children.
        val eigene = kinder.flatMap { k -> k.profiles.map { it.identityId to k.name } }.toMap() +
            (ich.identityId to ich.displayName)
        ablage.gruppe(chatId)?.let { g ->
            val namen = Gruppennamen.fuer(g, eigene, ablage.gruppenAbsender(chatId)).absenderNamen()
            return ChatSicht(chatId, ChatKind.Group, g.name.orEmpty(), null, "", "", false, g.darfSenden, false,
                null, db.nachrichten(chatId), namen)
        }
        val kind = kinder.firstOrNull { k -> k.guardianContacts.any { it.chatId == chatId } } ?: return kontaktChat(chatId, eigene)
        val guardian = kind.guardianContacts.first { it.chatId == chatId }
        val eigener = guardian.identityId == ich.identityId
        val namen = kind.guardianContacts.filter { it.displayName.isNotBlank() }
            .associate { it.identityId to it.displayName } + eigene
        return ChatSicht(chatId, ChatKind.Direct, kind.name, kind.id, kind.name,
            if (eigener) kind.name else guardian.displayName, !eigener, eigener && !guardian.beendet && kind.hatProfil,
            !eigener && !kind.rules.readAlong, null, db.nachrichten(chatId), namen, darfSpeichern = kind.rules.saveToDevice)
    }

    /** Ein Feed-Eintrag mit Kind-, Handelnden- und Kontaktnamen. */
    internal fun feedZeile(e: FeedEntry, kinder: Map<String, Child>): FeedZeile {
        val ich = self
        val namen = ablage.kinderkontakte(e.childAccountId).associate { it.peerChildId to it.peerName } +
            kinder.mapValues { it.value.name }
        return FeedZeile(e, kinder[e.childAccountId]?.name.orEmpty(),
            if (e.actorIdentityId == ich?.identityId) ich.displayName else e.actorDisplayName, namen,
            ablage.pruefungen.anzahlBeendet(e.eventId.substringBefore(':'), e.childAccountId))
    }

    /** Eine Ablehnung oder fehlende Verbindung des Dienstes als Ausgang einer Handlung. */
    private fun ApiErgebnis<*>.ablehnung(): Handlung<Nothing> =
        if (this is ApiErgebnis.Abgelehnt) Handlung.Abgelehnt(meldung) else Handlung.KeineVerbindung

    private fun JSONArray.objekte(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }

    // --- Kinder: Regeln, Kopplung, Einladungen, Kontakte ---
    // These members hand on to GuardKinder (GuardKernKinder.kt), where they are documented.

    internal val pflege = GuardKinder(this)

    fun kindUmbenennen(kindId: String, name: String?, spiegelName: String?) = pflege.kindUmbenennen(kindId, name, spiegelName)
    fun freigabestufeAendern(kindId: String, aenderung: Regelaenderung) = pflege.freigabestufeAendern(kindId, aenderung)
    fun ausstehendeAenderungen(kindId: String) = pflege.ausstehendeAenderungen(kindId)
    fun loesenLaeuft(kindId: String) = pflege.loesenLaeuft(kindId)
    fun vonKindLoesen(kindId: String, nestVerlassen: Boolean) = pflege.vonKindLoesen(kindId, nestVerlassen)
    fun geraeteInfo(deviceId: String) = pflege.geraeteInfo(deviceId)
    fun profileAufGeraet(deviceId: String) = pflege.profileAufGeraet(deviceId)
    fun kopplungscodeErzeugen(kindId: String) = pflege.kopplungscodeErzeugen(kindId)
    fun kopplungPruefen(kindId: String, code: String) = pflege.kopplungPruefen(kindId, code)
    fun kopplungscodeBeenden(kindId: String, code: String) = pflege.kopplungscodeBeenden(kindId, code)
    fun guardianEinladen(kinderIds: List<String>) = pflege.guardianEinladen(kinderIds)
    fun offeneGuardiancodes() = pflege.offeneGuardiancodes()
    fun guardiancodeZurueckziehen(code: OffenerCode) = pflege.guardiancodeZurueckziehen(code)
    fun einladungPruefen(eingabe: String) = pflege.einladungPruefen(eingabe)
    fun einladungAnnehmen(geprueft: GepruefteEinladung, einladung: Einladung?) = pflege.einladungAnnehmen(geprueft, einladung)
    fun offeneEinloesung() = pflege.offeneEinloesung()
    fun einloesungFortsetzen() = pflege.einloesungFortsetzen()
    fun einloesungAbschliessen() = pflege.einloesungAbschliessen()
    fun kinderkontakte(kindId: String) = if (offen.get()) ablage.kinderkontakte(kindId) else emptyList()
    fun kontakteAktualisieren(kindId: String) = pflege.kontakteAktualisieren(kindId)
    fun kontaktcodeAusstellen(kindId: String, text: String) = pflege.kontaktcodeAusstellen(kindId, text)
    fun offeneKontaktcodes(kindId: String) = pflege.offeneKontaktcodes(kindId)
    fun kontaktcodeZurueckziehen(code: OffenerKontaktcode) = pflege.kontaktcodeZurueckziehen(code)
    fun kontaktangebotPruefen(code: String) = pflege.kontaktangebotPruefen(code)
    fun kontaktangebotEinloesen(angebot: GeprueftesKontaktangebot, kinderIds: List<String>) =
        pflege.kontaktangebotEinloesen(angebot, kinderIds)
    fun kontaktcodeAblehnen(angebot: GeprueftesKontaktangebot) = pflege.kontaktcodeAblehnen(angebot)
    fun kinderVerbinden(kindId: String, anderesKindId: String) = pflege.kinderVerbinden(kindId, anderesKindId)
    fun kontaktTrennen(kontakt: Kinderkontakt, grund: String) = pflege.kontaktTrennen(kontakt, grund)


    // --- Gruppen und Beitritte ---

    /** Eine Gruppe aus der Ablage; `null`, wenn es sie hier nicht gibt. */
    fun gruppe(id: String): de.garvadex.core.daten.ChatGroup? = if (offen.get()) ablage.gruppe(id) else null

    /** Die Namen einer Gruppe: die eigene Kennung, die Absender, die Gruppen-Guardians und die Mitglieder. */
    fun gruppennamen(gruppe: de.garvadex.core.daten.ChatGroup): Gruppennamen = namenDer(gruppe)

    /**
     * Legt eine Gruppe mit eigenen Kindern an; man wird ihr Gruppen-Guardian und, ohne [austreten],
     * ihr Mitglied. Ohne Verbindung bleibt die Anlage offen ([offeneGruppenAnlage]).
     */
    fun gruppeAnlegen(name: String, kinder: List<String>, austreten: Boolean): Handlung<GruppenAnlage> =
        legeGruppeAn(name, kinder, austreten)

    /** Die offene Anlage einer Gruppe; mit `pendingSubmission`, solange der Dienst sie nicht bestätigt hat. */
    fun offeneGruppenAnlage(): de.garvadex.core.daten.GruppenEntwurf? = if (offen.get()) gruppenEntwurf() else null

    /** Führt die offene Anlage zu Ende; liefert die Gruppe oder `null`, wenn keine offen war. */
    fun gruppenAnlageKlaeren(): Handlung<de.garvadex.core.daten.ChatGroup?> = klaereGruppenAnlage()

    fun gruppenAnlageVerwerfen() = verwirfGruppenAnlage()

    /** Bricht die Anlage ab; eine beim Dienst schon angelegte Gruppe bleibt und wird geliefert. */
    fun gruppenAnlageAbbrechen(): Handlung<de.garvadex.core.daten.ChatGroup?> = brichGruppenAnlageAb()

    /** Benennt eine Gruppe um; liefert den offenen Beitrittscode, der noch den alten Namen zeigt. */
    fun gruppeUmbenennen(gruppeId: String, name: String): Handlung<de.garvadex.core.daten.OffenerBeitrittscode?> =
        benenneGruppeUm(gruppeId, name)

    /** Beendet die Gruppe beim Dienst für alle (als Gruppen-Guardian) und löscht sie hier, wenn es geht. */
    fun gruppeLoeschen(gruppeId: String): Handlung<Unit> = loescheGruppe(gruppeId)

    /**
     * Gleicht die Gruppen mit dem Dienst ab, nimmt als Gruppen-Guardian offene Beitrittsanfragen auf
     * und fragt die eigenen Beitritte nach.
     */
    fun gruppenAktualisieren(): Boolean = aktualisiereGruppen()

    // --- Chats, Feed und Medien ---

    /** Die Chatliste: die Gruppen und die Chats mit den eigenen Kindern. */
    fun chats(): List<ChatSicht> = if (self == null) emptyList()
        else (ablage.gruppen().map { it.id } + ablage.kinder().map { it.chatId }).mapNotNull { chat(it) }

    /** Die Chats eines Kindes zum Mitlesen: mit den anderen Guardians, mit seinen Kontakten und in Gruppen. */
    fun kindChats(kindId: String): List<ChatSicht> {
        val ich = self ?: return emptyList()
        val kind = ablage.kind(kindId) ?: return emptyList()
        return (kind.spiegelKontakte(ich).map { it.chatId } + ablage.kinderkontakte(kindId).map { it.chatId } +
            ablage.gruppen().filter { kindId in it.ownChildIds }.map { it.id }).distinct().mapNotNull { chat(it) }
    }

    /** Die Nachrichten eines Chats, älteste zuerst. */
    fun nachrichten(chatId: String): List<Message> = if (offen.get()) db.nachrichten(chatId) else emptyList()

    /** Legt eine Textnachricht als wartend ab und stellt gleich zu; ohne Verbindung geht sie im nächsten Lauf. */
    fun nachrichtSenden(chatId: String, text: String): Handlung<Message> {
        val gesetzt = Regeln.text(text) ?: return Handlung.Abgelehnt("Der Text ist leer oder länger als 4000 Zeichen.")
        return neueNachricht(chatId) { ich, art -> Message(Hex.neueKennzeichnung(), chatId, art, ich.identityId,
            SenderRole.Guardian, System.currentTimeMillis(), gesetzt, MessageState.Pending, null) }
    }

    /**
     * Legt ein Bild, Video oder eine Sprachnachricht verschlüsselt ab und als wartend in den Chat;
     * die Medienarbeit lädt es hoch, danach geht die Nachricht hinaus.
     */
    fun medienSenden(chatId: String, art: MessageKind, quelle: Medienquelle, angaben: Medienangaben): Handlung<Message> {
        if (!Medienkontrolle.passt(quelle, art)) return Handlung.Abgelehnt("Diese Art passt nicht zur Quelle.")
        if (!Medienkontrolle.passtInGrenze(angaben.datei.length())) return Handlung.Abgelehnt("Die Datei ist zu groß.")
        return neueNachricht(chatId) { ich, chatArt ->
            val ref = runCatching { speicher.nimmAuf(angaben.datei, angaben.mimeType, angaben.durationMs, angaben.width,
                angaben.height, angaben.thumbnail) }.getOrElse { return Handlung.Abgelehnt("Die Datei ließ sich nicht lesen.") }
            Message(Hex.neueKennzeichnung(), chatId, chatArt, ich.identityId, SenderRole.Guardian, System.currentTimeMillis(),
                "", MessageState.Pending, null, kind = art, media = ref, mediaAvailability = MediaAvailability.Available)
        }.also { if (it is Handlung.Erledigt) medienPlanen() }
    }

    private inline fun neueNachricht(chatId: String, bau: (GuardianSelf, ChatKind) -> Message): Handlung<Message> {
        val ich = self ?: return Handlung.Abgelehnt(KEINE_KENNUNG)
        val sicht = chat(chatId)?.takeIf { it.darfSenden }
            ?: return Handlung.Abgelehnt("In diesem Chat kann nicht geschrieben werden.")
        val nachricht = bau(ich, sicht.chatKind)
        db.setzeNachricht(nachricht)
        sendeWartende()
        return Handlung.Erledigt(db.nachricht(chatId, nachricht.id) ?: nachricht)
    }

    /** Eine Seite des Feeds: die neuesten [anzahl] Einträge der eigenen Kinder. */
    fun feed(anzahl: Int): FeedSeite {
        if (!offen.get()) return FeedSeite(emptyList(), false)
        val kinder = ablage.kinder().associateBy { it.id }
        val eintraege = ablage.feed.eintraege(kinder.keys, anzahl + 1)
        return FeedSeite(eintraege.take(anzahl).map { feedZeile(it, kinder) }, eintraege.size > anzahl)
    }

    companion object {
        private const val GESCHLOSSEN = "Der Kern ist nicht mehr geöffnet."
        private const val KEINE_KENNUNG = "Es gibt noch keine Kennung."
        private const val NAME_LEER = "Der Name darf nicht leer sein."

        /** Die Guard-Datenbank und ihre Spalte für das Geheimnis der Kennung. */
        private val SCHEMA = GuardSchema.SQL + "ALTER TABLE guardian_self ADD COLUMN secret BLOB"

        /**
         * Öffnet den Kern für [basisUrl]; [medienArbeit] ist der Hintergrundjob, der Medien
         * überträgt, wenn die App nicht läuft.
         */
        fun oeffne(context: Context, basisUrl: String, medienArbeit: Class<out ListenableWorker>): GuardKern {
            val db = Datenbank.oeffne(context, "guard.db", passwort(context), SCHEMA)
            // Until an identity exists the client cannot sign and every request stays unsent.
            val api = ApiClient(basisUrl, "", "", ByteArray(0))
            val speicher = Medienspeicher(File(context.filesDir, "medien"))
            return GuardKern(context, db, GuardKernAblage(db), api, speicher,
                { Medienarbeit.planen(context, medienArbeit) }) { schluessel, geraet ->
                api.mitKennung(schluessel.kennung, geraet, schluessel.geheimerSchluessel)
                val mls = MlsSitzung.neu(schluessel.kennung, schluessel.geheimerSchluessel,
                    schluessel.oeffentlicherSchluessel, MlsSpeicherDb(db))
                Sitzung(mls, Postfach(api, mls, geraet, db), Medientransfer(api, db, speicher, schluessel.kennung, true))
            }
        }

        /** Das Passwort der Guard-Datenbank: 32 Zufallsbytes, beim ersten Öffnen erzeugt. */
        @Synchronized
        private fun passwort(context: Context): ByteArray {
            val ablage = context.getSharedPreferences("garvadex-kern", Context.MODE_PRIVATE)
            ablage.getString("db", null)?.let { return Base64.decode(it, Base64.NO_WRAP) }
            val neu = ByteArray(32).also { SecureRandom().nextBytes(it) }
            ablage.edit().putString("db", Base64.encodeToString(neu, Base64.NO_WRAP)).commit()
            return neu
        }
    }
}

/**
 * Überträgt offene Medien in beide Richtungen und stellt danach Wartendes zu.
 * `true`, wenn nichts mehr offen ist.
 */
fun GuardKern.medienUebertragen(): Boolean = synchronized(medienSperre) {
    val t = transfer ?: return true
    if (!offen.get()) return true
    val hoch = t.hochladen()
    val runter = t.herunterladen()
    if (hoch.hochgeladen > 0) sendeWartende()
    !hoch.offen && !runter.offen
}
