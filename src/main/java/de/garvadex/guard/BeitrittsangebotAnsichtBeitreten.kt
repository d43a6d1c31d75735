/*
 * Sends the checked offer, the chosen entries and the self-membership flag to the core. It then
 * handles the result in the imVordergrund block, opening the status view for the new operation id
 * on the chats tab or showing the refusal or no-connection message.
 */
package de.garvadex.guard

import android.widget.Button
import de.garvadex.core.Handlung
import de.garvadex.core.daten.GeprueftesBeitrittsangebot

/** Tritt mit der getroffenen Auswahl dem geprüften Angebot bei. */
suspend fun beitrittsangebotAnsichtBeitreten(activity: MainActivity,
                                               angebot: GeprueftesBeitrittsangebot,
                                               gewaehlt: List<String>,
                                               selbstMitglied: Boolean,
                                               beitreten: Button) {
    val ergebnis = de.garvadex.core.beitritt(
        activity.kern, angebot, gewaehlt, selbstMitglied)
    activity.imVordergrund {
        // Enabled again on every outcome, so after a refusal or a lost connection the button can
        // be pressed again.
        beitreten.isEnabled = true
        when (ergebnis) {
            is Handlung.Erledigt -> activity.zeige(
                activity.beitrittStandAnsicht(ergebnis.wert.operationId), Tab.Chats)
            is Handlung.Abgelehnt -> activity.melde(ergebnis.meldung)
            Handlung.KeineVerbindung ->
                activity.melde(activity.getString(R.string.keine_verbindung))
        }
    }
}
