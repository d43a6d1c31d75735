/*
 * Builds a screen for adding the user's own children, and optionally the user, directly into a
 * group, and shows the group view instead when direkteAufnahmeAngebot returns null for it.
 * Children who are already members appear as disabled rows and are kept out of kinderBoxes, so
 * they can never be submitted. On confirm, the ticked child ids and the self flag go to
 * direktAufnehmen in the background. The result is then handled in the foreground and opens the
 * join status view or shows a message.
 */
package de.garvadex.guard

import android.view.View
import android.widget.CheckBox
import de.garvadex.core.Handlung
import de.garvadex.core.direkteAufnahmeAngebot
import de.garvadex.core.direktAufnehmen

/**
 * Ansicht, in der eigene Kinder und auf Wunsch man selbst direkt in eine Gruppe aufgenommen werden.
 * Gibt es kein Angebot für die Gruppe, wird stattdessen die Gruppenansicht gezeigt.
 */
internal fun MainActivity.direktAufnehmenAnsicht(gruppeId: String): View {
    val angebot = direkteAufnahmeAngebot(kern, gruppeId)
    if (angebot == null) return gruppenAnsicht(gruppeId)

    val inhalt = spalte()
    inhalt.addView(listenKarte(gruppenFeld(), angebot.gruppenname, null))

    val auswahl = karte(12)
    val kinderBoxes = mutableMapOf<String, CheckBox>()
    val kinder = kern.kinder()
    if (kinder.isNotEmpty()) {
        auswahl.addView(kartentitel(getString(R.string.beitrittscode_kinder), 15f).apply {
            setPadding(dp(2), dp(2), 0, dp(2))
        })
        kinder.forEach { kind ->
            val bereits = kind.id in angebot.bereitsMitgliedKinder
            val box = gestalteAuswahl(
                CheckBox(this),
                kind.name.ifBlank { getString(R.string.kind_ohne_namen) },
            ).apply { isEnabled = !bereits }
            // Only selectable children enter the map, so the filter in the click handler sees only
            // children who can still be added.
            if (!bereits) kinderBoxes[kind.id] = box
            auswahl.addView(auswahlZeile(
                box,
                when {
                    bereits -> getString(R.string.beitrittscode_kind_bereits)
                    kind.hatProfil -> getString(R.string.geraet_gekoppelt)
                    else -> getString(R.string.kein_geraet_gekoppelt)
                },
            ))
        }
    }

    // Stays null when the user is already a member; the click handler then reads null as not
    // chosen.
    val selbstBox = if (!angebot.selbstMitglied) {
        // The separator is drawn only when child rows sit above the self checkbox.
        if (kinder.isNotEmpty()) auswahl.addView(linie(4, 2))
        gestalteAuswahl(CheckBox(this), getString(R.string.beitrittscode_selbst)).also(auswahl::addView)
    } else null
    inhalt.addView(auswahl, mitOben(12))

    inhalt.addView(untertitel(getString(R.string.direkt_aufnehmen_hinweis)).apply {
        setPadding(dp(4), 0, dp(4), 0)
    }, mitOben(10))

    // Starts with an empty handler because the real listener below refers to the button itself.
    val uebernehmen = knopf(getString(R.string.direkt_aufnehmen_knopf)) {}
    uebernehmen.setOnClickListener {
        val gewaehlt = kinderBoxes.filterValues(CheckBox::isChecked).keys.toList()
        val selbst = selbstBox?.isChecked == true
        // With nothing ticked, only a message is shown and no request is sent.
        if (gewaehlt.isEmpty() && !selbst) {
            melde(getString(R.string.direkt_aufnehmen_leer))
            return@setOnClickListener
        }

        // Blocks repeat taps while the request runs; it is enabled again whatever the result.
        uebernehmen.isEnabled = false
        imHintergrund {
            val ergebnis = direktAufnehmen(kern, gruppeId, gewaehlt, selbst)
            imVordergrund {
                uebernehmen.isEnabled = true
                when (ergebnis) {
                    is Handlung.Erledigt -> zeige(
                        beitrittStandAnsicht(ergebnis.wert.operationId),
                        Tab.Chats,
                    )
                    is Handlung.Abgelehnt -> melde(ergebnis.meldung)
                    Handlung.KeineVerbindung -> melde(getString(R.string.keine_verbindung))
                }
            }
        }
    }

    val unten = knopfSpalte(
        uebernehmen,
        knopf(getString(R.string.abbrechen), Art.UMRISS) { zeige(gruppenAnsicht(gruppeId), Tab.Chats) },
    )
    return unterseite(
        titel = getString(R.string.direkt_aufnehmen_titel, angebot.gruppenname),
        inhalt = inhalt,
        zurueck = { zeige(gruppenAnsicht(gruppeId), Tab.Chats) },
        unten = unten,
    )
}
