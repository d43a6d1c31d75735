package de.garvadex.core.daten

import org.json.JSONObject

/** Eine ausstehende lokale Löschung. */
data class LokalesLoesen(
    val operationId: String,
    /** Das Kind, dessen Daten gelöscht werden. */
    val childId: String,
    /** Die Anfrage als JSON. */
    val request: String,
    /** Status: [NEU], [GESENDET] oder [AUFGERAEUMT]. */
    val state: String,
    val createdAt: Long,
) {

    /** asLast-Feld der Anfrage; false, wenn die Anfrage nicht lesbar ist. */
    val alsLetzter: Boolean
        get() = runCatching { JSONObject(request).optBoolean("asLast") }.getOrDefault(false)

    /**
     * state holds one of these raw strings, so a match against them is exact and case-sensitive.
     */
    companion object {
        const val NEU = "New"
        /** Die Anfrage wurde gesendet. */
        const val GESENDET = "Sent"
        /** Lokal aufgeräumt. */
        const val AUFGERAEUMT = "Cleaned"
    }
}
