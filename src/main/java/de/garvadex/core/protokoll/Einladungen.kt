/*
 * Creates, serializes, parses and checks signed group-wide guardian invitations. erzeuge signs the
 * canonical byte string from signaturDaten with the creator's secret key. kodiere writes the
 * invitation as JSON with a Base64 signature, and qrInhalt wraps that JSON in URL-safe Base64
 * behind SCHEMA. lies reverses either form but checks only structure, so a parsed invitation
 * should go through pruefe, which rebuilds the same signaturDaten from the parsed fields and
 * verifies it with the creator's public key.
 */
package de.garvadex.core.protokoll

import de.garvadex.core.daten.EingeladenesKind
import de.garvadex.core.daten.Einladung
import de.garvadex.core.daten.Regeln
import de.garvadex.core.mls.garvadexPruefeSignatur
import de.garvadex.core.mls.garvadexSignieren
import org.json.JSONArray
import org.json.JSONObject

/**
 * Gruppenweite Guardianeinladungen.
 *
 * Der [Creator][Einladung.creatorIdentityId] signiert die [Einladung]; der QR-Inhalt trägt
 * die [Einladung] **samt Signatur**.
 */
object Einladungen {

    /** Präfix der Einladungslinks und QR-Inhalte. */
    const val SCHEMA = "garvadex://guardian/"

    fun erzeuge(
        code: String,
        creatorIdentityId: String,
        creatorDisplayName: String,
        children: List<EingeladenesKind>,
        expiresAt: Long,
        geheimerSchluessel: ByteArray,
    ): Einladung {
        // The signature covers exactly these five values, so changing any of them after signing
        // makes pruefe fail.
        val unterschrift = garvadexSignieren(
            geheimerSchluessel,
            signaturDaten(code, creatorIdentityId, creatorDisplayName, children, expiresAt),
        )
        // The children list is stored in the caller's order; only the signed bytes use the sorted
        // order, so list order never affects verification.
        return Einladung(code, creatorIdentityId, creatorDisplayName, children, expiresAt, unterschrift)
    }

    /**
     * Kanonische, mehrdeutigkeitsfreie Signaturbasis: jedem Feld wird seine
     * Zeichenlänge vorangestellt (`len:inhalt\n`), die Kinderpaare in aufsteigender
     * Kindeskennungs-Reihenfolge.
     */
    private fun signaturDaten(
        code: String,
        creatorIdentityId: String,
        creatorDisplayName: String,
        children: List<EingeladenesKind>,
        expiresAt: Long,
    ): ByteArray {
        val b = StringBuilder()
        // The length prefix keeps field boundaries unambiguous: code "ab" with creator "c" gives
        // "2:ab\n1:c\n", while "a" with "bc" gives "1:a\n2:bc\n". The length is counted in String
        // characters and then encoded as UTF-8 bytes, which is consistent because signer and
        // verifier share this function.
        fun feld(inhalt: String) = b.append(inhalt.length).append(':').append(inhalt).append('\n')
        // The versioned prefix differs from the one GruppenStand signs, so a signature over
        // invitation bytes cannot pass as a signature over group-details bytes.
        b.append("garvadex/guardian-invitation/v1\n")
        feld(code)
        feld(creatorIdentityId)
        feld(creatorDisplayName)
        feld(expiresAt.toString())
        // The count comes before the pairs so that a different number of children can never
        // produce the same byte string.
        feld(children.size.toString())
        // Sorting by id makes the signature independent of the children's order in JSON; sortedBy
        // is stable, so entries with equal ids keep their input order.
        children.sortedBy { it.childAccountId }.forEach { kind ->
            feld(kind.childAccountId)
            feld(kind.name)
        }
        return b.toString().toByteArray(Charsets.UTF_8)
    }

    /** JSON-Form der Einladung; `"signature"` trägt Base64 ([Base64Text]). */
    fun kodiere(einladung: Einladung): String {
        val kinder = JSONArray()
        einladung.children.forEach {
            kinder.put(JSONObject().apply {
                put("childAccountId", it.childAccountId)
                put("name", it.name)
            })
        }
        return JSONObject().apply {
            put("v", 1)
            put("code", einladung.code)
            put("creatorIdentityId", einladung.creatorIdentityId)
            put("creatorDisplayName", einladung.creatorDisplayName)
            put("expiresAt", einladung.expiresAt)
            put("children", kinder)
            put("signature", Base64Text.kodiere(einladung.signature))
        }.toString()
    }

    /** QR-/Einladelinkinhalt: Schema + URL-festes Base64 ([Base64Text.kodiereUrl]) über [kodiere]. */
    fun qrInhalt(einladung: Einladung): String =
        SCHEMA + Base64Text.kodiereUrl(kodiere(einladung).toByteArray(Charsets.UTF_8))

    /**
     * Liest eine Einladung aus QR-Schema oder Rohjson; null bei fehlerhaftem oder
     * unvollständigem Aufbau. Die Signatur wird hier nicht geprüft (siehe [pruefe]).
     */
    fun lies(inhalt: String): Einladung? {
        val trimmed = inhalt.trim()
        val json = when {
            // A prefix whose Base64 or UTF-8 decoding throws yields null, which ends parsing.
            trimmed.startsWith(SCHEMA) ->
                runCatching { String(Base64Text.liesUrl(trimmed.removePrefix(SCHEMA)), Charsets.UTF_8) }.getOrNull()
            trimmed.startsWith("{") -> trimmed
            else -> null
        } ?: return null
        val o = runCatching { JSONObject(json) }.getOrNull() ?: return null
        // A code that Regeln.guardiancode returns null for rejects the whole invitation.
        val code = Regeln.guardiancode(o.optString("code")) ?: return null
        val kinderArray = o.optJSONArray("children") ?: return null
        val kinder = (0 until kinderArray.length()).mapNotNull { i ->
            val k = kinderArray.optJSONObject(i) ?: return@mapNotNull null
            // Entries without a usable childAccountId are skipped individually instead of
            // rejecting the invitation; the name may be empty.
            val id = k.optString("childAccountId").ifBlank { return@mapNotNull null }
            EingeladenesKind(id, k.optString("name"))
        }
        // An invitation with no valid child left is treated as malformed.
        if (kinder.isEmpty()) return null
        val unterschrift = runCatching { Base64Text.lies(o.optString("signature")) }.getOrNull()
            ?: return null
        // Missing creator fields and expiresAt fall back to the org.json defaults and are not
        // rejected here; pruefe's identity comparison and signature check have to catch them.
        return Einladung(
            code = code,
            creatorIdentityId = o.optString("creatorIdentityId"),
            creatorDisplayName = o.optString("creatorDisplayName"),
            children = kinder,
            expiresAt = o.optLong("expiresAt"),
            signature = unterschrift,
        )
    }

    /**
     * Prüft eine Einladung gegen den erwarteten Creator, dessen öffentlichen Schlüssel und
     * die erwarteten Kinder sowie die Signatur über [signaturDaten].
     */
    fun pruefe(
        einladung: Einladung,
        creatorIdentityId: String,
        creatorPublicKey: ByteArray,
        childAccountIds: List<String>,
    ): Boolean {
        if (einladung.creatorIdentityId != creatorIdentityId) return false
        // Ids are compared as sorted lists, so order does not matter but duplicates do: ["a","a"]
        // never matches ["a"].
        if (einladung.children.map { it.childAccountId }.sorted() != childAccountIds.sorted()) return false
        return garvadexPruefeSignatur(
            creatorPublicKey,
            signaturDaten(
                einladung.code,
                einladung.creatorIdentityId,
                einladung.creatorDisplayName,
                einladung.children,
                einladung.expiresAt,
            ),
            einladung.signature,
        )
    }

    /** Teiltext der Einladung: Kinderliste, Guardiancode und QR-Inhalt. */
    fun teiltext(einladung: Einladung): String = buildString {
        append(einladung.creatorDisplayName)
            .append(" lädt dich als weiteren Guardian ein für: ")
            .append(einladung.children.joinToString(", ") { it.name })
        append(".\n\nGuardiancode: ").append(Regeln.guardiancodeAnzeige(einladung.code))
            .append("\n\nIn Garvadex Guard unter „Guardiancode einlösen“ eingeben. ")
            .append("Als Guardian übernimmst du dieselbe Verantwortung: Freigabestufen, Namen und Verwaltung.\n\n")
            .append(qrInhalt(einladung))
    }
}
