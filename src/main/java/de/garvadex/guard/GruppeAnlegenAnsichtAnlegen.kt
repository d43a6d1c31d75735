package de.garvadex.guard

import android.widget.Button
import de.garvadex.core.Handlung
import de.garvadex.core.daten.ChatGroup

/** Legt die Gruppe über den Kern an und gibt danach [anlegen] wieder frei. */
internal suspend fun gruppeAnlegenAnsichtAnlegen(
    activity: MainActivity,
    eingabe: String,
    gewaehlt: List<String>,
    austreten: Boolean,
    anlegen: Button,
) {
    // The core call runs before switching to the foreground, so only the result handling below
    // touches views.
    val handlung = activity.kern.gruppeAnlegen(eingabe, gewaehlt, austreten)
    activity.imVordergrund {
        // The button is re-enabled for every outcome, so a rejected or offline attempt can be
        // retried.
        anlegen.isEnabled = true
        when (handlung) {
            is Handlung.Erledigt ->
                activity.zeige(
                    activity.gruppenAnsicht(
                        (handlung.wert as ChatGroup).id,
                    ),
                    Tab.Chats,
                )
            is Handlung.Abgelehnt -> activity.melde(handlung.meldung)
            Handlung.KeineVerbindung ->
                activity.melde(activity.getString(de.garvadex.guard.R.string.keine_verbindung))
        }
    }
}
