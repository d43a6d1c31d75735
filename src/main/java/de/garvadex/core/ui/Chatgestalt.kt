package de.garvadex.core.ui

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Austauschbare Darstellung eines [Chatrahmen]: Kopfzeile oben, Eingabebereich
 * unten.
 */
interface Chatgestalt {

    /** Kopfzeile mit Rückknopf. */
    fun kopfzeile(
        context: Context,
        titel: CharSequence,
        zurueckBeschriftung: String,
        zurueck: () -> Unit,
    ): View

    /**
     * Called once at the end of the Chatrahmen setup, when all sections are attached and the foot
     * is still hidden. With a gestalt, the frame sets no padding on kopf or inhalt.
     */
    fun gestalte(rahmen: Chatrahmen, kopf: LinearLayout, inhalt: LinearLayout, fuss: LinearLayout)

    /**
     * Baut den Chat-Fuß mit der Eingabezeile. Liefert den Senden-Knopf für
     * Zustandsänderungen.
     */
    fun eingabe(
        context: Context,
        fuss: LinearLayout,
        feld: EditText,
        rest: TextView,
        sendenBeschriftung: String,
        senden: () -> Unit,
        anhaengen: (() -> Unit)?,
    ): ImageButton
}
