package de.garvadex.guard

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import de.garvadex.core.ChatSicht
import de.garvadex.core.Handlung
import de.garvadex.core.daten.ChatKind
import de.garvadex.core.daten.GroupHistoryEvent
import de.garvadex.core.daten.Message
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.MessageState
import de.garvadex.core.neueJeChat
import de.garvadex.core.ui.Chatgestalt
import de.garvadex.core.ui.Chatrahmen

/** Höchstlänge einer Textnachricht in Zeichen, wie der Kern sie annimmt. */
private const val TEXTGRENZE = 4000

/**
 * Der Reiter Chats: laufende Beitritte, die Gruppen und die Chats mit den gekoppelten
 * Kindern, jüngste zuerst, dazu Gruppe anlegen und Beitrittscode einlösen. Solange er
 * gezeigt wird, holt er alle drei Sekunden Neues ab und baut sich bei Änderungen neu auf.
 */
fun MainActivity.chatsTab(): View {
    val spalte = spalte()
    fun dazu(ansicht: View, abstand: Int = 10) = spalte.addView(ansicht, mitOben(if (spalte.childCount == 0) 0 else abstand))
    beitritteListe().forEach { dazu(it) }
    val neu = kern.neueJeChat()
    // Child chats count only once a device is paired, as the counts do.
    val chats = kern.chats().filter { it.chatKind == ChatKind.Group || kern.kind(it.kindId ?: "")?.hatProfil == true }
        .sortedByDescending { it.nachrichten.lastOrNull()?.sentAt ?: 0L }
    for (sicht in chats) {
        val gruppe = if (sicht.chatKind == ChatKind.Group) kern.gruppe(sicht.chatId) else null
        dazu(if (gruppe != null) gruppenEintrag(gruppe, neu[sicht.chatId] ?: 0)
        else listenKarte(buchstabenFeld(sicht.titel, sicht.kindId ?: sicht.chatId), sicht.titel, vorschau(sicht),
            neu = neu[sicht.chatId] ?: 0) { zeige(chatAnsicht(sicht.chatId), Tab.Chats) })
    }
    if (chats.isEmpty()) dazu(leerzustand(R.drawable.symbol_chat_bubble, getString(R.string.chatliste_leer)))
    dazu(knopfSpalte(
        knopf(getString(R.string.gruppe_anlegen), Art.UMRISS, R.drawable.symbol_add) { zeige(gruppeAnlegenAnsicht(), Tab.Chats) },
        knopf(getString(R.string.beitrittscode_einloesen), Art.UMRISS) { zeige(beitrittscodeEinloesenAnsicht(), Tab.Chats) },
    ), 20)
    val ansicht = tabSeite(getString(R.string.tab_chats), spalte)
    val gezeigt = listenstand()
    alleDreiSekunden(ansicht) {
        kern.durchlauf()
        val stand = listenstand()
        imVordergrund { if (aktuelleAnsicht === ansicht && stand != gezeigt) oeffneTab(Tab.Chats) }
    }
    return ansicht
}

/** Was die Chatliste zeigt: je Chat die letzte Nachricht samt Stand, und die Zahl der neuen. */
private fun MainActivity.listenstand() = kern.chats().map { it.chatId to it.nachrichten.lastOrNull() } to kern.neueJeChat()

/** Die letzte Zeile eines Chats für Listen; in Gruppen mit dem Absender davor. */
fun MainActivity.vorschau(sicht: ChatSicht): String {
    val letzte = sicht.nachrichten.lastOrNull() ?: return ""
    // A run of pictures or videos from one sender is summed up as one line.
    val serie = sicht.nachrichten.takeLastWhile { it.kind == letzte.kind && it.senderIdentityId == letzte.senderIdentityId }.size
    val inhalt = when (letzte.kind) {
        MessageKind.Text -> if (sicht.textVerborgen) getString(R.string.vorschau_verborgen) else letzte.text
        MessageKind.Image -> if (serie > 1) getString(R.string.vorschau_bild_n, serie) else getString(R.string.medien_bild)
        MessageKind.Video -> if (serie > 1) getString(R.string.vorschau_video_n, serie) else getString(R.string.medien_video)
        MessageKind.Voice -> getString(R.string.medien_sprachnachricht)
    }
    val absender = sicht.absenderNamen[letzte.senderIdentityId]
    return if (sicht.chatKind == ChatKind.Group && absender != null) "$absender: $inhalt" else inhalt
}

/**
 * Ein Chat: Hinweise, der Verlauf mit Tagestrennern, Blasen, Zustellständen und bei Gruppen
 * den Ereignissen, darunter die Eingabe, sofern hier geschrieben werden darf. Ohne [zurueck]
 * führt der Rückweg zur Chatliste. Solange der Chat gezeigt wird, holt er alle drei Sekunden
 * Neues ab.
 */
fun MainActivity.chatAnsicht(chatId: String, zurueck: (() -> Unit)? = null): View {
    val sicht = kern.chat(chatId) ?: return chatsTab()
    val gruppe = if (sicht.chatKind == ChatKind.Group) kern.gruppe(chatId) else null
    // A mirrored chat is named after the other side; the child is named below it.
    val titel = if (sicht.istSpiegelung) sicht.partnerName else sicht.titel.ifEmpty { getString(R.string.gruppe) }
    val gestalt = GuardChatgestalt(this,
        if (gruppe != null) gruppenFeld(34, gruppe.beendet) else buchstabenFeld(titel, sicht.kindId ?: chatId),
        sicht.kindName.takeIf { sicht.istSpiegelung },
        gruppe?.let { knopf(getString(R.string.gruppe_mitglieder), Art.KLEIN) { zeige(gruppenAnsicht(chatId), Tab.Chats) } })
    val rahmen = Chatrahmen(this, titel, getString(R.string.zurueck), zurueck ?: { oeffneTab(Tab.Chats) }, gestalt)
    rahmen.setTag(R.id.angezeigter_chat, chatId)
    rahmen.setTag(R.id.randfarbe, Farbe.KARTE)
    val ordner = if (sicht.darfSpeichern) getString(R.string.app_name) else null
    var gezeigt: List<Message>? = null

    fun fuelle(s: ChatSicht, ereignisse: List<GroupHistoryEvent>) {
        gezeigt = s.nachrichten
        val verlauf = rahmen.inhalt
        verlauf.removeAllViews()
        // Messages from these identities sit on the right: this guardian, or in a mirror the child.
        val eigene = if (s.istSpiegelung) kern.kind(s.kindId ?: "")?.profiles?.map { it.identityId }.orEmpty().toSet()
            else setOf(kern.self().identityId)
        hinweise(s).forEach { verlauf.addView(hinweisImVerlauf(it), mitOben(8)) }
        if (s.nachrichten.isEmpty() && ereignisse.isEmpty()) verlauf.addView(leererVerlauf(getString(R.string.chat_leer)))
        var vorher: Long? = null
        val eintraege = (s.nachrichten.map { it.sentAt to it } + ereignisse.map { it.occurredAt to it }).sortedBy { it.first }
        for ((zeit, eintrag) in eintraege) {
            if (vorher?.let { selberTag(it, zeit) } != true) verlauf.addView(tagestrenner(zeit), mitOben(10))
            vorher = zeit
            val ansicht = when (eintrag) {
                is Message -> blase(s, eintrag, eintrag.senderIdentityId in eigene) {
                    zeige(vollansicht(it.media!!, it.kind, ordner) { zeige(chatAnsicht(chatId, zurueck), Tab.Chats) }, Tab.Chats)
                }
                else -> ereignisZeile(eintrag as GroupHistoryEvent)?.let { ereigniszeile(it) }
            }
            ansicht?.let { verlauf.addView(it, mitOben(6)) }
        }
        (s.endeHinweis ?: getString(R.string.gruppe_beendet).takeIf { gruppe?.beendet == true })?.let { verlauf.addView(fussSatz(it)) }
        rahmen.nachUnten()
    }
    fun ereignisse() = if (gruppe != null) kern.ablage.gruppenEreignisse(chatId) else emptyList()
    fuelle(sicht, ereignisse())

    if (sicht.darfSenden) {
        val feld = eingabe(getString(R.string.nachricht), mehrzeilig = true)
        // The remaining characters show only close to the limit.
        val rest = zaehler(feld, TEXTGRENZE).apply { visibility = View.GONE }
        lateinit var senden: ImageButton
        senden = rahmen.eingabe(feld, rest, getString(R.string.senden), {
            val text = feld.text.toString()
            if (text.isNotBlank()) {
                senden.isEnabled = false
                imHintergrund {
                    val handlung = kern.nachrichtSenden(chatId, text)
                    val neu = kern.chat(chatId)
                    val dazu = ereignisse()
                    imVordergrund {
                        when (handlung) {
                            is Handlung.Erledigt -> feld.setText("")
                            is Handlung.Abgelehnt -> melde(handlung.meldung)
                            Handlung.KeineVerbindung -> melde(getString(R.string.keine_verbindung))
                        }
                        senden.isEnabled = feld.text.isNotBlank()
                        if (neu != null) fuelle(neu, dazu)
                    }
                }
            }
        }, { anhaengen(chatId) })
        senden.isEnabled = false
        feld.addTextChangedListener { text ->
            senden.isEnabled = text.isNotBlank()
            rest.visibility = if (text.length > TEXTGRENZE - 200) View.VISIBLE else View.GONE
        }
    }

    alleDreiSekunden(rahmen) {
        kern.durchlauf()
        val neu = kern.chat(chatId)
        val dazu = ereignisse()
        imVordergrund { if (neu != null && rahmen.isAttachedToWindow && neu.nachrichten != gezeigt) fuelle(neu, dazu) }
    }
    return rahmen
}

/** Die Hinweise über dem Verlauf: vom Kern, beim Mitlesen, außerhalb der Gruppe, ohne gekoppeltes Gerät. */
private fun MainActivity.hinweise(s: ChatSicht): List<String> = listOfNotNull(
    s.hinweis,
    getString(R.string.chat_spiegelung).takeIf { s.istSpiegelung },
    getString(R.string.gruppe_kein_verlauf).takeIf { s.chatKind == ChatKind.Group && kern.gruppe(s.chatId)?.isOwnMember == false },
    getString(R.string.chat_kein_geraet).takeIf { !s.istSpiegelung && s.kindId != null && kern.kind(s.kindId)?.hatProfil == false },
)

/** Die Blase einer Nachricht; eigene zeigen ihren Stand, fremde in Gruppen und beim Mitlesen den Absender. */
private fun MainActivity.blase(s: ChatSicht, m: Message, eigen: Boolean, oeffnen: (Message) -> Unit): View {
    val art = when {
        s.textVerborgen && m.kind == MessageKind.Text -> Blasenart.VERBORGEN
        !eigen -> Blasenart.FREMD
        m.state == MessageState.Pending -> Blasenart.WARTEND
        m.state == MessageState.NotSent -> Blasenart.NICHT_GESENDET
        else -> Blasenart.EIGEN
    }
    val stand = getString(when (m.state) {
        MessageState.Pending -> R.string.zustand_pending
        MessageState.Sent -> R.string.zustand_sent
        MessageState.Delivered -> R.string.zustand_delivered
        MessageState.NotSent -> R.string.zustand_nicht_gesendet
    })
    // Groups show no delivery, but waiting and failed sends still say so.
    val zeigtStand = eigen && !s.istSpiegelung &&
        (m.zeigtZustellstand || m.state == MessageState.Pending || m.state == MessageState.NotSent)
    val meta = if (zeigtStand) "${uhrzeit(m.sentAt)} · $stand" else uhrzeit(m.sentAt)
    val absender = if (!eigen && (s.chatKind == ChatKind.Group || s.istSpiegelung)) s.absenderNamen[m.senderIdentityId] else null
    return when {
        art == Blasenart.VERBORGEN -> sprechblase(getString(R.string.chat_text_verborgen), meta, art, absender, links = !eigen)
        m.kind == MessageKind.Text -> sprechblase(m.text, meta, art, absender, s.chatKind == ChatKind.Group, links = !eigen)
        else -> medienBlase(m, meta, art, absender, emptyList()) { oeffnen(m) }
    }
}

/**
 * Die Chats eines Kindes zum Mitlesen: mit den anderen Guardians, mit seinen Kontakten und
 * in Gruppen.
 */
fun MainActivity.kindChatsAnsicht(kindId: String): View {
    val kind = kern.kind(kindId) ?: return kinderliste()
    val zurueck = { zeige(kindChatsAnsicht(kindId), Tab.Kinder) }
    val spalte = spalte()
    spalte.addView(hinweiskarte(getString(R.string.kind_chats_erklaerung)))
    val chats = kern.kindChats(kindId)
    if (chats.isEmpty()) spalte.addView(leerzustand(R.drawable.symbol_chat_bubble, getString(R.string.kind_chats_leer)))
    for (sicht in chats) {
        val gruppe = sicht.chatKind == ChatKind.Group
        val titel = if (gruppe) sicht.titel.ifEmpty { getString(R.string.gruppe) } else sicht.partnerName
        spalte.addView(listenKarte(if (gruppe) gruppenFeld() else buchstabenFeld(titel, sicht.chatId), titel, vorschau(sicht)) {
            zeige(chatAnsicht(sicht.chatId, zurueck), Tab.Kinder)
        }, mitOben(10))
    }
    return unterseite(getString(R.string.kind_chats), spalte, { zeige(kindAnsicht(kindId), Tab.Kinder) },
        untertitel = kind.name)
}

/** Führt [arbeit] alle drei Sekunden im Hintergrund aus, solange [ansicht] im Fenster hängt. */
private fun MainActivity.alleDreiSekunden(ansicht: View, arbeit: suspend () -> Unit) {
    val takt = Handler(Looper.getMainLooper())
    takt.postDelayed(object : Runnable {
        override fun run() {
            // A replaced view is detached, so its loop ends here.
            if (!ansicht.isAttachedToWindow) return
            imHintergrund(arbeit)
            takt.postDelayed(this, 3000)
        }
    }, 3000)
}

/** Die Gestalt der Guard-Chats: der Kopf der Unterseiten, der Verlauf auf dem Seitengrund, die Eingabe auf weißer Leiste. */
private class GuardChatgestalt(
    private val activity: MainActivity,
    private val links: View?,
    private val untertitel: String?,
    private val aktion: View?,
) : Chatgestalt {
    override fun kopfzeile(context: Context, titel: CharSequence, zurueckBeschriftung: String, zurueck: () -> Unit): View =
        activity.unterKopf(titel.toString(), zurueck, links, untertitel, aktion)

    override fun gestalte(rahmen: Chatrahmen, kopf: LinearLayout, inhalt: LinearLayout, fuss: LinearLayout) = with(activity) {
        rahmen.setBackgroundColor(Farbe.GRUND)
        inhalt.setPadding(dp(RAND_LISTE), dp(8), dp(RAND_LISTE), dp(12))
        fuss.background = weissMitLinie(false)
    }

    override fun eingabe(
        context: Context,
        fuss: LinearLayout,
        feld: EditText,
        rest: TextView,
        sendenBeschriftung: String,
        senden: () -> Unit,
        anhaengen: (() -> Unit)?,
    ): ImageButton = with(activity) {
        gestalteEingabe(feld)
        feld.maxLines = 5
        rest.setPadding(dp(RAND_LISTE), dp(4), dp(RAND_LISTE), 0)
        fuss.addView(rest)
        val knopf = symbolKnopf(R.drawable.symbol_send, sendenBeschriftung, Farbe.AKZENT, senden)
        fuss.addView(zeile().apply {
            setPadding(dp(6), dp(8), dp(6), dp(8))
            if (anhaengen != null) addView(symbolKnopf(R.drawable.symbol_add, getString(R.string.anhaengen), Farbe.AKZENT, anhaengen))
            addView(feld, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            addView(knopf)
        })
        knopf
    }
}
