/*
 * Builds the Android screens for guardian invitations: picking children and generating a code,
 * showing a finished invitation as a QR code and share text, listing open codes with revoke
 * buttons, and redeeming a code through the check, accept and progress screens. Every screen is
 * built on the main thread as an extension of MainActivity. Server work is handed to
 * imHintergrund, and imVordergrund is used again before views are touched. Several screens run a
 * main-looper Handler that ticks every second, or every two seconds, to mark expiry or to poll.
 * Local laeuft flags keep buttons disabled and polling paused while a request is running.
 */
package de.garvadex.guard

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import de.garvadex.core.GuardKern
import de.garvadex.core.Handlung
import de.garvadex.core.daten.Einladung
import de.garvadex.core.daten.EinloesePhase
import de.garvadex.core.daten.Regeln
import de.garvadex.core.protokoll.Einladungen
import java.text.DateFormat
import java.util.Date

/**
 * Interval between server re-checks on the accept screen, counted in TAKT_MS steps, so one query
 * every 15 ticks.
 */
private const val NACHFRAGE_MS = 15_000L
/**
 * Tick period of the expiry and polling timers.
 */
private const val TAKT_MS = 1_000L

/**
 * Formats epoch milliseconds as a short date and time in the device's default locale.
 */
private fun gueltig(millis: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(millis))

// === Einladen (Guardianin) ===

fun MainActivity.guardianEinladenAnsicht(vorausgewaehlt: String? = null): View {
    val kinder = kern.kinder()
    val body = spalte()
    body.addView(fliesstext(getString(R.string.guardian_einladen_erklaerung)))

    // With no children, only a hint and a back button are built; the selection card and the
    // generate button never exist on this path.
    if (kinder.isEmpty()) {
        body.addView(
            hinweiskarte(getString(R.string.kinder_leer)), mitOben(12),
        )
        return unterseite(
            getString(R.string.guardian_einladen), body,
            unten = breit(knopf(getString(R.string.zurueck), Art.UMRISS) { oeffneTab(Tab.Kinder) }),
        )
    }

    // Auswahl-Karte: welche Kinder kommen in den einen Code.
    val auswahlKarte = karte(polster = 12)
    auswahlKarte.addView(
        kartentitel(getString(R.string.guardian_einladen_kinder), groesse = 15f)
            .apply { setPadding(dp(2), dp(2), 0, dp(2)) },
    )
    // Insertion order is kept, so the ids handed to guardianEinladen follow the order of
    // kern.kinder(), not the order in which boxes were ticked.
    val checks = LinkedHashMap<String, CheckBox>()
    for (kind in kinder) {
        val box = gestalteAuswahl(
            CheckBox(this),
            kind.name.ifBlank { getString(R.string.kind_ohne_namen) },
        )
        // Only the child whose id equals vorausgewaehlt starts ticked; a null value leaves every
        // box unticked.
        box.isChecked = kind.id == vorausgewaehlt
        checks[kind.id] = box
        auswahlKarte.addView(
            auswahlZeile(
                box,
                getString(
                    if (kind.hatProfil) R.string.geraet_gekoppelt
                    else R.string.kein_geraet_gekoppelt,
                ),
            ),
        )
    }
    body.addView(auswahlKarte, mitOben(16))

    body.addView(
        hinweiskarte(getString(R.string.guardian_einladen_verantwortung)), mitOben(12),
    )

    // The empty lambda is replaced below, because the real listener has to reference the button
    // itself to disable it.
    val erzeugen = knopf(getString(R.string.guardian_code_erzeugen)) { }
    // While the request runs, ticking a box does not enable the button again.
    var laeuft = false
    erzeugen.setOnClickListener {
        val gewaehlte = checks.filterValues { it.isChecked }.keys.toList()
        // The button is normally disabled when nothing is ticked, so this early return only guards
        // against a stray click.
        if (gewaehlte.isEmpty()) return@setOnClickListener
        erzeugen.isEnabled = false
        laeuft = true
        // guardianEinladen's own step on the main thread runs before this one.
        imHintergrund { guardianEinladen(this, gewaehlte, erzeugen); imVordergrund { laeuft = false } }
    }
    // Each tick or untick re-evaluates the button, except while a request runs, so that the button
    // cannot be re-enabled in the middle of a request.
    checks.values.forEach { box ->
        box.setOnCheckedChangeListener { _, _ -> if (!laeuft) pruefeAuswahl(erzeugen, checks) }
    }
    // Sets the initial state: the button is enabled only if vorausgewaehlt matched a child.
    pruefeAuswahl(erzeugen, checks)

    return unterseite(
        getString(R.string.guardian_einladen), body,
        unten = knopfSpalte(erzeugen, knopf(getString(R.string.abbrechen), Art.UMRISS) { oeffneTab(Tab.Kinder) }),
    )
}

/**
 * Enabled as soon as at least one box is ticked; for example, three boxes with none ticked leave
 * the button disabled.
 */
private fun pruefeAuswahl(erzeugen: Button, checks: Map<String, CheckBox>) {
    erzeugen.isEnabled = checks.values.any { it.isChecked }
}

/** Zeigt eine erzeugte Einladung als QR-Code und bietet an, sie als Text zu teilen. */
fun MainActivity.einladungAnsicht(einladung: Einladung): View {
    val body = spalte()
    // The QR code encodes Einladungen.qrInhalt, while the card shows the code formatted by
    // Regeln.guardiancodeAnzeige.
    val qr = qrCodeBild(Einladungen.qrInhalt(einladung))
    body.addView(
        codeKarte(qr, Regeln.guardiancodeAnzeige(einladung.code), getString(R.string.einladung_qr_hinweis)),
    )

    val kinderKarte = abschnittsKarte(getString(R.string.einladung_fuer))
    for (kind in einladung.children) kinderKarte.zeile(kind.name)
    body.addView(mitAbstand(kinderKarte.karte))

    val teilen = knopf(getString(R.string.einladung_teilen)) {
        // A plain-text ACTION_SEND wrapped in a chooser, so the user picks the target app each
        // time.
        val senden = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, Einladungen.teiltext(einladung))
        }
        startActivity(Intent.createChooser(senden, getString(R.string.einladung_teilen)))
    }
    val fertig = knopf(getString(R.string.fertig), Art.UMRISS) { oeffneTab(Tab.Kinder) }
    // Creator and expiry are joined with " · " into a single subtitle line.
    val meta = listOf(
        getString(R.string.einladung_von, einladung.creatorDisplayName),
        getString(R.string.einladung_gueltig_bis, gueltig(einladung.expiresAt)),
    ).joinToString(" · ")
    return unterseite(
        getString(R.string.guardian_einladung), body,
        untertitel = meta,
        unten = knopfSpalte(teilen, fertig),
    )
}


// === Offene Codes ===

/** Listet die offenen Guardiancodes zu den eigenen Kindern und erlaubt, sie zurückzuziehen. */
fun MainActivity.offeneCodesAnsicht(): View {
    val inhalt = spalte()
    val liste = spalte().also { inhalt.addView(it) }
    // A loading placeholder that removeAllViews clears once the answer arrives.
    liste.addView(untertitel(getString(R.string.wird_geladen)))
    // Filled only on the main thread after loading, and read by the ticker on the same thread;
    // before the answer arrives the ticker simply finds it empty.
    val eintraege = mutableListOf<Eintrag>()

    /**
     * Markiert abgelaufene Codes jede Sekunde lokal als abgelaufen; die Liste selbst wird dabei
     * nicht neu geladen.
     */
    val takt = Handler(Looper.getMainLooper())
    val ansicht = unterseite(
        getString(R.string.offene_codes), inhalt,
        unten = breit(knopf(getString(R.string.zurueck), Art.UMRISS) { oeffneTab(Tab.Kinder) }),
    )
    takt.postDelayed(object : Runnable {
        override fun run() {
            val nun = System.currentTimeMillis()
            for (e in eintraege) {
                // Checking isEnabled makes each entry be marked only once; without it, the expired
                // text would be wrapped again every second.
                if (nun >= e.expiresAt && e.zurueckziehen.isEnabled) {
                    // Abgelaufen: Zurückziehen sperren und die Zeile kennzeichnen.
                    e.zurueckziehen.isEnabled = false
                    e.zeile.text = getString(R.string.offene_codes_abgelaufen, e.zeile.text)
                }
            }
            // Reschedules itself indefinitely; only the detach listener below stops it.
            takt.postDelayed(this, TAKT_MS)
        }
    }, TAKT_MS)
    ansicht.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) = Unit
        override fun onViewDetachedFromWindow(v: View) {
            // Passing null removes every pending runnable of this Handler, which ends the ticker
            // chain.
            takt.removeCallbacksAndMessages(null)
        }
    })

    imHintergrund {
        val antwort = kern.offeneGuardiancodes()
        imVordergrund {
            // If the user has already left the screen, the answer is dropped instead of being
            // drawn into a detached view.
            if (!ansicht.isAttachedToWindow) return@imVordergrund
            liste.removeAllViews()
            when (antwort) {
                Handlung.KeineVerbindung ->
                    liste.addView(fehlertext(getString(R.string.keine_verbindung)))

                is Handlung.Erledigt -> {
                    val codes = antwort.wert
                    if (codes.isEmpty()) {
                        liste.addView(
                            leerzustand(
                                R.drawable.symbol_qr_code_2, getString(R.string.offene_codes_leer),
                            ),
                        )
                    }
                    for ((idx, offen) in codes.withIndex()) {
                        // Unknown ids and blank names are dropped; if nothing remains, the
                        // placeholder name is used instead.
                        val namen = offen.eigeneKinder
                            .mapNotNull { kern.kind(it)?.name }
                            .filter { it.isNotBlank() }
                            .joinToString(", ")
                            .ifBlank { getString(R.string.kind_ohne_namen) }
                        val inhalt = buildString {
                            append(namen)
                            // Children that are not the user's own are only counted and appended,
                            // never named.
                            if (offen.fremdeKinderAnzahl > 0) {
                                append(getString(R.string.offene_codes_weitere, offen.fremdeKinderAnzahl))
                            }
                        }
                        val meta = buildString {
                            append(getString(R.string.einladung_gueltig_bis, gueltig(offen.expiresAt)))
                            // Codes created by another guardian get an extra marker after the
                            // expiry.
                            if (!offen.vonMirErzeugt) {
                                append(" · ").append(getString(R.string.offene_codes_fremd))
                            }
                        }
                        val metaText = metazeile(meta)
                        val ziehenButton = knopf(
                            getString(R.string.code_zurueckziehen),
                            Art.WARNUNG_KLEIN,
                        ) { imHintergrund { codeZurueckziehen(this, offen) } }
                        liste.addView(
                            offeneCodeKarte(inhalt, metaText, ziehenButton),
                            mitOben(if (idx == 0) 0 else 10),
                        )
                        // Records the expiry, meta line and button that the ticker needs to mark
                        // this code as expired.
                        eintraege.add(Eintrag(offen.expiresAt, metaText, ziehenButton))
                    }
                }

                is Handlung.Abgelehnt -> liste.addView(fehlertext(antwort.meldung))
            }
        }
    }
    return ansicht
}

fun MainActivity.offeneCodeKarte(titel: String, zeile: View, zurueckziehen: View, unter: View? = null): View {
    val karte = karte(polster = 14)
    // The this. qualifier is needed because the parameter zeile shadows the helper of the same
    // name.
    val reihe = this.zeile()
    reihe.addView(
        spalte().apply {
            addView(kartentitel(titel, groesse = 16f))
            addView(lose(zeile), mitOben(2))
        },
        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f),
    )
    reihe.addView(
        lose(zurueckziehen),
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            .apply { marginStart = dp(10) },
    )
    karte.addView(reihe)
    if (unter != null) {
        // The optional extra view goes under the whole row, not under the text column.
        karte.addView(lose(unter), mitOben(10))
    }
    return karte
}

// === Einlösen ===

/**
 * Zeigt einen noch offenen Einlösevorgang wieder an, sofern seine Phase bekannt ist; sonst die
 * Eingabe für einen Guardiancode.
 */
fun MainActivity.codeEinloesenAnsicht(): View {
    val vorgang = kern.offeneEinloesung()
    // An existing redemption is resumed unless its phase is Unklar; in that case, or with no
    // redemption, the code input is shown instead.
    if (vorgang != null && vorgang.phase != EinloesePhase.Unklar) return einloesungAnsicht()

    val eingabe = eingabe(getString(R.string.guardiancode), code = true)
    val fehler = fehlertext()
    // Erst bei einem Fehler sichtbar.
    fehler.visibility = View.GONE
    return codeEinloesenSeite(
        getString(R.string.code_einloesen),
        getString(R.string.code_einloesen_erklaerung),
        getString(R.string.guardiancode),
        eingabe,
        fehler,
        getString(R.string.pruefen),
        pruefen = { pruefe(fehler, eingabe.text.toString()) },
        scannen = { scanne(getString(R.string.qr_hinweis)) { pruefe(fehler, it) } },
        zurueckText = getString(R.string.zurueck),
        zurueck = { oeffneTab(Tab.Kinder) },
    )
}

private fun MainActivity.pruefe(fehler: TextView, eingabe: String) {
    imHintergrund {
        val gepr = kern.einladungPruefen(eingabe)
        imVordergrund {
            when (gepr) {
                is Handlung.Erledigt ->
                    zeige(annahmeAnsicht(gepr.wert, Einladungen.lies(eingabe)), Tab.Kinder)
                is Handlung.Abgelehnt ->
                    zeigeFehler(fehler, gepr.meldung)
                Handlung.KeineVerbindung ->
                    zeigeFehler(fehler, getString(R.string.keine_verbindung))
            }
        }
    }
}

/** Zeigt eine geprüfte Einladung zur Annahme an und sperrt sie, sobald sie abgelaufen ist. */
fun MainActivity.annahmeAnsicht(
    geprueft: GuardKern.GepruefteEinladung,
    paket: Einladung?,
): View {
    val body = spalte()

    // With unknown names, only the count of children is shown, for example two children produce
    // one hint with the number 2.
    if (geprueft.namenBekannt) {
        val kinderKarte = abschnittsKarte(getString(R.string.einladung_fuer))
        for (kind in geprueft.kinder) kinderKarte.zeile(kind.name)
        body.addView(kinderKarte.karte)
    } else {
        // Namen unbekannt: nur die Anzahl der Kinder zeigen, mit Hinweis.
        body.addView(
            hinweiskarte(
                getString(R.string.einladung_ohne_namen, geprueft.kinder.size),
                getString(R.string.einladung_namen_extern),
            ),
        )
    }

    // Shown only when the user already holds responsibility for some of the children.
    if (geprueft.bereitsZustaendigFuer.isNotEmpty()) {
        body.addView(
            untertitel(
                getString(R.string.einladung_bereits_zustaendig, geprueft.bereitsZustaendigFuer.size),
            ),
            mitOben(8),
        )
    }

    val bedeutung = karte(polster = 14)
    bedeutung.addView(kartentitel(getString(R.string.einladung_bedeutung), groesse = 15f))
    bedeutung.addView(
        fliesstext(getString(R.string.einladung_bedeutung_text), groesse = 14.5f),
        mitOben(4),
    )
    body.addView(bedeutung, mitOben(12))

    // The placeholder listener is replaced below, once laeuft exists.
    val annehmen = knopf(getString(R.string.annehmen)) { }
    // Stays hidden until sperre fills it in and makes it visible.
    val hinweis = fehlertext().also { it.visibility = View.GONE }
    body.addView(hinweis, mitOben(10))

    val takt = Handler(Looper.getMainLooper())
    // Set on the main thread when accepting starts and cleared on the main thread after
    // einladungAnnehmen has its answer. While it is true, the periodic query is skipped but the count keeps growing, so the
    // next query runs on the first tick after the accept finishes.
    var laeuft = false
    // A local shortcut that binds the button, hint and handler for the timer.
    fun sperre(text: String) = annahmeAnsichtSperre(annehmen, hinweis, takt, text)

    annehmen.setOnClickListener {
        annehmen.isEnabled = false
        laeuft = true
        // The callback that resets laeuft is handed to einladungAnnehmen together with the button.
        imHintergrund { einladungAnnehmen(this, geprueft, paket, { laeuft = false }, annehmen) }
    }

    val ansicht = unterseite(
        getString(R.string.guardian_einladung), body,
        untertitel = listOfNotNull(
            if (geprueft.namenBekannt) getString(R.string.einladung_von, geprueft.creatorDisplayName ?: "") else null,
            getString(R.string.einladung_gueltig_bis, gueltig(geprueft.expiresAt)),
        ).joinToString(" · "),
        unten = knopfSpalte(annehmen, knopf(getString(R.string.abbrechen), Art.UMRISS) { oeffneTab(Tab.Kinder) }),
    )

    // Sperrt nach Ablauf; fragt sonst alle NACHFRAGE_MS nach, solange keine Annahme läuft.
    takt.postDelayed(object : Runnable {
        // The counter lives in the runnable, so it survives each repost of the same object.
        private var seitLetzterNachfrage = 0L

        override fun run() {
            // Expiry is checked first on every tick; after sperre the return skips the repost, so
            // the chain stops.
            if (System.currentTimeMillis() >= geprueft.expiresAt) {
                sperre(getString(R.string.einladung_abgelaufen))
                return
            }
            seitLetzterNachfrage += TAKT_MS
            // Starting from 0, the counter reaches 15000 on the fifteenth tick, so the first query
            // runs about 15 seconds after the screen is built.
            if (seitLetzterNachfrage >= NACHFRAGE_MS && !laeuft) {
                seitLetzterNachfrage = 0
                // The view, button, hint and handler are handed over so the background check can
                // lock the screen itself.
                imHintergrund { sperreNachPruefung(this@annahmeAnsicht, geprueft, ansicht, annehmen, hinweis, takt) }
            }
            takt.postDelayed(this, TAKT_MS)
        }
    }, TAKT_MS)
    // Leaving the screen stops both the expiry check and the periodic queries.
    ansicht.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) = Unit
        override fun onViewDetachedFromWindow(v: View) {
            takt.removeCallbacksAndMessages(null)
        }
    })
    return ansicht
}

fun MainActivity.einloesungAnsicht(): View {
    val inhalt = spalte()
    val aktion = spalte()
    val takt = Handler(Looper.getMainLooper())

    // Draws the current state once immediately, so the screen is not empty for the first two
    // seconds.
    einloesungAnsichtZeigeStand(inhalt, aktion)
    val ansicht = unterseite(getString(R.string.einloesung_titel), inhalt, unten = aktion)
    val verfolge = object : Runnable {
        override fun run() {
            // Once the view is detached the runnable returns without reposting, which ends polling
            // without needing a detach listener.
            if (!ansicht.isAttachedToWindow) return
            // The phase is read on the main thread and handed to the background update.
            val phase = kern.offeneEinloesung()?.phase
            imHintergrund { einloesungAktualisieren(this@einloesungAnsicht, ansicht, phase, inhalt, aktion) }
            // Reposted every two seconds, whatever the background update does.
            takt.postDelayed(this, 2_000)
        }
    }
    takt.postDelayed(verfolge, 2_000)
    return ansicht
}

/** Zeigt den Stand der offenen Einlösung in [inhalt] und die passenden Knöpfe in [aktion]. */
internal fun MainActivity.einloesungAnsichtZeigeStand(inhalt: LinearLayout, aktion: LinearLayout) {
    // A local factory for the done button, which finishes the redemption and then opens the given
    // tab.
    fun abschliessen(tab: Tab) = knopf(getString(R.string.fertig)) {
        imHintergrund { einloesungAbschliessen(this, tab) }
    }

    val aktueller = kern.offeneEinloesung()
    // Both containers are cleared first, so that repeated calls replace the state instead of
    // appending to it.
    inhalt.removeAllViews()
    aktion.removeAllViews()
    // Branches are checked in order; any phase not listed below falls through to the in-progress
    // card.
    when {
        aktueller == null -> {
            inhalt.addView(untertitel(getString(R.string.einloesung_kein_vorgang)))
            aktion.addView(
                breit(knopf(getString(R.string.zurueck), Art.UMRISS) { oeffneTab(Tab.Kinder) }),
            )
        }
        aktueller.phase == EinloesePhase.Unklar -> {
            val fehler = karte(polster = 14)
            fehler.addView(fehlertext(getString(R.string.einloesung_unklar)))
            inhalt.addView(fehler)
            aktion.addView(breit(abschliessen(Tab.Kinder)))
        }
        aktueller.phase == EinloesePhase.Abgewiesen -> {
            val fehler = karte(polster = 14)
            fehler.addView(fehlertext(getString(R.string.einloesung_abgewiesen)))
            // Maps the server's reason string to text; null or any unknown value shows the generic
            // invalid reason.
            val grund = when (aktueller.abweisungsgrund) {
                "CodeExpired" -> R.string.einloesung_grund_abgelaufen
                "CodeRevoked" -> R.string.einloesung_grund_zurueckgezogen
                "CodeDeleted" -> R.string.einloesung_grund_geloescht
                else -> R.string.einloesung_grund_ungueltig
            }
            fehler.addView(fliesstext(getString(grund), groesse = 14.5f), mitOben(4))
            inhalt.addView(fehler)
            aktion.addView(breit(abschliessen(Tab.Kinder)))
        }
        aktueller.phase == EinloesePhase.Abgeschlossen -> {
            val ergebnis = aktueller.ergebnis
            val zeilen = mutableListOf<Pair<String, Boolean>>()
            // A null result produces no rows. New children are flagged true and existing ones
            // false; for example, one new and two existing children give three rows, and only the
            // first is true.
            ergebnis?.neueKinder.orEmpty().forEach { id ->
                val name = kern.kind(id)?.name
                    ?.takeIf(String::isNotBlank)
                    ?: getString(R.string.kind_ohne_namen)
                zeilen.add(getString(R.string.einloesung_neu, name) to true)
            }
            ergebnis?.bestehendeKinder.orEmpty().forEach { id ->
                val name = kern.kind(id)?.name
                    ?.takeIf(String::isNotBlank)
                    ?: getString(R.string.kind_ohne_namen)
                zeilen.add(getString(R.string.einloesung_bestehend, name) to false)
            }
            val karte = erfolgsKarte(getString(R.string.einloesung_erfolg), zeilen)
            inhalt.addView(karte)
            // Success leads to the chats tab, while every other outcome returns to the children
            // tab.
            aktion.addView(breit(abschliessen(Tab.Chats)))
        }
        else -> {
            inhalt.addView(
                uebertragenKarte(
                    getString(R.string.einloesung_vorbereitung),
                    getString(R.string.einloesung_vorbereitung_hinweis),
                ),
            )
            aktion.addView(
                breit(
                    knopf(getString(R.string.einloesung_pruefen), Art.UMRISS) {
                        // A manual check that continues the state update in the background.
                        imHintergrund { einloesungZeigeStandFortsetzen(this, inhalt, aktion) }
                    },
                ),
            )
        }
    }
}

/** Sperrt die Annahme mit [text] und beendet das Nachfragen. */
internal fun annahmeAnsichtSperre(annehmen: Button, hinweis: TextView, takt: Handler, text: String) {
    // The button is disabled and the hint shown before the handler is cleared, so the screen stays
    // locked even when no tick follows.
    annehmen.isEnabled = false
    hinweis.text = text
    hinweis.visibility = View.VISIBLE
    // Removes every pending tick of this handler; when called from inside the runnable, the
    // caller's return also prevents a repost.
    takt.removeCallbacksAndMessages(null)
}
