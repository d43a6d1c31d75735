package de.garvadex.core.db

import android.content.ContentValues
import de.garvadex.core.daten.MediaRef
import de.garvadex.core.daten.ReviewState
import de.garvadex.core.protokoll.Medienverweis

/*
 * Abfragen rund um Medien: Download-Warteschlange, Verfuegbarkeit in
 * Nachrichten und Prueffaellen, ausstehende Uploads und offene Pruefstaende.
 */

/** Medium zum Download vormerken; ohne Medienkennung geschieht nichts. */
fun Datenbank.merkeDownload(ref: MediaRef) {
    // Every later call addresses the queue by media_id, so an entry without one could never be
    // finished, counted or marked missing.
    if (ref.mediaId.isBlank()) return
    // New entries start Open with no attempts.
    ergaenze("media_download", ContentValues().apply {
        put("media_id", ref.mediaId)
        put("sha", ref.sha)
        put("media", Medienverweis.kodiere(ref))
        put("state", "Open")
        put("attempts", 0)
    })
}

/** Noch nicht geladene Medien, in Anmeldereihenfolge; unlesbare Verweise fallen weg. */
fun Datenbank.offeneDownloads(): List<Medienauftrag> = lies(
    "SELECT media, attempts FROM media_download WHERE state = ? ORDER BY rowid",
    "Open",
) { c ->
    Medienverweis.lies(c.getString(0))?.let { Medienauftrag(it, c.getInt(1)) }
}.filterNotNull()

/** Geladen: der Eintrag verlaesst die Warteschlange. */
fun Datenbank.downloadErledigt(mediaId: String) {
    entferne("media_download", "media_id = ?", mediaId)
}

/** Ein Fehlversuch - der Zaehler steigt. */
fun Datenbank.downloadFehlversuch(mediaId: String) {
    // The state stays Open, so the entry keeps coming back from offeneDownloads.
    fuehreAus("UPDATE media_download SET attempts = attempts + 1 WHERE media_id = ?", mediaId)
}

/** Markiert alle Nachrichten (und wahlweise Prueffaelle) mit diesem Hash als verfuegbar. */
fun Datenbank.medienVerfuegbar(sha: String, mitPruefungen: Boolean) {
    // Keyed by hash, not by media id, so every message with the same content becomes available at
    // once.
    aendere("message", ContentValues().apply {
        put("media_availability", "Available")
    }, "media_sha = ?", sha)
    if (mitPruefungen) {
        aendere("media_review", ContentValues().apply {
            put("media_availability", "Available")
        }, "media_sha = ?", sha)
    }
}

/**
 * Nie angekommen: der Download gilt als fehlend, ebenso die Eintraege
 * dieser Medienkennung, die noch laden.
 */
fun Datenbank.medienFehlen(mediaId: String, mitPruefungen: Boolean) {
    // The queue row stays, now Missing, so offeneDownloads skips it and benutzteMedien no longer
    // counts its hash.
    fuehreAus(
        "UPDATE media_download SET state = 'Missing' WHERE media_id = ?",
        mediaId,
    )
    // Only entries still Loading change; entries already Available keep their state.
    aendere("message", ContentValues().apply {
        put("media_availability", "Missing")
    }, "media_id = ? AND media_availability = ?", mediaId, "Loading")
    if (mitPruefungen) {
        aendere("media_review", ContentValues().apply {
            put("media_availability", "Missing")
        }, "media_id = ? AND media_availability = ?",
            mediaId, "Loading")
    }
}

/** Alle Medien-Hashes, die noch gebraucht werden. */
fun Datenbank.benutzteMedien(mitPruefungen: Boolean): Set<String> = buildSet {
    // Die der Nachrichten.
    addAll(lies(
        "SELECT DISTINCT media_sha FROM message WHERE media_sha IS NOT NULL",
    ) { it.getString(0) })
    // Die, auf die ein Download noch wartet.
    addAll(lies(
        "SELECT DISTINCT sha FROM media_download WHERE state = ?",
        "Open",
    ) { it.getString(0) })
    // Die der Prueffaelle.
    if (mitPruefungen) {
        addAll(lies("SELECT DISTINCT media_sha FROM media_review") { it.getString(0) })
    }
}

/**
 * Downloads verwerfen, an deren Hash keine Nachricht (und wahlweise kein
 * Prueffall) mehr haengt.
 */
fun Datenbank.vergissVerwaisteDownloads(mitPruefungen: Boolean) {
    // The IS NOT NULL filter matters: if the subquery yielded a NULL, NOT IN would never be true
    // and no row would be deleted. Rows are removed whatever their state, Missing included.
    fuehreAus(
        "DELETE FROM media_download WHERE sha NOT IN " +
            "(SELECT media_sha FROM message WHERE media_sha IS NOT NULL)" +
            if (mitPruefungen) " AND sha NOT IN (SELECT media_sha FROM media_review)" else "",
    )
}

// ======================================================================
// Bildnachrichten, die ausstehen
// ======================================================================

/**
 * Eigene ausstehende Nachrichten, deren Medium noch nicht hochgeladen ist, als
 * Gespraech und Kennung in Sendereihenfolge. Abgelehnte Nachrichten und
 * beendete Gruppen fallen weg; im Kindprofil auch Gespraeche, deren
 * Kindkontakt nicht verbunden ist.
 */
fun Datenbank.hochzuladen(eigeneKennung: String, kindprofil: Boolean = false): List<Pair<String, String>> = lies(
    """
    SELECT chat_id, id FROM message
    WHERE state = 'Pending' AND sender_identity_id = ? AND media IS NOT NULL
      AND (media_id IS NULL OR media_id = '') AND (review IS NULL OR review <> 'Rejected')
      AND chat_id NOT IN (SELECT id FROM chat_group WHERE access_state = 'Ended')
      ${if (kindprofil) "AND chat_id NOT IN (SELECT chat_id FROM kindkontakt WHERE state <> 'Connected')" else ""}
    ORDER BY sent_at, id
    """,
    eigeneKennung,
) { it.getString(0) to it.getString(1) }

// ======================================================================
// Offene Pruefstaende
// ======================================================================

/** Den Stand merken. */
fun Datenbank.merkePruefstand(stand: OffenerPruefstand) {
    schreibe("pending_review_state", ContentValues().apply {
        put("chat_id", stand.chatId)
        put("message_id", stand.messageId)
        put("group_id", stand.groupId)
        put("state", stand.state.name)
    })
}

/** Was noch offen ist. */
fun Datenbank.offenePruefstaende(): List<OffenerPruefstand> = lies(
    "SELECT chat_id, message_id, group_id, state FROM pending_review_state",
) { OffenerPruefstand(it.getString(0), it.getString(1), it.getString(2),
    ReviewState.valueOf(it.getString(3))) }

/** Erledigt - weg damit. */
fun Datenbank.erledigePruefstand(stand: OffenerPruefstand) {
    // The state is part of the match, so a row for the same message with another state stays.
    entferne("pending_review_state",
        "chat_id = ? AND message_id = ? AND state = ?",
        stand.chatId, stand.messageId, stand.state.name)
}

/** Rohe SQL-Anweisung mit Parametern ausfuehren. */
private fun Datenbank.fuehreAus(sql: String, vararg args: Any) {
    aendereRoh(sql, *args)
}
