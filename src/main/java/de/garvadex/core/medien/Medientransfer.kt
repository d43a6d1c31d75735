package de.garvadex.core.medien

import de.garvadex.core.daten.MessageState
import de.garvadex.core.db.Datenbank
import de.garvadex.core.db.downloadErledigt
import de.garvadex.core.db.downloadFehlversuch
import de.garvadex.core.db.hochzuladen
import de.garvadex.core.db.medienFehlen
import de.garvadex.core.db.medienVerfuegbar
import de.garvadex.core.db.nachricht
import de.garvadex.core.db.offeneDownloads
import de.garvadex.core.db.setzeNachricht
import de.garvadex.core.net.ApiClient
import de.garvadex.core.net.ApiErgebnis
import java.io.FileNotFoundException
import java.security.NoSuchAlgorithmException

/**
 * Medienaufträge abarbeiten: offene Uploads hochladen, offene Downloads holen.
 * Ein Fehlschlag bleibt offen und wird beim nächsten Lauf neu versucht.
 *
 * Upload: das Segment muss verschlüsselt vorliegen ([Medienspeicher.hat]). Wird die
 * mediaId zurückgeliefert, wird sie an der Nachricht vermerkt (`media.mediaId`).
 *
 * Download: ein unvollständiges Teilstück ([Medienspeicher.teil]) bleibt liegen und
 * wird beim nächsten Lauf fortgesetzt.
 */
class Medientransfer(
    private val api: ApiClient,
    private val db: Datenbank,
    private val speicher: Medienspeicher,
    private val eigeneKennung: String,
    private val mitPruefungen: Boolean,
) {
    /**
     * hochgeladen counts uploads whose mediaId was stored. offen is true when at least one job
     * should be tried again on a later run. herunterladen always reports 0 uploads.
     */
    data class Ergebnis(val hochgeladen: Int, val offen: Boolean)

    /** @return Anzahl der Uploads; `offen`, wenn ein Upload offen blieb. */
    fun hochladen(): Ergebnis {
        var hochgeladen = 0
        var offen = false
        db.hochzuladen(eigeneKennung, kindprofil = !mitPruefungen).forEach { (convId, id) ->
            val nachricht = db.nachricht(convId, id) ?: return@forEach
            val media = nachricht.media ?: return@forEach
            val datei = speicher.datei(media)
            // The message is marked NotSent, but offen stays false, so this job does not count as
            // open.
            if (!speicher.hat(media)) {
                // Segment nicht (mehr) verfügbar: der Auftrag lässt sich nicht erfüllen;
                // die Nachricht bleibt als nicht zugestellt
                db.setzeNachricht(nachricht.copy(state = MessageState.NotSent))
                return@forEach
            }
            when (
                val r = api.ladeHoch(datei, media.ciphertextSha256)
            ) {
                is ApiErgebnis.Erfolg -> {
                    val mediaId = r.wert.optString("mediaId")
                    if (mediaId.isNotBlank()) {
                        // Re-read the message so fields written since the first read are kept. If
                        // it is gone, fall back to the earlier copy.
                        db.setzeNachricht(
                            (db.nachricht(convId, id) ?: nachricht)
                                .copy(media = media.copy(mediaId = mediaId)),
                        )
                        hochgeladen++
                    } else {
                        // kein mediaId: Auftrag bleibt für einen späteren Lauf offen
                        offen = true
                    }
                }

                is ApiErgebnis.Abgelehnt ->
                    when {
                        // Speicher beim Server erschöpft: später erneut versuchen
                        r.status == 507 -> offen = true

                        // Server-Fehler oder kein Status: nichts anfassen, später erneut versuchen
                        r.status >= 500 || r.status == 0 -> offen = true

                        // 413 (zu groß): das Gerät kann den Auftrag so nicht erfüllen —
                        // Nachricht nicht zugestellt, Auftrag verworfen
                        r.status == 413 -> db.setzeNachricht(nachricht.copy(state = MessageState.NotSent))

                        else -> offen = true
                    }

                is ApiErgebnis.NichtErreichbar -> offen = true
            }
        }
        return Ergebnis(hochgeladen, offen)
    }

    /** @return `offen`, wenn ein Download offen blieb. */
    @Throws(FileNotFoundException::class, NoSuchAlgorithmException::class)
    fun herunterladen(): Ergebnis {
        var offen = false
        // Only Segmentchiffre.Ungueltig is caught per job. Any other exception ends the whole run,
        // and later jobs are left untouched.
        db.offeneDownloads().forEach { auftrag ->
            val media = auftrag.media
            if (!speicher.hat(media)) {
                val teil = speicher.teil(media)
                when (val r = api.holeDatei("/media/${media.mediaId}", teil)) {
                    is ApiErgebnis.Erfolg -> {
                        val geladen = r.wert
                        when {
                            // r.wert is compared with media.size. A short result keeps the partial
                            // file and counts no failed attempt.
                            geladen < media.size -> {
                                offen = true // Abbruch: nächster Versuch setzt fort
                                return@forEach
                            }

                            // Bytemenge weicht vom Erwarteten ab: hier bleibt kein Fortsetzen
                            geladen > media.size -> {
                                teil.delete()
                                fehlversuch(auftrag.versuche, media.mediaId)
                                offen = true
                                return@forEach
                            }

                            else ->
                                try {
                                    // Only a successful takeover falls through to marking the
                                    // medium available and sending the ack.
                                    speicher.uebernimmDownload(media)
                                } catch (ungueltig: Segmentchiffre.Ungueltig) {
                                    // Segment ungültig — kein Fortsetzen
                                    fehlversuch(auftrag.versuche, media.mediaId)
                                    offen = true
                                    return@forEach
                                }
                        }
                    }

                    is ApiErgebnis.Abgelehnt -> {
                        when (r.status) {
                            // For 404, offen is not set, unlike every other rejection.
                            404 -> {
                                // Server kennt die mediaId (mehr): das Teilstück ist nutzlos
                                teil.delete()
                                db.medienFehlen(media.mediaId, mitPruefungen)
                                return@forEach
                            }

                            // Bytebereich nicht erfüllbar: nächster Versuch startet frisch
                            416 -> teil.delete()
                        }
                        // Every other rejection, including 416, stays open without counting a
                        // failed attempt.
                        offen = true
                        return@forEach
                    }

                    is ApiErgebnis.NichtErreichbar -> {
                        offen = true
                        return@forEach
                    }
                }
            }
            // schon (oder gerade) lokal vorhanden — verfügbar; Räumung per Ack
            db.medienVerfuegbar(media.sha, mitPruefungen)
            // downloadErledigt runs only after the ack succeeds. Otherwise the job stays open and
            // the next run repeats it.
            when (api.post("/media/${media.mediaId}/ack", null)) {
                is ApiErgebnis.Erfolg -> db.downloadErledigt(media.mediaId)
                else -> offen = true // Ack gescheitert: später erneut versuchen
            }
        }
        return Ergebnis(0, offen)
    }

    /** Nach dem dritten Fehlversuch gilt das Medium als nicht abrufbar. */
    private fun fehlversuch(
        bisher: Int,
        mediaId: String,
    ) {
        // With MAX_VERSUCHE 3, bisher 0 or 1 records one more attempt. bisher 2 gives 3, so the
        // medium is marked missing.
        if (bisher + 1 >= MAX_VERSUCHE) {
            db.medienFehlen(mediaId, mitPruefungen)
        } else {
            db.downloadFehlversuch(mediaId)
        }
    }

    private companion object {
        const val MAX_VERSUCHE = 3
    }
}
