/*
 * Withdraws an open join code by sending the group id and the code's hash to the core, then
 * reports the outcome in the block given to imVordergrund.
 */
package de.garvadex.guard

import de.garvadex.core.Handlung
import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.OffenerBeitrittscode

/** Zieht einen offenen Beitrittscode der Gruppe zurück. */
suspend fun beitrittscodeAbschnittZurueckziehen(activity: MainActivity,
                                                  gruppe: ChatGroup,
                                                  beitrittscode: OffenerBeitrittscode) {
    val ergebnis = de.garvadex.core.beitrittscodeZurueckziehen(
        activity.kern, gruppe.id, beitrittscode.codeHash)
    activity.imVordergrund {
        when (ergebnis) {
            is Handlung.Erledigt -> {
                // On success the confirmation message is shown first, then the group's view on the
                // chats tab.
                activity.melde(activity.getString(R.string.beitrittscode_zurueckgezogen))
                activity.zeige(activity.gruppenAnsicht(gruppe.id), Tab.Chats)
            }
            is Handlung.Abgelehnt -> activity.melde(ergebnis.meldung)
            Handlung.KeineVerbindung ->
                activity.melde(activity.getString(R.string.keine_verbindung))
        }
    }
}
