package de.garvadex.guard

import android.widget.LinearLayout
import de.garvadex.core.Handlung
import de.garvadex.core.daten.Medienquelle
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.medien.Aufbereitung
import de.garvadex.core.medienSenden
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Bereitet die aufgenommene Sprachnachricht auf, sendet sie und löscht danach die Aufnahme.
 * Im Vordergrund geht es anschließend zum Chat oder, wenn nicht gesendet wurde, wird die
 * Aufnahme zurückgesetzt und ein Hinweis gezeigt.
 */
internal suspend fun aufnahmeAbschluss(
    aufnahme: File,
    `this$0`: MainActivity,
    `$chatId`: String,
    `$zumChat`: Function0<Unit>,
    `$datei`: Ref.ObjectRef<File?>,
    `$bereit`: Ref.ObjectRef<Function0<Unit>?>,
    `$hinweis`: LinearLayout,
) {
    // Only a Fertig result gets sent. Any other result leaves versand null and goes straight to
    // the error branch.
    val ergebnis = Aufbereitung.sprache(aufnahme)
    val versand =
        (ergebnis as? Aufbereitung.Ergebnis.Fertig)?.let {
            medienSenden(`this$0`.kern, `$chatId`, MessageKind.Voice, Medienquelle.Aufnahme, it.angaben)
        }
    // Deleted whether or not sending succeeded, and before switching to the foreground.
    aufnahme.delete()
    `this$0`.imVordergrund {
        if (versand is Handlung.Erledigt) {
            `$zumChat`.invoke()
        } else {
            `$datei`.element = null
            // $bereit must already be set here, or the !! throws.
            `$bereit`.element!!.invoke()
            `$hinweis`.removeAllViews()
            val meldung =
                (versand as? Handlung.Abgelehnt)?.meldung ?: `this$0`.getString(R.string.datei_unlesbar)
            `$hinweis`.addView(`this$0`.hinweiskarte(meldung))
        }
    }
}
