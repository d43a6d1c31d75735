/*
 * Sends the dialog input to gruppeUmbenennen, then, inside imVordergrund, reports the outcome and
 * redraws the group page.
 */
package de.garvadex.guard

import de.garvadex.core.gruppeUmbenennen
import de.garvadex.core.Handlung
import de.garvadex.core.daten.ChatGroup

/** Nimmt die Eingabe des Umbenennen-Dialogs als Anfrage an den Kern. */
internal suspend fun umbenennenDialogAusfuehren(
    activity: MainActivity,
    gruppe: ChatGroup,
    eingabe: String,
) {
    val handlung = gruppeUmbenennen(activity.kern, gruppe.id, eingabe)
    activity.imVordergrund {
        when (handlung) {
            is Handlung.Erledigt -> {
                // Reads the group again from the core, because the passed gruppe still holds the
                // name from before the request.
                val aktualisiert = activity.kern.gruppe(gruppe.id)
                // Reports only a real name change; a group no longer found yields null, which
                // differs from a non-null old name and is reported with an empty name.
                if (aktualisiert?.name != gruppe.name) {
                    activity.melde(
                        activity.getString(
                            R.string.gruppe_umbenannt,
                            aktualisiert?.name ?: "",
                        )
                    )
                }
                // Every success redraws the page and passes the result value on as nachUmbenennen.
                activity.zeige(
                    activity.gruppenAnsicht(
                        gruppe.id,
                        nachUmbenennen = handlung.wert,
                    ),
                    Tab.Chats,
                )
            }
            is Handlung.Abgelehnt -> activity.melde(handlung.meldung)
            Handlung.KeineVerbindung ->
                activity.melde(activity.getString(R.string.keine_verbindung))
        }
    }
}
