/*
 * Builds a child profile's contacts section and the two pages it leads to: connecting this child
 * with another child of the account, and confirming that a connected contact is separated. The
 * section first fills its child list from kern.kinderkontakte. If the child has a profile, it then
 * calls kontakteAktualisieren inside imHintergrund and refills the same list inside imVordergrund.
 * Both action pages use the same sequence: disable the send button, call kern in the background,
 * re-enable the button in the foreground, report the Handlung outcome and, on success, return to
 * the child view at Abschnitt.Kontakte.
 */
package de.garvadex.guard

import android.view.View
import android.widget.LinearLayout
import android.widget.RadioButton
import de.garvadex.core.Handlung
import de.garvadex.core.daten.Child
import de.garvadex.core.daten.Kinderkontakt
import de.garvadex.core.daten.Regeln

/** Der Abschnitt „Vertrauensleute und Kontakte" in einem Kinderprofil. */
internal fun MainActivity.kontakteAbschnitt(inhalt: LinearLayout, kind: Child) {
    val karte = abschnittsKarte(null)
    // Vertrauensleute als namentliche Zeilen.
    for (g in kind.aktiveGuardians) {
        // A guardian with a blank display name is labelled with the generic guardian string. That
        // fallback is also what buchstabenFeld receives.
        val name = g.displayName.ifBlank { getString(R.string.guardian) }
        karte.zeile(getString(R.string.kontakt_guardian, name), buchstabenFeld(name, g.identityId, 34))
    }
    // Verbundene Kinder: zunächst aus dem vorhandenen Bestand, damit die Ansicht sofort vollständig dasteht.
    val kinderliste = spalte()
    karte.dazu(kinderliste)
    val verbunden = kern.kinderkontakte(kind.id)
    // mitLinie is true only when guardian rows were added above, so a divider separates the two
    // groups.
    fuelleKinderkontakte(kinderliste, kind, verbunden, mitLinie = kind.aktiveGuardians.isNotEmpty())
    inhalt.addView(karte.karte)

    if (kind.hatProfil) {
        // Den Bestand im Hintergrund aktualisieren und die Liste still neu befüllen,
        // solange sie noch angezeigt wird.
        imHintergrund {
            val aktualisiert = kern.kontakteAktualisieren(kind.id)
            imVordergrund {
                // A refresh that is not Erledigt leaves the initial rows in place. The attachment
                // check skips the refill when the section has been navigated away from before kern
                // returned.
                if (aktualisiert is Handlung.Erledigt && kinderliste.isAttachedToWindow) {
                    fuelleKinderkontakte(kinderliste, kind, aktualisiert.wert, kind.aktiveGuardians.isNotEmpty())
                }
            }
        }
    }

    // Kontaktcodes ausstellen und Kinder verbinden geht nur mit einem Profil auf dem Gerät.
    val anzeigen = knopf(getString(R.string.kontaktcode_ausstellen), Art.UMRISS) {
        zeige(kontaktcodeAusstellenAnsicht(kind.id), Tab.Kinder)
    }
    val verbinden = knopf(getString(R.string.kinder_verbinden), Art.UMRISS) {
        zeige(kinderVerbindenAnsicht(kind.id), Tab.Kinder)
    }
    // Without a profile, both buttons are still shown but disabled. The open-codes button is not
    // created at all, and null is passed to knopfSpalte in its place.
    anzeigen.isEnabled = kind.hatProfil
    verbinden.isEnabled = kind.hatProfil
    val offene = if (kind.hatProfil) {
        knopf(getString(R.string.kontaktcode_offene), Art.UMRISS) {
            zeige(offeneKontaktcodesAnsicht(kind.id), Tab.Kinder)
        }
    } else {
        null
    }
    inhalt.addView(knopfSpalte(anzeigen, offene, verbinden), mitOben(12))
    if (!kind.hatProfil) {
        inhalt.addView(untertitel(getString(R.string.kontaktcode_ohne_geraet)), mitOben(6))
    }
    // Vertrauensleute werden ausdrücklich eingeladen.
    inhalt.addView(
        breit(knopf(getString(R.string.guardian_einladen), Art.UMRISS) {
            zeige(guardianEinladenAnsicht(kind.id), Tab.Kinder)
        }),
        mitOben(8),
    )
}

/** Befüllt die Liste der erfolgreich verbundenen Kinder (Teil des Abschnitts). */
private fun MainActivity.fuelleKinderkontakte(
    liste: LinearLayout,
    kind: Child,
    kontakte: List<Kinderkontakt>,
    mitLinie: Boolean,
) {
    // The list is cleared first because this runs twice for the same list, once initially and once
    // after the refresh. Without clearing, rows would be duplicated.
    liste.removeAllViews()
    // The Abschnittskarte wraps the existing list, so zeile appends rows directly into that list.
    val abschnittskarte = Abschnittskarte(liste, this)
    // Nur verbundene Kontakte werden angezeigt.
    val verbundene = kontakte.filter { it.verbunden }
    // When there are no connected entries, the section shows the divider (if guardians precede)
    // and a placeholder subtitle, then stops.
    if (verbundene.isEmpty()) {
        if (mitLinie) liste.addView(linie(2, 2))
        liste.addView(
            untertitel(getString(R.string.kontakte_keine_kinder)).apply {
                setPadding(0, dp(8), 0, dp(4))
            },
        )
        return
    }
    // The divider is added only before the first row and only when guardian rows precede it.
    verbundene.forEachIndexed { index, k ->
        if (index == 0 && mitLinie) liste.addView(linie(2, 2))
        // Fehlt der Name der Gegenseite, steht ein Platzhalter da.
        val name = k.peerName.ifBlank { getString(R.string.kontakt_name_fehlt) }
        abschnittskarte.zeile(
            getString(R.string.kontakt_kind, name),
            buchstabenFeld(name, k.peerChildId, 34),
            knopf(getString(R.string.kontakt_trennen), Art.WARNUNG_KLEIN) {
                // The contactId of this row is passed on, and the confirmation page looks the
                // contact up again by that id.
                zeige(kontaktTrennenAnsicht(kind.id, k.contactId), Tab.Kinder)
            },
        )
    }
}

/**
 * „Kinder verbinden": unter den anderen Kindern des Kontos eines wählen und mit diesem
 * Kind verbinden. Ohne ein wählbares Kind mit Profil erscheint ein Hinweis.
 */
fun MainActivity.kinderVerbindenAnsicht(kindId: String): View {
    // An unknown child id falls back to the child list instead of building the page.
    val kind = kern.kind(kindId)
        ?: return kinderliste()
    val inhalt = spalte().apply {
        addView(fliesstext(getString(R.string.kinder_verbinden_erklaerung, kind.name)))
    }
    // Alle anderen Kinder des Kontos.
    val kandidaten = kern.kinder().filter { it.id != kindId }
    // Maps each radio button to the other child's id. The buttons live in separate rows and not in
    // a common group, so exclusivity is enforced by hand in the listener.
    val auswahl = mutableMapOf<RadioButton, String>()
    // The send button starts with an empty handler and disabled. Its real handler is set further
    // down, after all radio buttons exist in auswahl.
    val senden = knopf(getString(R.string.kontaktcode_verbinden)) {}.apply { isEnabled = false }
    if (kandidaten.isNotEmpty()) {
        val block = karte(12)
        kandidaten.forEachIndexed { index, andere ->
            val punkt = gestalteAuswahl(
                RadioButton(this),
                andere.name.ifBlank { getString(R.string.kind_ohne_namen) },
            ).apply {
                // Das Gegenstück braucht ein Profil, sonst lässt sich nichts verbinden.
                isEnabled = andere.hatProfil
                auswahl[this] = andere.id
                setOnCheckedChangeListener { gewaehlt, an ->
                    if (an) {
                        // Checking one button unchecks every other button. For example, tapping B
                        // while A is checked unchecks A. Send stays enabled because B is checked.
                        auswahl.keys.filterNot { it == gewaehlt }.forEach { it.isChecked = false }
                    }
                    senden.isEnabled = auswahl.keys.any { it.isChecked }
                }
            }
            if (index > 0) block.addView(linie())
            block.addView(
                auswahlZeile(punkt, if (andere.hatProfil) null else getString(R.string.kontaktcode_kind_ohne_geraet)),
            )
        }
        inhalt.addView(block, mitOben(16))
    }
    // The hint appears both when there are no other children and when every other child lacks a
    // profile, since none is then selectable.
    if (kandidaten.none { it.hatProfil }) {
        inhalt.addView(hinweiskarte(getString(R.string.kinder_verbinden_keine)), mitOben(12))
    }
    senden.setOnClickListener {
        // If nothing is checked, the click does nothing.
        val gewaehlt = auswahl.entries.firstOrNull { it.key.isChecked }?.value ?: return@setOnClickListener
        senden.isEnabled = false
        imHintergrund {
            val handlung = kern.kinderVerbinden(kindId, gewaehlt)
            imVordergrund {
                // The button is re-enabled for every outcome, so the user can retry after a
                // rejection or a missing connection.
                senden.isEnabled = true
                when (handlung) {
                    is Handlung.Erledigt -> {
                        melde(getString(R.string.kinder_verbunden))
                        zeige(kindAnsicht(kindId, Abschnitt.Kontakte), Tab.Kinder)
                    }
                    is Handlung.Abgelehnt -> melde(handlung.meldung)
                    Handlung.KeineVerbindung -> melde(getString(R.string.keine_verbindung))
                }
            }
        }
    }
    return unterseite(
        titel = getString(R.string.kinder_verbinden),
        inhalt = inhalt,
        unten = knopfSpalte(senden, knopf(getString(R.string.abbrechen), Art.UMRISS) {
            zeige(kindAnsicht(kindId, Abschnitt.Kontakte), Tab.Kinder)
        }),
    )
}

/** Bestätigungsseite zum Trennen eines Kinderkontakts, mit Mitteilung. */
fun MainActivity.kontaktTrennenAnsicht(kindId: String, contactId: String): View {
    val kind = kern.kind(kindId)
        ?: return kinderliste()
    // The contact is looked up in the current store. If it is no longer there, the page shows the
    // child view instead.
    val kontakt = kern.kinderkontakte(kindId).firstOrNull { it.contactId == contactId }
        ?: return kindAnsicht(kindId, Abschnitt.Kontakte)
    val mitteilung = eingabe(
        getString(R.string.kontakt_trennen_mitteilung),
        mehrzeilig = true,
    )
    val fehlertext = fehlertext()
    val form = spalte().apply {
        addView(feldMitUeberschrift(getString(R.string.kontakt_trennen_mitteilung), mitteilung))
        addView(untertitel(getString(R.string.kontakt_trennen_mitteilung_hinweis)), mitOben(6))
        addView(fehlertext, mitOben(6))
    }
    val senden = knopf(getString(R.string.kontakt_trennen), Art.WARNUNG) {}
    senden.setOnClickListener {
        val grund = mitteilung.text.toString()
        // Regeln.trennungsgrundZulaessig decides whether the message is accepted. If it is
        // rejected, the error text is set, the button stays enabled and nothing is sent.
        if (!Regeln.trennungsgrundZulaessig(grund)) {
            fehlertext.text = getString(R.string.kontakt_trennen_zu_lang)
            return@setOnClickListener
        }
        senden.isEnabled = false
        imHintergrund {
            // The Kinderkontakt found when the page was built is passed, together with the
            // unmodified message text.
            val handlung = kern.kontaktTrennen(kontakt, grund)
            imVordergrund {
                senden.isEnabled = true
                when (handlung) {
                    is Handlung.Erledigt -> {
                        melde(getString(R.string.kontakt_getrennt))
                        zeige(kindAnsicht(kindId, Abschnitt.Kontakte), Tab.Kinder)
                    }
                    is Handlung.Abgelehnt -> melde(handlung.meldung)
                    Handlung.KeineVerbindung -> melde(getString(R.string.keine_verbindung))
                }
            }
        }
    }
    val abbrechen = knopf(getString(R.string.abbrechen), Art.UMRISS) {
        zeige(kindAnsicht(kindId, Abschnitt.Kontakte), Tab.Kinder)
    }
    // Only the second component of frageUndFolgen is used; the question part is discarded.
    val (_, konsequenzen) = frageUndFolgen(R.string.kontakt_trennen_folgen, "")
    return bestaetigungsSeite(
        getString(R.string.kontakt_trennen_titel),
        getString(
            R.string.kontakt_trennen_zwischen,
            kind.name,
            kontakt.peerName.ifBlank { getString(R.string.kontakt_name_fehlt) },
        ),
        konsequenzen,
        senden,
        abbrechen,
        form,
    )
}
