package de.garvadex.guard

import android.view.View
import de.garvadex.core.gruppeLoeschbarkeit
import de.garvadex.core.daten.ChatGroup
import de.garvadex.core.daten.Gruppennamen
import de.garvadex.core.daten.Loeschbarkeit

/**
 * Nachziehen der Gruppen-Ansicht: Stammdaten, Löschbarkeit und Gruppennamen
 * frisch ziehen und neu rendern, wenn sich etwas geändert hat.
 */
internal suspend fun gruppenAnsichtAktualisieren(
    activity: MainActivity,
    gruppeId: String,
    wurzel: View,
    gruppe: ChatGroup,
    loeschbarkeit: Loeschbarkeit,
    namen: Gruppennamen,
) {
    // Refresh and fetch first, so the three reads below see the updated state.
    activity.kern.gruppenAktualisieren()
    activity.kern.abholen()
    val aktuelleGruppe = activity.kern.gruppe(gruppeId)
    val aktuelleLoeschbarkeit = activity.kern.gruppeLoeschbarkeit(gruppeId)
    // Names are only read while the group still exists.
    val aktuelleNamen = aktuelleGruppe?.let { activity.kern.gruppennamen(it) }
    activity.imVordergrund {
        // Nur neu zeichnen, solange die Ansicht noch angehängt ist und sich
        // etwas geändert hat.
        if (
            !wurzel.isAttachedToWindow ||
            // A removed group is redrawn too; the page then falls back to the chat list.
            (aktuelleGruppe != null && !standGeaendert(gruppe, aktuelleGruppe) &&
                aktuelleLoeschbarkeit == loeschbarkeit &&
                aktuelleNamen == namen)
        ) {
            return@imVordergrund
        }
        // The view is rebuilt from the group id, so it reads current data itself.
        activity.zeige(
            activity.gruppenAnsicht(
                gruppeId,
            ),
            Tab.Chats,
        )
    }
}
