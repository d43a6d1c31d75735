/*
 * Builds the children tab page and the dialog that creates a child. The page reads the children
 * and any open redemption from `kern` once, then stacks cards into a column, with spacing before
 * every view but the first. It ends with a column of action buttons and passes the create button
 * to `tabSeite` as its bottom slot. The create dialog hands the name to `kern.kindAnlegen` in
 * `imHintergrund` and reacts to the result in `imVordergrund`. On success it opens the Kinder tab;
 * otherwise it reports the message and reopens itself with the same name.
 */
package de.garvadex.guard

import android.view.View
import de.garvadex.core.Handlung
import de.garvadex.core.daten.Child

/** Die Seite mit allen Kindern, den Wegen zum Einladen und Einlösen und dem Knopf zum Anlegen. */
fun MainActivity.kinderliste(): View {
    // The rest of the page is built from this one read, including the card loop and whether the
    // invite and open-code buttons appear.
    val kinder = kern.kinder()
    val spalte = spalte()
    var anzahl = 0
    // Jede Ansicht außer der ersten bekommt Abstand nach oben.
    fun hinzufuegen(ansicht: View, abstand: Int = 10) {
        // The post-increment means only the first call sees 0, so the first view goes in as is
        // and, for example, the third call gets `abstand` spacing.
        spalte.addView(if (anzahl++ != 0) mitAbstand(ansicht, abstand) else ansicht)
    }

    // When a redemption is open, its card and button are added first, so they sit above the child
    // list.
    val einloesung = kern.offeneEinloesung()
    if (einloesung != null) {
        hinzufuegen(uebertragenKarte(getString(R.string.einloesung_laeuft)))
        hinzufuegen(breit(knopf(getString(R.string.einloesung_ansehen), Art.UMRISS) {
            zeige(einloesungAnsicht(), Tab.Kinder)
        }), 8)
    }
    if (kinder.isEmpty()) {
        hinzufuegen(leerzustand(R.drawable.symbol_groups, getString(R.string.kinder_leer)))
    } else kinder.forEach { kind ->

        val name = kind.name.ifBlank { getString(R.string.kind_ohne_namen) }
        // Only children without a profile get a pairing button; null leaves the card's right slot
        // empty.
        val koppelKnopf = if (kind.hatProfil) null
        else knopf(getString(R.string.geraet_koppeln), Art.KLEIN) { starteKopplung(kind.id) }
        val stand = mitPunkt(
            kopplungsstand(kind),
            if (kind.hatProfil) Farbe.ERFOLG else Farbe.GEDAEMPFT,
        )
        // The letter field gets both the name and the child id; tapping the card opens that
        // child's view in the Kinder tab.
        hinzufuegen(listenKarte(
            buchstabenFeld(name, kind.id), name, null, rechts = koppelKnopf, unter = stand,
        ) { zeige(kindAnsicht(kind.id), Tab.Kinder) })
    }

    // Einladen und offene Codes gibt es nur, wenn schon Kinder angelegt sind.
    hinzufuegen(knopfSpalte(
        if (kinder.isNotEmpty()) {
            // With no children, null is passed in place of each of the first two buttons, so only
            // the two redeem buttons are given.
            knopf(
                getString(R.string.guardian_einladen),
                Art.UMRISS,
            ) { zeige(guardianEinladenAnsicht(), Tab.Kinder) }
        } else null,
        if (kinder.isNotEmpty()) knopf(
            getString(R.string.offene_codes),
            Art.UMRISS,
        ) { zeige(offeneCodesAnsicht(), Tab.Kinder) } else null,
        knopf(
            getString(R.string.code_einloesen),
            Art.UMRISS,
        ) { zeige(codeEinloesenAnsicht(), Tab.Kinder) },
        knopf(
            getString(R.string.kontaktcode_einloesen),
            Art.UMRISS,
        ) { zeige(kontaktcodeEinloesenAnsicht(), Tab.Kinder) },
    ), 20)

    // The create button is not added to the column; it goes to `tabSeite` as `unten`.
    val anlegen = knopf(
        getString(R.string.kind_anlegen),
        Art.GEFUELLT,
        R.drawable.symbol_add,
    ) { kindAnlegenDialog() }

    return tabSeite(getString(R.string.kinder_titel), spalte, unten = breit(anlegen))
}

/** Text, ob für das Kind schon ein Gerät gekoppelt ist. */
fun MainActivity.kopplungsstand(kind: Child) = getString(
    if (kind.hatProfil) R.string.geraet_gekoppelt else R.string.kein_geraet_gekoppelt
)

/** Dialog mit Namensfeld zum Anlegen eines Kindes; bei Fehlern öffnet er sich mit dem Namen erneut. */
fun MainActivity.kindAnlegenDialog(vorbelegt: String = "") {
    val eingabe = eingabe(
        getString(R.string.kind_name),
        vorbelegt,
    )
    // Puts the cursor after any prefilled text, which matters when the dialog reopens with the
    // earlier name.
    eingabe.setSelection(eingabe.text.length)

    modalblatt(getString(R.string.kind_anlegen),
        feldMitUeberschrift(
            getString(R.string.kind_name),
            eingabe,
        ),
        bestaetigen = getString(R.string.anlegen),
        bei = {
            it.dismiss()
            val name = eingabe.text.toString()
            imHintergrund {
                // The call runs inside `imHintergrund`, and its result is handled inside
                // `imVordergrund`, where the messages and the dialog are shown.
                val handlung = kern.kindAnlegen(name)
                imVordergrund {
                    when (handlung) {
                        is Handlung.Erledigt -> oeffneTab(Tab.Kinder)
                        is Handlung.Abgelehnt -> {
                            melde(handlung.meldung)
                            // Reopening with `name` keeps what was typed, so each rejection or
                            // lost connection brings back a fresh dialog with that text.
                            kindAnlegenDialog(name)
                        }

                        is Handlung.KeineVerbindung -> {
                            melde(
                                getString(
                                    R.string.keine_verbindung
                                )
                            )
                            kindAnlegenDialog(name)
                        }
                    }
                }
            }
        })
    // Focus is requested only after the sheet has been built around the field.
    eingabe.requestFocus()
}
