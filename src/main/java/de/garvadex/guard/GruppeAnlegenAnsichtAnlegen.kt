/*
 * Submits the input text, the chosen entries and the austreten flag to the core, then, inside
 * imVordergrund, enables the button again and navigates according to the result. A set groupId
 * counts as created and returns to the chat tab; otherwise the page of chatGroupId opens.
 */
package de.garvadex.guard

import android.widget.Button
import de.garvadex.core.Handlung

/** Legt die Gruppe über den Kern an und gibt danach [anlegen] wieder frei. */
internal suspend fun gruppeAnlegenAnsichtAnlegen(
    activity: MainActivity,
    eingabe: String,
    gewaehlt: List<String>,
    austreten: Boolean,
    anlegen: Button,
) {
    val handlung = activity.kern.gruppeAnlegen(eingabe, gewaehlt, austreten)
    activity.imVordergrund {
        // This runs before the branch, so the button works again after success, rejection and lost
        // connection alike.
        anlegen.isEnabled = true
        when (handlung) {
            is Handlung.Erledigt -> {
                val anlage = handlung.wert
                if (anlage.groupId != null) {
                    activity.melde(activity.getString(R.string.gruppe_erstellt))
                    activity.zeige(activity.tabInhalt(Tab.Chats), Tab.Chats)
                } else {
                    activity.melde(activity.getString(R.string.gruppe_uebertragung_gemeldet))
                    activity.zeige(activity.gruppenAnsicht(anlage.chatGroupId), Tab.Chats)
                }
            }
            is Handlung.Abgelehnt -> activity.melde(handlung.meldung)
            Handlung.KeineVerbindung ->
                activity.melde(activity.getString(R.string.keine_verbindung))
        }
    }
}
