package de.garvadex.guard

import android.widget.LinearLayout
import de.garvadex.core.Handlung
import de.garvadex.core.daten.Medienquelle
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.medien.Aufbereitung
import de.garvadex.core.medienSenden
import java.io.File

/**
 * Bereitet die aufgenommene Sprachnachricht auf, sendet sie und löscht danach die Aufnahme.
 * Im Vordergrund geht es anschließend zum Chat oder, wenn nicht gesendet wurde, wird die
 * Aufnahme zurückgesetzt und ein Hinweis gezeigt.
 */
internal suspend fun MainActivity.aufnahmeAbschluss(
    aufnahme: File,
    chatId: String,
    zumChat: () -> Unit,
    zuruecksetzen: () -> Unit,
    hinweis: LinearLayout,
) {
    // Only a Fertig result gets sent. Any other result leaves versand null and goes straight to
    // the error branch.
    val ergebnis = Aufbereitung.sprache(aufnahme)
    val versand =
        (ergebnis as? Aufbereitung.Ergebnis.Fertig)?.let {
            medienSenden(kern, chatId, MessageKind.Voice, Medienquelle.Aufnahme, it.angaben)
        }
    // Deleted whether or not sending succeeded, and before switching to the foreground.
    aufnahme.delete()
    imVordergrund {
        if (versand is Handlung.Erledigt) {
            zumChat()
        } else {
            // Forgets the recording and shows the ready state again.
            zuruecksetzen()
            hinweis.removeAllViews()
            val meldung =
                (versand as? Handlung.Abgelehnt)?.meldung ?: getString(R.string.datei_unlesbar)
            hinweis.addView(hinweiskarte(meldung))
        }
    }
}
