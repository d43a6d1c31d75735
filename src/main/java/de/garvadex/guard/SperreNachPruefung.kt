package de.garvadex.guard

import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView
import de.garvadex.core.GuardKern
import de.garvadex.core.Handlung

/**
 * Prüft den Code der Einladung erneut; wird sie abgelehnt und steht die
 * Ansicht noch, wird die Annahme mit der Meldung gesperrt.
 */
suspend fun sperreNachPruefung(
    activity: MainActivity,
    geprueft: GuardKern.GepruefteEinladung,
    wurzel: View,
    annehmen: Button,
    ausgang: TextView,
    takt: Handler,
) {
    val pruefung = activity.kern.einladungPruefen(geprueft.code)
    activity.imVordergrund {
        // The check can outlast the view, so a detached view is left unchanged.
        if (!wurzel.isAttachedToWindow) return@imVordergrund
        // Only a rejection locks; success or no connection leaves acceptance open.
        if (pruefung is Handlung.Abgelehnt) {
            annahmeAnsichtSperre(annehmen, ausgang, takt, pruefung.meldung)
        }
    }
}
