/*
 * Runs one child profile's session: it keeps the local store (ablage and db) in step with the
 * server through the mailbox (postfach), the REST client and the MLS session. Outgoing text is
 * first stored as Pending and then delivered by sendeWartende. abholen takes the profile's fetch
 * lock, sends pending items, then runs holeAb. holeAb routes supervision-group items to the
 * child-state, text, receipt and notice handlers, and items from other groups to kontaktEmpfang
 * and then gruppenEmpfang, with group and contact re-syncs queued through abgleiche. After close,
 * or once the nest is left, most reads return empty or default values and sending stops. The
 * deletions take the locks in a fixed order.
 */
package de.garvadex.core

import de.garvadex.core.daten.Anzeige
import de.garvadex.core.daten.Benachrichtigungsplan
import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.ChatNeues
import de.garvadex.core.daten.GroupHistoryEvent
import de.garvadex.core.daten.GroupMember
import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.daten.Gruppennamen
import de.garvadex.core.daten.GuardianContact
import de.garvadex.core.daten.Kinderkontakt
import de.garvadex.core.daten.Loeschbarkeit
import de.garvadex.core.daten.Loeschregel
import de.garvadex.core.daten.Medienkontrolle
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.MessageState
import de.garvadex.core.daten.Namensmeldung
import de.garvadex.core.daten.NeueNachricht
import de.garvadex.core.daten.Neuregel
import de.garvadex.core.daten.ProfilNeues
import de.garvadex.core.daten.Profile
import de.garvadex.core.daten.Regeln
import de.garvadex.core.daten.ReviewState
import de.garvadex.core.daten.Rules
import de.garvadex.core.daten.SenderRole
import de.garvadex.core.daten.Standsregel
import de.garvadex.core.daten.Standswirkung
import de.garvadex.core.db.Chatloeschung
import de.garvadex.core.db.Datenbank
import de.garvadex.core.db.EigeneZugehoerigkeit
import de.garvadex.core.db.Gruppenloeschung
import de.garvadex.core.db.Mitgliedschaftsende
import de.garvadex.core.db.Namensmeldungen
import de.garvadex.core.db.Nestende
import de.garvadex.core.db.Neuablage
import de.garvadex.core.db.OffeneBestaetigung
import de.garvadex.core.db.ProfilAblage
import de.garvadex.core.db.Profilverzeichnis
import de.garvadex.core.db.Trennungsende
import de.garvadex.core.db.alsGruppenGuardians
import de.garvadex.core.db.alsSql
import de.garvadex.core.db.benutzteMedien
import de.garvadex.core.db.neueNachrichten
import de.garvadex.core.medien.Medienspeicher
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.net.Abgebrochen
import de.garvadex.core.net.Abgleiche
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import de.garvadex.core.net.Auftragsausgang
import de.garvadex.core.net.Empfang
import de.garvadex.core.net.NachAbgleichErneut
import de.garvadex.core.net.Postfach
import de.garvadex.core.net.auftragsausgang
import de.garvadex.core.protokoll.GruppenStand
import de.garvadex.core.protokoll.Loesehinweis
import de.garvadex.core.protokoll.Mitgliedschaft
import de.garvadex.core.protokoll.Nesthinweis
import de.garvadex.core.protokoll.Nutzlast
import de.garvadex.core.protokoll.Trennungssiegel
import de.garvadex.core.protokoll.Zweck

import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Die im Prozess laufende Sitzung eines Kinderprofils.
 *
 * Chats verzweigen nach [ChatKind]: Guardian- und Kinderkontakt-Chats sind
 * direkt, Gruppenchats werden vom Server übernommen.
 */
class KindSitzung(val profil: Profile,
        internal val db: Datenbank,
        internal val ablage: ProfilAblage,
        internal val api: ApiClient,
        private val mls: MlsSitzung,
        internal val postfach: Postfach,
        private val verzeichnis: Profilverzeichnis,
        private val installiert: InstalledApp,
        private val installationId: String,
        val speicher: Medienspeicher,
        internal val medienPlanen: () -> Unit,
        private val beiNeuem: (KindSitzung) -> Unit = {}) : AutoCloseable {
    // Open flag for the session. Every public reader checks it and returns an empty or default
    // value once it is false. close clears it, and holeAb aborts a running fetch round when it
    // sees it cleared.
    internal val offen = AtomicBoolean(true)
    // Locks looked up by this profile's identity id. abholen and the delete paths take the abholen
    // lock. The delete paths take the medien lock before it.
    internal val sperren = Profilsperren.fuer(profil.identityId)
    /** Nachholbare Abgleiche mit dem Server, je Art. */
    internal val abgleiche = Abgleiche<KindAbgleich> { art ->
        when (art) {
            // Maps each deferred reconcile kind to the refresh method that fetches that list from
            // the server. The Boolean each refresh returns is what abgleiche receives.
            KindAbgleich.Gruppen -> gruppenAktualisieren()
            KindAbgleich.Kontakte -> kontakteAktualisieren()
        }
    }

    /** Gesetzt, sobald der Server das Kinderkonto als beendet meldet. */
    private val rueckfall = AtomicBoolean(false)

    init {
        // The API client only sets the flag here. nestNachholen turns it into a recorded departure
        // after the next fetch round.
        api.beiKindkontoBeendet = { rueckfall.set(true) }
    }

    /** Chats mit neuen eingehenden Nachrichten seit der letzten Meldung; nicht in der Ablage. */
    private val neuSeither: MutableSet<String> =
        Collections.synchronizedSet(mutableSetOf())

    // compareAndSet lets only the first caller close the database, even when close runs
    // concurrently or twice.
    override fun close() {
        if (offen.compareAndSet(true, false)) db.close()
    }

    /** Ob dieses Kinderkonto das Nest verlassen hat. */
    fun nestVerlassen(): Boolean = offen.get() && ablage.nestStand() != null

    /** Der Auszugszeitpunkt, den die Ablage für diesen Chat führt. */
    fun nestEreignis(chatId: String): Long? = if (offen.get()) ablage.nestEreignisse()[chatId] else null

    /** Wann das Kind am anderen Ende dieses Kinderkontakts das Nest verlassen hat. */
    fun kontaktNestEreignis(chatId: String): Long? =
        kontaktZuChat(chatId)?.let { ablage.gespraeche.gespraech(it.groupId)?.nestLeftAt }

    /** Vollzieht den Auszug aus dem Nest und trägt ihn im Profilverzeichnis ein. */
    private fun nestVollziehen(
        zeitpunkt: Long,
        quelle: String,
        hinweisOperationId: String? = null,
        chat: String? = null
    ) {
        // Records the departure in SQL first. The directory entry is then written from the stand
        // the store holds afterwards, so an already stored time and source take precedence over
        // the arguments, which are used only when no stand exists.
        Nestende.vollziehe(
            db.alsSql(), profil.identityId, zeitpunkt, quelle, hinweisOperationId, chat
        )
        verzeichnis.setzeNestVerlassen(
            profil.identityId, ablage.nestStand()?.occurredAt ?: zeitpunkt,
            ablage.nestStand()?.source ?: quelle
        )
    }

    /**
     * Vollzieht einen vom Server gemeldeten Kontoende-Rückfall als Auszug, trägt einen
     * bestehenden Auszug ins Verzeichnis ein und räumt nicht mehr benutzte Medien auf.
     */
    private fun nestNachholen() {
        // A server-reported account end with no recorded departure yet becomes a departure now,
        // with source "Operator". An existing stand is left alone.
        if (rueckfall.get() && ablage.nestStand() == null) nestVollziehen(System.currentTimeMillis(), "Operator")
        // Without a stored departure, nothing below runs.
        val stand = ablage.nestStand() ?: return
        // While departed, every fetch round writes the directory entry again from the stored
        // stand.
        verzeichnis.setzeNestVerlassen(profil.identityId, stand.occurredAt, stand.source)
        // Hands the media list from db.benutzteMedien(false) to the media store for cleanup on
        // each such round.
        speicher.raeumeAuf(db.benutzteMedien(false))
    }

    /** Übernimmt den signierten Auszugshinweis des Guardians dieses Chats. */
    private fun empfangeNesthinweis(empfang: Empfang, hinweis: Nutzlast.ChildLeftNestNotice) {
        // The notice must name this child account, its actor must be the MLS sender, and
        // Nesthinweis.echt must accept it. Otherwise it is ignored.
        if (hinweis.childAccountId != profil.childAccountId ||
            hinweis.actorIdentityId != empfang.absenderKennung || !Nesthinweis.echt(hinweis)) return
        // The chat must belong to a known guardian, and that guardian must be the actor. A notice
        // from another guardian, or for an unknown chat, has no effect.
        val guardian = ablage.guardianZuChat(hinweis.chatId)
        if (guardian == null) return
        if (guardian.identityId != hinweis.actorIdentityId) return
        // Uses the server's acceptance time when it is positive, otherwise the current time.
        nestVollziehen(
            empfang.angenommenAt.takeIf { it > 0 } ?: System.currentTimeMillis(), "Notice",
            hinweis.operationId, hinweis.chatId
        )
    }

    /**
     * Ob eine eingehende Nachricht nach [Neuregel] als neu gilt; der Chat wird dann
     * für die nächste Meldung vorgemerkt.
     */
    internal fun neu(chatId: String, absender: String, review: ReviewState?, direkt: Boolean): Boolean {
        // Direct chats treat only this profile's own id as own. Group chats treat every id from
        // eigeneKennungen as own, so messages from those identities are not judged new by the
        // own-identity test.
        val eigene = if (direkt) setOf(profil.identityId) else eigeneKennungen()
        // Anzeige.zeigt tells Neuregel whether the chat is currently shown for this profile.
        val neu = Neuregel.kind(absender, eigene, review, Anzeige.zeigt(chatId, profil.identityId))
        // Only chats judged new are remembered for the next neues() call.
        if (neu) neuSeither += chatId
        return neu
    }

    /** Merkt einen Chat als neu vor, ohne die Neuregel zu prüfen. */
    internal fun wurdeNeu(chatId: String) { neuSeither += chatId }

    /** Die Zahl der neuen Nachrichten je Chat. */
    fun neueJeChat(): Map<String, Int> =
        if (offen.get()) Neuablage.jeChat(db.alsSql()) else emptyMap()

    /** Setzt die Neu-Zahl eines angezeigten Chats zurück und meldet die Änderung. */
    fun chatAngezeigt(chatId: String) {
        // The listener is called only when Neuablage reports that a count actually changed.
        if (offen.get() && Neuablage.chatAngezeigt(db.alsSql(), chatId)) beiNeuem(this)
    }

    /** Die Neuigkeiten dieses Profils; leert dabei die seit der letzten Meldung vorgemerkten Chats. */
    internal fun neues(): ProfilNeues {
        // Per-chat counts come from the database. Chats that resolve to no guardian, contact or
        // group are dropped by mapNotNull.
        val zahlen = neueJeChat()
        val chats = zahlen.mapNotNull { (chatId, anzahl) -> chatNeues(chatId, anzahl) }
        // Copying and clearing happen under the set's own lock, so a chat added by another thread
        // lands either in this snapshot or in the next one, never in neither.
        val neu = synchronized(neuSeither) {
            val kopie = neuSeither.toSet()
            neuSeither.clear()
            kopie
        }
        return ProfilNeues(profil.identityId, profil.name, profil.signedOut, chats, neu)
    }

    /** Die Neuigkeiten eines Chats, ob Guardian, Kinderkontakt oder Gruppe. */
    private fun chatNeues(chatId: String, anzahl: Int): ChatNeues? {
        // Resolution order is guardian, then child contact, then group. The first match decides
        // which name source is used.
        val guardian = ablage.guardianZuChat(chatId)
        val kontakt = if (guardian == null) kontaktZuChat(chatId) else null
        val gruppe = if (guardian == null && kontakt == null) ablage.gruppe(chatId) else null
        // Picks a sender-name function per chat kind. A chat matching none of the three kinds
        // returns null here.
        val absenderName: (String) -> String = when {
            guardian != null -> ({ guardian.displayName })
            kontakt != null -> ({ kontakt.peerName })
            gruppe != null -> {
                // Group sender names are computed once. A sender id missing from the map yields an
                // empty name.
                val namen = gruppenAbsenderNamen(chatId)
                ({ kennung -> namen[kennung].orEmpty() })
            }
            else -> return null
        }
        // Benachrichtigungsplan.juengste selects which of the chat's new messages are listed.
        // anzahl still carries the full count.
        val juengste = Benachrichtigungsplan.juengste(db.neueNachrichten(chatId))
        val nachrichten = juengste.map {
            NeueNachricht(it.id, absenderName(it.senderIdentityId), it.kind, it.text, it.sentAt)
        }
        // The chat title falls back from guardian name to contact peer name to group name, and
        // finally to an empty string.
        val name = guardian?.displayName ?: kontakt?.peerName ?: gruppe?.name.orEmpty()
        return ChatNeues(chatId, name, gruppe != null, nachrichten, anzahl)
    }

    /** Die Guardians dieses Kindes aus der Ablage. */
    fun guardians(): List<GuardianContact> =
        if (offen.get()) ablage.guardians() else emptyList()

    /** Nur die Guardians, die sich nicht gelöst haben. */
    fun aktiveGuardians(): List<GuardianContact> = guardians().filterNot { it.beendet }

    /** Der Guardian zu einem Chat, falls der Chat ein Guardian-Chat ist. */
    fun guardianZuChat(chatId: String): GuardianContact? =
        if (offen.get()) ablage.guardianZuChat(chatId) else null

    /** Die Regeln des Kinderkontos aus der Ablage. */
    fun rules(): Rules =
        if (offen.get()) ablage.rules() else Rules.startwert

    // --- Lesen ---

    fun nachrichten(chatId: String): List<Message> =
        if (offen.get()) ablage.nachrichten(chatId).map { sichtbarFuerKind(it) } else emptyList()

    // --- Schreiben: Wahrheit in der Ablage, Nachricht in die Warteschlange ---

    /**
     * Legt eine eigene Textnachricht als wartend in der Ablage an und versucht
     * gleich danach, die Warteschlange zuzustellen.
     */
    fun nachrichtSenden(chatId: String, text: String): Handlung<Message> {
        // A closed session, or a departed child, rejects before any lookup.
        if (!offen.get()) return Handlung.Abgelehnt("Das Profil ist nicht mehr geöffnet.")
        if (nestVerlassen()) return Handlung.Abgelehnt(NEST_VERLASSEN)

        val kontakt = kontaktZuChat(chatId)
        val guardian = ablage.guardianZuChat(chatId)
        // A guardian who has left blocks writing. A blank display name is replaced by a generic
        // label in the rejection text.
        if (guardian != null && guardian.beendet) {
            val name = guardian.displayName.ifBlank { "Dein Guardian" }
            return Handlung.Abgelehnt("$name hat sich gelöst. Hier wird nicht mehr geschrieben.")
        }
        // Decides the chat kind. A guardian chat, or a connected contact, is Direct. A separated
        // contact, an ended group, a group without send permission, and an unknown id are each
        // rejected with their own message. For example, a group where darfSenden is false and
        // which is not ended yields "In dieser Gruppe wird nicht geschrieben."
        val chatArt = when {
            guardian != null -> ChatKind.Direct
            kontakt != null && kontakt.verbunden -> ChatKind.Direct
            kontakt != null -> return Handlung.Abgelehnt("Dieser Kontakt ist getrennt. Hier wird nicht mehr geschrieben.")
            ablage.gruppe(chatId)?.darfSenden == true -> ChatKind.Group
            ablage.gruppe(chatId)?.beendet == true ->
                return Handlung.Abgelehnt("Du bist nicht mehr in dieser Gruppe. Hier wird nicht mehr geschrieben.")
            ablage.gruppe(chatId) != null -> return Handlung.Abgelehnt("In dieser Gruppe wird nicht geschrieben.")
            else -> return Handlung.Abgelehnt("Diesen Chat gibt es nicht.")
        }
        // Regeln.text returns null for text it rejects, described by the message as empty or over
        // 4000 characters. Otherwise the returned text is what gets stored.
        val gesetzt = Regeln.text(text) ?: return Handlung.Abgelehnt("Der Text ist leer oder länger als 4000 Zeichen.")
        // Gets a fresh id and the current time, and starts as Pending with no delivery time.
        val eintrag = Message(
            id = Hex.neueKennzeichnung(), chatId = chatId, chatKind = chatArt,
            senderIdentityId = profil.identityId, senderRole = SenderRole.Child,
            sentAt = System.currentTimeMillis(), text = gesetzt, state = MessageState.Pending,
            deliveredAt = null
        )
        // Stored before any network work, so the message is kept even if the send fails or the
        // process stops.
        ablage.setzeNachricht(eintrag)
        // Under the fetch lock, as in abholen, so a 409's fetch never runs beside another one.
        synchronized(sperren.abholen) { sendeWartende() }
        // Nach dem Zustellversuch den aktuellen Stand aus der Ablage lesen.
        val aktuell = ablage.nachricht(chatId, eintrag.id) ?: eintrag
        // Returns the stored state after the attempt. It can be Sent, still Pending, or NotSent,
        // and falls back to the local entry if the read finds nothing.
        return Handlung.Erledigt(aktuell)
    }

    /**
     * Versucht, alle wartenden Nachrichten zuzustellen. Eine offene Einreichung
     * wird zuerst geklärt, bevor eine neue eingereicht wird.
     */
    @Synchronized
    fun sendeWartende() {
        // Nothing is delivered once the session is closed or the nest has been left.
        if (!offen.get()) return
        if (nestVerlassen()) return
        // Walks the stored Pending entries. Media entries take their own path.
        for (eintrag in ablage.wartende()) {
            if (eintrag.istMedien) {
                sendeWartendeMedien(eintrag)
                continue
            }
            val ziel: String
            val nutzlast: Nutzlast
            if (eintrag.chatKind == ChatKind.Group) {
                // An unknown group leaves the entry Pending for a later run.
                val gruppe = ablage.gruppe(eintrag.chatId) ?: continue
                // An ended group marks the entry NotSent for good, so later runs skip it.
                if (gruppe.beendet) {
                    ablage.setzeNachricht(eintrag.copy(state = MessageState.NotSent))
                    continue
                }
                // A group that does not allow sending leaves the entry Pending.
                if (!gruppe.darfSenden) continue
                ziel = gruppe.id
                nutzlast = Nutzlast.GroupTextMessage(
                    chatId = gruppe.id, messageId = eintrag.id,
                    senderIdentityId = profil.identityId, senderRole = SenderRole.Child,
                    senderDisplayName = profil.name, sentAt = eintrag.sentAt, text = eintrag.text
                )
            } else {
                val kontakt = kontaktZuChat(eintrag.chatId)
                val guardian = ablage.guardianZuChat(eintrag.chatId)
                // A guardian who has left is resolved by klaereNachLoesen, which decides Sent or
                // NotSent from the server's acceptance.
                if (guardian != null && guardian.beendet) {
                    klaereNachLoesen(eintrag, guardian)
                    continue
                }
                if (guardian == null && kontakt == null) continue
                // Guardian chats go to the supervision group and contact chats to the contact's
                // group. The previous check ensures kontakt is non-null when guardian is null.
                ziel = if (guardian != null) profil.supervisionGroupId else kontakt!!.groupId
                // A separated contact marks the entry NotSent.
                if (kontakt != null && !kontakt.verbunden) {
                    ablage.setzeNachricht(eintrag.copy(state = MessageState.NotSent))
                    continue
                }
                nutzlast = Nutzlast.TextMessage(
                    chatId = eintrag.chatId, messageId = eintrag.id,
                    senderIdentityId = profil.identityId, senderRole = SenderRole.Child,
                    sentAt = eintrag.sentAt, text = eintrag.text
                )
            }
            // A submission id left over from an earlier run, for example one whose reply never
            // arrived, is resolved first so the same message is not submitted twice.
            val eingereicht = ablage.offeneEinreichung(eintrag.chatId, eintrag.id)
            if (eingereicht != null) {
                // An accepted submission gives Sent with the server sequence. Erfolg with null
                // means not accepted, so the record is dropped and a fresh submission follows.
                // Unreachable or rejected leaves everything for the next run.
                when (val geklaert = postfach.einreichungGeklaert(eingereicht)) {
                    is ApiErgebnis.Erfolg -> {
                        val annahme = geklaert.wert
                        if (annahme != null) {
                            ablage.setzeNachricht(eintrag.copy(
                                state = MessageState.Sent, sequence = annahme.sequence.toLong()))
                            ablage.erledigeEinreichung(eintrag.chatId, eintrag.id)
                            postfach.einreichungBestaetigen(eingereicht)
                            continue
                        }
                        // Nicht angenommen: die Einreichung verwerfen und neu einreichen.
                        ablage.erledigeEinreichung(eintrag.chatId, eintrag.id)
                    }
                    is ApiErgebnis.NichtErreichbar, is ApiErgebnis.Abgelehnt -> continue
                }
            }
            // The new submission id is recorded before sending, so an unknown outcome can be
            // resolved through einreichungGeklaert on the next run.
            val einreichung = Hex.neueKennzeichnung()
            ablage.merkeEinreichung(eintrag.chatId, eintrag.id, einreichung)
            val antwort = postfach.sende(ziel, nutzlast, einreichung)
            when (antwort) {
                is ApiErgebnis.Erfolg -> {
                    // Success stores Sent with the server sequence, drops the submission record
                    // and confirms it to the mailbox.
                    ablage.setzeNachricht(eintrag.copy(
                        state = MessageState.Sent, sequence = antwort.wert.sequence.toLong()))
                    ablage.erledigeEinreichung(eintrag.chatId, eintrag.id)
                    postfach.einreichungBestaetigen(einreichung)
                }
                is ApiErgebnis.Abgelehnt -> {
                    // Any rejection drops the submission record. The entry stays Pending unless
                    // one of the cases below marks it.
                    ablage.erledigeEinreichung(eintrag.chatId, eintrag.id)
                    when (antwort.status) {
                        // A conflict runs a fetch round right here. The entry remains Pending and
                        // is resent on a later pass.
                        409 -> holeAb()
                        // Abgewiesen am Kinderkontakt: als nicht gesendet markieren und Kontakte neu laden.
                        403 -> if (ziel != profil.supervisionGroupId && kontaktZuChat(eintrag.chatId) != null) {
                            // Applies only to contact chats. A 403 on the supervision group leaves
                            // the entry Pending.
                            ablage.setzeNachricht(eintrag.copy(state = MessageState.NotSent))
                            kontakteAktualisieren()
                        }
                        // Das Kinderkonto ist beendet.
                        410 -> if (antwort.code == KINDKONTO_BEENDET) {
                            // Only the KINDKONTO_BEENDET code marks NotSent. Other 410 responses
                            // leave the entry Pending.
                            ablage.setzeNachricht(eintrag.copy(state = MessageState.NotSent))
                        }
                    }
                }
                is ApiErgebnis.NichtErreichbar -> Unit // Eintrag bleibt für den nächsten Lauf stehen
            }
        }
    }

    /**
     * Klärt eine wartende Nachricht an einen gelösten Guardian: gesendet gilt sie
     * nur, wenn der Server sie vor dem Lösen angenommen hat.
     */
    internal fun klaereNachLoesen(eintrag: Message, guardian: GuardianContact) {
        // Without a submission id the message never reached the server, so it can only be NotSent.
        val einreichung = ablage.offeneEinreichung(eintrag.chatId, eintrag.id)
        if (einreichung == null) {
            ablage.setzeNachricht(eintrag.copy(state = MessageState.NotSent))
            return
        }
        // A rejected or unreachable query leaves the entry Pending and the submission recorded, so
        // the next run asks again.
        when (val geklaert = postfach.einreichungGeklaert(einreichung)) {
            is ApiErgebnis.Erfolg -> {
                val annahme = geklaert.wert
                // The message counts as sent only if it was accepted before the guardian's end
                // sequence. For example, with endedSequence 50, acceptance at 48 gives Sent and at
                // 52 gives NotSent. A null endedSequence accepts any sequence, and no acceptance
                // gives NotSent with a null sequence.
                val warAmTor = annahme != null &&
                    annahme.sequence.toLong() < (guardian.endedSequence ?: Long.MAX_VALUE)
                ablage.setzeNachricht(eintrag.copy(
                    state = if (warAmTor) MessageState.Sent else MessageState.NotSent,
                    sequence = annahme?.sequence?.toLong()))
                ablage.erledigeEinreichung(eintrag.chatId, eintrag.id)
                // The mailbox is confirmed only for an accepted submission.
                if (annahme != null) postfach.einreichungBestaetigen(einreichung)
            }
            is ApiErgebnis.Abgelehnt, is ApiErgebnis.NichtErreichbar -> Unit
        }
    }

    /** Meldet Version und Installation, sobald sie von der zuletzt gemeldeten abweichen. */
    private fun versionMelden() {
        // Skips when both the stored version code and the stored installation id match the current
        // ones. Nothing stored yet means the report is sent.
        val gemeldet = ablage.gemeldeteVersion()
        if (gemeldet != null && gemeldet == installiert.versionCode &&
            ablage.gemeldeteInstallation() == installationId) return
        // Sent to the supervision group without a submission id, unlike text messages.
        val antwort = postfach.sende(profil.supervisionGroupId,
            Nutzlast.DeviceVersion(
                profil.deviceId,
                installationId,
                installiert.versionCode,
                installiert.versionName,
                System.currentTimeMillis()))
        // The report is stored only on success, so a failed report is retried on the next abholen.
        if (antwort is ApiErgebnis.Erfolg) ablage.setzeGemeldeteVersion(installiert.versionCode, installationId)
    }

    // --- Abholung ---

    /**
     * Holt alles am Server Angekommene ab. Solange das Nest nicht verlassen ist,
     * werden davor und danach Wartendes, Bestätigungen und Prüfstände zugestellt.
     */
    fun abholen(): ApiErgebnis<Int> = synchronized(sperren.abholen) {
        // A closed session answers with a success count of zero and does nothing else.
        if (!offen.get()) return ApiErgebnis.Erfolg(0)
        if (!nestVerlassen()) { versionMelden(); sendeWartende() }
        // The fetch runs even when departed, so notices and state still arrive. nestNachholen then
        // applies a server-reported account end.
        val ergebnis = holeAb()
        nestNachholen()
        // A departed child stops here, after only notifying the listener.
        if (nestVerlassen()) { beiNeuem(this); return ergebnis }
        // Receipts and review states produced during the fetch are sent after it, then pending
        // messages once more.
        sendeWartendeBestaetigungen()
        sendeWartendePruefstaende()
        sendeWartende()
        // Media work is scheduled only when the store reports open media.
        if (ablageHatOffeneMedien()) medienPlanen()
        // The mailbox tops up key packages when it needs to.
        postfach.fuelleKeyPackagesBeiBedarf()
        beiNeuem(this)
        return ergebnis
    }

    /** Sendet offene Zustellbestätigungen an Gruppen, die das Postfach kennt. */
    private fun sendeWartendeBestaetigungen() {
        // Receipts for groups the mailbox does not know stay stored for a later round.
        for (bestaetigung in ablage.offeneBestaetigungen()) {
            if (!postfach.kenntGruppe(bestaetigung.groupId)) continue
            val auftrag = postfach.sende(bestaetigung.groupId, Nutzlast.DeliveryReceipt(
                chatId = bestaetigung.chatId, messageId = bestaetigung.messageId,
                deliveredAt = bestaetigung.bestaetigtAt))
            // Only an Erledigt outcome removes the stored receipt. Any other outcome keeps it for
            // a retry.
            if (auftragsausgang(auftrag) == Auftragsausgang.Erledigt) {
                ablage.erledigeBestaetigung(bestaetigung.chatId, bestaetigung.messageId)
            }
        }
    }

    /** Eine Abholrunde; nachgeholte Abgleiche laufen während und nach der Verarbeitung. */
    internal fun holeAb(): ApiErgebnis<Int> {
        // Starts a reconcile round. The mailbox is given the Welcome handler and a callback that
        // runs pending reconciles while items are being processed.
        abgleiche.beginne()
        val ergebnis = postfach.abholen({ uebernehmeWelcome(it) }, null, { abgleiche.fuehreAus() }) { empfang ->
            if (!offen.get()) throw Abgebrochen()
            // Items from any group other than the supervision group are tried as contact items
            // first, then as group items.
            if (empfang.gruppe != profil.supervisionGroupId) {
                // Weder Kontakt noch Gruppe bekannt: erst Gruppen und Kontakte abgleichen.
                if (kontakte().none { it.groupId == empfang.gruppe } && ablage.gruppe(empfang.gruppe) == null)
                    abgleiche.verlange("Gruppe ${empfang.gruppe} noch unbekannt",
                        KindAbgleich.Gruppen, KindAbgleich.Kontakte)
                // kontaktEmpfang returning false means the item belongs to no contact, so it is
                // handed to group handling.
                if (!kontaktEmpfang(empfang)) gruppenEmpfang(empfang)
                return@abholen
            }
            when (val nutzlast = empfang.nutzlast) {
                is Nutzlast.ChildStateUpdate -> {
                    // Standsregel.wirkung compares the stored revision, the item's revision, the
                    // update's base revision and whether rules are included, and decides whether
                    // the update applies.
                    val revision = Standsregel.wirkung(ablage.stateRevision(), empfang.standsRevision,
                        nutzlast.baseStateRevision, nutzlast.rules != null)
                    if (revision is Standswirkung.Uebernehmen) {
                        // The name is taken only when the verdict says it applies.
                        nutzlast.childName?.takeIf { revision.nameGilt }?.let {
                            verzeichnis.setzeName(profil.identityId, it)
                        }
                        val rules = ablage.rules()
                        // regelnAuf applies the update to the current rules. A null result keeps
                        // the current rules, but the new revision is stored either way.
                        ablage.setzeRules(nutzlast.regelnAuf(rules) ?: rules, revision.revision)
                    }
                    // Independent of the revision verdict, a guardian contact is stored only when
                    // it describes the sender itself.
                    nutzlast.guardianContact?.takeIf { it.identityId == empfang.absenderKennung }?.let {
                        ablage.setzeGuardian(it)
                    }
                }
                is Nutzlast.ChildStateSnapshot -> {
                    // A snapshot whose revision equals the stored one is applied again. An older
                    // snapshot changes neither name nor rules.
                    if (nutzlast.stateRevision >= ablage.stateRevision()) {
                        verzeichnis.setzeName(profil.identityId, nutzlast.childName)
                        ablage.setzeRules(nutzlast.rules, nutzlast.stateRevision)
                    }
                    // Guardian contacts from a snapshot are stored whatever its revision.
                    nutzlast.guardianContacts.forEach { ablage.setzeGuardian(it) }
                }
                is Nutzlast.TextMessage -> empfangeText(empfang.absenderKennung, nutzlast)
                is Nutzlast.DeliveryReceipt -> empfangeBestaetigung(empfang.absenderKennung, nutzlast)
                is Nutzlast.GuardianLeft -> empfangeGuardianLeft(empfang, nutzlast)
                is Nutzlast.ChildLeftNestNotice -> empfangeNesthinweis(empfang, nutzlast)
                is Nutzlast.MediaMessage -> empfangeGuardianMedien(empfang, nutzlast)
                is Nutzlast.MediaDecision -> empfangeEntscheidung(empfang, nutzlast)
                is Nutzlast.MediaReviewRequest, is Nutzlast.DeviceVersion -> Unit
                else -> Unit
            }
        }
        // Reconciles deferred with nachher run once the round is over.
        abgleiche.fuehreNachherAus()
        return ergebnis
    }

    // --- Kinderkontakte ---

    /** Die Kinderkontakte dieses Kontos aus der Ablage. */
    fun kontakte(): List<Kinderkontakt> =
        if (offen.get()) ablage.kindkontakte(profil.childAccountId) else emptyList()
    // Linear search over the stored contacts. The first contact with this chat id wins.
    fun kontaktZuChat(chatId: String): Kinderkontakt? = kontakte().firstOrNull { it.chatId == chatId }

    /** Lädt die Kinderkontakte dieses Kontos vom Server in die Ablage. */
    fun kontakteAktualisieren(): Boolean {
        // Closed, departed or failed requests return false and leave the stored contacts
        // unchanged.
        if (!offen.get()) return false
        if (nestVerlassen()) return false
        val antwort = api.getListe("/profiles/me/contacts")
        if (antwort !is ApiErgebnis.Erfolg) return false
        // Builds one contact per JSON entry. Two text fields are left empty here. A null
        // separatedAt or separationKind becomes null. A missing peerProfileIdentityIds becomes an
        // empty list, while a missing required key makes getString throw.
        val liste = antwort.wert.let { a ->
            (0 until a.length()).map { i ->
                val c = a.getJSONObject(i)
                Kinderkontakt(c.getString("contactId"), profil.childAccountId,
                    c.getString("peerChildAccountId"), "", c.getString("chatId"), c.getString("groupId"),
                    c.getString("state"), zeitpunkt(c.getString("createdAt")),
                    if (c.isNull("separatedAt")) null else zeitpunkt(c.getString("separatedAt")), "",
                    c.optJSONArray("peerProfileIdentityIds")?.let { q ->
                        (0 until q.length()).map { j -> q.getString(j) } } ?: emptyList(),
                    if (c.isNull("separationKind")) null else c.optString("separationKind"))
            }
        }
        ablage.setzeKindkontakte(liste)
        return true
    }

    /** Verarbeitet Einträge aus Kinderkontakt-Gruppen; false, wenn der Eintrag keinem Kontakt gilt. */
    @Throws(NachAbgleichErneut::class)
    private fun kontaktEmpfang(empfang: Empfang): Boolean {
        // These payloads are handled before the peer-membership check, and all of them count as
        // consumed.
        when (val n = empfang.nutzlast) {
            is Nutzlast.ContactInit -> {
                // Stores both children's ids and names for the conversation of this group.
                ablage.gespraeche.setzeNamen(empfang.gruppe, n.childAId, n.childAName, n.childBId, n.childBName)
                return true
            }
            is Nutzlast.ChildContactSeparated -> {
                // Only a verified separation changes anything. An unverified one is still
                // consumed, so it never reaches group handling.
                if (Trennungssiegel.hinweisEcht(n.operationId, n.contactId, n.actorIdentityId,
                        n.actorDisplayName, n.actorSigningPublicKey, n.signature)) {
                    ablage.gespraeche.setzeGetrenntVon(empfang.gruppe, n.actorDisplayName)
                    kontakte().firstOrNull { it.groupId == empfang.gruppe }?.let {
                        // Marks the contact chat's messages through Trennungsende.nichtGesendet,
                        // then reconciles contacts after the round.
                        Trennungsende.nichtGesendet(db.alsSql(), it.chatId) }
                    abgleiche.nachher(KindAbgleich.Kontakte); return true
                }
                return true
            }
            is Nutzlast.MediaReviewState -> {
                // Review states are applied only for a known contact, and only when sent by one of
                // this child's own identities.
                val kontakt = kontakte().firstOrNull { it.groupId == empfang.gruppe } ?: return true
                if (!Medienkontrolle.pruefstandGilt(empfang.absenderKennung, eigeneKennungen())) return true
                empfangePruefstand(kontakt, n)
                return true
            }
            is Nutzlast.ChildLeftNest -> {
                // An unknown contact, or a peer id that does not match, requests a contact
                // reconcile and searches again.
                var kontakt = kontakte().firstOrNull { it.groupId == empfang.gruppe }
                if (kontakt == null || kontakt.peerChildId != n.childAccountId) {
                    abgleiche.verlange("Kinder-Gespraech noch unbekannt", KindAbgleich.Kontakte)
                    kontakt = kontakte().firstOrNull { it.groupId == empfang.gruppe }
                }
                // Still no contact means false, so group handling gets the item. A contact that
                // exists but has a different peer means the item is consumed without effect.
                if (kontakt == null || kontakt.peerChildId != n.childAccountId) return kontakt != null
                // Records the peer's departure, using the server acceptance time when it is
                // positive.
                ablage.gespraeche.setzeNestVerlassen(empfang.gruppe, n.operationId,
                    empfang.angenommenAt.takeIf { it > 0 } ?: System.currentTimeMillis())
                Nestende.peerWartetNichtMehr(db.alsSql(), kontakt.chatId)
                return true
            }
            is Nutzlast.TextMessage, is Nutzlast.DeliveryReceipt, is Nutzlast.MediaMessage -> Unit
            else -> return false
        }
        // For text, receipt and media, an unknown contact or a sender not yet among the peer
        // profiles triggers a contact reconcile and a second lookup.
        var kontakt = kontakte().firstOrNull { it.groupId == empfang.gruppe }
        // Kontakt oder Absenderprofil noch unbekannt: Kontakte abgleichen und erneut suchen.
        if (kontakt == null || empfang.absenderKennung !in kontakt.peerProfileIds) {
            abgleiche.verlange("Kinder-Gespraech oder Profil noch unbekannt",
                KindAbgleich.Kontakte)
            kontakt = kontakte().firstOrNull { it.groupId == empfang.gruppe }
        }
        // No contact after reconciling means the item belongs to no contact.
        if (kontakt == null) return false
        // A sender who is still not a peer profile is consumed and ignored.
        if (empfang.absenderKennung !in kontakt.peerProfileIds) return true
        when (val nutzlast = empfang.nutzlast) {
            is Nutzlast.TextMessage -> empfangeKontakttext(kontakt, empfang.absenderKennung, nutzlast)
            is Nutzlast.MediaMessage -> if (empfang.zweck == Zweck.DirectMedia) empfangeKontaktmedien(kontakt, empfang, nutzlast)
            is Nutzlast.DeliveryReceipt -> {
                // Receipts apply only to this profile's own messages in this contact's chat. An
                // already Delivered message is not overwritten.
                val ziel = ablage.nachricht(nutzlast.chatId, nutzlast.messageId) ?: return true
                if (ziel.chatId != kontakt.chatId || ziel.senderIdentityId != profil.identityId) return true
                if (ziel.state == MessageState.Delivered) return true
                ablage.setzeNachricht(ziel.copy(state = MessageState.Delivered,
                    deliveredAt = nutzlast.deliveredAt))
            }
            else -> Unit
        }
        return true
    }

    /** Nimmt eine Nachricht des Kontakt-Kindes an und merkt eine Bestätigung an die Kontaktgruppe vor. */
    private fun empfangeKontakttext(kontakt: Kinderkontakt, absenderKennung: String, nutzlast: Nutzlast.TextMessage) {
        // The sender must match the MLS sender and have the child role, the chat must be this
        // contact's, and the message id must be new. Otherwise it is ignored.
        if (nutzlast.senderIdentityId != absenderKennung || nutzlast.chatId != kontakt.chatId ||
            nutzlast.senderRole != SenderRole.Child || ablage.nachricht(nutzlast.chatId, nutzlast.messageId) != null) return
        // The message and a pending receipt to the contact group are stored together. The receipt
        // is sent later by sendeWartendeBestaetigungen.
        ablage.setzeNachrichtMitBestaetigung(
            Message(nutzlast.messageId, nutzlast.chatId, ChatKind.Direct, nutzlast.senderIdentityId,
                SenderRole.Child, nutzlast.sentAt, nutzlast.text, MessageState.Sent, null,
                neu = neu(nutzlast.chatId, absenderKennung, null, direkt = true)),
            OffeneBestaetigung(nutzlast.chatId, nutzlast.messageId, kontakt.groupId, System.currentTimeMillis()))
    }

    // --- Gruppen ---

    fun gruppen(): List<ChatGroup> = if (offen.get()) ablage.gruppen() else emptyList()
    fun gruppe(id: String): ChatGroup? = if (offen.get()) ablage.gruppe(id) else null

    // An unknown group returns its stored events unfiltered and without name resolution.
    fun gruppenEreignisse(gruppeId: String): List<GroupHistoryEvent> {
        if (!offen.get()) return emptyList()
        val gruppe = ablage.gruppe(gruppeId) ?: return ablage.gruppenEreignisse(gruppeId)
        val guardians = ablage.guardians()
        // Events are filtered by what the child may see and then resolved against the group's
        // names.
        return gruppennamen(gruppe, guardians).ereignisse(ablage.gruppenEreignisse(gruppeId)
            .filter { Gruppennamen.sichtbarFuerKind(it, guardians) })
    }

    /** Die Namensauflösung für eine Gruppe. */
    fun gruppennamen(gruppe: ChatGroup): Gruppennamen =
        gruppennamen(gruppe, if (offen.get()) ablage.guardians() else emptyList())

    // Combines the group, the child's own ids derived from the guardians, and the stored sender
    // names.
    private fun gruppennamen(gruppe: ChatGroup, guardians: List<GuardianContact>): Gruppennamen =
        Gruppennamen.fuer(gruppe, Gruppennamen.eigeneDesKindes(guardians),
            if (offen.get()) ablage.gruppenAbsenderNamen(gruppe.id) else emptyMap())

    /**
     * Zieht die Gruppen dieses Profils vom Server in die Ablage. Wer dort nicht
     * mehr aufgeführt ist, gilt als beendet.
     */
    fun gruppenAktualisieren(): Boolean {
        // Closed, departed or failed requests return false without touching stored groups.
        if (!offen.get()) return false
        if (nestVerlassen()) return false
        val antwort = api.getListe("/chat-groups")
        if (antwort !is ApiErgebnis.Erfolg) return false
        val liste = antwort.wert
        for (i in 0 until liste.length()) {
            val g = liste.getJSONObject(i)
            val id = g.getString("id")
            val lokal = ablage.gruppe(id)
            // The local name is kept and the server status defaults to "Open". Member display
            // names are taken from the local member with the same kind and id, otherwise left
            // empty.
            ablage.setzeGruppe(ChatGroup(id, lokal?.name,
                g.optString("status", "Open"),
                g.getJSONArray("members").let { m -> (0 until m.length()).map { j ->
                    val mitglied = m.getJSONObject(j)
                    GroupMember(
                        GroupMemberKind.valueOf(mitglied.getString("memberKind")),
                        mitglied.getString("memberId"),
                        lokal?.members?.firstOrNull {
                            it.memberKind.name == mitglied.getString("memberKind") &&
                                it.memberId == mitglied.getString("memberId")
                        }?.displayName.orEmpty(),
                        zeitpunkt(mitglied.getString("joinedAt")))
                } },
                g.optBoolean("isOwnMember", true), false, emptyList(),
                g.optString("creatorIdentityId"),
                zeitpunkt(g.getString("createdAt")),
                "Active", null))
            // Stores the server's detailsRevision, or -1 when the field is absent.
            ablage.setzeServerStand(id, if (g.has("detailsRevision")) g.optLong("detailsRevision") else -1L)
        }
        // Vom Server nicht mehr aufgeführte Gruppen gelten als beendet.
        val kennungen = (0 until liste.length()).map { liste.getJSONObject(it).getString("id") }.toSet()
        // Each group is ended and its unsent messages are marked inside one database block. For
        // example, if the server lists A and B while the store holds A, B and C, only C is ended.
        for (lokal in ablage.gruppen().filter { it.id !in kennungen && !it.beendet }) db.imBlock {
            ablage.setzeGruppe(lokal.copy(state = "Ended"))
            Mitgliedschaftsende.nichtGesendet(db.alsSql(), lokal.id) }
        return true
    }

    /**
     * Löscht eine löschbare Gruppe samt ihrer Medien von diesem Gerät; offene
     * Medien werden vorher beim Server quittiert.
     */
    fun gruppeVomGeraetLoeschen(gruppeId: String): Handlung<Unit> {
        if (!offen.get()) return Handlung.Abgelehnt("Das Profil ist nicht mehr geöffnet.")
        // The listener is called only after a successful delete, outside the locks.
        gruppeLoeschenGesperrt(gruppeId)
            .also { if (it is Handlung.Erledigt) beiNeuem(this) }.let { return it }
    }

    // Locks are taken in the order medien, abholen, then this. chatLoeschenGesperrt uses the same
    // order, and sendeWartende locks this, so deletion cannot interleave with sends or a fetch
    // round.
    private fun gruppeLoeschenGesperrt(gruppeId: String): Handlung<Unit> =
        synchronized(sperren.medien) { synchronized(sperren.abholen) { synchronized(this) {
            // Checked again after the locks are acquired, since close may run while waiting.
            if (!offen.get()) return Handlung.Abgelehnt("Das Profil ist nicht mehr geöffnet.")
            val gruppe = ablage.gruppe(gruppeId) ?: return Handlung.Abgelehnt("Diese Gruppe gibt es nicht.")
            // Only groups that Loeschregel allows the child to delete are removed.
            if (Loeschregel.kind(gruppe) != Loeschbarkeit.Loeschbar)
                return Handlung.Abgelehnt("Du bist noch in dieser Gruppe.")
            val sql = db.alsSql()
            // Open media of the group are acknowledged to the server before local deletion. The
            // result of each post is not checked.
            Gruppenloeschung.zuQuittieren(sql, gruppeId, Gruppenloeschung.Geraet.Kind).forEach {
                api.post("/media/$it/ack", null) }
            // Deletes the rows and returns the files, which are then removed from the media store.
            val dateien = Gruppenloeschung.loesche(sql, gruppeId, Gruppenloeschung.Geraet.Kind, System.currentTimeMillis())
            speicher.entferne(dateien)
            Handlung.Erledigt(Unit)
        } } }

    /** Ob ein Einzelchat von diesem Gerät gelöscht werden darf. */
    fun chatLoeschbar(chatId: String): Boolean =
        Loeschregel.einzelchat(kontaktZuChat(chatId), guardianZuChat(chatId)) == Loeschbarkeit.Loeschbar

    /** Löscht einen löschbaren Guardian- oder Kinderkontakt-Chat samt Medien von diesem Gerät. */
    fun chatVomGeraetLoeschen(chatId: String): Handlung<Unit> {
        if (!offen.get()) return Handlung.Abgelehnt("Das Profil ist nicht mehr geöffnet.")
        chatLoeschenGesperrt(chatId)
            .also { if (it is Handlung.Erledigt) beiNeuem(this) }.let { return it }
    }

    private fun chatLoeschenGesperrt(chatId: String): Handlung<Unit> =
        synchronized(sperren.medien) { synchronized(sperren.abholen) { synchronized(this) {
            if (!offen.get()) return Handlung.Abgelehnt("Das Profil ist nicht mehr geöffnet.")
            val kontakt = kontaktZuChat(chatId)
            val guardian = ablage.guardianZuChat(chatId)
            if (kontakt == null && guardian == null)
                return Handlung.Abgelehnt("Diesen Chat gibt es nicht.")
            if (Loeschregel.einzelchat(kontakt, guardian) != Loeschbarkeit.Loeschbar)
                return Handlung.Abgelehnt("In diesem Chat wird noch geschrieben.")
            val sql = db.alsSql()
            Gruppenloeschung.zuQuittieren(sql, chatId, Gruppenloeschung.Geraet.Kind).forEach {
                api.post("/media/$it/ack", null) }
            val jetzt = System.currentTimeMillis()
            // Guardian chats and contact chats have separate deletion routines. The unknown-chat
            // check above ensures kontakt is non-null when guardian is null.
            val dateien = guardian?.let { Chatloeschung.loescheGuardianchat(sql, chatId, jetzt) }
                ?: Chatloeschung.loescheKinderchat(sql, chatId, kontakt!!.groupId, jetzt)
            speicher.entferne(dateien)
            Handlung.Erledigt(Unit)
        } } }

    /**
     * Die eigenen Kennungen: die Mitglieder der Supervision-Gruppe außer den
     * Guardians, dazu die eigene Kennung dieses Profils.
     */
    internal fun eigeneKennungen(): Set<String> {
        // For example, with supervision members self, g1 and sib and guardian g1, the result is
        // self and sib. If the MLS lookup fails, only the profile's own id remains.
        val guardianKennungen = ablage.guardians().map { it.identityId }.toSet()
        return runCatching { mls.mitgliederKennungen(Hex.zuBytes(profil.supervisionGroupId)) }
            .getOrElse { emptyList() }
            .filterNot { it in guardianKennungen }
            .toSet() + profil.identityId
    }

    /** Ein `Welcome` für eine unbekannte Gruppe lässt nach der Abholung Gruppen und Kontakte abgleichen. */
    private fun uebernehmeWelcome(gruppe: String) {
        // A Welcome for the supervision group or a known group needs nothing. An unknown one
        // queues group and contact reconciles for after the round.
        if (gruppe == profil.supervisionGroupId || ablage.gruppe(gruppe) != null) return
        abgleiche.nachher(KindAbgleich.Gruppen)
        abgleiche.nachher(KindAbgleich.Kontakte)
    }

    /** Wendet einen Gruppen-Eintrag auf die Ablage an. */
    @Throws(NachAbgleichErneut::class)
    private fun gruppenEmpfang(empfang: Empfang) {
        // An unknown group requests a group reconcile. If it is still unknown afterwards, the item
        // is dropped.
        val gruppe = ablage.gruppe(empfang.gruppe) ?: run {
            abgleiche.verlange("Gruppe ${empfang.gruppe} noch nicht in der Ablage",
                KindAbgleich.Gruppen)
            ablage.gruppe(empfang.gruppe) ?: return
        }
        when (val n = empfang.nutzlast) {
            is Nutzlast.ChatGroupInitialized -> {
                // Nur vom Ersteller der Gruppe und nur, solange sie lokal noch keinen Namen hat.
                if (n.groupId == empfang.gruppe && gruppe.creatorIdentityId == empfang.absenderKennung &&
                    gruppe.name == null) {
                    // Every member's join time is set to the group's creation time.
                    ablage.setzeGruppe(gruppe.copy(
                        name = n.name,
                        members = n.members.map { GroupMember(it.memberKind, it.memberId, it.displayName, gruppe.createdAt) }))
                    // The revision data is stored together with the name and guardians.
                    ablage.uebernimmStandAusDaten(gruppe.id, n.name, n.groupGuardians?.alsGruppenGuardians(),
                        n.detailsRevision, eigeneZugehoerigkeit())
                    // Die Historie erst ab dem eigenen Beitritt übernehmen.
                    n.events.firstOrNull { ereignis ->
                        ereignis.kind == "MemberJoined" &&
                            ereignis.memberKind == GroupMemberKind.Child &&
                            ereignis.memberId == profil.childAccountId
                    }?.let { beitritt ->
                        n.events.filter { it.order >= beitritt.order }.forEach { ereignis ->
                            ablage.ergaenzeGruppenEreignis(GroupHistoryEvent(
                                ereignis.id, gruppe.id, ereignis.kind, ereignis.memberKind,
                                ereignis.memberId, ereignis.displayName, gruppe.createdAt,
                                ereignis.order))
                        }
                    }
                }
            }
            is Nutzlast.GroupTextMessage -> empfangeGruppentext(gruppe, empfang.absenderKennung, n)
            is Nutzlast.GuardianDisplayNameChanged -> if (Namensmeldung.gueltig(gruppe,
                    empfang.gruppe, empfang.absenderKennung, n)) Namensmeldungen.uebernimm(
                db.alsSql(), gruppe.id, n.identityId, n.displayName, Namensmeldung.ereignis(
                    n, empfang.sequence, empfang.itemIndex, empfang.angenommenAt)
            )
            is Nutzlast.MediaMessage -> if (empfang.zweck == Zweck.GroupMedia)
                // Media is accepted only with the GroupMedia purpose.
                empfangeGruppenmedien(gruppe, empfang, n)
            is Nutzlast.ChatGroupSnapshot ->
                if (n.groupId == empfang.gruppe && empfang.absenderKennung != profil.identityId) {
                    // Name und Mitglieder nur, solange die Gruppe lokal noch keinen Namen hat.
                    if (gruppe.name == null) ablage.setzeGruppe(gruppe.copy(
                        name = n.name,
                        members = n.members.map { GroupMember(it.memberKind, it.memberId, it.displayName, gruppe.createdAt) }))
                    // The revision data is taken even when the group already has a name, but never
                    // from this profile's own snapshot.
                    ablage.uebernimmStandAusDaten(gruppe.id, n.name, n.groupGuardians?.alsGruppenGuardians(),
                        n.detailsRevision, eigeneZugehoerigkeit())
                }
            is Nutzlast.GroupDetailsChanged -> if (n.groupId == empfang.gruppe &&
                    n.actorIdentityId == empfang.absenderKennung && GruppenStand.echt(n)) {
                // Taken only when the actor is the sender and GruppenStand.echt accepts the
                // change.
                ablage.uebernimmStand(gruppe, n, empfang.sequence, empfang.itemIndex, empfang.angenommenAt,
                    eigeneZugehoerigkeit()) }
            is Nutzlast.GroupMembersJoined ->
                if (n.groupId == empfang.gruppe) ablage.uebernimmBeitritt(gruppe, n, empfang.sequence,
                    empfang.itemIndex, empfang.angenommenAt, eigeneZugehoerigkeit())
            is Nutzlast.GroupMemberRemoved ->
                if (n.groupId == empfang.gruppe && n.actorIdentityId == empfang.absenderKennung &&
                    Mitgliedschaft.echt(n))
                    // A removal needs the actor to be the sender and a Mitgliedschaft.echt check.
                    // A plain leave below needs neither and passes no actor.
                    ablage.uebernimmAustritt(gruppe, n.operationId, n.memberKind, n.memberId,
                        n.memberDisplayName, n.actorIdentityId, n.actorDisplayName,
                        empfang.sequence, empfang.itemIndex, empfang.angenommenAt, eigeneZugehoerigkeit())
            is Nutzlast.GroupMemberLeft ->
                if (n.groupId == empfang.gruppe) ablage.uebernimmAustritt(
                    gruppe, n.operationId, n.memberKind, n.memberId, n.memberDisplayName, null, null,
                    empfang.sequence, empfang.itemIndex, empfang.angenommenAt, eigeneZugehoerigkeit()
                )
            is Nutzlast.GroupMemberLeftNest ->
                if (n.groupId == empfang.gruppe) ablage.uebernimmAustritt(
                    gruppe, n.operationId, GroupMemberKind.Child, n.childAccountId, "", null, null,
                    empfang.sequence, empfang.itemIndex, empfang.angenommenAt, eigeneZugehoerigkeit(), true
                )
            else -> Unit
        }
    }

    /** Die eigene Zugehörigkeit in Gruppen: allein über das Kinderkonto. */
    private fun eigeneZugehoerigkeit() =
        EigeneZugehoerigkeit(null, setOf(profil.childAccountId))

    /** Das Ereignis, mit dem eine beendete Gruppe endete. */
    fun gruppenEndeHinweis(gruppeId: String): GroupHistoryEvent? {
        // Only an ended group yields a hint: its end event, found by id among the visible events.
        val gruppe = gruppe(gruppeId)?.takeIf { it.beendet } ?: return null
        return gruppenEreignisse(gruppeId).firstOrNull { it.id == gruppe.endedEventId }
    }

    /** Ob eine Gruppe von diesem Gerät gelöscht werden darf. */
    fun gruppeLoeschbar(gruppeId: String): Boolean =
        gruppe(gruppeId)?.let { Loeschregel.kind(it) } == Loeschbarkeit.Loeschbar

    // Converts the server's ISO timestamps through isoZeitpunkt.
    private fun zeitpunkt(iso: String): Long = isoZeitpunkt(iso)

    /** Die Standsrevision dieses Kindes aus der Ablage. */
    fun stateRevision(): Long = if (offen.get()) ablage.stateRevision() else 0L

    /** Die Absendernamen einer Gruppe, ergänzt um den eigenen Namen. */
    fun gruppenAbsenderNamen(gruppeId: String): Map<String, String> {
        // The own id is always named with the profile name. For an unknown group the stored names
        // are used as they are.
        if (!offen.get()) return emptyMap()
        val profilEigene = mapOf(profil.identityId to profil.name)
        val gruppe = ablage.gruppe(gruppeId)
        return if (gruppe == null) ablage.gruppenAbsenderNamen(gruppeId) + profilEigene
        else gruppennamen(gruppe).absenderNamen(profilEigene)
    }

    /** Setzt die Adresse, über die das Postfach das Gerät weckt. */
    fun weckrufAdresse(token: String) {
        // Passes the token straight to the mailbox.
        postfach.setzeWeckrufAdresse(token)
    }

    // --- Empfang ---

    private fun empfangeText(absenderKennung: String, n: Nutzlast.TextMessage) {
        // The sender in the payload must match the MLS sender.
        if (n.senderIdentityId != absenderKennung) return
        // Nur vom Guardian dieses Chats.
        val guardian = ablage.guardianZuChat(n.chatId)
        // Only that chat's guardian may write, nothing is accepted once hinweisEmpfangen is set
        // for it, and duplicate message ids are ignored.
        if (guardian == null || guardian.identityId != absenderKennung) return
        if (guardian.hinweisEmpfangen) return
        if (ablage.nachricht(n.chatId, n.messageId) != null) return
        // Stores the message together with a pending receipt to the supervision group.
        ablage.setzeNachrichtMitBestaetigung(
            Message(n.messageId, n.chatId, ChatKind.Direct, n.senderIdentityId, n.senderRole,
                n.sentAt, n.text, MessageState.Sent, null,
                neu = neu(n.chatId, absenderKennung, null, direkt = true)),
            OffeneBestaetigung(n.chatId, n.messageId, profil.supervisionGroupId,
                System.currentTimeMillis())
        )
    }

    /** Übernimmt das signierte Lösen eines Guardians in die Ablage. */
    private fun empfangeGuardianLeft(empfang: Empfang, hinweis: Nutzlast.GuardianLeft) {
        // The leave must name this child account, be sent by its actor, and pass
        // Loesehinweis.echt.
        if (hinweis.childAccountId != profil.childAccountId ||
            hinweis.actorIdentityId != empfang.absenderKennung || !Loesehinweis.echt(hinweis)) return
        // Only the chat's current guardian can end it. The end records the acceptance time or now,
        // the operation id and the server sequence.
        val aktuell = ablage.guardianZuChat(hinweis.chatId) ?: return
        if (aktuell.identityId != hinweis.actorIdentityId) return
        ablage.beendeGuardian(hinweis.chatId,
            empfang.angenommenAt.takeIf { it > 0 } ?: System.currentTimeMillis(),
            hinweis.operationId, empfang.sequence,
            hinweis.actorDisplayName, profil.identityId)
    }

    // A group text is accepted only when the sender matches, the chat is this group, and the
    // message id is new.
    private fun empfangeGruppentext(gruppe: ChatGroup, absenderKennung: String, n: Nutzlast.GroupTextMessage) {
        if (n.senderIdentityId != absenderKennung || n.chatId != gruppe.id ||
            ablage.nachricht(gruppe.id, n.messageId) != null) return
        // The sender's name is stored before the message, so name lookups for it work afterwards.
        ablage.merkeGruppenAbsender(gruppe.id, absenderKennung, n.senderDisplayName)
        ablage.setzeNachricht(Message(n.messageId, gruppe.id, ChatKind.Group, n.senderIdentityId,
            n.senderRole, n.sentAt, n.text, MessageState.Sent, null,
            neu = neu(gruppe.id, absenderKennung, null, direkt = false)))
    }

    // Only this chat's guardian can confirm delivery.
    private fun empfangeBestaetigung(absenderKennung: String, bestaetigung: Nutzlast.DeliveryReceipt) {
        // Nur der Guardian dieses Chats kann die Zustellung bestätigen.
        val guardian = ablage.guardianZuChat(bestaetigung.chatId)
        if (guardian == null || guardian.identityId != absenderKennung) return
        val ziel = ablage.nachricht(bestaetigung.chatId, bestaetigung.messageId) ?: return
        // Receipts apply only to this profile's own messages, and a Delivered message keeps its
        // first delivery time.
        if (ziel.senderIdentityId != profil.identityId || ziel.state == MessageState.Delivered) return
        ablage.setzeNachricht(ziel.copy(state = MessageState.Delivered, deliveredAt = bestaetigung.deliveredAt))
    }

    // KINDKONTO_BEENDET is compared against the server's error code on 410 responses.
    // NEST_VERLASSEN is the rejection text for sending after departure.
    companion object {
        const val KINDKONTO_BEENDET = "ChildAccountEnded"
        const val NEST_VERLASSEN = "Du bist garvadex geworden und hast das Nest verlassen. Hier wird nicht mehr geschrieben."
    }
}
