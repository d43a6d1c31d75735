/*
 * Builds the Guard screens from plain Android views and drawables, as extension functions on
 * MainActivity so they can read its resources, fonts and screen width. Low-level helpers come
 * first: dp conversion, rounded surfaces from flaeche, ripple wrapping in mitWelle and layered
 * card backgrounds. The text, symbol, button and input builders apply a Schriftrolle and these
 * surfaces to fresh views. Composite builders such as listenKarte, hinweiskarte and the bars
 * combine those views, calling lose on each view passed in so it can be re-parented. Page builders
 * nest content in a ScrollView and MaxBreite, and the dialog helpers show such pages in
 * full-screen or bottom-sheet windows that react to system insets.
 */
package de.garvadex.guard

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.text.Editable
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextWatcher
import android.text.TextUtils
import android.text.style.ImageSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import de.garvadex.core.ui.Knopfart
import de.garvadex.core.ui.Schriftrolle
import de.garvadex.core.ui.Stil
import de.garvadex.core.ui.Ui
import de.garvadex.core.ui.Zaehlmarke

import java.util.Locale

/**
 * Layout- und Gestaltungshelfer für Guard.
 */

/** Ab dieser Bildschirmbreite (dp) gilt das Gerät als Tablet. */
const val HOECHSTBREITE_DP = 720

/** Seitenrand der Ablaufseiten in dp. */
const val RAND_ABLAUF = 28

/** Seitenrand der Listen- und Unterseiten in dp. */
const val RAND_LISTE = 18

/**
 * Delegates to Ui.dp with this activity as context. Callers pass whole dp and use the result as an
 * Int, so fractional sizes such as stroke widths go through dpf instead.
 */
fun MainActivity.dp(wert: Int) = Ui.dp(this, wert)

/** Pixel exakt skalieren — die Gestalter arbeiten in dp. */
fun MainActivity.dpf(wert: Float) = wert * resources.displayMetrics.density

/** Breiter als [HOECHSTBREITE_DP] gilt als Tablet. */
val MainActivity.tablet get() = resources.configuration.screenWidthDp > HOECHSTBREITE_DP

/** Radius der Hauptflächen. */
val MainActivity.kartenRadius get() = if (tablet) 22 else 16

/**
 * Assembles the Stil handed to the shared builders in de.garvadex.core.ui. It holds four
 * Schriftrolle values built from this activity's fonts and colors, the row-border color, and two
 * lambdas that style fields through gestalteEingabe and buttons through gestalteKnopf.
 */
fun MainActivity.guardStil(): Stil = Stil(
    Schriftrolle(schriften.extrabold, 26f, Farbe.TEXT),
    Schriftrolle(schriften.regular, 16f, Farbe.TEXT, 1.45f),
    Schriftrolle(schriften.regular, 13.5f, Farbe.GEDAEMPFT, 1.45f),
    Schriftrolle(schriften.semibold, 14f, Farbe.FEHLER, 1.4f),
    Farbe.RAND_ZEILE,
    { gestalteEingabe(this) },
    { art ->
        gestalteKnopf(
            this,
            when (art) {
                // GEFUELLT stays filled and UMRISS_HELL becomes AUF_DUNKEL, a transparent surface
                // with the AUF_DUNKEL_UMRISS border. Every other Knopfart falls back to the plain
                // accent outline.
                Knopfart.GEFUELLT -> Art.GEFUELLT
                Knopfart.UMRISS_HELL -> Art.AUF_DUNKEL
                else -> Art.UMRISS
            },
        )
    },
)

// MARK: Flächen

/**
 * Abgerundete Fläche mit einfarbiger Oberfläche. [rand] ist optional; [gestrichelt] zeichnet den
 * Rand gestrichelt.
 */
fun MainActivity.flaeche(
    farbe: Int,
    radius: Float,
    rand: Int? = null,
    randBreite: Float = 1.5f,
    gestrichelt: Boolean = false,
) = GradientDrawable().apply {
    // Returns a GradientDrawable whose radius and stroke are scaled with dpf, so callers give
    // every size in dp.
    setColor(farbe)
    cornerRadius = dpf(radius)
    if (rand != null) {
        // The stroke width is truncated to whole pixels but never drops below 1. At density 0.5,
        // 1.5 dp is 0.75 px, which truncates to 0 and is raised to 1; at density 3 it is 4.5 px,
        // drawn as 4.
        val breite = dpf(randBreite).toInt().coerceAtLeast(1)
        if (gestrichelt) {
            // Dashed borders use 5 dp dashes separated by 4 dp gaps, both scaled to pixels.
            setStroke(breite, rand, dpf(5f), dpf(4f))
        } else {
            setStroke(breite, rand)
        }
    }
}

/** Fläche mit Bedien-Rückmeldung; die Maske folgt dem Radius der Fläche. */
fun MainActivity.mitWelle(flaeche: Drawable?, welle: Int, radius: Float): Drawable {
    // The white mask only marks where the ripple may draw. With the same dp radius as the surface,
    // the ripple stays inside the rounded corners.
    val maske = GradientDrawable().apply {
        setColor(Color.WHITE)
        cornerRadius = dpf(radius)
    }
    // When flaeche is null the RippleDrawable has no content layer, so nothing is drawn at rest
    // and only the press ripple appears inside the mask. segmentleiste, reiter and zurueckKnopf
    // use it that way.
    return RippleDrawable(ColorStateList.valueOf(welle), flaeche, maske)
}

/** Kartengrund aus zwei Schattenlagen und der Füllung. */
fun MainActivity.kartenGrund(
    radius: Float = kartenRadius.toFloat(),
    farbe: Int = Farbe.KARTE,
): Drawable {
    // All three layers share the radius so their corners line up; they differ only in color and in
    // the insets set below.
    val schatten = flaeche(0x0810344E, radius)
    val kontur = flaeche(Farbe.SCHATTEN, radius)
    val oberflaeche = flaeche(farbe, radius)
    return LayerDrawable(arrayOf<Drawable>(schatten, kontur, oberflaeche)).apply {
        // Die Füllung endet 2 dp über dem Boden, darunter scheinen die Schattenlagen durch.
        setLayerInset(0, 0, dp(1), 0, 0)
        // The first shadow layer covers from 1 dp below the top to the bottom edge, and the second
        // from 1 dp below the top to 1 dp above the bottom. As a result, the lowest 1 dp shows
        // only the first layer, and the 1 dp above it shows the second.
        setLayerInset(1, 0, dp(1), 0, dp(1))
        setLayerInset(2, 0, 0, 0, dp(2))
    }
}

/** Weiße Leiste mit einer Linie unten oder oben. */
fun MainActivity.weissMitLinie(unten: Boolean): Drawable {
    // The first layer fills the whole bar with the card color. The second is the line, placed by
    // layer gravity and spanning the full width through FILL_HORIZONTAL.
    return LayerDrawable(arrayOf<Drawable>(ColorDrawable(Farbe.KARTE), ColorDrawable(Farbe.RAND))).apply {
        setLayerGravity(
            1,
            if (unten) Gravity.BOTTOM or Gravity.FILL_HORIZONTAL else Gravity.TOP or Gravity.FILL_HORIZONTAL,
        )
        // Fixes the line to 1 dp.
        setLayerHeight(1, dp(1))
    }
}

/** Standardkarte: ruhige Füllung und Kontur sind Teil derselben Oberfläche. */
fun MainActivity.karte(polster: Int = 16, farbe: Int = Farbe.KARTE) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    // Uses the default kartenRadius, which is 22 on tablets and 16 elsewhere.
    background = kartenGrund(farbe = farbe)
    // The bottom padding is dp(polster) plus 2 dp, so content clears the band at the bottom where
    // kartenGrund leaves out the fill. For example, polster 16 at density 2 gives 32 px on three
    // sides and 36 px below.
    setPadding(dp(polster), dp(polster), dp(polster), dp(polster) + dp(2))
}

/** Setzt einen oberen Abstand und übernimmt Breite, Höhe und Ausrichtung vorhandener Parameter. */
fun MainActivity.mitAbstand(ansicht: View, oben: Int = 10) = ansicht.apply {
    // Only LinearLayout params are carried over. Any other params type, or none, gives
    // MATCH_PARENT width, WRAP_CONTENT height and gravity -1, the LinearLayout value for no
    // gravity. Margins other than topMargin are not kept, because fresh params replace the old
    // ones.
    val alt = layoutParams as? LinearLayout.LayoutParams
    layoutParams = LinearLayout.LayoutParams(
        alt?.width ?: LinearLayout.LayoutParams.MATCH_PARENT,
        alt?.height ?: LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = dp(oben); gravity = alt?.gravity ?: -1 }
}

fun MainActivity.spalte() = Ui.spalte(this, 0)
fun MainActivity.zeile() = Ui.zeile(this)

/** Parameter für volle Breite mit [oben] dp Abstand nach oben. */
fun MainActivity.mitOben(oben: Int) = LinearLayout.LayoutParams(
    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
).apply { topMargin = dp(oben) }

/** Dezente Linie für die horizontale Gliederung im Karteninhalt. */
fun MainActivity.linie(oben: Int = 0, unten: Int = 0) = View(this).apply {
    // The 1 dp height and both margins are held in LinearLayout params.
    setBackgroundColor(Farbe.RAND_ZEILE)
    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)).apply {
        topMargin = dp(oben)
        bottomMargin = dp(unten)
    }
}

/** Entfernt eine Ansicht sicher aus ihrem bisherigen Elternteil, bevor sie neu platziert wird. */
fun View.lose(): View = apply { (parent as? ViewGroup)?.removeView(this) }

/** [View.lose] als einfache Funktion. */
@JvmName("loseAnsicht")
fun lose(ansicht: View): View = ansicht.lose()

/**
 * Begrenzt die Breite ihres Inhalts auf [hoechstensDp] und stellt ihn mittig; die eigene Fläche
 * bleibt so breit wie der Platz.
 */
class MaxBreite(context: Context, private val hoechstensDp: Int = HOECHSTBREITE_DP) : FrameLayout(context) {
    // Measures children at a capped width while reporting the full offered width for itself.
    // hoechstens adds the frame's horizontal padding, so the cap applies to the content area.
    override fun onMeasure(breite: Int, hoehe: Int) {
        val voll = MeasureSpec.getSize(breite)
        val hoechstens = Ui.dp(context, hoechstensDp) + paddingLeft + paddingRight
        // Unbounded widths, and widths that already fit, take the normal FrameLayout path. At
        // density 2 with the default 720 dp and no padding, the cap is 1440 px: an offered 1200 px
        // passes straight through, while 2000 px is capped.
        if (MeasureSpec.getMode(breite) == MeasureSpec.UNSPECIFIED || voll <= hoechstens) {
            return super.onMeasure(breite, hoehe)
        }
        // Children are measured at the capped width, the frame itself keeps the full width.
        super.onMeasure(MeasureSpec.makeMeasureSpec(hoechstens, MeasureSpec.EXACTLY), hoehe)
        // super.onMeasure has just recorded hoechstens as the measured width. Overwriting it with
        // voll keeps the frame, and any background it carries, at full width.
        setMeasuredDimension(voll, measuredHeight)
    }

    // FrameLayout first places children at the start padding edge unless their own gravity says
    // otherwise. Each child narrower than the inner width is then shifted to the centre of the
    // whole frame.
    override fun onLayout(geaendert: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(geaendert, l, t, r, b)
        for (i in 0 until childCount) {
            val kind = getChildAt(i)
            if (kind.width < width - paddingLeft - paddingRight) {
                // The shift is the wanted left edge minus the current one. A 2000 px frame with a
                // 1440 px child at left 0 gives (2000 - 1440) / 2 - 0 = 280 px. The centre is
                // taken from the full width, not the padded area.
                kind.offsetLeftAndRight((width - kind.width) / 2 - kind.left)
            }
        }
    }
}

/** Meldet eine Ansicht den Bedienhilfen als Knopf. */
object KnopfRolle : View.AccessibilityDelegate() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        // Keeps the default node data and only replaces the class name, so accessibility services
        // announce the host as a button. The object holds no state, so one instance serves every
        // view it is set on.
        info.className = Button::class.java.name
    }
}

/** Zeigt [inhalt] im sonst versteckten Fehlerfeld [feld]. */
fun zeigeFehler(feld: TextView, inhalt: String) {
    // The field stays visible afterwards; nothing here hides it again or clears the text.
    feld.text = inhalt
    feld.visibility = View.VISIBLE
}

// MARK: Beschriften

/** Textansicht mit Schnitt, Größe, Farbe und optionalem Zeilenabstand. */
fun MainActivity.text(
    inhalt: CharSequence,
    schnitt: Typeface,
    groesse: Float,
    farbe: Int,
    zeilenhoehe: Float? = null,
) = TextView(this).apply {
    text = inhalt
    // Font, size, color and the optional line height are all applied through
    // Schriftrolle.anwenden; a null zeilenhoehe is passed on as null.
    Schriftrolle(schnitt, groesse, farbe, zeilenhoehe).anwenden(this)
}

/** Seitenüberschrift. Enger Buchstabenabstand, weil große Schrift sonst ausgeleiert wirkt. */
fun MainActivity.titel(inhalt: CharSequence, groesse: Float = 30f, farbe: Int = Farbe.TEXT) = text(
    inhalt, schriften.extrabold, groesse, farbe, 1.15f,
).apply { letterSpacing = -0.5f / groesse }

/** Überschrift innerhalb einer Karte. */
fun MainActivity.kartentitel(
    inhalt: CharSequence,
    groesse: Float = 18f,
    schnitt: Typeface = schriften.semibold,
) = text(inhalt, schnitt, groesse, Farbe.TEXT, 1.25f)

/** Zweite Zeile unter einem Titel. */
fun MainActivity.untertitel(inhalt: CharSequence, farbe: Int = Farbe.GEDAEMPFT) = text(
    inhalt, schriften.regular, 13.5f, farbe, 1.4f,
)

/** Feldüberschrift in Großbuchstaben mit weitem Zeichenabstand. */
fun MainActivity.feldueberschrift(inhalt: String) = text(
    inhalt.uppercase(Locale.GERMAN), schriften.semibold, 12.5f, Farbe.GEDAEMPFT,
).apply {
    // letterSpacing is measured in ems, so 0.032 at 12.5 sp adds about 0.4 sp between letters.
    // Uppercasing follows German rules, under which ß becomes SS.
    letterSpacing = 0.032f
    // Vorgelesen wird der ursprüngliche Text statt der Großschreibung.
    contentDescription = inhalt
}

/** Gut lesbarer Fließtext mit behutsamem Zeilenabstand. */
fun MainActivity.fliesstext(
    inhalt: CharSequence,
    farbe: Int = Farbe.FLIESSTEXT,
    groesse: Float = 15.5f,
) = text(inhalt, schriften.regular, groesse, farbe, 1.6f)

/** Klein und gedämpft — Stand, Herkunft, Meta-Angaben. */
fun MainActivity.metazeile(
    inhalt: CharSequence,
    farbe: Int = Farbe.GEDAEMPFT,
    groesse: Float = 12.5f,
    schnitt: Typeface = schriften.regular,
) = text(inhalt, schnitt, groesse, farbe, 1.4f)

/** Sichtbarer Formularfehler. */
fun MainActivity.fehlertext(inhalt: CharSequence = "") = text(
    inhalt, schriften.semibold, 14f, Farbe.FEHLER, 1.45f,
)

/** Mono für Fingerabdrücke und Codes — gleiche Breite je Zeichen und leicht gesperrt. */
fun MainActivity.codetext(inhalt: CharSequence, groesse: Float, farbe: Int = Farbe.TEXT) = text(
    inhalt, schriften.code, groesse, farbe,
).apply { letterSpacing = 0.08f }

// MARK: Symbole

/** Eingefärbtes, für Vorleser ausgeblendetes Symbol in quadratischer Größe. */
fun MainActivity.symbol(res: Int, farbe: Int, groesse: Int) = ImageView(this).apply {
    setImageResource(res)
    // imageTintList paints the whole image in one color, whatever colors the drawable resource
    // has.
    imageTintList = ColorStateList.valueOf(farbe)
    scaleType = ImageView.ScaleType.FIT_CENTER
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    // The square size is set as LinearLayout params. Callers that put the symbol into a
    // FrameLayout, such as quadratMitSymbol and zurueckKnopf, pass their own params to addView,
    // and those replace these.
    layoutParams = LinearLayout.LayoutParams(dp(groesse), dp(groesse))
}

/**
 * Builds a new Zaehlmarke on each call with the accent color, the bold font and fixed numeric
 * settings. listenKarte calls it only for counts above zero.
 */
fun MainActivity.zaehlmarke() = Zaehlmarke(this, Farbe.AKZENT, schriften.bold, 11f, 18, 5)

/** Runder Farbpunkt. */
fun MainActivity.punkt(farbe: Int, groesse: Int = 7): View = View(this).apply {
    background = GradientDrawable().apply {
        // An oval GradientDrawable in a square view draws a circle; groesse is in dp.
        shape = GradientDrawable.OVAL
        setColor(farbe)
    }
    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    layoutParams = LinearLayout.LayoutParams(dp(groesse), dp(groesse))
}

/** Quadrat mit dem ersten Buchstaben des Namens; die Farbe leitet sich aus [kennung] ab. */
fun MainActivity.buchstabenFeld(
    name: String,
    kennung: String,
    groesse: Int = 46,
    beendet: Boolean = false,
): View {
    // Leading and trailing whitespace is trimmed first, so " Garten" yields G. A blank name leaves
    // the square empty.
    val bereinigt = name.trim()
    val buchstabe = if (bereinigt.isEmpty()) {
        ""
    } else {
        // codePointAt reads a full code point, so a character stored as two UTF-16 units is kept
        // whole rather than cut into a lone surrogate. The result is then uppercased with German
        // rules.
        String(Character.toChars(bereinigt.codePointAt(0))).uppercase(Locale.GERMAN)
    }
    // Sizes under 40 dp switch to the small variant, with 15 sp text and an 11 dp radius instead
    // of 19 sp and 14 dp. Size 34 counts as small; the default 46 does not.
    val klein = groesse < 40
    val feld = TextView(this)
    feld.text = buchstabe
    feld.gravity = Gravity.CENTER
    Schriftrolle(
        schriften.bold,
        if (klein) 15f else 19f,
        if (beendet) Farbe.GEDAEMPFT else Farbe.buchstabe(kennung),
    ).anwenden(feld)
    feld.background = flaeche(if (beendet) Farbe.NEUTRAL else Farbe.AKZENT_GRUND, if (klein) 11f else 14f)
    feld.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    feld.layoutParams = LinearLayout.LayoutParams(dp(groesse), dp(groesse))
    return feld
}

private fun MainActivity.quadratMitSymbol(
    res: Int,
    grund: Int,
    farbe: Int,
    groesse: Int,
    symbolGroesse: Int,
    radius: Float,
): View {
    val quadrat = FrameLayout(this)
    quadrat.background = flaeche(grund, radius)
    // The symbol is centred by FrameLayout gravity. The LinearLayout params it received from
    // symbol are replaced by the FrameLayout params given here.
    quadrat.addView(
        symbol(res, farbe, symbolGroesse),
        FrameLayout.LayoutParams(dp(symbolGroesse), dp(symbolGroesse), Gravity.CENTER),
    )
    quadrat.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    quadrat.layoutParams = LinearLayout.LayoutParams(dp(groesse), dp(groesse))
    return quadrat
}

/**
 * Uses the same 40 dp threshold as buchstabenFeld: below it, an 18 dp symbol with an 11 dp radius,
 * otherwise 22 dp with 14 dp. The second argument is the ground and the third the symbol tint,
 * each chosen by beendet.
 */
fun MainActivity.gruppenFeld(groesse: Int = 46, beendet: Boolean = false): View = quadratMitSymbol(
    R.drawable.symbol_group,
    if (beendet) Farbe.NEUTRAL else Farbe.TEXT,
    if (beendet) Farbe.GEDAEMPFT else Farbe.AKZENT_GRUND,
    groesse,
    if (groesse < 40) 18 else 22,
    if (groesse < 40) 11f else 14f,
)

/**
 * Accent ground with an accent-tinted symbol and a fixed 14 dp radius; leerzustand calls it with
 * 56 dp and a 26 dp symbol.
 */
fun MainActivity.symbolfeld(res: Int, groesse: Int = 46, symbolGroesse: Int = 22): View = quadratMitSymbol(
    res, Farbe.AKZENT_GRUND, Farbe.AKZENT, groesse, symbolGroesse, 14f,
)

fun MainActivity.appSymbol(): View {
    val rahmen = FrameLayout(this)
    rahmen.background = flaeche(Farbe.AKZENT, 14f)
    val bild = ImageView(this)
    bild.setImageResource(R.drawable.ic_launcher_foreground)
    bild.scaleType = ImageView.ScaleType.FIT_CENTER
    // The 78 dp image is larger than the 54 dp frame and centred in it, so it overhangs by 12 dp
    // on each side.
    rahmen.addView(bild, FrameLayout.LayoutParams(dp(78), dp(78), Gravity.CENTER))
    rahmen.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    // clipToOutline cuts the overhanging image to the rounded outline of the background.
    rahmen.clipToOutline = true
    rahmen.layoutParams = LinearLayout.LayoutParams(dp(54), dp(54))
    return rahmen
}

// MARK: Knöpfe

fun MainActivity.gestalteKnopf(knopf: Button, art: Art) {
    knopf.apply {
        isAllCaps = false
        // Clearing stateListAnimator and elevation removes the lift and shadow the platform Button
        // gets from its theme. Pressed state then shows only through the ripple set below.
        stateListAnimator = null
        elevation = 0f
        // TextView.minWidth and View.minimumWidth are separate limits and the larger one applies,
        // so both are zeroed. The same pairing is used for the heights at the end.
        minWidth = 0
        minimumWidth = 0
        gravity = Gravity.CENTER
    }
    // KLEIN and WARNUNG_KLEIN share the 10 dp radius, a 6 dp vertical inset and 13 sp text.
    val klein = art == Art.KLEIN || art == Art.WARNUNG_KLEIN
    val radius = if (klein) 10f else 13f
    // The when has no else, so it must list every Art value. A new value will not compile until it
    // gets a surface and text color here.
    val (grund, textfarbe) = when (art) {
        Art.GEFUELLT -> flaeche(Farbe.AKZENT, radius) to Farbe.AUF_AKZENT
        Art.UMRISS, Art.KLEIN -> flaeche(Color.TRANSPARENT, radius, Farbe.AKZENT_UMRISS) to Farbe.AKZENT
        Art.WARNUNG -> flaeche(Farbe.WARNUNG, radius) to Farbe.AUF_AKZENT
        Art.WARNUNG_UMRISS, Art.WARNUNG_KLEIN -> flaeche(Color.TRANSPARENT, radius, Farbe.WARNUNG_UMRISS) to Farbe.WARNUNG_TEXT
        Art.AUF_DUNKEL -> flaeche(Color.TRANSPARENT, radius, Farbe.AUF_DUNKEL_UMRISS) to Farbe.AKZENT_GRUND
    }
    // GEFUELLT, WARNUNG and AUF_DUNKEL use the first ripple color; all other kinds use the second.
    val solide = art == Art.GEFUELLT || art == Art.WARNUNG || art == Art.AUF_DUNKEL
    val welle = if (solide) 0x33FFFFFF else 0x141F6392
    val schlitz = if (klein) dp(6) else 0
    // Kleine Knöpfe behalten die Tippfläche, zeichnen die Fläche aber oben und unten eingerückt.
    knopf.background = InsetDrawable(mitWelle(grund, welle, radius), 0, schlitz, 0, schlitz)
    val schriftgroesse = when (art) {
        Art.GEFUELLT, Art.WARNUNG -> 16.5f
        Art.KLEIN, Art.WARNUNG_KLEIN -> 13f
        else -> 14.5f
    }
    Schriftrolle(schriften.semibold, schriftgroesse, textfarbe).anwenden(knopf)
    // Vertical padding matches the drawable inset, so the content area lines up with the drawn
    // surface inside the taller touch area.
    knopf.setPadding(
        dp(if (klein) 12 else 14), schlitz,
        dp(if (klein) 12 else 14), schlitz,
    )
    // Filled and warning buttons are at least 52 dp tall; every other kind gets 48 dp.
    val hoehe = when (art) {
        Art.GEFUELLT, Art.WARNUNG -> 52
        Art.KLEIN, Art.WARNUNG_KLEIN -> 48
        else -> 48
    }
    knopf.minHeight = dp(hoehe)
    knopf.minimumHeight = dp(hoehe)
}

/** Der Knopf der Guard-Oberfläche. */
class Knopf(context: Context) : Button(context)

/** Knopf mit Beschriftung und optionalem Symbol davor. */
fun MainActivity.knopf(
    beschriftung: String,
    art: Art = Art.GEFUELLT,
    symbolRes: Int? = null,
    bei: () -> Unit,
): Button = Knopf(this).also { knopf ->
    gestalteKnopf(knopf, art)
    /**
     * With a symbol, the label becomes spanned text whose image is tinted with currentTextColor.
     * That color is set by gestalteKnopf, which must run first.
     */
    knopf.text = if (symbolRes == null) beschriftung else mitSymbol(beschriftung, symbolRes, knopf.currentTextColor)
    /**
     * The plain label goes into contentDescription so accessibility services do not read the
     * placeholder characters in front of it.
     */
    knopf.contentDescription = beschriftung
    knopf.setOnClickListener { bei() }
}

/** Volle Breite, damit Knöpfe eine ruhige Spalte bilden. */
fun MainActivity.breit(knopf: View) = knopf.apply {
    // Replaces any existing params with full width and WRAP_CONTENT height, which drops margins.
    layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    )
}

/** Untereinander — für Paare gleichwertiger Wahlen und für schmale Bereiche. */
fun MainActivity.knopfSpalte(vararg knoepfe: View?) = spalte().apply {
    // Null entries are removed before numbering, so the first non-null button never gets the 8 dp
    // gap. With knopfSpalte(null, a, b), only b is spaced.
    knoepfe.filterNotNull().forEachIndexed { nummer, knopf ->
        addView(knopf.lose(), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { if (nummer > 0) topMargin = dp(8) })
    }
}

/** Nebeneinander, zu gleichen Teilen. */
fun MainActivity.knopfZeile(vararg knoepfe: View?) = zeile().apply {
    // Each button gets width 0 and weight 1, so all share the row evenly. MATCH_PARENT height
    // makes every button as tall as the tallest one in the row.
    knoepfe.filterNotNull().forEachIndexed { nummer, knopf ->
        addView(knopf.lose(), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f)
            .apply { if (nummer > 0) marginStart = dp(8) })
    }
}

/** Beschriftung mit mittig ausgerichtetem Symbol davor. */
private fun MainActivity.mitSymbol(beschriftung: String, symbol: Int, farbe: Int): CharSequence {
    // mutate gives this drawable its own state, so the tint and bounds do not carry over to other
    // uses of the same resource. The !! throws if the resource yields no drawable. The 19 dp
    // bounds fix the drawn size that MittigesBild reads.
    val bild = getDrawable(symbol)!!.mutate().apply {
        setTint(farbe)
        setBounds(0, 0, dp(19), dp(19))
    }
    // The text starts with a non-breaking space followed by an ordinary space. The span replaces
    // only the first of these with the image, and the ordinary space adds a text gap before the
    // label.
    return SpannableStringBuilder("\u00A0 ").apply {
        // The 6 dp passed here is added after the image by getSize.
        setSpan(MittigesBild(bild, dp(6)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        append(beschriftung)
    }
}

/** Bild, das mittig auf der Textzeile steht, mit [abstand] Pixeln Luft dahinter. */
class MittigesBild(bild: Drawable, private val abstand: Int) : ImageSpan(bild) {
    // The font metrics stay untouched, so the image does not make the line taller.
    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
        drawable.bounds.right + abstand

    /**
     * Draws at the span's x and centres the image between the line's top and bottom rather than on
     * the baseline. A 57 px image on a line from 0 to 75 px is drawn at (0 + 75 - 57) / 2 = 9 px.
     */
    override fun draw(
        canvas: Canvas, text: CharSequence?, start: Int, end: Int,
        x: Float, top: Int, y: Int, bottom: Int, paint: Paint,
    ) {
        // save and restore keep the translation from reaching later drawing on the same canvas.
        canvas.save()
        canvas.translate(x, (top + bottom - drawable.bounds.height()) / 2f)
        drawable.draw(canvas)
        canvas.restore()
    }
}

// MARK: Eingabe

/** Ruft [bei] nach jeder Änderung mit dem ganzen Text. */
fun EditText.addTextChangedListener(bei: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
    // The before and during hooks stay empty, so the change is reported once, after the Editable
    // has been updated.
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    override fun afterTextChanged(s: Editable?) = bei(s.toString())
})

/**
 * Gives a field the accent-ground surface with a 12 dp radius and accent border, 16 sp regular
 * text, a muted hint and a height of at least 50 dp. Fields styled through the guardStil lambda go
 * through this same function.
 */
fun MainActivity.gestalteEingabe(feld: EditText) {
    feld.background = flaeche(Farbe.AKZENT_GRUND, 12f, Farbe.AKZENT)
    Schriftrolle(schriften.regular, 16f, Farbe.TEXT, 1.35f).anwenden(feld)
    feld.setHintTextColor(Farbe.GEDAEMPFT)
    feld.setPadding(dp(15), dp(12), dp(15), dp(12))
    feld.minHeight = dp(50)
    feld.minimumHeight = dp(50)
}

/** Formularfeld aus dem Baukasten; [code] schaltet auf Monoschrift und Großbuchstaben ohne Vorschläge. */
fun MainActivity.eingabe(
    beschriftung: String,
    wert: String = "",
    mehrzeilig: Boolean = false,
    code: Boolean = false,
) = Ui.eingabe(this, beschriftung, wert, mehrzeilig, stil).also {
    // With code on, the font switches to the code face. inputType is then assigned as a whole:
    // plain text class, no suggestions, capital letters. This replaces whatever input type was set
    // before.
    if (code) {
        it.typeface = schriften.code
        it.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
            InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
    }
}

/** Feldüberschrift plus Feld, optional mit einer Ansicht rechts neben der Überschrift. */
fun MainActivity.feldMitUeberschrift(
    ueberschrift: String, feld: View, rest: View? = null,
): LinearLayout {
    val spalte = spalte()
    val kopf = zeile().apply {
        // The heading takes the remaining width with weight 1, so rest sits at the right edge.
        addView(feldueberschrift(ueberschrift), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // rest and feld are detached first, since they may already sit in another layout.
        if (rest != null) addView(rest.lose())
    }
    spalte.addView(kopf, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    spalte.addView(feld.lose(), LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = dp(7) })
    return spalte
}

/** Rechtsbündiger, zunächst versteckter Hinweis. */
fun MainActivity.resthinweis() = metazeile("").apply {
    // Starts empty and GONE, so it takes no space until a caller gives it text and makes it
    // visible.
    gravity = Gravity.END
    visibility = View.GONE
}

// MARK: Karten

fun MainActivity.listenKarte(
    links: View?,
    titel: String,
    zweite: CharSequence?,
    zweiteFarbe: Int = Farbe.GEDAEMPFT,
    rechts: View? = null,
    pfeil: Boolean = false,
    unter: View? = null,
    neu: Int = 0,
    bei: (() -> Unit)? = null,
): LinearLayout {
    val eintrag = LinearLayout(this)
    eintrag.orientation = LinearLayout.HORIZONTAL
    eintrag.gravity = Gravity.CENTER_VERTICAL
    val grund = kartenGrund()
    // Only clickable entries get a ripple, drawn with the card radius so it follows the corners.
    eintrag.background = if (bei != null) mitWelle(grund, 0x0F10344E, kartenRadius.toFloat()) else grund
    // The extra 2 dp at the bottom matches the band that kartenGrund leaves free below the fill.
    eintrag.setPadding(dp(14), dp(12), dp(14), dp(12) + dp(2))
    eintrag.minimumHeight = dp(48)
    if (links != null) {
        eintrag.addView(links.lose())
    }
    val kopf = zeile()
    kopf.gravity = Gravity.TOP
    val titelAnsicht = kartentitel(titel)
    // The title and the second line are each cut to two lines with an ellipsis at the end.
    titelAnsicht.maxLines = 2
    titelAnsicht.ellipsize = TextUtils.TruncateAt.END
    kopf.addView(titelAnsicht, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    // A neu of 0 or less adds no badge. Above 0, a badge with the count sits 10 dp right of the
    // title and 2 dp down.
    if (neu > 0) {
        val marke = zaehlmarke()
        marke.setze(neu)
        kopf.addView(marke, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            marginStart = dp(10)
            topMargin = dp(2)
        })
    }
    if (neu > 0) {
        // Gives the entry a description built from the title and count through the zaehlmarke_neu
        // string; without a count no description is set.
        eintrag.contentDescription = getString(R.string.zaehlmarke_neu, titel, neu)
    }
    val mitte = spalte()
    mitte.addView(kopf, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    // A null or empty second line adds no view at all.
    if (!zweite.isNullOrEmpty()) {
        val zweiteAnsicht = untertitel(zweite, zweiteFarbe)
        zweiteAnsicht.maxLines = 2
        zweiteAnsicht.ellipsize = TextUtils.TruncateAt.END
        zweiteAnsicht.setPadding(0, dp(2), 0, 0)
        mitte.addView(zweiteAnsicht)
    }
    if (unter != null) {
        mitte.addView(unter.lose(), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(2) })
    }
    eintrag.addView(mitte, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
        // Without a leading view, the middle column starts right at the padding edge.
        marginStart = if (links != null) dp(14) else 0
    })
    if (rechts != null) {
        eintrag.addView(rechts.lose(), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { marginStart = dp(10) })
    }
    if (pfeil) {
        eintrag.addView(
            symbol(R.drawable.symbol_chevron_right, Farbe.GEDAEMPFT, 20),
            LinearLayout.LayoutParams(dp(20), dp(20)).apply { marginStart = dp(8) },
        )
    }
    // Only when bei is given does the entry become clickable, focusable and announced as a button;
    // otherwise it just displays content.
    if (bei != null) {
        eintrag.isClickable = true
        eintrag.isFocusable = true
        eintrag.setAccessibilityDelegate(KnopfRolle)
        eintrag.setOnClickListener { bei() }
    }
    return eintrag
}

/** Gedämpfte Zeile mit farbigem Punkt davor. */
fun MainActivity.mitPunkt(inhalt: String, punktFarbe: Int): View {
    val reihe = zeile()
    reihe.gravity = Gravity.TOP
    // The row aligns children at the top, so the 7 dp top margin moves the dot down next to the
    // first text line. These params replace the ones punkt set.
    reihe.addView(punkt(punktFarbe), LinearLayout.LayoutParams(dp(7), dp(7)).apply {
        topMargin = dp(7)
        marginEnd = dp(6)
    })
    reihe.addView(untertitel(inhalt), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    return reihe
}

/**
 * Builds a karte with 14 dp padding and adds an optional 15 sp heading with 4 dp below it. The
 * frame is returned wrapped, together with this activity, in an Abschnittskarte.
 */
fun MainActivity.abschnittsKarte(ueberschrift: String?): Abschnittskarte {
    val rahmen = karte(14)
    if (ueberschrift != null) {
        val kopf = kartentitel(ueberschrift, 15f)
        kopf.setPadding(0, 0, 0, dp(4))
        rahmen.addView(kopf)
    }
    return Abschnittskarte(rahmen, this)
}

/** Hinweis mit Info-Symbol, optionalem zweitem Absatz und einer Ansicht darunter. */
fun MainActivity.hinweiskarte(
    inhalt: CharSequence,
    zweiter: CharSequence? = null,
    unter: View? = null,
): LinearLayout {
    val rahmen = LinearLayout(this)
    rahmen.orientation = LinearLayout.HORIZONTAL
    rahmen.background = flaeche(Farbe.AKZENT_GRUND, 14f)
    rahmen.setPadding(dp(14), dp(12), dp(14), dp(12))
    rahmen.addView(
        symbol(R.drawable.symbol_info, Farbe.AKZENT, 18),
        LinearLayout.LayoutParams(dp(18), dp(18)).apply {
            // In the top-aligned row, the 1 dp top margin places the icon next to the first line
            // rather than centring it on the whole text.
            topMargin = dp(1)
            marginEnd = dp(10)
        },
    )
    val absaetze = spalte()
    // Both paragraphs share 14 sp and this line height.
    val zeilenhoehe = 1.5f
    absaetze.addView(text(inhalt, schriften.regular, 14f, Farbe.FLIESSTEXT, zeilenhoehe))
    if (zweiter != null) {
        val zweiterAbsatz = text(zweiter, schriften.regular, 14f, Farbe.FLIESSTEXT, zeilenhoehe)
        zweiterAbsatz.setPadding(0, dp(6), 0, 0)
        absaetze.addView(zweiterAbsatz)
    }
    if (unter != null) {
        absaetze.addView(unter.lose(), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(10) })
    }
    rahmen.addView(absaetze, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    return rahmen
}

/**
 * A HINWEIS_GRUND surface with a bold first line and an optional regular second line. Like
 * listenKarte, it becomes clickable, gets a ripple and is announced as a button only when bei is
 * given.
 */
fun MainActivity.uebertragenKarte(
    erste: CharSequence,
    zweite: CharSequence? = null,
    bei: (() -> Unit)? = null,
): LinearLayout {
    val rahmen = LinearLayout(this)
    rahmen.orientation = LinearLayout.VERTICAL
    val grund = flaeche(Farbe.HINWEIS_GRUND, 14f)
    rahmen.background = if (bei != null) mitWelle(grund, 0x147A4A08, 14f) else grund
    rahmen.setPadding(dp(14), dp(12), dp(14), dp(12))
    rahmen.addView(text(erste, schriften.bold, 14f, Farbe.HINWEIS_TEXT, 1.4f))
    if (zweite != null) {
        val zweiteAnsicht = text(zweite, schriften.regular, 13.5f, Farbe.HINWEIS_TEXT, 1.45f)
        zweiteAnsicht.setPadding(0, dp(3), 0, 0)
        rahmen.addView(zweiteAnsicht)
    }
    if (bei != null) {
        // The 48 dp minimum keeps the tap area tall when the text fits on one line.
        rahmen.minimumHeight = dp(48)
        rahmen.isClickable = true
        rahmen.isFocusable = true
        rahmen.setAccessibilityDelegate(KnopfRolle)
        rahmen.setOnClickListener { bei() }
    }
    return rahmen
}

/** Warnung mit farbigem Balken links. */
fun MainActivity.warnblock(inhalt: CharSequence): View {
    val block = LinearLayout(this)
    block.orientation = LinearLayout.HORIZONTAL
    val balken = View(this)
    balken.setBackgroundColor(Farbe.WARNUNG)
    // The 3 dp bar has MATCH_PARENT height, so it grows with the text beside it.
    block.addView(balken, LinearLayout.LayoutParams(dp(3), LinearLayout.LayoutParams.MATCH_PARENT))
    val textAnsicht = text(inhalt, schriften.medium, 14.5f, Farbe.WARNUNG_TEXT, 1.5f)
    textAnsicht.setPadding(dp(12), dp(2), 0, dp(2))
    block.addView(textAnsicht, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    return block
}

/**
 * Picks ground, dot and text colors from zustand in one Triple. NEUTRAL has no dot color, so no
 * dot is added. The when has no else, so every Zustand value must be listed.
 */
internal fun MainActivity.zustandsfeld(inhalt: String, zustand: Zustand): View {
    val feld = LinearLayout(this)
    feld.orientation = LinearLayout.HORIZONTAL
    feld.gravity = Gravity.CENTER_VERTICAL
    val (grund, punktFarbe, textFarbe) = when (zustand) {
        Zustand.VERALTET -> Triple(Farbe.WARNUNG_GRUND, Farbe.WARNUNG, Farbe.WARNUNG_TEXT)
        Zustand.AKTUELL -> Triple(Farbe.ERFOLG_GRUND, Farbe.ERFOLG, Farbe.TEXT)
        Zustand.NEUTRAL -> Triple(Farbe.NEUTRAL, null, Farbe.GEDAEMPFT)
    }
    feld.background = flaeche(grund, 12f)
    feld.setPadding(dp(12), dp(8), dp(12), dp(8))
    if (punktFarbe != null) {
        feld.addView(punkt(punktFarbe), LinearLayout.LayoutParams(dp(7), dp(7)).apply { marginEnd = dp(8) })
    }
    feld.addView(
        text(inhalt, schriften.semibold, 13.5f, textFarbe, 1.35f),
        LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f),
    )
    // The field sets its own WRAP_CONTENT params; a parent that passes params to addView replaces
    // them.
    feld.layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    )
    return feld
}

/** Mittiger Leerzustand mit Symbol, Text, optionalem Hinweis und Knopf. */
fun MainActivity.leerzustand(
    res: Int,
    inhalt: String,
    hinweis: String? = null,
    knopf: View? = null,
): LinearLayout {
    val leer = LinearLayout(this)
    leer.orientation = LinearLayout.VERTICAL
    // Children are centred horizontally. The heading and hint wrap their content, while the
    // optional button spans the width inside the 16 dp padding.
    leer.gravity = Gravity.CENTER_HORIZONTAL
    leer.setPadding(dp(16), dp(28), dp(16), dp(24))
    leer.addView(symbolfeld(res, 56, 26))
    val ueberschrift = kartentitel(inhalt, 17f)
    ueberschrift.gravity = Gravity.CENTER_HORIZONTAL
    leer.addView(ueberschrift, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = dp(14) })
    if (hinweis != null) {
        val hinweisAnsicht = untertitel(hinweis)
        hinweisAnsicht.gravity = Gravity.CENTER_HORIZONTAL
        leer.addView(hinweisAnsicht, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(6) })
    }
    if (knopf != null) {
        leer.addView(knopf.lose(), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(16) })
    }
    return leer
}

/** Karte mit Erfolgspunkt und Titel; hervorgehobene Zeilen in Textfarbe, übrige gedämpft. */
fun MainActivity.erfolgsKarte(
    titel: String,
    zeilen: List<Pair<String, Boolean>> = emptyList(),
): LinearLayout {
    val rahmen = karte(14)
    val kopf = zeile()
    kopf.addView(punkt(Farbe.ERFOLG), LinearLayout.LayoutParams(dp(7), dp(7)).apply { marginEnd = dp(8) })
    kopf.addView(kartentitel(titel, 16f), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    rahmen.addView(kopf)
    for ((inhalt, hervorgehoben) in zeilen) {
        val ansicht = if (hervorgehoben) {
            text(inhalt, schriften.regular, 14.5f, Farbe.TEXT, 1.45f)
        } else {
            untertitel(inhalt)
        }
        rahmen.addView(ansicht, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(4) })
    }
    return rahmen
}

// MARK: Auswahl

fun <T : CompoundButton> MainActivity.gestalteAuswahl(kasten: T, beschriftung: String): T {
    // Accepts any CompoundButton and returns it with its own type, so calls can be chained on a
    // CheckBox or RadioButton.
    kasten.text = beschriftung
    kasten.buttonDrawable = auswahlBild()
    // Clearing buttonTintList keeps the theme tint from recoloring the drawable, whose colors are
    // set in auswahlBild.
    kasten.buttonTintList = null
    Schriftrolle(schriften.regular, 16f, Farbe.TEXT, 1.3f).anwenden(kasten)
    kasten.setPadding(dp(10), 0, 0, 0)
    kasten.minHeight = dp(48)
    kasten.minimumHeight = dp(48)
    // A null background removes the theme's own surface; the two minimum heights above keep a 48
    // dp tap row.
    kasten.background = null
    return kasten
}

/** Kästchen: gefülltes Quadrat mit Haken, sonst leerer Umriss. */
private fun MainActivity.auswahlBild(): Drawable {
    val groesse = dp(22)
    val haken = getDrawable(R.drawable.symbol_check)!!.mutate().apply { setTint(Farbe.AUF_AKZENT) }
    val an = LayerDrawable(arrayOf<Drawable>(flaeche(Farbe.AKZENT, 6f), haken)).apply {
        // The check is inset 3 dp on every side of the 22 dp accent square and sized to match, so
        // it is 16 dp.
        setLayerInset(1, dp(3), dp(3), dp(3), dp(3))
        setLayerSize(0, groesse, groesse)
        setLayerSize(1, groesse - dp(6), groesse - dp(6))
    }
    // The unchecked state is the outline symbol, muted and mutated so its tint stays local, at the
    // same 22 dp.
    val umriss = getDrawable(R.drawable.symbol_check_box_outline_blank)!!.mutate().apply {
        setTint(Farbe.GEDAEMPFT)
        setBounds(0, 0, groesse, groesse)
    }
    val aus = LayerDrawable(arrayOf(umriss)).apply { setLayerSize(0, groesse, groesse) }
    // StateListDrawable uses the first state set that matches, and an empty set matches every
    // state. The checked entry therefore has to be added first, or it would never be chosen.
    return StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_checked), an)
        addState(intArrayOf(), aus)
    }
}

fun MainActivity.auswahlZeile(kasten: CompoundButton, rechts: String? = null): View {
    val reihe = zeile()
    // A disabled box gets muted text once, at build time; enabling it later does not restore the
    // color here.
    if (!kasten.isEnabled) {
        kasten.setTextColor(Farbe.GEDAEMPFT)
    }
    reihe.addView(kasten.lose(), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    if (rechts != null) {
        val rechtsAnsicht = metazeile(rechts)
        rechtsAnsicht.gravity = Gravity.END
        reihe.addView(rechtsAnsicht, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { marginStart = dp(8) })
    }
    return reihe
}

/** Segmentleiste; ein Tipp auf das bereits gewählte Segment löst nichts aus. */
fun <T> MainActivity.segmentleiste(werte: List<Pair<String, T>>, aktuell: T, bei: (T) -> Unit): View {
    val leiste = LinearLayout(this)
    leiste.orientation = LinearLayout.HORIZONTAL
    // The track is inset 3 dp at top and bottom, so the drawn pill is shorter than the 48 dp
    // segments while touches still cover the full height.
    leiste.background = InsetDrawable(flaeche(Farbe.WANNE, 11f), 0, dp(3), 0, dp(3))
    leiste.setPadding(dp(4), 0, dp(4), 0)
    for ((beschriftung, wert) in werte) {
        // Selection compares with ==, which calls equals. If several pairs hold values equal to
        // aktuell, each of them is drawn selected.
        val gewaehlt = wert == aktuell
        val segment = TextView(this)
        segment.text = beschriftung
        segment.gravity = Gravity.CENTER
        segment.maxLines = 1
        Schriftrolle(
            if (gewaehlt) schriften.semibold else schriften.medium,
            14f,
            if (gewaehlt) Farbe.AUF_AKZENT else Farbe.GEDAEMPFT,
        ).anwenden(segment)
        // A selected segment gets a solid accent pill; the others have no resting surface and show
        // only a ripple. Both are inset 7 dp vertically, so on a 48 dp segment the pill is 34 dp
        // tall.
        val grund: Drawable = if (gewaehlt) flaeche(Farbe.AKZENT, 9f) else mitWelle(null, 0x141F6392, 9f)
        segment.background = InsetDrawable(grund, 0, dp(7), 0, dp(7))
        segment.setPadding(dp(12), 0, dp(12), 0)
        segment.minHeight = dp(48)
        segment.minimumHeight = dp(48)
        segment.isSelected = gewaehlt
        segment.isClickable = true
        segment.isFocusable = true
        segment.setAccessibilityDelegate(KnopfRolle)
        // gewaehlt and the styles are fixed when the bar is built; nothing here restyles segments
        // after a tap.
        segment.setOnClickListener {
            if (!gewaehlt) {
                bei(wert)
            }
        }
        // Equal weights split the bar evenly, whatever the label lengths.
        leiste.addView(segment, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    }
    return leiste
}

/** Reiterleiste; jeder Reiter wird nach der Breite seiner Beschriftung gewichtet. */
fun <T> MainActivity.reiter(eintraege: List<Pair<String, T>>, aktiv: T, bei: (T) -> Unit): View {
    val leiste = LinearLayout(this)
    leiste.orientation = LinearLayout.HORIZONTAL
    val messer = TextPaint(Paint.ANTI_ALIAS_FLAG)
    messer.typeface = schriften.semibold
    // The paint measures in the same 14 sp semibold face used for the selected label, for the
    // weights below.
    messer.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f, leiste.resources.displayMetrics)
    for ((beschriftung, wert) in eintraege) {
        val gewaehlt = wert == aktiv
        val reiterFeld = LinearLayout(this)
        reiterFeld.orientation = LinearLayout.VERTICAL
        reiterFeld.gravity = Gravity.CENTER_HORIZONTAL
        reiterFeld.minimumHeight = dp(48)
        reiterFeld.isClickable = true
        reiterFeld.isFocusable = true
        reiterFeld.isSelected = gewaehlt
        reiterFeld.contentDescription = beschriftung
        reiterFeld.setAccessibilityDelegate(KnopfRolle)
        reiterFeld.background = mitWelle(null, 0x141F6392, 8f)
        // Unlike segmentleiste, tapping the active tab also calls bei.
        reiterFeld.setOnClickListener { bei(wert) }
        val beschriftungAnsicht = text(
            beschriftung,
            if (gewaehlt) schriften.semibold else schriften.medium,
            14f,
            if (gewaehlt) Farbe.AKZENT else Farbe.GEDAEMPFT,
        )
        beschriftungAnsicht.gravity = Gravity.CENTER
        beschriftungAnsicht.maxLines = 1
        beschriftungAnsicht.setPadding(dp(10), dp(13), dp(10), dp(11))
        // The label is hidden from accessibility services, because the tab itself carries the same
        // text as its description.
        beschriftungAnsicht.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        reiterFeld.addView(beschriftungAnsicht, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        val strich = View(this)
        // Unselected tabs keep a transparent strip of the same height, so all labels sit at the
        // same height.
        strich.setBackgroundColor(if (gewaehlt) Farbe.AKZENT else 0)
        // dpf(2.5f).toInt() truncates; at density 3, 7.5 px becomes 7.
        reiterFeld.addView(strich, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpf(2.5f).toInt()))
        // The weight is the label width in px plus 20 dp, which matches the 10 dp padding on each
        // side. Labels of 150 and 90 px at density 3 give weights 210 and 150, so the tabs split
        // the width 7 to 5.
        leiste.addView(
            reiterFeld,
            LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, messer.measureText(beschriftung) + dp(20)),
        )
    }
    return leiste
}

/** Protokollzeile „Einstellung: alt → neu" mit fettem neuen Wert und Name · Zeit darunter. */
fun MainActivity.protokollEintrag(
    einstellung: String,
    alt: String,
    neu: String,
    name: String,
    zeit: String,
    neuester: Boolean,
): View {
    val eintrag = zeile()
    eintrag.gravity = Gravity.TOP
    eintrag.setPadding(0, dp(4), 0, dp(4))
    // The newest entry gets an accent dot and older ones a neutral dot. The 6 dp top margin lines
    // the 8 dp dot up with the first text line.
    eintrag.addView(
        punkt(if (neuester) Farbe.AKZENT else Farbe.NEUTRAL, 8),
        LinearLayout.LayoutParams(dp(8), dp(8)).apply {
            topMargin = dp(6)
            marginEnd = dp(10)
        },
    )
    val inhalt = spalte()
    // The text is built up to the arrow and its space, so anfang marks where neu begins and the
    // bold SchnittSpan covers only neu. "Ton: aus → an" bolds just "an".
    val aenderung = SpannableStringBuilder("$einstellung: $alt \u2192 ")
    val anfang = aenderung.length
    aenderung.append(neu)
    aenderung.setSpan(SchnittSpan(schriften.bold), anfang, aenderung.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    inhalt.addView(text(aenderung, schriften.regular, 14.5f, Farbe.TEXT, 1.4f))
    // The second line joins name and time with a middle dot.
    inhalt.addView(metazeile("$name \u00B7 $zeit"))
    eintrag.addView(inhalt, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    return eintrag
}

// MARK: Seiten

fun MainActivity.zurueckKnopf(bei: () -> Unit): View {
    // A 20 dp accent chevron centred in a frame sized by the caller. unterKopf gives 48 dp, so the
    // 24 dp ripple radius makes the press feedback a circle.
    val rahmen = FrameLayout(this)
    rahmen.addView(
        symbol(R.drawable.symbol_arrow_back_ios_new, Farbe.AKZENT, 20),
        FrameLayout.LayoutParams(dp(20), dp(20), Gravity.CENTER),
    )
    rahmen.background = mitWelle(null, 0x141F6392, 24f)
    // The view has no text, so the zurueck string serves as its spoken label.
    rahmen.contentDescription = getString(R.string.zurueck)
    rahmen.setAccessibilityDelegate(KnopfRolle)
    rahmen.isClickable = true
    rahmen.isFocusable = true
    rahmen.setOnClickListener { bei() }
    return rahmen
}

/** Seite aus optionalem Kopf, scrollbarem Inhalt und optionalem Fuß; auf Tablets ohne Seitenrand. */
fun MainActivity.seite(
    kopf: View?,
    inhalt: LinearLayout,
    unten: View? = null,
    grund: Int = Farbe.GRUND,
    rand: Int = RAND_LISTE,
): View {
    val aussen = LinearLayout(this)
    aussen.orientation = LinearLayout.VERTICAL
    aussen.setBackgroundColor(grund)
    // Stores a color under the randfarbe tag: the card color when there is a header, otherwise the
    // page background.
    aussen.setTag(R.id.randfarbe, if (kopf != null) Farbe.KARTE else grund)
    if (kopf != null) {
        aussen.addView(kopf, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }
    // Tablets drop the side padding; MaxBreite narrows and centres the content instead.
    val seitenrand = if (tablet) 0 else rand
    inhalt.setPadding(dp(seitenrand), dp(if (tablet) 22 else 14), dp(seitenrand), dp(20))
    val rolle = ScrollView(this)
    // isFillViewport stretches short content to the visible height, so MATCH_PARENT inside
    // MaxBreite reaches the bottom.
    rolle.isFillViewport = true
    // MaxBreite sits between the ScrollView and the content, so the width cap applies while the
    // scroll area still spans the screen.
    val breite = MaxBreite(this)
    breite.addView(inhalt, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
    ))
    rolle.addView(breite)
    // Zero height with weight 1 gives the scroll area all the space left after header and footer,
    // which keeps the footer at the bottom.
    aussen.addView(rolle, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
    if (unten != null) {
        // The footer gets its own MaxBreite and the same side padding, so it lines up with the
        // content above.
        val untenBreite = MaxBreite(this)
        val polster = FrameLayout(this)
        polster.setPadding(dp(seitenrand), dp(10), dp(seitenrand), dp(14))
        polster.addView(unten.lose(), FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        ))
        untenBreite.addView(polster)
        aussen.addView(untenBreite, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }
    return aussen
}

/**
 * Wraps a header in a full-width MaxBreite whose white background with bottom line spans the
 * screen even when the inner content is capped. Phones get links dp on the left and 20 dp on the
 * right; tablets get no side padding.
 */
private fun MainActivity.kopfRahmen(inhalt: View, links: Int, oben: Int, unten: Int): View {
    val breite = MaxBreite(this)
    breite.background = weissMitLinie(true)
    val rechts = if (tablet) 0 else 20
    val polster = FrameLayout(this)
    polster.setPadding(if (!tablet) dp(links) else 0, dp(oben), dp(rechts), dp(unten))
    polster.addView(inhalt)
    breite.addView(polster)
    return breite
}

/**
 * Top-level page with a large title and an optional view under it. On tablets the title is 40 sp
 * and the header's top padding is 22 dp instead of 14.
 */
fun MainActivity.tabSeite(
    titel: String,
    inhalt: LinearLayout,
    unterTitel: View? = null,
    unten: View? = null,
): View {
    val kopf = spalte()
    // titel sets letter spacing to -0.5/groesse em, which is always half an sp in absolute terms:
    // -0.0125 em at 40 sp and about -0.0167 em at 30 sp.
    val ueberschrift = this.titel(titel, if (tablet) 40f else 30f)
    // isFocusable false keeps the heading out of the focus order.
    ueberschrift.isFocusable = false
    kopf.addView(ueberschrift)
    if (unterTitel != null) {
        kopf.addView(unterTitel.lose(), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(8) })
    }
    return seite(kopfRahmen(kopf, 20, if (tablet) 22 else 14, 14), inhalt, unten)
}

/**
 * Builds a header row from an optional back button, optional leading view, a title with optional
 * subtitle and an optional action, then stacks an optional tab bar under it.
 */
fun MainActivity.unterKopf(
    titel: String,
    zurueck: (() -> Unit)?,
    links: View? = null,
    untertitel: String? = null,
    aktion: View? = null,
    reiter: View? = null,
): View {
    var kopf = zeile()
    if (zurueck != null) {
        kopf.addView(zurueckKnopf(zurueck), LinearLayout.LayoutParams(dp(48), dp(48)))
    }
    if (links != null) {
        kopf.addView(links.lose(), LinearLayout.LayoutParams(dp(34), dp(34)).apply {
            marginStart = dp(2)
            marginEnd = dp(10)
        })
    }
    val beschriftung = spalte()
    // With a leading view the title uses the 20 sp bold card style; otherwise it is a 26 sp page
    // title.
    val ueberschrift = if (links != null) {
        kartentitel(titel, 20f, schriften.bold)
    } else {
        this.titel(titel, 26f)
    }
    ueberschrift.maxLines = 2
    ueberschrift.ellipsize = TextUtils.TruncateAt.END
    ueberschrift.isFocusable = false
    beschriftung.addView(ueberschrift)
    if (untertitel != null) {
        val zweiteZeile = this.untertitel(untertitel)
        zweiteZeile.maxLines = 2
        zweiteZeile.ellipsize = TextUtils.TruncateAt.END
        beschriftung.addView(zweiteZeile)
    }
    kopf.addView(beschriftung, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
        // The 2 dp start margin applies only when a back button sits directly before the text.
        if (links == null && zurueck != null) marginStart = dp(2)
    })
    if (aktion != null) {
        kopf.addView(aktion.lose(), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { marginStart = dp(8) })
    }
    // With tabs, the row is wrapped in a column and kopf is reassigned to it, so kopfRahmen
    // receives the row and the tabs together.
    if (reiter != null) {
        val mitReitern = spalte()
        mitReitern.addView(kopf)
        mitReitern.addView(reiter.lose(), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(4) })
        kopf = mitReitern
    }
    // Left padding is 8 dp with a back button and 20 dp without. Bottom padding is 0 when tabs are
    // present, so their strip sits on the header's bottom line.
    return kopfRahmen(
        kopf,
        if (zurueck != null) 8 else 20,
        if (tablet) 18 else 8,
        if (reiter == null) 12 else 0,
    )
}

/**
 * Passes everything on to unterKopf and seite, keeping the default list margin and background.
 */
fun MainActivity.unterseite(
    titel: String,
    inhalt: LinearLayout,
    zurueck: (() -> Unit)? = null,
    links: View? = null,
    untertitel: String? = null,
    aktion: View? = null,
    reiter: View? = null,
    unten: View? = null,
): View = seite(unterKopf(titel, zurueck, links, untertitel, aktion, reiter), inhalt, unten)

/** Seite für Abläufe ohne Kopf, mit breiterem Rand und mehr Luft oben. */
fun MainActivity.ablauf(inhalt: LinearLayout, unten: View? = null, grund: Int = Farbe.KARTE): View {
    val ansicht = seite(null, inhalt, unten, grund, RAND_ABLAUF)
    // seite has already set the padding; this overrides the top. On tablets, the next line also
    // restores the 28 dp sides that seite had set to 0.
    inhalt.setPadding(inhalt.paddingLeft, dp(if (tablet) 40 else 24), inhalt.paddingRight, inhalt.paddingBottom)
    if (tablet) {
        inhalt.setPadding(dp(RAND_ABLAUF), inhalt.paddingTop, dp(RAND_ABLAUF), inhalt.paddingBottom)
    }
    ansicht.setTag(R.id.randfarbe, grund)
    return ansicht
}

/**
 * Lays out a 30 sp question, an optional heading, bulleted consequences and optional extra views.
 * bestaetigen and abbrechen go to ablauf as a footer column below the scroll area.
 */
fun MainActivity.bestaetigungsSeite(
    frage: String,
    ueberschrift: String?,
    folgen: List<String>,
    bestaetigen: Button,
    abbrechen: Button,
    zusatz: View? = null,
    ausgang: View? = null,
): View {
    val inhalt = spalte()
    inhalt.addView(titel(frage, 30f))
    if (ueberschrift != null) {
        inhalt.addView(kartentitel(ueberschrift, 16.5f), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(18) })
    }
    // The first consequence gets 10 dp after a heading, or 18 dp right after the question; later
    // ones get 8 dp.
    folgen.forEachIndexed { nummer, folge ->
        val folgeZeile = zeile()
        folgeZeile.gravity = Gravity.TOP
        // The bullet sits in a fixed 14 dp column, with the same size and line height as
        // fliesstext so it aligns with the first line.
        folgeZeile.addView(
            text("\u2022", schriften.bold, 15.5f, Farbe.WARNUNG_TEXT, 1.6f),
            LinearLayout.LayoutParams(dp(14), LinearLayout.LayoutParams.WRAP_CONTENT),
        )
        folgeZeile.addView(fliesstext(folge), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        inhalt.addView(folgeZeile, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(if (nummer == 0) (if (ueberschrift != null) 10 else 18) else 8) })
    }
    if (zusatz != null) {
        inhalt.addView(zusatz.lose(), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(20) })
    }
    if (ausgang != null) {
        inhalt.addView(ausgang.lose(), LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(14) })
    }
    return ablauf(inhalt, knopfSpalte(bestaetigen, abbrechen))
}

/**
 * Teilt eine Vorlage am ersten Fragezeichen in Frage und Folgen. Die Folgen werden an Leerzeilen
 * und an Satzenden vor einem Großbuchstaben oder Prozentzeichen getrennt. Ohne Fragezeichen gilt
 * [ersatzTitel] als Frage.
 */
fun MainActivity.frageUndFolgen(
    vorlage: Int,
    ersatzTitel: String,
    vararg werte: Any,
): Pair<String, List<String>> {
    // Formats only when values are given, so a literal percent sign in a template causes no format
    // error when werte is empty.
    fun fuelle(text: String): String =
        if (werte.isEmpty()) text else String.format(Locale.GERMAN, text, *werte)

    val vorlagenText = resources.getString(vorlage)
    // Only the first question mark splits; any later ones stay in the consequences text.
    val frageEnde = vorlagenText.indexOf('?')
    val (frage, rest) = if (frageEnde >= 0) {
        vorlagenText.substring(0, frageEnde + 1) to vorlagenText.substring(frageEnde + 1)
    } else {
        ersatzTitel to vorlagenText
    }
    // "Gerät entfernen? Es verliert den Zugang. Daten bleiben.\n\n%1$s gehen verloren." yields the
    // question "Gerät entfernen?" and three consequences. The lookarounds keep the period and the
    // capital in the pieces, and a lowercase letter after a period does not split. Each piece is
    // formatted separately with all of werte, so positional specifiers such as %1$s work in every
    // piece.
    val folgen = rest.split("\n\n")
        .flatMap { Regex("(?<=\\.)\\s+(?=[A-Z\u00C4\u00D6\u00DC%])").split(it.trim()) }
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .map { fuelle(it) }
    // The question is formatted only when it came from the template; ersatzTitel is returned as
    // given.
    return (if (frageEnde >= 0) fuelle(frage) else frage) to folgen
}

/** Bestätigungsdialog über die volle Fläche. */
fun MainActivity.bestaetige(
    vorlage: Int,
    knopfText: String,
    warnung: Boolean,
    vararg werte: Any,
    bei: () -> Unit,
) {
    // knopfText also serves as the question when the template has no question mark.
    val (frage, folgen) = frageUndFolgen(vorlage, knopfText, *werte)
    val dialog = Dialog(this, android.R.style.Theme_Material_Light_NoActionBar)
    // The confirm button dismisses the dialog first, then calls bei; warnung picks the warning
    // style.
    val ja = knopf(knopfText, if (warnung) Art.WARNUNG else Art.GEFUELLT) {
        dialog.dismiss()
        bei()
    }
    // The cancel button only dismisses the dialog.
    zeigeVoll(
        dialog,
        bestaetigungsSeite(
            frage,
            null,
            folgen,
            ja,
            knopf(getString(R.string.abbrechen), Art.UMRISS) { dialog.dismiss() },
        ),
    )
}

/** Zeigt [ansicht] als Dialog über die volle Fläche, unter Berücksichtigung der Systemleisten. */
fun MainActivity.zeigeVoll(dialog: Dialog, ansicht: View) {
    val rahmen = FrameLayout(this)
    rahmen.setBackgroundColor(Farbe.KARTE)
    rahmen.addView(ansicht, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
    ))
    // Pads the frame by the combined system bars, display cutout and keyboard insets, so content
    // stays clear of them. Returning CONSUMED stops the children from applying the same insets
    // again.
    ViewCompat.setOnApplyWindowInsetsListener(rahmen) { v, insets ->
        val raender = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout() or
                WindowInsetsCompat.Type.ime(),
        )
        v.setPadding(raender.left, raender.top, raender.right, raender.bottom)
        WindowInsetsCompat.CONSUMED
    }
    // Content is set before the window is configured and shown.
    dialog.setContentView(rahmen)
    dialog.window?.apply {
        // Keine Bildschirmfotos und Vorschaubilder des Dialogs.
        addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The window background and both system bars use the card color, so the edges match the
        // frame.
        setBackgroundDrawable(ColorDrawable(Farbe.KARTE))
        setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // ADJUST_RESIZE, together with the keyboard inset above, makes the page shrink rather than
        // be covered when the keyboard opens.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        statusBarColor = Farbe.KARTE
        navigationBarColor = Farbe.KARTE
        val steuerung = WindowCompat.getInsetsController(this, decorView)
        // The light appearance gives dark bar icons, which stay readable on the light card color.
        steuerung.isAppearanceLightStatusBars = true
        steuerung.isAppearanceLightNavigationBars = true
    }
    dialog.show()
}

/** Blatt am unteren Rand mit Titel, Inhalt sowie Abbrechen- und Bestätigen-Knopf. */
fun MainActivity.modalblatt(
    titel: String,
    inhalt: View,
    bestaetigen: String,
    bei: (Dialog) -> Unit,
): Dialog {
    val dialog = Dialog(this)
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
    val blatt = spalte()
    val grund = GradientDrawable()
    grund.setColor(Farbe.KARTE)
    val radius = dpf(26f)
    // cornerRadii takes x and y pairs for top-left, top-right, bottom-right and bottom-left, so
    // only the top corners are rounded.
    grund.cornerRadii = floatArrayOf(radius, radius, radius, radius, 0f, 0f, 0f, 0f)
    blatt.background = grund
    blatt.setPadding(dp(20), dp(10), dp(20), dp(18))
    val griff = View(this)
    // A 36 by 4 dp neutral handle with a 2 dp radius, so its ends are fully round.
    griff.background = flaeche(Farbe.NEUTRAL, 2f)
    blatt.addView(griff, LinearLayout.LayoutParams(dp(36), dp(4)).apply {
        gravity = Gravity.CENTER_HORIZONTAL
        bottomMargin = dp(16)
    })
    blatt.addView(this.titel(titel, 24f))
    blatt.addView(inhalt.lose(), LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = dp(14) })
    // Confirm calls bei with the dialog and does not close it; closing is up to bei. Cancel uses
    // cancel, which also triggers any cancel listener set on the dialog.
    val ok = knopf(bestaetigen, Art.GEFUELLT) { bei(dialog) }
    val knoepfe = knopfZeile(knopf(getString(R.string.abbrechen), Art.UMRISS) { dialog.cancel() }, ok)
    blatt.addView(knoepfe, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = dp(18) })
    val breite = MaxBreite(this)
    breite.addView(blatt, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
    ))
    // setPadding replaces all four values, so the base padding from above is repeated with the
    // navigation bar or keyboard height added at the bottom. The insets are passed on unchanged.
    ViewCompat.setOnApplyWindowInsetsListener(blatt) { v, insets ->
        val unten = insets.getInsets(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.ime()).bottom
        v.setPadding(dp(20), dp(10), dp(20), dp(18) + unten)
        insets
    }
    dialog.setContentView(breite)
    dialog.window?.apply {
        addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // A transparent window background lets the dimmed screen show around the rounded top
        // corners.
        setBackgroundDrawable(ColorDrawable(0))
        setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        // The window spans the width, wraps its height and sits at the bottom; FLAG_DIM_BEHIND
        // with 0.45 darkens the content behind it.
        setGravity(Gravity.BOTTOM)
        addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        setDimAmount(0.45f)
        // STATE_VISIBLE asks for the keyboard when the sheet opens, and ADJUST_RESIZE with the
        // bottom inset above keeps the buttons above it.
        setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE or WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE,
        )
    }
    dialog.show()
    // Returned so the caller can dismiss it from bei or later.
    return dialog
}

/** Karte mit QR-Code, lesbarem Code und optionalem Hinweis. */
fun MainActivity.codeKarte(qr: View, anzeige: String, hinweis: String?): LinearLayout {
    val rahmen = karte(16)
    rahmen.gravity = Gravity.CENTER_HORIZONTAL
    // The QR view keeps its own size and is centred. The code below it is 22 sp monospace, centred
    // across the full width.
    rahmen.addView(qr.lose(), LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { gravity = Gravity.CENTER_HORIZONTAL })
    val code = codetext(anzeige, 22f)
    code.gravity = Gravity.CENTER
    rahmen.addView(code, LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = dp(14) })
    if (hinweis != null) {
        val hinweisAnsicht = untertitel(hinweis)
        hinweisAnsicht.gravity = Gravity.CENTER
        rahmen.addView(hinweisAnsicht, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
        ).apply { topMargin = dp(8) })
    }
    return rahmen
}

/** Seite zum Eingeben oder Scannen eines Codes. */
fun MainActivity.codeEinloesenSeite(
    titel: String,
    erklaerung: String,
    feldUeberschrift: String,
    feld: EditText,
    fehler: TextView,
    pruefenText: String,
    pruefen: () -> Unit,
    scannen: () -> Unit,
    zurueckText: String,
    zurueck: () -> Unit,
): View {
    // Stacks the explanation, the headed field, the caller's error view, an "or" divider and a
    // scan button in the scroll area. The check and back buttons go into the fixed footer. feld
    // and fehler come from the caller and are detached from any earlier parent before being added.
    val inhalt = spalte()
    inhalt.addView(fliesstext(erklaerung))
    inhalt.addView(feldMitUeberschrift(feldUeberschrift, feld), mitOben(18))
    inhalt.addView(fehler.lose(), mitOben(6))
    val trenner = zeile()
    val linksLinie = View(this)
    linksLinie.setBackgroundColor(Farbe.RAND)
    // Two weighted 1 dp lines take equal shares of the width left beside the word in the middle.
    trenner.addView(linksLinie, LinearLayout.LayoutParams(0, dp(1), 1f))
    val oder = untertitel(getString(R.string.oder))
    oder.setPadding(dp(12), 0, dp(12), 0)
    trenner.addView(oder)
    val rechtsLinie = View(this)
    rechtsLinie.setBackgroundColor(Farbe.RAND)
    trenner.addView(rechtsLinie, LinearLayout.LayoutParams(0, dp(1), 1f))
    inhalt.addView(trenner, mitOben(14))
    inhalt.addView(
        breit(knopf(getString(R.string.qr_scannen), Art.UMRISS, R.drawable.symbol_qr_code_scanner) { scannen() }),
        mitOben(14),
    )
    // No back action is passed to unterseite, so the header has no back arrow; going back is the
    // zurueck button in the footer.
    return unterseite(
        titel,
        inhalt,
        unten = knopfSpalte(
            knopf(pruefenText) { pruefen() },
            knopf(zurueckText, Art.UMRISS) { zurueck() },
        ),
    )
}

/** „Noch N Zeichen" direkt unter einem Feld; aktualisiert sich bei jeder Eingabe. */
fun MainActivity.zaehler(feld: EditText, hoechstens: Int) = metazeile("").apply {
    gravity = Gravity.END

    /** Zählt in Codepunkten, damit Emoji als ein Zeichen gelten. */
    fun zaehle(eingabe: String) {
        // Counts code points, not UTF-16 units. "ab" plus one emoji stored as a surrogate pair has
        // length 4 but 3 code points, so with hoechstens 10 the text shows 7. Nothing here limits
        // input, so longer text yields a negative number.
        text = getString(R.string.zeichen_uebrig, hoechstens - eingabe.codePointCount(0, eingabe.length))
    }

    // Runs once at creation so the counter shows before the first edit.
    zaehle(feld.text.toString())
    // Uses the String lambda overload of addTextChangedListener defined above, so the count
    // updates after every change.
    feld.addTextChangedListener(::zaehle)
}

/**
 * Converts sp to pixels with the user's font scale and truncates toward zero; 14 sp at density 3
 * with scale 1 gives 42 px.
 */
fun MainActivity.sp(wert: Float): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, wert, resources.displayMetrics).toInt()
