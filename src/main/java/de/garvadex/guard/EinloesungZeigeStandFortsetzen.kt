package de.garvadex.guard

import android.widget.LinearLayout
import de.garvadex.core.Handlung

/** Der Onlinegang der Fortsetzung; danach wird der Stand neu gezeigt. */
suspend fun einloesungZeigeStandFortsetzen(
    activity: MainActivity,
    bereich: LinearLayout,
    unten: LinearLayout,
) {
    val ergebnis = activity.kern.einloesungFortsetzen()
    activity.imVordergrund {
        if (ergebnis is Handlung.Abgelehnt) activity.melde(ergebnis.meldung)
        // Redrawn in every case, after the rejection message if there is one.
        activity.einloesungAnsichtZeigeStand(bereich, unten)
    }
}
