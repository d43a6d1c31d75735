/*
 * Builds three screens around contact codes: the list of a child's open codes with sharing and
 * withdrawing, a screen to enter or scan someone else's code, and the checked offer where the user
 * picks their own children to connect or declines. Entering a code calls
 * kern.kontaktangebotPruefen, and a successful check opens kontaktangebotAnsicht with the result.
 * Every kern call runs inside imHintergrund, and its Handlung is handled inside imVordergrund
 * through a when over Erledigt, Abgelehnt and KeineVerbindung. Action buttons are disabled while
 * their request runs and enabled again once any result arrives.
 */
package de.garvadex.guard

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import de.garvadex.core.Handlung
import de.garvadex.core.daten.GeprueftesKontaktangebot
import de.garvadex.core.daten.OffenerKontaktcode
import de.garvadex.core.protokoll.Kontaktcodes
import java.text.DateFormat
import java.util.Date

/**
 * Offene Kontaktcodes eines Kindes ansehen und zurückziehen, fremde Kontaktcodes einlösen.
 */
internal fun MainActivity.offeneKontaktcodesAnsicht(kindId: String): View {
    // An unknown child id returns the child list instead of this screen.
    val kind = kern.kind(kindId) ?: return kinderliste()
    val kindName = kind.name.ifBlank { getString(R.string.kind_ohne_namen) }
    val fmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
    // The screen is returned at once showing only a loading subtitle, and the background result
    // later replaces that content in place.
    val inhalt = spalte().apply { addView(untertitel(getString(R.string.wird_geladen))) }
    imHintergrund {
        val handlung = kern.offeneKontaktcodes(kindId)
        imVordergrund {
            // Both failure branches clear the loading subtitle themselves, and the success branch
            // leaves the clearing to fuelleOffeneKontaktcodes.
            when (handlung) {
                is Handlung.Erledigt ->
                    fuelleOffeneKontaktcodes(inhalt, fmt, kindName, kindId, handlung.wert)
                is Handlung.Abgelehnt -> {
                    inhalt.removeAllViews()
                    inhalt.addView(fehlertext(handlung.meldung))
                }
                Handlung.KeineVerbindung -> {
                    inhalt.removeAllViews()
                    inhalt.addView(fehlertext(getString(R.string.keine_verbindung)))
                }
            }
        }
    }
    return unterseite(
        getString(R.string.kontaktcode_offene_titel, kindName),
        inhalt,
        unten = breit(knopf(getString(R.string.zurueck), Art.UMRISS) {
            // Back leads to the child's screen opened at its contacts section, not to the list of
            // children.
            zeige(kindAnsicht(kindId, Abschnitt.Kontakte), Tab.Kinder)
        }),
    )
}

/**
 * Replaces the whole content with one card per open code, or with an empty-state graphic when
 * there are no codes.
 */
private fun MainActivity.fuelleOffeneKontaktcodes(
    inhalt: LinearLayout,
    fmt: DateFormat,
    kindName: String,
    kindId: String,
    codes: List<OffenerKontaktcode>,
) {
    inhalt.removeAllViews()
    if (codes.isEmpty()) {
        inhalt.addView(leerzustand(R.drawable.symbol_qr_code_2, getString(R.string.kontaktcode_offene_leer)))
        return
    }
    // The index only sets spacing: with three codes the cards get top margins of 0, 10 and 10.
    codes.forEachIndexed { i, code ->
        val von = if (code.creatorDisplayName.isBlank()) {
            getString(R.string.kontaktcode_von_unbekannt)
        } else {
            getString(R.string.kontaktcode_von, code.creatorDisplayName)
        }
        val gueltig = metazeile(getString(R.string.kontaktcode_gueltig_bis, fmt.format(Date(code.expiresAt))))
        // A null code value shows only a hint that the code is visible to its issuer, with no
        // share button. Otherwise the formatted code is shown with a share action.
        val anzeige: View = when (val offen = code.code) {
            null -> untertitel(getString(R.string.kontaktcode_nur_beim_aussteller))
            else -> spalte().apply {
                addView(codetext(Kontaktcodes.anzeige(offen), groesse = 20f))
                addView(
                    breit(knopf(getString(R.string.kontaktcode_teilen), Art.UMRISS) {
                        // Sharing sends plain text from Kontaktcodes.teiltext through the system
                        // chooser, so the user picks the target app.
                        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, Kontaktcodes.teiltext(offen, kindName, null))
                        }, getString(R.string.kontaktcode_teilen)))
                    }),
                    mitOben(8),
                )
            }
        }
        // The button is created with an empty action and gets its listener afterwards, because the
        // listener has to refer to the button itself.
        val zurueckziehen = knopf(getString(R.string.kontaktcode_zurueckziehen), Art.WARNUNG_KLEIN) {}
        zurueckziehen.setOnClickListener {
            // Disabling prevents a second withdraw of the same code while the first request is
            // still running.
            zurueckziehen.isEnabled = false
            imHintergrund {
                val handlung = kern.kontaktcodeZurueckziehen(code)
                imVordergrund {
                    zurueckziehen.isEnabled = true
                    when (handlung) {
                        is Handlung.Erledigt -> {
                            melde(getString(R.string.kontaktcode_zurueckgezogen))
                            // On success the whole screen is rebuilt through
                            // offeneKontaktcodesAnsicht, which loads the list again without the
                            // withdrawn code.
                            zeige(offeneKontaktcodesAnsicht(kindId), Tab.Kinder)
                        }
                        is Handlung.Abgelehnt -> melde(handlung.meldung)
                        Handlung.KeineVerbindung -> melde(getString(R.string.keine_verbindung))
                    }
                }
            }
        }
        inhalt.addView(
            offeneCodeKarte(von, gueltig, zurueckziehen, anzeige),
            mitOben(if (i == 0) 0 else 10),
        )
    }
}

/** Fremden Kontaktcode per Eingabe oder QR-Scan prüfen; bei Erfolg folgt das Angebots-Formular. */
internal fun MainActivity.kontaktcodeEinloesenAnsicht(): View {
    val eingabe = eingabe(getString(R.string.kontaktcode_einloesen))
    val fehler = fehlertext().apply { visibility = View.GONE }
    // One path for both typed and scanned input: the scanner callback passes its code straight
    // into this function.
    fun einloesen(code: String) {
        imHintergrund {
            val handlung = kern.kontaktangebotPruefen(code)
            imVordergrund {
                when (handlung) {
                    is Handlung.Erledigt -> zeige(kontaktangebotAnsicht(handlung.wert), Tab.Kinder)
                    is Handlung.Abgelehnt -> zeigeFehler(fehler, handlung.meldung)
                    Handlung.KeineVerbindung -> zeigeFehler(fehler, getString(R.string.keine_verbindung))
                }
            }
        }
    }
    return codeEinloesenSeite(
        titel = getString(R.string.kontaktcode_einloesen),
        erklaerung = getString(R.string.kontaktcode_einloesen_erklaerung),
        feldUeberschrift = getString(R.string.feed_codeart_contact),
        feld = eingabe,
        fehler = fehler,
        pruefenText = getString(R.string.pruefen),
        pruefen = { einloesen(eingabe.text.toString()) },
        scannen = { scanne(getString(R.string.qr_hinweis), ::einloesen) },
        zurueckText = getString(R.string.zurueck),
        zurueck = { oeffneTab(Tab.Kinder) },
    )
}

/**
 * Ein geprüfter Kontaktcode: das Kind, der Begleittext und die Kinder des Nutzers zum Ankreuzen,
 * für die die Verbindung entstehen soll; Kinder ohne Gerät lassen sich nicht wählen.
 */
internal fun MainActivity.kontaktangebotAnsicht(angebot: GeprueftesKontaktangebot): View {
    val inhalt = spalte()
    val gueltigBis = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(angebot.expiresAt))
    val grafik = buchstabenFeld(angebot.childName, angebot.childAccountId)
    inhalt.addView(listenKarte(grafik, getString(R.string.kontaktcode_angebot_kind, angebot.childName), null))
    angebot.accompanyingText?.let { inhalt.addView(hinweiskarte(it), mitOben(10)) }
    val aktionen = mutableListOf<View>()
    // For the user's own child only a hint is shown, with no connect or decline buttons, so back
    // is the only action.
    if (angebot.eigenesKind) {
        inhalt.addView(hinweiskarte(getString(R.string.kontaktcode_eigenes_kind)), mitOben(10))
    } else {
        val kinderBoxen = mutableMapOf<String, CheckBox>()
        // The offered child is matched by id and left out, so it can never be chosen as its own
        // contact.
        val kandidaten = kern.kinder().filter { it.id != angebot.childAccountId }
        if (kandidaten.isEmpty()) {
            inhalt.addView(hinweiskarte(getString(R.string.kontaktcode_keine_kinder)), mitOben(12))
        } else {
            val oben = karte(12)
            oben.addView(kartentitel(getString(R.string.kontaktcode_kinder), groesse = 15f).apply {
                setPadding(dp(2), dp(2), 0, dp(2))
            })
            for (kind in kandidaten) {
                val box = gestalteAuswahl(CheckBox(this), kind.name.ifBlank { getString(R.string.kind_ohne_namen) })
                // Children without a profile still get a box and a map entry, but the box is
                // disabled so the user cannot tick it.
                box.isEnabled = kind.hatProfil
                kinderBoxen[kind.id] = box
                // Only children without a profile get the extra "no device" line under their box.
                oben.addView(auswahlZeile(box, if (!kind.hatProfil) getString(R.string.kontaktcode_kind_ohne_geraet) else null))
            }
            inhalt.addView(oben, mitOben(12))
        }
        // With no candidates the map stays empty, so pruefeAuswahl keeps this button disabled.
        val verbinden = knopf(getString(R.string.kontaktcode_verbinden)) {}
        // While the request runs, ticking a box does not enable the button again.
        var laeuft = false
        verbinden.setOnClickListener {
            // Collects the ids of ticked boxes, e.g. {a: ticked, b: not ticked} gives [a].
            val gewaehlte = kinderBoxen.filterValues { it.isChecked }.keys.toList()
            if (gewaehlte.isEmpty()) return@setOnClickListener
            verbinden.isEnabled = false
            laeuft = true
            imHintergrund {
                val handlung = kern.kontaktangebotEinloesen(angebot, gewaehlte)
                imVordergrund {
                    laeuft = false
                    // After any result the button is enabled whatever the current selection is.
                    verbinden.isEnabled = true
                    when (handlung) {
                        is Handlung.Erledigt -> {
                            melde(getString(R.string.kontaktcode_verbunden))
                            oeffneTab(Tab.Kinder)
                        }
                        is Handlung.Abgelehnt -> melde(handlung.meldung)
                        Handlung.KeineVerbindung -> melde(getString(R.string.keine_verbindung))
                    }
                }
            }
        }
        aktionen.add(verbinden)
        for (box in kinderBoxen.values) {
            // While laeuft is true, tick changes do not recompute the button state, so it stays
            // disabled until the request returns.
            box.setOnCheckedChangeListener { _, _ -> if (!laeuft) pruefeAuswahl(verbinden, kinderBoxen) }
        }
        // Sets the starting state; no box is ticked yet, so the button starts disabled.
        pruefeAuswahl(verbinden, kinderBoxen)
        // As with withdrawing, the empty action is replaced right away by a listener that refers
        // to the button itself.
        val ablehnen = knopf(getString(R.string.kontaktcode_ablehnen), Art.WARNUNG_UMRISS) {}
        ablehnen.setOnClickListener {
            ablehnen.isEnabled = false
            imHintergrund {
                val handlung = kern.kontaktcodeAblehnen(angebot)
                imVordergrund {
                    ablehnen.isEnabled = true
                    when (handlung) {
                        is Handlung.Erledigt -> {
                            melde(getString(R.string.kontaktcode_abgelehnt))
                            oeffneTab(Tab.Kinder)
                        }
                        is Handlung.Abgelehnt -> melde(handlung.meldung)
                        Handlung.KeineVerbindung -> melde(getString(R.string.keine_verbindung))
                    }
                }
            }
        }
        aktionen.add(ablehnen)
    }
    // Back is always added last, so it sits below any connect and decline buttons.
    aktionen.add(knopf(getString(R.string.zurueck), Art.UMRISS) { oeffneTab(Tab.Kinder) })
    return unterseite(
        getString(R.string.kontaktcode_angebot),
        inhalt,
        untertitel = getString(R.string.kontaktcode_angebot_von, angebot.creatorDisplayName) +
            " · " + getString(R.string.kontaktcode_gueltig_bis, gueltigBis),
        unten = knopfSpalte(*aktionen.toTypedArray()),
    )
}

/**
 * Enables the button only when at least one box is ticked; an empty map always gives disabled.
 */
private fun pruefeAuswahl(verbinden: Button, kinderBoxen: Map<String, CheckBox>) {
    verbinden.isEnabled = kinderBoxen.values.any { it.isChecked }
}
