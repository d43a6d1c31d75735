/*
 * Builds two screens for issuing a child's contact code: an input form and a result view. The form
 * checks the optional accompanying text with Regeln, then calls kern.kontaktcodeAusstellen on a
 * background thread and returns to the foreground to handle the result. On success it replaces the
 * screen with kontaktcodeAnsicht, passing the display name and the Ausgestellt value. The result
 * view shows the QR code, the readable code and the expiry time, and can share the code through
 * the system chooser.
 */
package de.garvadex.guard

import android.content.Intent
import android.view.View
import java.text.DateFormat
import java.util.Date
import de.garvadex.core.Handlung
import de.garvadex.core.daten.Regeln
import de.garvadex.core.protokoll.Kontaktcodes

/**
 * Kontaktcode für ein Kind ausstellen: optionaler Begleittext, dann wird der Code erzeugt und
 * in [kontaktcodeAnsicht] als Textcode und als QR-Code zum Teilen angezeigt.
 */
fun MainActivity.kontaktcodeAusstellenAnsicht(kindId: String): View {
    // An unknown child id leads to the child list instead of the form.
    val kind = kern.kind(kindId) ?: return kinderliste()
    val c = spalte()
    // A blank name is replaced by a placeholder string, and this resolved name is also passed to
    // the result view and the share text.
    val name = kind.name.ifBlank { getString(R.string.kind_ohne_namen) }
    c.addView(fliesstext(getString(R.string.kontaktcode_erklaerung, name)))

    val begleittext = eingabe(getString(R.string.kontaktcode_begleittext))
    c.addView(
        feldMitUeberschrift(getString(R.string.kontaktcode_begleittext),
            begleittext, zaehler(begleittext, Regeln.BEGLEITTEXT_MAX)),
        mitOben(18)
    )
    c.addView(untertitel(getString(R.string.kontaktcode_begleittext_hinweis)), mitOben(6))

    val los = knopf(getString(R.string.kontaktcode_erzeugen)) { }.also {
        it.setOnClickListener {
            val text = begleittext.text.toString()
            // Invalid text only shows the hint and returns before the button is disabled, so no
            // request is started.
            if (!Regeln.begleittextZulaessig(text)) {
                melde(getString(R.string.kontaktcode_begleittext_hinweis)); return@setOnClickListener
            }
            // The button stays disabled during the background call so repeated taps cannot issue a
            // second code, and it is re-enabled on the foreground thread in every branch below.
            it.isEnabled = false
            imHintergrund {
                val ergebnis = kern.kontaktcodeAusstellen(kindId, text)
                imVordergrund {
                    it.isEnabled = true
                    when (ergebnis) {
                        is Handlung.Erledigt -> zeige(
                            kontaktcodeAnsicht(name, ergebnis.wert), Tab.Kinder
                        )
                        is Handlung.Abgelehnt -> melde(ergebnis.meldung)
                        Handlung.KeineVerbindung -> melde(getString(R.string.keine_verbindung))
                    }
                }
            }
        }
    }
    val zurueck = knopf(
        getString(R.string.abbrechen), art = Art.UMRISS
    ) { zeige(kindAnsicht(kindId, Abschnitt.Kontakte), Tab.Kinder) }

    return unterseite(
        getString(R.string.kontaktcode_ausstellen), c,
        unten = knopfSpalte(los, zurueck)
    )
}

fun MainActivity.kontaktcodeAnsicht(
    kindName: String,
    ergebnis: Kontaktcodes.Ausgestellt
): View {
    val c = spalte()
    // expiresAt is treated as epoch milliseconds by java.util.Date and formatted in the device
    // locale with short date and time.
    val gueltigBis = DateFormat
        .getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT)
        .format(Date(ergebnis.vorschau.expiresAt))

    // Der QR-Code, und darunter der Code in Klarschrift zum Abtippen.
    c.addView(codeKarte(
        qr = qrCodeBild(Kontaktcodes.qrInhalt(ergebnis.code)),
        anzeige = Kontaktcodes.anzeige(ergebnis.code),
        hinweis = getString(R.string.kontaktcode_qr_hinweis)
    ))

    c.addView(mitAbstand(karte(14).apply {
        addView(fliesstext(getString(R.string.kontaktcode_erklaerung, kindName),
            groesse = 14.5f))
    }))

    val teilen = knopf(getString(R.string.kontaktcode_teilen)) {
        // ACTION_SEND with text/plain shares text only, so the QR image is not attached.
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            // The accompanying text is taken from the result's preview, not from the form's input
            // field.
            putExtra(Intent.EXTRA_TEXT, Kontaktcodes.teiltext(
                ergebnis.code, kindName, ergebnis.vorschau.accompanyingText))
        }
        startActivity(Intent.createChooser(intent, getString(R.string.kontaktcode_teilen)))
    }
    // Finishing opens the Kinder tab instead of returning to the child's detail view, unlike the
    // cancel button on the form.
    val fertig = knopf(
        getString(R.string.fertig), art = Art.UMRISS
    ) { oeffneTab(Tab.Kinder) }

    return unterseite(
        getString(R.string.kontaktcode_titel, kindName), c,
        untertitel = getString(R.string.kontaktcode_gueltig_bis, gueltigBis),
        unten = knopfSpalte(teilen, fertig)
    )
}
