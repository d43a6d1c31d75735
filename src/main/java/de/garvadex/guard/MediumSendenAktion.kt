package de.garvadex.guard

import android.widget.Button
import android.widget.LinearLayout
import de.garvadex.core.daten.Medienquelle
import de.garvadex.core.daten.MessageKind
import java.io.File

/**
 * Sendet das Aufgenommene aus der Vorschau: der Sendeknopf ruht von da an, [posten] zeigt den
 * Fortschritt, bis [vorschauSendung] zum Chat führt oder eine Meldung an seine Stelle setzt.
 */
internal fun MainActivity.mediumSenden(
    art: MessageKind,
    ziel: File,
    chatId: String,
    quelle: Medienquelle,
    flaeche: Vollflaeche,
    zumChat: () -> Unit,
    fortschritt: Button,
    zweiter: Button,
    posten: LinearLayout,
) {
    fortschritt.isEnabled = false
    zweiter.isEnabled = false
    posten.removeAllViews()
    posten.addView(metazeile(getString(R.string.wird_vorbereitet), Farbe.AUF_AKZENT, 14f))
    imHintergrund { vorschauSendung(this, art, ziel, chatId, quelle, flaeche, zumChat, zweiter, posten) }
}
