package de.garvadex.guard

import android.widget.Button
import android.widget.LinearLayout
import de.garvadex.core.daten.Medienquelle
import de.garvadex.core.daten.MessageKind
import java.io.File

/**
 * Sendet das Aufgenommene aus der Vorschau: der Sendeknopf ruht von da an, [meldung] zeigt den
 * Fortschritt, bis [vorschauSendung] zum Chat führt oder eine Meldung an seine Stelle setzt.
 */
internal fun MainActivity.mediumSenden(
    art: MessageKind,
    datei: File,
    chatId: String,
    quelle: Medienquelle,
    flaeche: Vollflaeche,
    zumChat: () -> Unit,
    senden: Button,
    zweiter: Button,
    meldung: LinearLayout,
) {
    senden.isEnabled = false
    zweiter.isEnabled = false
    meldung.removeAllViews()
    meldung.addView(metazeile(getString(R.string.wird_vorbereitet), Farbe.AUF_AKZENT, 14f))
    imHintergrund { vorschauSendung(this, art, datei, chatId, quelle, flaeche, zumChat, zweiter, meldung) }
}
