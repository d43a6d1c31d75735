/*
 * Builds Android views in code: vertical and horizontal layouts, a scroll wrapper, text views,
 * input fields, buttons, clickable entries, separators and spacers. Sizes are given in dp and
 * turned into pixels by dp. Each styled builder sets its own defaults first and then applies the
 * matching slot of the given Stil, so that slot runs last. hinweis and fehler build on text but do
 * not pass their Stil into it, so only their own slot applies. trenner and abstand set
 * LinearLayout layout params, which fits a LinearLayout parent such as spalte.
 */
package de.garvadex.core.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

@Suppress("LargeClass")
public object Ui {

    /** Breite des Innenabstands einer Ansicht, in dp. */
    public const val RAND: Int = 24

    /** Lücke zwischen zwei Reihen, in dp. */
    public const val ABSTAND: Int = 12

    public fun spalte(context: Context, rand: Int = RAND): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // The same dp value pads all four sides: 24 dp at density 2 gives 48 px.
        setPadding(dp(context, rand), dp(context, rand), dp(context, rand), dp(context, rand))
    }

    public fun zeile(context: Context): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    public fun rollend(context: Context, inhalt: View): ScrollView = ScrollView(context).apply {
        // The content spans the full width and keeps its own height; isFillViewport stretches
        // content shorter than the screen to fill it.
        addView(inhalt, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        isFillViewport = true
    }

    public fun ueberschrift(context: Context, text: CharSequence, stil: Stil = Stil.SCHLICHT): TextView =
        TextView(context).apply {
            setText(text)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
            // Passing the current typeface keeps the font family and only makes it bold.
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, dp(context, 12), 0, dp(context, 12))
            // Runs after size and padding are set, so anything the style sets replaces these
            // defaults.
            stil.ueberschrift?.anwenden(this)
        }

    public fun text(
        context: Context,
        text: CharSequence,
        groesse: Float = 16f,
        stil: Stil = Stil.SCHLICHT,
    ): TextView = TextView(context).apply {
        setText(text)
        setTextSize(TypedValue.COMPLEX_UNIT_SP, groesse)
        setPadding(0, dp(context, 4), 0, dp(context, 4))
        // The chosen size is also passed to the style.
        stil.text?.anwenden(this, groesse)
    }

    public fun hinweis(context: Context, text: CharSequence, stil: Stil = Stil.SCHLICHT): TextView =
        text(context, text, 14f).apply {
            setTextColor(Color.DKGRAY)
            stil.hinweis?.anwenden(this)
        }

    public fun fehler(context: Context, text: CharSequence, stil: Stil = Stil.SCHLICHT): TextView =
        text(context, text, 14f).apply {
            setTextColor(Color.rgb(176, 0, 32))
            stil.fehler?.anwenden(this)
        }

    public fun eingabe(
        context: Context,
        beschriftung: String,
        wert: String = "",
        mehrzeilig: Boolean = false,
        stil: Stil = Stil.SCHLICHT,
    ): EditText = EditText(context).apply {
        hint = beschriftung
        setText(wert)
        // Multi-line fields capitalise the start of each sentence, and single-line fields the
        // start of each word.
        inputType = if (mehrzeilig) {
            InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
        } else {
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
        }
        stil.eingabe?.invoke(this)
    }

    public fun knopf(
        context: Context,
        beschriftung: String,
        stil: Stil = Stil.SCHLICHT,
        art: Knopfart = Knopfart.GEFUELLT,
        bei: () -> Unit,
    ): Button = Button(context).apply {
        text = beschriftung
        setOnClickListener { bei() }
        // Applied last and given the button kind, so the style can treat GEFUELLT and the other
        // kinds differently.
        stil.knopf?.invoke(this, art)
    }

    /** Ein anklickbarer Eintrag aus Titel und Beiwerk. */
    public fun eintrag(
        context: Context,
        titel: String,
        beiwerk: String,
        bei: () -> Unit,
    ): View = spalte(context, rand = 0).apply {
        // Replaces the zero padding from spalte with 8 dp at the sides and 14 dp above and below.
        setPadding(dp(context, 8), dp(context, 14), dp(context, 8), dp(context, 14))
        isClickable = true
        // Title and subtitle use the plain default style, because eintrag takes no Stil.
        addView(text(context, titel, 18f))
        addView(hinweis(context, beiwerk))
        setOnClickListener { bei() }
    }

    public fun trenner(context: Context, stil: Stil = Stil.SCHLICHT): View = View(context).apply {
        // A null separator colour falls back to light grey.
        setBackgroundColor(stil.trenner ?: Color.LTGRAY)
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(context, 1),
        )
    }

    public fun abstand(context: Context, hoehe: Int = ABSTAND): View = View(context).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dp(context, hoehe),
        )
    }

    /**
     * The product is truncated toward zero: 5 dp at density 1.5 gives 7.5, which becomes 7 px.
     */
    public fun dp(context: Context, wert: Int): Int = (wert * context.resources.displayMetrics.density).toInt()
}
