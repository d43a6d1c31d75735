/*
 * Prepares a captured image or video, sends the prepared details through medienSenden on
 * activity.kern and deletes the temporary files. It then switches to the foreground, where success
 * opens the chat and failure shows a fitting message and re-enables the button.
 */
package de.garvadex.guard

import android.net.Uri
import android.widget.Button
import android.widget.LinearLayout

import de.garvadex.core.Handlung
import de.garvadex.core.daten.Medienquelle
import de.garvadex.core.daten.MessageKind
import de.garvadex.core.medien.Aufbereitung
import de.garvadex.core.medienSenden

import java.io.File

/**
 * Bereitet das Gewählte auf und sendet es. Bei Erfolg geht es zum Chat, sonst erscheint
 * eine Meldung und der zweite Knopf wird wieder freigegeben.
 */
internal suspend fun vorschauSendung(
  activity: MainActivity,
  art: MessageKind,
  datei: File,
  chatId: String,
  quelle: Medienquelle,
  flaeche: Vollflaeche,
  zumChat: () -> Unit,
  zweiter: Button,
  meldungsLayout: LinearLayout,
) {
  // A new jpg target is made on every call, but only the image branch uses it. It is deleted
  // afterwards whatever the outcome.
  val ziel = neueRohdatei(activity, "jpg")
  val ergebnis = when (art) {
    MessageKind.Image -> Aufbereitung.bild(activity, Uri.fromFile(datei), ziel)
    else -> Aufbereitung.kameravideo(datei)
  }
  // Any result other than Fertig leaves handlung null, so nothing is sent.
  val fertig = ergebnis as? Aufbereitung.Ergebnis.Fertig
  val handlung = fertig?.let { activity.kern.medienSenden(chatId, art, quelle, it.angaben) }
  // Die Quelldatei bleibt nur erhalten, wenn die Aufbereitung gescheitert ist.
  if (fertig != null) {
    fertig.angaben.datei.delete()
    datei.delete()
  }
  ziel.delete()

  activity.imVordergrund {
    // If the preview surface has been detached in the meantime, the chat does not open and no
    // message is shown.
    if (!flaeche.isAttachedToWindow) return@imVordergrund
    if (handlung is Handlung.Erledigt) {
      zumChat()
      return@imVordergrund
    }
    // A send rejection's own text comes before the preparation reasons. For example, ZuGross on a
    // video picks video_zu_gross.
    val text = when {
      handlung is Handlung.Abgelehnt -> handlung.meldung
      ergebnis is Aufbereitung.Ergebnis.Abgelehnt &&
          ergebnis.grund == Aufbereitung.Grund.ZuGross ->
        activity.getString(
          if (art == MessageKind.Video) R.string.video_zu_gross else R.string.datei_zu_gross,
        )
      ergebnis is Aufbereitung.Ergebnis.Abgelehnt &&
          ergebnis.grund == Aufbereitung.Grund.ZuLang ->
        activity.getString(R.string.video_zu_lang)
      else -> activity.getString(R.string.datei_unlesbar)
    }
    zeigeMeldung(meldungsLayout, activity, text)
    zweiter.isEnabled = true
  }
}
