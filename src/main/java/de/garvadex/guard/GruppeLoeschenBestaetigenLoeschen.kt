package de.garvadex.guard

import de.garvadex.core.gruppeVomGeraetLoeschen
import de.garvadex.core.Handlung
import de.garvadex.core.daten.ChatGroup

/**
 * Löscht ([gruppeVomGeraetLoeschen]) die Gruppe von diesem Gerät; als Gruppen-Guardian endet sie
 * zuvor beim Dienst für alle.
 */
internal suspend fun gruppeLoeschenBestaetigenLoeschen(activity: MainActivity, gruppe: ChatGroup) {
    // Deletion runs before switching to the foreground.
    val handlung = if (gruppe.isOwnGroupGuardian) activity.kern.gruppeLoeschen(gruppe.id)
        else activity.kern.gruppeVomGeraetLoeschen(gruppe.id)
    activity.imVordergrund {
        // On success the Chats tab is rebuilt instead of showing the deleted group.
        when (handlung) {
            is Handlung.Erledigt -> activity.zeige(activity.chatsTab(), Tab.Chats)
            is Handlung.Abgelehnt -> activity.melde(handlung.meldung)
            Handlung.KeineVerbindung ->
                activity.melde(activity.getString(R.string.keine_verbindung))
        }
    }
}
