package de.garvadex.guard

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.activity.OnBackPressedCallback

import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

import de.garvadex.core.GuardKern
import de.garvadex.core.Handlung
import de.garvadex.core.daten.Regeln

import java.util.Locale

// Die Bildschirme der Gerätekopplung: der laufende Code und beide Enden des Weges.

/** Fordert einen frischen Kopplungscode an und zeigt ihn. Bei Ablehnung oder ohne
 *  Verbindung erscheint eine Fehlerseite, von der aus man es erneut versuchen kann.
 *
 *  `kindId` meint das Kind, dessen Gerät gekoppelt werden soll. */
fun MainActivity.starteKopplung(kindId: String) {
    imHintergrund {
        // The request runs off the main thread, and the result is shown on the main thread.
        val neu = kern.kopplungscodeErzeugen(kindId)
        imVordergrund {
            when (neu) {
                is Handlung.Erledigt -> zeige(kopplungscodeAnsicht(kindId, neu.wert))
                is Handlung.Abgelehnt ->
                    zeige(kopplungFehlgeschlagen(kindId, neu.meldung), Tab.Kinder)
                is Handlung.KeineVerbindung ->
                    zeige(kopplungFehlgeschlagen(kindId, getString(R.string.keine_verbindung)), Tab.Kinder)
            }
        }
    }
}

/** Die Überschrift über den dunklen Kopplungsseiten, mit dem Namen des Kindes,
 *  wenn es einen hat. */
private fun MainActivity.kopplungUeberschrift(kindId: String): String {
    val name = kern.kind(kindId)?.name.orEmpty()
    val titel = getString(R.string.kopplung_titel)
    if (name.isBlank()) return titel
    // The first letter is lowercased so the phrase can follow the title in the middle of a
    // sentence.
    val von = getString(R.string.kopplung_fuer, name).replaceFirstChar { it.lowercase(Locale.GERMAN) }
    return "$titel $von"
}

/** Die dunkle Seite aller Kopplungsschritte: oben die Überschrift in Großbuchstaben,
 *  darunter die Inhalte des Schrittes zentriert und scrollbar, unten die Knöpfe. */
private fun MainActivity.dunkleSeite(
    ueberschrift: String,
    mitte: List<View>,
    unten: View,
): View {
    val spalte = spalte().apply { gravity = Gravity.CENTER_HORIZONTAL }

    spalte.addView(
        text(ueberschrift.uppercase(Locale.GERMAN), schriften.bold, 13f, Farbe.AKZENT_GRUND).apply {
            letterSpacing = 0.08f /* em */
            gravity = Gravity.CENTER
            // Screen readers get the heading in its normal spelling, not the uppercase form shown
            // on screen.
            contentDescription = ueberschrift
        },
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
    )
    for (stueck in mitte) {
        spalte.addView(
            lose(stueck),
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                topMargin = dp(16)
                gravity = Gravity.CENTER_HORIZONTAL
            },
        )
    }

    // Scrollbarer Inhalt oben, darunter die Knöpfe in begrenzter Breite
    return LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(Farbe.TEXT)
        setTag(R.id.randfarbe, Farbe.TEXT)
        addView(
            ScrollView(context).apply {
                // This stretches short content to the full height of the scroll area.
                isFillViewport = true
                addView(FrameLayout(context).apply {
                    setPadding(dp(28), dp(56), dp(28), dp(20))
                    addView(
                        spalte,
                        FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER_HORIZONTAL,
                        ),
                    )
                })
            },
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f),
        )
        addView(
            MaxBreite(context, 520).apply {
                addView(
                    FrameLayout(context).apply {
                        setPadding(dp(24), dp(10), dp(24), dp(16))
                        addView(
                            lose(unten),
                            FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                        )
                    },
                )
            },
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        )
    }
}

/** Ein zentrierter Zustandstext auf der dunklen Seite. */
private fun MainActivity.dunklerZustand(inhalt: String): TextView =
    text(inhalt, schriften.semibold, 16f, Farbe.AKZENT_GRUND, 1.45f).apply { gravity = Gravity.CENTER }

/** Die Seite nach einem Fehler beim Anfordern des Codes: erneut versuchen oder abbrechen. */
private fun MainActivity.kopplungFehlgeschlagen(kindId: String, meldung: String): View {
    val ueberschrift = kopplungUeberschrift(kindId)
    val mitte = listOf(dunklerZustand(meldung))
    val unten = knopfSpalte(
        knopf(getString(R.string.erneut_versuchen)) { starteKopplung(kindId) },
        knopf(getString(R.string.abbrechen), art = Art.AUF_DUNKEL) {
            zeige(kindAnsicht(kindId, Abschnitt.Geraet), Tab.Kinder)
        },
    )
    return dunkleSeite(ueberschrift, mitte, unten)
}

/** Zeigt den laufenden Code als Zahl und als QR-Code, zählt die Restzeit herunter und
 *  fragt alle zwei Sekunden nach, ob die Kopplung gelungen ist. Zurück, Abbrechen und
 *  der Wechsel in den Hintergrund beenden den Code. */
private fun MainActivity.kopplungscodeAnsicht(
    kindId: String,
    code: GuardKern.Kopplungscode,
): View {
    // One handler carries every pending check, so clearing its queue stops the polling loop
    // completely.
    val weck = Handler(Looper.getMainLooper())
    var offen = true
    // Leaving can be triggered several times (Cancel, Back, going to the background). The `offen`
    // flag lets only the first of them clear the queue and send the end request for this code.
    fun beende() {
        if (!offen) return
        offen = false
        weck.removeCallbacksAndMessages(null)
        imHintergrund { kern.kopplungscodeBeenden(kindId, code.code) }
    }

    val countdown = codetext("", 17f, Farbe.AKZENT_GRUND).apply { gravity = Gravity.CENTER }
    // Statuszeile unter dem Code: wartet auf das Gerät des Kindes
    val stand = text(getString(R.string.kopplung_wartet), schriften.medium, 14.5f, Farbe.AKZENT_GRUND, 1.4f)
    val wartezeile = zeile().apply {
        addView(punkt(Farbe.WARNUNG, 8), LinearLayout.LayoutParams(dp(8), dp(8)).apply { marginEnd = dp(8) })
        addView(stand)
    }

    // QR-Code auf einer Karte, der Nummerncode darüber
    val qr = FrameLayout(this).apply {
        background = flaeche(Farbe.KARTE, 18f)
        setPadding(dp(18), dp(18), dp(18), dp(18))
        addView(qrCode(Regeln.qrInhalt(code.code)))
    }
    val ueberschrift = kopplungUeberschrift(kindId)
    val nummer = text(Regeln.kopplungscodeAnzeige(code.code), schriften.code, 44f, Farbe.AUF_AKZENT).apply {
        gravity = Gravity.CENTER
        letterSpacing = 0.06f /* em */
    }
    val mitte: List<View> = listOf(nummer, qr, wartezeile, countdown)

    fun zurueck() {
        beende()
        zeige(kindAnsicht(kindId, Abschnitt.Geraet), Tab.Kinder)
    }
    val unten = breit(knopf(getString(R.string.abbrechen), art = Art.AUF_DUNKEL) { zurueck() })

    val rahmen = dunkleSeite(ueberschrift, mitte, unten)
    // System-Zurück beendet den Code wie Abbrechen
    val rueck = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // The callback is registered for the whole activity. Disabling it here means later
            // back presses on other screens are no longer caught by this page.
            isEnabled = false
            zurueck()
        }
    }
    onBackPressedDispatcher.addCallback(this, rueck)

    // Zählt die Restzeit herunter und fragt alle zwei Sekunden nach, ob das Gerät gekoppelt ist
    val prüfer = object : Runnable {
        override fun run() {
            if (!offen) return
            val rest = code.gueltigBis - System.currentTimeMillis()
            if (rest <= 0) {
                // On expiry the loop ends by not posting again. No end request is sent for a code
                // that has already run out.
                offen = false
                zeige(kopplungAbgelaufen(kindId), Tab.Kinder)
                return
            }
            // `rest` is in milliseconds. For example, 125_000 gives 2 minutes and 5 seconds. The
            // display only updates with each check, so the seconds jump in steps of two.
            countdown.text = getString(R.string.kopplung_gueltig_noch, rest / 60_000, rest / 1_000 % 60)

            imHintergrund {
                val antwort = kern.kopplungPruefen(kindId, code.code)
                imVordergrund {
                    // An answer can arrive after the page was left or the code ended. In that case
                    // it is ignored so it doesn't switch away from the current screen.
                    if (!offen) return@imVordergrund
                    when (antwort) {
                        is Handlung.Erledigt -> if (antwort.wert) {
                            offen = false
                            weck.removeCallbacksAndMessages(null)
                            zeige(kopplungFertig(kindId), Tab.Kinder)
                        }
                        // Abgelehnt: der Code gilt nicht mehr
                        is Handlung.Abgelehnt -> {
                            offen = false
                            weck.removeCallbacksAndMessages(null)
                            zeige(kopplungAbgelaufen(kindId), Tab.Kinder)
                        }
                        // Ohne Verbindung weiter warten und es in der Statuszeile anzeigen
                        is Handlung.KeineVerbindung -> stand.text = getString(R.string.keine_verbindung)
                    }
                }
            }
            // The repost happens before the answer arrives. Checks therefore run every two seconds
            // even if an earlier request is still open, and a late answer is dropped by the
            // `offen` check.
            weck.postDelayed(this, 2_000)
        }
    }
    // The first run starts at once, so the countdown is filled without a two-second delay.
    weck.post(prüfer)

    return object : FrameLayout(this), MainActivity.Verlassbar {
        init {
            setTag(R.id.randfarbe, Farbe.TEXT)
            addView(rahmen)
        }

        // However the page is left, back presses on later screens are no longer this page's.
        override fun onDetachedFromWindow() {
            super.onDetachedFromWindow()
            rueck.remove()
        }

        // Im Hintergrund wird der Code beendet; nach der Rückkehr erscheint die Ablaufseite
        override fun beiHintergrund() {
            if (!offen) return
            beende()
            // The end page is not shown while in the background. It is kept for when the user
            // returns, because the code has already been ended.
            nachRueckkehr = { zeige(kopplungAbgelaufen(kindId), Tab.Kinder) }
        }
    }
}

/** Die Seite nach einem abgelaufenen Code: neuer Code oder Abbrechen. */
fun MainActivity.kopplungAbgelaufen(kindId: String): View {
    val ueberschrift = kopplungUeberschrift(kindId)
    val mitte = listOf(dunklerZustand(getString(R.string.kopplung_abgelaufen)))
    val unten = knopfSpalte(
        knopf(getString(R.string.kopplung_neuer_code)) { starteKopplung(kindId) },
        knopf(getString(R.string.abbrechen), art = Art.AUF_DUNKEL) {
            zeige(kindAnsicht(kindId, Abschnitt.Geraet), Tab.Kinder)
        },
    )
    return dunkleSeite(ueberschrift, mitte, unten)
}

/** Die Seite nach gelungener Kopplung, zurück geht es zur Ansicht des Kindes. */
private fun MainActivity.kopplungFertig(kindId: String): View {
    val ueberschrift = kopplungUeberschrift(kindId)
    val mitte = listOf(
        zeile().apply {
            addView(punkt(Farbe.ERFOLG, 8), LinearLayout.LayoutParams(dp(8), dp(8)).apply { marginEnd = dp(8) })
            addView(dunklerZustand(getString(R.string.kopplung_fertig)))
        },
    )
    val unten = breit(knopf(getString(R.string.fertig)) {
        zeige(kindAnsicht(kindId, Abschnitt.Geraet), Tab.Kinder)
    })
    return dunkleSeite(ueberschrift, mitte, unten)
}

/** Der QR-Code in Standardgröße. */
private fun MainActivity.qrCode(inhalt: String): View = qrCodeBild(inhalt, 200)

/** Ein QR-Code als Bild mit [kanteDp] Kantenlänge: dunkle Module in Textfarbe
 *  auf Kartenfarbe. */
fun MainActivity.qrCodeBild(inhalt: String, kanteDp: Int = 200): View {
    val seite = dp(kanteDp)
    // The matrix is requested at the full pixel size, so each matrix cell maps to exactly one
    // pixel of the bitmap.
    val matrix = QRCodeWriter().encode(inhalt, BarcodeFormat.QR_CODE, seite, seite)
    // Index `i` walks the bitmap row by row. `i % seite` is the column and `i / seite` is the row.
    // With `seite` = 600, i = 601 is column 1, row 1.
    val farben = IntArray(seite * seite) { i ->
        if (matrix[i % seite, i / seite]) Farbe.TEXT else Farbe.KARTE
    }
    return ImageView(this).apply {
        setImageBitmap(Bitmap.createBitmap(farben, seite, seite, Bitmap.Config.ARGB_8888))
        // Für Bedienhilfen ausgeblendet
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        layoutParams = LinearLayout.LayoutParams(seite, seite)
    }
}
