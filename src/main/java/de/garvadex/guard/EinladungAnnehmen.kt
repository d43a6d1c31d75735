package de.garvadex.guard

import android.widget.Button
import de.garvadex.core.GuardKern
import de.garvadex.core.Handlung
import de.garvadex.core.daten.Einladung

/** Der Onlinegang der Einladungsannahme. */
suspend fun einladungAnnehmen(
    activity: MainActivity,
    geprueft: GuardKern.GepruefteEinladung,
    paket: Einladung?,
    fertig: () -> Unit,
    annehmen: Button,
) {
    // The view is only touched inside imVordergrund, after this call returns.
    val handlung = activity.kern.einladungAnnehmen(geprueft, paket)
    activity.imVordergrund {
        // Reset before branching, so a rejection or a lost connection also frees the caller and
        // button for another attempt.
        fertig()
        annehmen.isEnabled = true
        when (handlung) {
            is Handlung.Erledigt -> activity.zeige(activity.einloesungAnsicht(), Tab.Kinder)
            is Handlung.Abgelehnt -> activity.melde(handlung.meldung)
            Handlung.KeineVerbindung ->
                activity.melde(activity.getString(R.string.keine_verbindung))
        }
    }
}
