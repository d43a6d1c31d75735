package de.garvadex.core.ui

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.max

/** Eine Chat-Oberfläche: Kopf (Rück-Weg, Aktionen), Inhalt, Fuß. */
class Chatrahmen(
    context: Context,
    titel: CharSequence,
    zurueckBeschriftung: String,
    override val zurueck: () -> Unit,
    private val gestalt: Chatgestalt? = null,
) : LinearLayout(context), Rueckweg {

    private val kopfzeile = Ui.zeile(context)

    /** Zusatzreihe unter der Kopfzeile. */
    val kopf: LinearLayout = Ui.spalte(context, 0)
    val inhalt: LinearLayout = Ui.spalte(context, 0)
    private val rollbereich = ScrollView(context)
    private val fuss: LinearLayout = Ui.spalte(context, 0)
    /**
     * Starts true, so the first content that arrives is followed to the end.
     */
    private var amEnde = true

    init {
        orientation = VERTICAL
        val seite = Ui.dp(context, Ui.RAND)
        val kurz = Ui.dp(context, 4)

        // The own header row and the side padding are only set up without a gestalt. With one,
        // kopfzeile stays outside the layout, so aktion() adds buttons to a row that is not shown.
        if (gestalt == null) {
            kopfzeile.setPadding(kurz, kurz, seite, 0)
            kopfzeile.addView(Ui.symbolKnopf(context, Symbol.ZURUECK, zurueckBeschriftung) { zurueck() })
            kopfzeile.addView(
                Ui.ueberschrift(context, titel).apply {
                    maxLines = 1
                    // Long titles stay on one line and end in an ellipsis. Weight 1 gives the
                    // title the remaining width, so action buttons added later stay on the right.
                    ellipsize = TextUtils.TruncateAt.END
                },
                LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f),
            )
            addView(kopfzeile, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

            kopf.setPadding(seite, 0, seite, 0)
            inhalt.setPadding(seite, kurz, seite, Ui.dp(context, 12))
        } else {
            addView(
                gestalt.kopfzeile(context, titel, zurueckBeschriftung) { zurueck() },
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
            )
        }
        addView(kopf, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        rollbereich.addView(inhalt, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        // Height 0 with weight 1 lets the scroll area take whatever height header and foot leave,
        // which keeps the foot at the bottom.
        addView(rollbereich, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        // Hidden until eingabe() or fuss() fills it.
        fuss.visibility = View.GONE
        addView(fuss, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

        // Last step, so the gestalt finds every section already in place.
        gestalt?.gestalte(this, kopf, inhalt, fuss)

        // Nur wer am Ende ist, wird bei Größenänderungen automatisch weitergerollt.
        rollbereich.setOnScrollChangeListener { _, _, oben, _, _ ->
            amEnde = oben + rollbereich.height >= inhalt.height - Ui.dp(context, 16)
        }
        // Registered on both views: the viewport changes height when the keyboard opens, and
        // inhalt changes height when messages arrive. Only height changes count. Scrolling is
        // posted so it runs after the layout pass.
        val mitfolgen = View.OnLayoutChangeListener { _, _, t, _, b, _, ot, _, ob ->
            if (amEnde && b - t != ob - ot) rollbereich.post { zeigeEnde() }
        }
        rollbereich.addOnLayoutChangeListener(mitfolgen)
        inhalt.addOnLayoutChangeListener(mitfolgen)
    }

    /** Hängt rechts an die Kopfzeile eine Aktion als randlosen Knopf an. */
    fun aktion(beschriftung: String, bei: () -> Unit) {
        kopfzeile.addView(
            Button(context, null, android.R.attr.borderlessButtonStyle).apply {
                text = beschriftung
                setOnClickListener { bei() }
            },
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
        )
    }

    /**
     * Gemeinsame Eingabezeile aller Chats: dünner Trenner, darunter die Hilfs-
     * zeile, dann das mitwachsende Eingabefeld mit optionalem [anhaengen]-Knopf
     * und dem Senden-Knopf.
     */
    fun eingabe(
        feld: EditText,
        rest: TextView,
        sendenBeschriftung: String,
        senden: () -> Unit,
        anhaengen: (() -> Unit)? = null,
    ): ImageButton {
        // Both ways clear the foot, and with it a view from zeigeUeberEingabe.
        ueberEingabe = null
        gestalt?.let {
            // Cleared first, so a repeated call replaces the foot instead of stacking a second
            // one.
            fuss.removeAllViews()
            // Die Gestalt baut den Fuß und liefert ihre eigene Sende-Schaltfläche.
            val knopf = it.eingabe(context, fuss, feld, rest, sendenBeschriftung, senden, anhaengen)
            fuss.visibility = View.VISIBLE
            return knopf
        }
        // Ohne Gestalt: eigener Fuß mit Symbolknöpfen.
        val knopf = Ui.symbolKnopf(context, Symbol.SENDEN, sendenBeschriftung, senden)
        val seite = Ui.dp(context, Ui.RAND)
        // A repeated call replaces the old input row, including any view from zeigeUeberEingabe.
        fuss.removeAllViews()
        // The field leaves the old row first, so it can join the new one.
        (feld.parent as? ViewGroup)?.removeView(feld)
        fuss.addView(Ui.trenner(context))
        rest.setPadding(seite, Ui.dp(context, 4), seite, 0)
        fuss.addView(rest)
        // Mitwachsend bis fünf Zeilen, darüber scrollbar.
        feld.maxLines = 5
        // From the sixth line on the field scrolls inside itself instead of growing.
        feld.isVerticalScrollBarEnabled = true
        fuss.addView(Ui.zeile(context).apply {
            val innen = Ui.dp(context, 16)
            setPadding(innen, 0, Ui.dp(context, 4), 0)
            // Order is attach button (if any), field, send button. The field's weight makes it
            // take the rest of the width.
            if (anhaengen != null) addView(Ui.symbolKnopf(context, Symbol.ANHAENGEN, "Anhängen", anhaengen))
            addView(feld, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            addView(knopf)
        }, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        fuss.visibility = View.VISIBLE
        return knopf
    }

    /** Der Inhalt über der Eingabezeile, sofern einer gezeigt wird. */
    private var ueberEingabe: View? = null

    /**
     * Zeigt [ansicht] oben im Fuß, über der Eingabe, und ersetzt eine vorher
     * gezeigte. `null` entfernt sie.
     */
    fun zeigeUeberEingabe(ansicht: View?) {
        ueberEingabe?.let { fuss.removeView(it) }
        ueberEingabe = ansicht
        // Index 0 puts the view above divider, helper line and input row.
        ansicht?.let { fuss.addView(it, 0, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)) }
    }

    val zeigtUeberEingabe: Boolean get() = ueberEingabe != null

    /**
     * Replaces the whole foot, including any input row.
     */
    fun fuss(ansicht: View) {
        fuss.removeAllViews()
        ueberEingabe = null
        fuss.addView(ansicht, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        fuss.visibility = View.VISIBLE
    }

    /** Rollt ans Ende des Verlaufs. */
    fun nachUnten() {
        // Set here so that later size changes keep following, even if the user had scrolled up.
        amEnde = true
        // Erst nach dem Layout rollen, wenn die Höhen feststehen.
        rollbereich.post { zeigeEnde() }
    }

    private fun zeigeEnde() {
        // Example: inhalt 1200 px, viewport 800 px, so scroll to 400. When the content is shorter
        // than the viewport, max keeps the position at 0.
        rollbereich.scrollTo(0, max(0, inhalt.height - rollbereich.height))
    }
}

/** Symbolknopf, der abgeschaltet sichtbar blass wird. */
private fun Ui.symbolKnopf(context: Context, symbol: Symbol, beschreibung: String, bei: () -> Unit): ImageButton =
    object : ImageButton(context) {
        override fun setEnabled(enabled: Boolean) {
            super.setEnabled(enabled)
            // Disabled buttons are drawn at 80/255, about 31 % opacity.
            imageAlpha = if (enabled) 255 else 80
        }
    }.apply {
        setImageDrawable(symbol)
        contentDescription = beschreibung
        val wert = TypedValue()
        context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, wert, true)
        setBackgroundResource(wert.resourceId)
        val polster = dp(context, 12)
        setPadding(polster, polster, polster, polster)
        // A 48 dp touch target with 12 dp padding on each side leaves 24 dp for the icon.
        layoutParams = LinearLayout.LayoutParams(dp(context, 48), dp(context, 48))
        setOnClickListener { bei() }
    }
