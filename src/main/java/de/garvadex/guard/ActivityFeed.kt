package de.garvadex.guard

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import de.garvadex.core.Freigabekarte
import de.garvadex.core.GuardKern
import de.garvadex.core.Handlung
import de.garvadex.core.abgelehnteZuEintrag
import de.garvadex.core.daten.MediaAvailability
import de.garvadex.core.daten.MediaReview
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.daten.ReviewDirection
import de.garvadex.core.medienEntscheiden
import de.garvadex.core.wartendeFreigaben
import java.text.DateFormat
import java.util.Date

/** Eintraege pro Seite; "aeltere Aktivitaet" laedt jeweils so viele mehr. */
private const val SEITE = 30

/**
 * Der Nest-Feed: wartende Freigaben oben, Aktivitaet darunter.
 *
 * Gelingt der Abgleich beim Oeffnen nicht, zeigt er das und bietet einen
 * neuen Versuch an, statt einen leeren Feed vorzutaeuschen.
 */
fun MainActivity.activityFeed(): View {
    /** Freigaben oben, Aktivitaet darunter — zwei Baeume, eine Seite. */
    val freigabenBereich = spalte()
    val feedBereich = spalte()
    // Bis der Abgleich da war, steht hier nur der Ladehinweis.
    feedBereich.addView(untertitel(getString(R.string.feed_laedt)))
    val inhalt = spalte().apply {
        addView(freigabenBereich)
        addView(feedBereich)
    }
    val ansicht = tabSeite(getString(R.string.feed_titel), inhalt,
        untertitel(getString(R.string.feed_erklaerung))).apply {
        setTag(R.id.activity_feed, true)
    }
    // Shared by the initial load, the "older activity" button and the timer. All of them fetch
    // this many rows.
    var anzahl = SEITE
    var abgeglichen = false
    // Was zuletzt gezeigt wurde: der Takt baut nur um, wenn etwas NEUES da
    // ist — sonst blitzt die Leiste alle drei Sekunden neu auf.
    var gezeigteFreigaben: List<Freigabekarte>? = null
    var gezeigteSeite: GuardKern.FeedSeite? = null
    var gezeigteAblehnungen: Map<String, Freigabekarte> = emptyMap()
    /**
     * Baut den Feed nach einer Entscheidung neu auf, damit keine veraltete
     * Karte stehen bleibt.
     */
    val neuZeigen: () -> Unit = { zeige(activityFeed(), Tab.Feed) }
    /** Wartende Freigaben-Karten bauen und zeigen. */
    fun zeigeFreigaben(freigaben: List<Freigabekarte>) {
        // A background result can land after the user has left this feed, or after neuZeigen has
        // built a fresh one. Only the instance still on screen may draw, so stale callbacks are
        // dropped here.
        if (aktuelleAnsicht !== ansicht) return
        // This is recorded before drawing so the timer compares against what is actually on screen
        // and skips rebuilding an identical list.
        gezeigteFreigaben = freigaben
        freigabenBereich.removeAllViews()
        if (!Benachrichtigungen.erlaubt(this))
            freigabenBereich.addView(hinweiskarte(getString(R.string.benachrichtigung_aus)))
        if (freigaben.isNotEmpty()) {
            freigabenBereich.addView(kartentitel(getString(R.string.freigabe_abschnitt), 16f),
                mitOben(if (freigabenBereich.childCount == 0) 0 else 14))
            freigaben.forEach {
                freigabenBereich.addView(freigabeKarte(it, neuZeigen), mitOben(8))
            }
        }
        // Etwas Luft unter dem letzten Element.
        if (freigabenBereich.childCount > 0) {
            freigabenBereich.addView(View(this), LinearLayout.LayoutParams(1, dp(16)))
        }
    }

    /** Feed-Seite zeichnen (Feed-Takt oder "aeltere Aktivitaet"). */
    fun zeigeSeite(seite: GuardKern.FeedSeite, ablehnungen: Map<String, Freigabekarte>) {
        // Same guard as for the approvals: pages finished after navigation, or for a replaced feed
        // instance, are not drawn.
        if (aktuelleAnsicht !== ansicht) return
        // Page and rejections are remembered together. The timer redraws when either one changed.
        gezeigteSeite = seite
        gezeigteAblehnungen = ablehnungen
        feedBereich.removeAllViews()
        if (seite.zeilen.isEmpty()) {
            // Der erste Satz wird Titel, der Rest Erklaerung.
            val leer = getString(R.string.feed_leer)
            // Splits after the first ". ". For "A. B" the title is "A." (the period is kept) and
            // the explanation is "B". Without ". " the whole text is the title.
            val punkt = leer.indexOf(". ")
            feedBereich.addView(
                if (punkt < 0) leerzustand(R.drawable.symbol_format_list_bulleted, leer)
                else leerzustand(
                    R.drawable.symbol_format_list_bulleted,
                    leer.substring(0, punkt + 1),
                    leer.substring(punkt + 2),
                ),
            )
            return
        }
        seite.zeilen.forEachIndexed { i, zeile ->
            var karte = feedEintrag(zeile, ablehnungen[ablehnungsSchluessel(zeile)], neuZeigen)
            // The first card has no top spacing. Every later one gets it.
            if (i != 0) karte = mitAbstand(karte)
            feedBereich.addView(karte)
        }
        if (seite.weitere) {
            feedBereich.addView(
                breit(knopf(getString(R.string.feed_aeltere),
                    art = Art.UMRISS) {
                    // Fetches the whole longer list again instead of appending. For example, 30
                    // becomes 60 rows. The timer and later reloads reuse anzahl, so the longer
                    // page is kept.
                    anzahl += SEITE
                    imHintergrund {
                        val naechste = kern.feed(anzahl)
                        // Rejection lookups go through kern and therefore run on the background
                        // thread, like the page itself.
                        val frisch = ablehnungen(naechste)
                        imVordergrund { zeigeSeite(naechste, frisch) }
                    }
                }), mitOben(12),
            )
        }
    }

    fun laden() {
        imHintergrund {
            val freigaben = wartendeFreigaben(kern)
            // Pending approvals are shown before the sync and regardless of its outcome.
            imVordergrund { zeigeFreigaben(freigaben) }
            // If the sync fails, abgeglichen stays false. The timer then never draws a feed page,
            // so this error card and its retry button stay until a retry succeeds.
            if (!kern.kinderAktualisieren()) {
                imVordergrund {
                    if (aktuelleAnsicht !== ansicht) return@imVordergrund
                    feedBereich.removeAllViews()
                    feedBereich.addView(uebertragenKarte(getString(R.string.feed_ohne_abgleich)))
                    feedBereich.addView(
                        breit(knopf(getString(R.string.feed_erneut), art = Art.UMRISS) {
                            feedBereich.removeAllViews()
                            feedBereich.addView(untertitel(getString(R.string.feed_laedt)))
                            // Runs the whole load again, including the approvals, behind a fresh
                            // loading hint.
                            laden()
                        }), mitOben(10),
                    )
                }
                return@imHintergrund
            }
            // This is set before the first page is fetched. From now on the timer is also allowed
            // to redraw the feed page.
            abgeglichen = true
            val seite = kern.feed(anzahl)
            val frisch = ablehnungen(seite)
            // The page is shown once before kern.durchlauf() so something appears quickly. It is
            // then drawn again below with the state after the run.
            imVordergrund { zeigeSeite(seite, frisch) }
            kern.durchlauf()
            // Nach dem Durchlauf noch einmal mit frischem Stand zeigen.
            val genauerSeite = kern.feed(anzahl)
            val genauerAblehnungen = ablehnungen(genauerSeite)
            val genauerFreigaben = wartendeFreigaben(kern)
            imVordergrund {
                zeigeSeite(genauerSeite, genauerAblehnungen)
                zeigeFreigaben(genauerFreigaben)
            }
        }
    }
    laden()

    // Solange der Feed sichtbar bleibt, gleicht er alle drei Sekunden neu ab.
    val takt = Handler(Looper.getMainLooper())
    takt.postDelayed(object : Runnable {
        override fun run() {
            // This is the only exit. Once the view is detached or replaced, the runnable stops
            // reposting itself and the loop ends. A rebuilt feed starts its own timer.
            if (!ansicht.isAttachedToWindow || aktuelleAnsicht !== ansicht) return
            imHintergrund {
                kern.durchlauf()
                val freigaben = wartendeFreigaben(kern)
                // Die Feed-Seite erst nach einem gelungenen Abgleich.
                val (seite, neueAblehnungen) = if (abgeglichen) {
                    val s = kern.feed(anzahl)
                    s to ablehnungen(s)
                } else null to emptyMap<String, Freigabekarte>()
                imVordergrund {
                    // Nur neu bauen, was sich auch geaendert hat.
                    if (freigaben != gezeigteFreigaben) zeigeFreigaben(freigaben)
                    // Comparison uses equals. An unchanged page with changed rejections still
                    // redraws, so a newly rejected card appears.
                    if (seite != null && (seite != gezeigteSeite || neueAblehnungen != gezeigteAblehnungen))
                        zeigeSeite(seite, neueAblehnungen)
                }
            }
            // Reposted only after a tick passed its check. The first tick comes 3000 ms after the
            // feed is built.
            takt.postDelayed(this, 3000)
        }
    }, 3000)
    return ansicht
}

/** Schluessel einer Ablehnung im Feed (Nachricht und Kind), nur bei "MediaRejected". */
private fun ablehnungsSchluessel(zeile: GuardKern.FeedZeile): String? =
    if (zeile.eintrag.eventKind == "MediaRejected") zeile.eintrag.details["messageId"]?.let { "$it:${zeile.eintrag.childAccountId}" }
    else null

/** Die abgelehnten Freigaben hinter den Medienmeldungen einer Seite, je Schluessel. */
private fun MainActivity.ablehnungen(seite: GuardKern.FeedSeite): Map<String, Freigabekarte> = seite.zeilen
    .mapNotNull { zeile ->
        ablehnungsSchluessel(zeile)?.let { schlüssel ->
            zeile.eintrag.details["messageId"]?.let { messageId ->
                abgelehnteZuEintrag(kern, messageId, zeile.eintrag.childAccountId)
                    ?.let { schlüssel to it }
            }
        }
    }.toMap()

/**
 * Die Freigabe-Karte fuer die Eltern: mit Vorschau und den Knoepfen zum
 * Freigeben oder Ablehnen.
 *
 * `nurDochFreigeben` = schon abgelehnt: hier laesst sich nur noch, mit
 * Rueckfrage, doch freigeben.
 */
private fun MainActivity.freigabeKarte(
    freigabe: Freigabekarte,
    neuZeigen: () -> Unit,
    nurDochFreigeben: Boolean = false,
): View {
    val pruefung = freigabe.pruefung
    // Schon abgelehnt: ohne eigenen Rahmen, Titel und Datum — der
    // Feed-Eintrag darueber erzaehlt die Geschichte.
    val karte = if (nurDochFreigeben) spalte() else karte(14)
    if (!nurDochFreigeben) {
        karte.addView(kartentitel(freigabeTitel(freigabe), 15.5f))
        val datum = DateFormat
            .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
            .format(Date(pruefung.waitingSince))
        karte.addView(metazeile(datum), mitOben(3))
    }
    // Inhalt: Stimme direkt abspielbar, Bild und Video mit Vollansicht
    // per Antippen.
    val verfuegbarkeit = pruefung.mediaAvailability
    // Vorschau hoechstens so breit wie der Karteninhalt.
    val breite = feedInhaltBreite()
    // Nicht mehr verfuegbar: der Zustand ersetzt den Inhalt.
    val inhalt: View = when {
        // Missing takes precedence over the media kind. Neither player nor image is built for
        // content that is gone.
        verfuegbarkeit == MediaAvailability.Missing ->
            zustandStattInhalt(getString(R.string.nicht_mehr_verfuegbar))
        pruefung.kind == MessageKind.Voice -> sprachAbspieler(
            pruefung.media, verfuegbarkeit,
            "freigabe:${pruefung.messageId}:${pruefung.childAccountId}",
            false, maxBreite = breite,
        )
        else -> bildInhalt(
            pruefung.media, pruefung.kind, verfuegbarkeit, maxBreite = breite,
        ) { zeige(vollansicht(pruefung.media, pruefung.kind, null, neuZeigen), Tab.Feed) }
    }
    karte.addView(inhalt, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        .apply { topMargin = dp(10) })
    when {
        // Uebertraegt gerade: statt der Knoepfe nur der Hinweis.
        freigabe.uebertraegt -> karte.addView(
            uebertragenKarte(getString(R.string.freigabe_uebertraegt)),
            mitOben(10),
        )
        // Schon abgelehnt: nur "doch freigeben", solange der Inhalt da ist.
        nurDochFreigeben -> {
            val doch = knopf(getString(R.string.doch_freigeben)) {
                freigebenMitFrage(pruefung, neuZeigen)
            }.apply { isEnabled = verfuegbarkeit == MediaAvailability.Available }
            karte.addView(breit(doch), mitOben(10))
        }
        else -> {
            if (verfuegbarkeit == MediaAvailability.Loading) {
                // Erklaert, warum die Knoepfe noch gesperrt sind.
                karte.addView(
                    metazeile(getString(R.string.medien_wird_geladen)),
                    mitOben(6),
                )
            }
            val annehmen = knopf(getString(R.string.freigeben)) {
                freigebenMitFrage(pruefung, neuZeigen)
            }
            val ablehnen = knopf(getString(R.string.ablehnen), art = Art.WARNUNG_UMRISS) {
                entscheiden(pruefung, neuZeigen, false)
            }
            // Freigeben erst, wenn der Inhalt da ist; Ablehnen auch ohne
            // Inhalt, nur nicht waehrend er laedt.
            annehmen.isEnabled = verfuegbarkeit == MediaAvailability.Available
            // With Missing content, rejecting is still possible. Only Loading disables it.
            ablehnen.isEnabled = verfuegbarkeit != MediaAvailability.Loading
            karte.addView(knopfZeile(annehmen, ablehnen), mitOben(12))
        }
    }
    return karte
}

private fun MainActivity.entscheiden(pruefung: MediaReview, neuZeigen: () -> Unit, freigeben: Boolean) =
    imHintergrund {
        val handlung = medienEntscheiden(kern, pruefung.messageId, pruefung.childAccountId, freigeben)
        // The feed is rebuilt only on the feed tab with no full-screen view in front. Otherwise
        // the decision is applied without redrawing.
        imVordergrund {
            if (handlung is Handlung.Abgelehnt) melde(handlung.meldung)
            // Neu bauen statt die alte Karte stehen zu lassen — im Feed-Tab,
            // solange keine Vollflaeche davor ist.
            if (aktiverTab == Tab.Feed && aktuelleAnsicht !is Vollflaeche) neuZeigen()
        }
    }

/** Rueckfrage, dann wird freigegeben. */
private fun MainActivity.freigebenMitFrage(pruefung: MediaReview, neuZeigen: () -> Unit) =
    bestaetige(R.string.freigeben_frage, getString(R.string.freigeben), warnung = true) {
        // The approval decision is only sent after the confirmation.
        entscheiden(pruefung, neuZeigen, true)
    }

/**
 * Der einzeilige Titel einer wartenden Freigabe: was, von wem, an wen.
 */
fun Context.freigabeTitel(freigabe: Freigabekarte): String {
    val pruefung = freigabe.pruefung
    val was = getString(
        when (pruefung.kind) {
            MessageKind.Voice -> R.string.medien_eine_sprachnachricht
            MessageKind.Video -> R.string.medien_ein_video
            else -> R.string.medien_ein_bild
        },
    )
    // Blank names fall back to placeholders, so the title never has an empty slot.
    val kind = freigabe.kindName.ifBlank { getString(R.string.kind_ohne_namen) }
    val absender = freigabe.absenderName.ifBlank {
        getString(R.string.freigabe_absender_unbekannt)
    }
    return when {
        // Ausgehend: das Kind schickt etwas an jemanden.
        pruefung.direction == ReviewDirection.Outgoing ->
            getString(R.string.freigabe_ausgehend, kind, was,
                freigabe.zielName.ifBlank { getString(R.string.freigabe_unbekannt) })
        freigabe.gruppenName != null ->
            getString(R.string.freigabe_eingehend_gruppe, absender, kind, was, freigabe.gruppenName)
        else ->
            getString(R.string.freigabe_eingehend, absender, kind, was)
    }
}

/** Breite fuer Vorschauen im Feed: Bildschirm (auf dem Tablet hoechstens
 *  720 dp) minus Rand und Kartenpolster, hoechstens 420 dp. */
private fun MainActivity.feedInhaltBreite(): Int {
    val schirm = resources.displayMetrics.widthPixels
    val spalteBreite = if (tablet) minOf(schirm, dp(HOECHSTBREITE_DP)) else schirm
    // Subtracts the 18 dp margin and 14 dp padding on each side. A 400 dp screen gives 400 − 36 −
    // 28 = 336 dp. A 1000 dp tablet is first capped at 720 dp, giving 656, then capped to 420 dp.
    return minOf(spalteBreite - dp(RAND_LISTE) * 2 - dp(14) * 2, dp(420))
}

/** Ein Feed-Eintrag als Karte: was geschehen ist und wer betroffen war. */
@Suppress("SetTextI18n") // Namen und Zeiten sind Daten, keine Aufschriften
private fun MainActivity.feedEintrag(zeile: GuardKern.FeedZeile, abgelehnt: Freigabekarte?, neuZeigen: () -> Unit): View {
    val eintrag = zeile.eintrag
    val karte = karte(14)
    karte.addView(kartentitel(feedKopf(zeile), 15.5f))
    val zeit = DateFormat
        .getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
        .format(Date(eintrag.occurredAt))
    // Wer gehandelt hat, steht mit unter der Zeit.
    val von = feedVon(zeile)?.let { "$zeit · $it" } ?: zeit
    karte.addView(metazeile(von), mitOben(3))
    // Inside this loop, zeile is the detail text line, which shadows the feed row.
    for (zeile in einzelheiten(zeile)) {
        karte.addView(
            text(zeile, schriften.regular, 13.5f, Farbe.FLIESSTEXT, 1.45f), mitOben(3),
        )
    }
    // The count is passed twice: once to choose the plural form, once as the format argument.
    if (zeile.nichtMehrGesendet > 0) {
        karte.addView(
            untertitel(resources.getQuantityString(
                R.plurals.feed_nicht_mehr_gesendet, zeile.nichtMehrGesendet, zeile.nichtMehrGesendet)),
            mitOben(4),
        )
    }
    // Abgelehnt: hier laesst es sich doch noch freigeben.
    abgelehnt?.let { karte.addView(freigabeKarte(it, neuZeigen, nurDochFreigeben = true)) }
    return karte
}

/** Die Kopfzeile eines Feed-Eintrags im Klartext, mit Namen statt IDs;
 *  fehlt ein Name, steht ein Platzhalter. */
fun Context.feedKopf(zeile: GuardKern.FeedZeile): String {
    val eintrag = zeile.eintrag
    val kind = zeile.kindName.ifBlank { getString(R.string.kind_ohne_namen) }
    val weitere = zeile.handelnderName.ifBlank { getString(R.string.feed_guardian_unbekannt) }
    val gruppe = eintrag.details["groupName"]?.takeIf { it.isNotBlank() }
        ?: getString(R.string.feed_gruppe_unbekannt)
    return when (eintrag.eventKind) {
        "GuardianLeft" -> getString(R.string.feed_guardian_left, weitere, kind)
        "ChildJoinedGroup" -> getString(R.string.feed_child_joined, weitere, kind, gruppe)
        "ChildWithdrawnFromGroup" ->
            getString(R.string.feed_child_withdrawn, weitere, kind, gruppe)
        "ChildRemovedFromGroup" ->
            getString(R.string.feed_child_removed, weitere, kind, gruppe)
        // Das andere Kind beim Namen nennen.
        "ChildLeftNest" -> {
            // An unknown peer id or a blank name both fall back to the placeholder.
            val anderes = eintrag.details["peerChildId"]
                ?.let { zeile.kindNamen[it]?.takeIf { name -> name.isNotBlank() } }
                ?: getString(R.string.feed_kind_unbekannt)
            getString(R.string.feed_child_left_nest, anderes)
        }
        "MediaApproved" -> getString(R.string.feed_media_approved,
            medienwort(eintrag.details["mediaKind"]), kind)
        "MediaRejected" -> getString(R.string.feed_media_rejected,
            medienwort(eintrag.details["mediaKind"]), kind)
        else -> getString(R.string.feed_kopf, kind, ereignistext(eintrag.eventKind))
    }
}

/** "von …" unter dem Zeitstempel — ausser beim Verlassen des Nests. */
fun Context.feedVon(zeile: GuardKern.FeedZeile): String? {
    // "Left the nest" never shows a "from" line.
    if (zeile.eintrag.eventKind == "ChildLeftNest") return null
    return if (zeile.handelnderName.isBlank()) getString(R.string.feed_von_unbekannt)
    else getString(R.string.feed_von, zeile.handelnderName)
}

private fun Context.medienwort(art: String?): String = getString(when (art) {
    "Voice" -> R.string.medien_sprachnachricht
    "Video" -> R.string.medien_video
    else -> R.string.medien_bild
})

/**
 * Unknown event kinds are shown as their raw name.
 */
private fun Context.ereignistext(art: String): String = when (art) {
    "CodeCreated" -> getString(R.string.feed_code_created)
    "CodeRedeemed" -> getString(R.string.feed_code_redeemed)
    "CodeRejected" -> getString(R.string.feed_code_rejected)
    "CodeRevoked" -> getString(R.string.feed_code_revoked)
    "ContactConnected" -> getString(R.string.feed_contact_connected)
    "ContactSeparated" -> getString(R.string.feed_contact_separated)
    "ChildSettingChanged" -> getString(R.string.feed_setting_changed)
    else -> art
}

/**
 * Einzelheiten zu einem Feed-Eintrag im Klartext, eine Zeile je Angabe.
 */
fun Context.einzelheiten(zeile: GuardKern.FeedZeile): List<String> {
    val d = zeile.eintrag.details
    fun name(id: String): String =
        zeile.kindNamen[id]?.takeIf { it.isNotBlank() } ?: getString(R.string.feed_kind_unbekannt)
    /** Die Namen zu einer kommagetrennten Liste von Kind-IDs, leer wenn keine. */
    fun namen(schluessel: String): String =
        d[schluessel]?.split(',')?.filter(String::isNotBlank)?.joinToString(", ") { name(it) } ?: ""
    // Welche Art Code: Guardian, Kontakt oder Kopplung.
    val art = when (d["codeKind"]) {
        "Guardian" -> getString(R.string.feed_codeart_guardian)
        "Contact" -> getString(R.string.feed_codeart_contact)
        "Pairing" -> getString(R.string.feed_codeart_pairing)
        else -> null
    }
    return buildList {
        art?.let { add(it) }
        d["peerChildId"]?.let { add(getString(R.string.feed_mit, name(it))) }
        // Wie die Verbindung zustande kam.
        when (d["via"]) {
            "Code" -> add(getString(R.string.feed_ueber_code))
            "Direct" -> add(getString(R.string.feed_direkt))
        }
        namen("newContactChildIds").takeIf { it.isNotBlank() }?.let {
            add(getString(R.string.feed_neue_kontakte, it))
        }
        namen("existingContactChildIds").takeIf { it.isNotBlank() }?.let {
            add(getString(R.string.feed_bestehende_kontakte, it))
        }
        if (d["alreadyConnected"] == "true")
            add(getString(R.string.feed_bereits_verbunden))
        if (d["alreadyGuardian"] == "true")
            add(getString(R.string.feed_bereits_guardian))
        // Mitgeschickte Mitteilung, falls vorhanden.
        d["reason"]?.takeIf { it.isNotBlank() }?.let {
            add(getString(R.string.feed_mitteilung, it))
        }
        // Medien: wer mit wem.
        if (zeile.eintrag.eventKind == "MediaApproved" || zeile.eintrag.eventKind == "MediaRejected") {
            val anderer = d["peerName"]?.takeIf { it.isNotBlank() } ?: "—"
            val kind = zeile.kindName.ifBlank { getString(R.string.kind_ohne_namen) }
            add(
                when {
                    // Group chats take precedence over direction. Only the peer or group name is
                    // shown.
                    d["chatKind"] == "Group" -> getString(R.string.feed_media_in, anderer)
                    // Outgoing puts the child first and the peer second. Incoming reverses the
                    // order.
                    d["direction"] == "Outgoing" -> getString(R.string.feed_media_von_an, kind, anderer)
                    else -> getString(R.string.feed_media_von_an, anderer, kind)
                },
            )
            // Nur wenn vorher wirklich abgelehnt war.
            if (zeile.eintrag.eventKind == "MediaApproved" && d["previousState"] == "Rejected")
                // Only added when the previous state was explicitly "Rejected".
                add(getString(R.string.feed_media_vorher_abgelehnt))
        }
        // A missing old or new value becomes "", which feldwert turns into "—".
        d["field"]?.let { feld ->
            add(getString(R.string.feed_feld, feldname(feld),
                feldwert(feld, d["oldValue"].orEmpty()), feldwert(feld, d["newValue"].orEmpty())))
        }
    }
}

/**
 * Der lesbare Name eines geaenderten Feldes.
 */
fun Context.feldname(feld: String): String = when (feld) {
    "ChildName" -> getString(R.string.feed_feld_kindname)
    "GuardianDisplayName" -> getString(R.string.feed_feld_guardianname)
    "MediaControl" -> getString(R.string.regel_medienkontrolle)
    "SaveToDevice" -> getString(R.string.regel_speichern)
    "ReadAlong" -> getString(R.string.regel_mitlesen)
    "SendImagesAndVideos" -> getString(R.string.regel_bilder_videos)
    "SendVoice" -> getString(R.string.regel_sprachnachrichten)
    else -> feld
}

/** Ein Feldwert lesbar: Schalter als ja/nein, Medienregeln als Wort. */
fun Context.feldwert(feld: String, wert: String): String = when {
    // The blank check comes first, so an empty switch value shows "—" and not "no".
    wert.isBlank() -> "—"
    // Any value other than "true" counts as "no".
    feld == "ReadAlong" || feld == "MediaControl" || feld == "SaveToDevice" ->
        if (wert == "true") getString(R.string.ja) else getString(R.string.nein)
    feld == "SendImagesAndVideos" || feld == "SendVoice" -> when (wert) {
        "None" -> getString(R.string.medien_nichts)
        "Camera" -> getString(R.string.medien_kamera)
        "Gallery" -> getString(R.string.medien_galerie)
        "Record" -> getString(R.string.stimme_aufnehmen)
        else -> wert
    }
    else -> wert
}
