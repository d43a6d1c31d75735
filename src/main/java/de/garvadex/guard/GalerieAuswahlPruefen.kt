package de.garvadex.guard

import android.net.Uri
import android.view.View
import de.garvadex.core.medien.Galerieauswahl

/**
 * Prüft die gewählten Einträge und zeigt die Galerievorschau, wenn etwas übrig bleibt und
 * die Ansicht noch die aktuelle ist.
 */
internal suspend fun galerieAuswahlPruefen(
    `this$0`: MainActivity,
    `$uris`: List<Uri>,
    `$ansicht`: View,
    `$chatId`: String,
    `$zumChat`: Function0<Unit>,
) {
    val gewaehlt = Galerieauswahl.pruefe(`this$0`, `$uris`)
    `this$0`.imVordergrund {
        // The identity check drops the result if another view replaced this one while checking
        // ran. An empty selection shows nothing.
        if (gewaehlt.isNotEmpty() && `this$0`.aktuelleAnsicht === `$ansicht`) {
            zeigeHier(
                `this$0`,
                `this$0`.galerieVorschau(`$chatId`, gewaehlt, `$zumChat`),
            )
        }
    }
}
