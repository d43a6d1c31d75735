/*
 * Continues the join in the core, then handles the outcome in the block given to imVordergrund. A
 * done result refills the status and bottom layouts with the returned join, a refusal shows its
 * message and switches to the chats tab, and no connection shows the keine_verbindung string.
 */
package de.garvadex.guard

import android.widget.LinearLayout
import de.garvadex.core.Handlung

/** Setzt den Beitritt fort und zeigt das Ergebnis an. */
suspend fun beitrittStandAnsichtFortsetzen(activity: MainActivity,
                                             operationId: String,
                                             stand: LinearLayout,
                                             unten: LinearLayout) {
    val ergebnis = de.garvadex.core.beitrittFortsetzen(activity.kern, operationId)
    activity.imVordergrund {
        when (ergebnis) {
            is Handlung.Erledigt -> activity.beitrittStandAnsichtFuelle(
                stand, unten, operationId, ergebnis.wert)
            is Handlung.Abgelehnt -> {
                activity.melde(ergebnis.meldung)
                activity.oeffneTab(Tab.Chats)
            }
            Handlung.KeineVerbindung ->
                activity.melde(activity.getString(R.string.keine_verbindung))
        }
    }
}
