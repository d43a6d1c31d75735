package de.garvadex.guard

import android.widget.Button
import de.garvadex.core.Handlung
import de.garvadex.core.beitrittscodeErzeugen

private suspend fun erzeugeBeitrittscodeAnsicht(
    activity: MainActivity,
    gruppeId: String,
    begleittext: String,
    erzeugen: Button
) {
    // The button is re-enabled only after this suspending call returns.
    val code = beitrittscodeErzeugen(activity.kern, gruppeId, begleittext)
    activity.imVordergrund {
        // Re-enabled for every outcome, so a rejected or unconnected attempt can be retried.
        erzeugen.isEnabled = true
        when (code) {
            is Handlung.Erledigt -> activity.zeige(activity.gruppenAnsicht(gruppeId), Tab.Chats)
            is Handlung.Abgelehnt -> activity.melde(code.meldung)
            Handlung.KeineVerbindung -> activity.melde(activity.getString(R.string.keine_verbindung))
        }
    }
}
