/*
 * Asks the core to cancel a pending group creation, then changes the screen inside imVordergrund
 * according to the result.
 */
package de.garvadex.guard

import de.garvadex.core.Handlung

/** Bricht die Gruppen-Anlage ab. Ohne eigene Gruppe geht es zurück zu den Chats. */
internal suspend fun gruppeAnlegenAnsichtAbbrechen(activity: MainActivity) {
    val handlung = activity.kern.gruppenAnlageAbbrechen()
    activity.imVordergrund {
        when (handlung) {
            is Handlung.Erledigt -> {
                val eigene = handlung.wert
                // A null value means there is no group page to show, so the chat tab opens
                // instead.
                if (eigene != null) {
                    activity.zeige(
                        activity.gruppenAnsicht(
                            eigene.id,
                        ),
                        Tab.Chats,
                    )
                } else {
                    activity.oeffneTab(Tab.Chats)
                }
            }
            is Handlung.Abgelehnt -> {
                activity.melde(handlung.meldung)
                activity.oeffneTab(Tab.Chats)
            }
            // Without a connection, only the message appears and the current view stays, unlike
            // the rejected case.
            Handlung.KeineVerbindung ->
                activity.melde(activity.getString(R.string.keine_verbindung))
        }
    }
}
