/*
 * Sends the chosen entries to the core's invitation call, then in the foreground shows the new
 * invitation under the Kinder tab, or reports a rejection or a lost connection.
 */
package de.garvadex.guard

import android.widget.Button
import de.garvadex.core.Handlung

/** Der Onlinegang des Erzeugens einer Einladung. */
suspend fun guardianEinladen(
    activity: MainActivity,
    gewaehlt: List<String>,
    erzeugen: Button,
) {
    val handlung = activity.kern.guardianEinladen(gewaehlt)
    activity.imVordergrund {
        // Every outcome frees the button for another try.
        erzeugen.isEnabled = true
        when (handlung) {
            is Handlung.Erledigt -> activity.zeige(
                activity.einladungAnsicht(handlung.wert),
                Tab.Kinder,
            )
            is Handlung.Abgelehnt -> activity.melde(handlung.meldung)
            Handlung.KeineVerbindung ->
                activity.melde(activity.getString(R.string.keine_verbindung))
        }
    }
}
