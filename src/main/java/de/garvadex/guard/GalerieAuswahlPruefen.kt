package de.garvadex.guard

import android.net.Uri
import android.view.View
import de.garvadex.core.medien.Galerieauswahl

/**
 * Prüft die gewählten Einträge und zeigt die Galerievorschau, wenn etwas übrig bleibt und
 * die Ansicht noch die aktuelle ist.
 */
internal suspend fun MainActivity.galerieAuswahlPruefen(
    uris: List<Uri>,
    ansicht: View?,
    chatId: String,
    zumChat: () -> Unit,
) {
    val gewaehlt = Galerieauswahl.pruefe(this, uris)
    imVordergrund {
        // The identity check drops the result if another view replaced this one while checking
        // ran. An empty selection shows nothing.
        if (gewaehlt.isNotEmpty() && aktuelleAnsicht === ansicht) {
            zeige(galerieVorschau(chatId, gewaehlt, zumChat))
        }
    }
}
