/*
 * Converts media references to and from JSON. Binary fields go through Base64Text, and the
 * optional numbers and the thumbnail are written only when present. Reading never throws: a
 * missing required field, bad Base64, a wrong byte length or a negative size all give null.
 * kodiere and lies(String) wrap the JSONObject forms for plain text.
 */
package de.garvadex.core.protokoll

import de.garvadex.core.daten.MediaRef
import org.json.JSONObject

/**
 * Serialisiert einen [MediaRef] als JSON-Objekt. Der Verweis enthält den Inhaltsschlüssel.
 */
object Medienverweis {

    fun json(ref: MediaRef): JSONObject = JSONObject().apply {
        put("mediaId", ref.mediaId)
        put("key", Base64Text.kodiere(ref.key))
        put("noncePrefix", Base64Text.kodiere(ref.noncePrefix))
        put("ciphertextSha256", Base64Text.kodiere(ref.ciphertextSha256))
        put("size", ref.size)
        put("mimeType", ref.mimeType)
        // Absent optional values are left out rather than written as JSON null; on reading, ganz
        // and the thumbnail check accept either form.
        ref.durationMs?.let { put("durationMs", it) }
        ref.width?.let { put("width", it) }
        ref.height?.let { put("height", it) }
        ref.thumbnail?.let { put("thumbnail", Base64Text.kodiere(it)) }
    }

    fun kodiere(ref: MediaRef): String = json(ref).toString()

    /**
     * Liest einen Verweis. Ein defekter Verweis ergibt `null` statt eines Absturzes.
     */
    fun lies(json: JSONObject?): MediaRef? {
        if (json == null) return null
        return runCatching {
            val ref = MediaRef(
                mediaId = json.optString("mediaId"),
                key = Base64Text.lies(json.getString("key")),
                noncePrefix = Base64Text.lies(json.getString("noncePrefix")),
                ciphertextSha256 = Base64Text.lies(json.getString("ciphertextSha256")),
                size = json.getLong("size"),
                mimeType = json.getString("mimeType"),
                durationMs = json.ganz("durationMs"),
                width = json.ganz("width"),
                height = json.ganz("height"),
                thumbnail = if (json.has("thumbnail") && !json.isNull("thumbnail")) {
                    Base64Text.lies(json.getString("thumbnail"))
                } else {
                    null
                },
            )
            // Schlüssel 32 Byte, Nonce-Präfix 7 Byte, SHA-256 32 Byte
            ref.takeIf {
                it.key.size == 32 &&
                    it.noncePrefix.size == 7 &&
                    it.ciphertextSha256.size == 32 &&
                    it.size >= 0L
            }
        }.getOrNull()
    }

    /**
     * Malformed JSON text throws in the JSONObject constructor and likewise becomes null.
     */
    fun lies(text: String?): MediaRef? =
        if (text == null) null else runCatching { lies(JSONObject(text)) }.getOrNull()

    /**
     * getInt throws for a non-numeric value, which makes the whole read return null.
     */
    private fun JSONObject.ganz(name: String): Int? =
        if (has(name) && !isNull(name)) getInt(name) else null
}
