/*
 * Runs one durchlauf of the kern, reloads the join by its operation id and refills the status view
 * only when the result differs from the join already shown.
 */
package de.garvadex.guard

import android.view.View
import android.widget.LinearLayout
import de.garvadex.core.daten.LocalGroupJoin

/** Lädt den Beitritt neu und füllt die Standansicht, wenn er sich geändert hat. */
suspend fun beitrittStandAnsichtAktualisieren(activity: MainActivity,
                                      operationId: String,
                                      wurzel: View,
                                      beitritt: LocalGroupJoin?,
                                      stand: LinearLayout,
                                      unten: LinearLayout) {
    activity.kern.durchlauf()
    val anfrage = de.garvadex.core.beitritt(activity.kern, operationId)
    activity.imVordergrund {
        // Skips refilling when the root view is detached, no join was found, or it equals the one
        // passed in.
        if (wurzel.isAttachedToWindow && anfrage != null && anfrage != beitritt) {
            activity.beitrittStandAnsichtFuelle(stand, unten, operationId, anfrage)
        }
    }
}
