package de.garvadex.guard

import android.view.View
import android.widget.LinearLayout
import de.garvadex.core.daten.EinloesePhase

/**
 * Ein Durchlauf des Kerns; hat sich die Phase der offenen Einlösung
 * seitdem geändert, wird der Stand neu gezeigt.
 */
suspend fun einloesungAktualisieren(
    activity: MainActivity,
    wurzel: View,
    vorher: EinloesePhase?,
    bereich: LinearLayout,
    unten: LinearLayout,
) {
    activity.kern.durchlauf()
    activity.imVordergrund {
        // Nur solange die Ansicht noch angehängt ist.
        if (!wurzel.isAttachedToWindow) return@imVordergrund
        // Read after the run, so it compares the new phase.
        val vorgang = activity.kern.offeneEinloesung()
        // A redemption that appeared or went away also changes the phase, so the view is redrawn
        // then.
        if (vorgang?.phase != vorher) {
            activity.einloesungAnsichtZeigeStand(bereich, unten)
        }
    }
}
