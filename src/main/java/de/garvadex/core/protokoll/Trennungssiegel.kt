/*
 * Builds, seals and checks a signed separation notice. unterschreibe adds a notice signature over
 * the operation, contact, actor identity and display name. schliesse then adds a second signature
 * that also covers the reason, writes everything as JSON and seals it to a key package under a
 * context tied to the operation and device. oeffne reverses these steps and returns null when
 * unsealing, parsing, an identifier check, the key-to-identity check or either signature fails.
 */
package de.garvadex.core.protokoll

import de.garvadex.core.mls.MlsFehler
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.mls.garvadexKennungAusSchluessel
import de.garvadex.core.mls.garvadexPruefeSignatur
import de.garvadex.core.mls.garvadexSiegelSchliessen
import de.garvadex.core.mls.garvadexSignieren
import org.json.JSONException
import org.json.JSONObject

/**
 * Kryptografisch signierter, verschlüsselter Trennungshinweis.
 */
public object Trennungssiegel {
    /**
     * Signs only the four notice fields, not the reason, and returns a copy. oeffne later requires
     * both signatures to verify under the single public key stored here, whatever secret key
     * schliesse was given.
     */
    @Throws(MlsFehler::class)
    public fun unterschreibe(
        angaben: Angaben,
        oeffentlicherSchluessel: ByteArray,
        geheimerSchluessel: ByteArray,
    ): Angaben = angaben.copy(hinweis = Hinweisbeleg(
        oeffentlicherSchluessel,
        garvadexSignieren(geheimerSchluessel, hinweisDaten(
            angaben.operationId, angaben.contactId,
            angaben.actorIdentityId, angaben.actorDisplayName,
        )),
    ))

    @Throws(MlsFehler::class, JSONException::class)
    public fun schliesse(
        angaben: Angaben, deviceId: String, keyPackage: ByteArray, geheimerSchluessel: ByteArray
    ): ByteArray {
        // Throws IllegalArgumentException when unterschreibe has not run, so no seal is built
        // without a notice signature.
        val hinweis = requireNotNull(angaben.hinweis) { "Ungezeichnete Angaben werden nicht versiegelt." }
        val json = JSONObject().apply {
            put("v", 1)
            put("operationId", angaben.operationId)
            put("contactId", angaben.contactId)
            put("actorIdentityId", angaben.actorIdentityId)
            put("actorDisplayName", angaben.actorDisplayName)
            // A null reason is left out of the JSON, while signaturDaten signs it as an empty
            // string, so a null reason and an empty reason give the same signed bytes.
            angaben.reason?.let { put("reason", it) }
            put("actorSigningPublicKey", Base64Text.kodiere(hinweis.oeffentlicherSchluessel))
            put("signature", Base64Text.kodiere(garvadexSignieren(geheimerSchluessel, signaturDaten(angaben))))
            put("noticeSignature", Base64Text.kodiere(hinweis.signatur))
        }
        // oeffne must rebuild exactly this context from the same operation and device, or
        // unsealing fails.
        return garvadexSiegelSchliessen(
            keyPackage,
            kontext(angaben.operationId, deviceId),
            json.toString().toByteArray(Charsets.UTF_8),
        )
    }

    /**
     * Any exception, such as malformed key bytes, becomes false through runCatching. The && skips
     * the signature check when the key does not derive the claimed identity.
     */
    public fun hinweisEcht(
        operationId: String,
        contactId: String,
        actorIdentityId: String,
        actorDisplayName: String,
        oeffentlicherSchluessel: ByteArray,
        signatur: ByteArray,
    ): Boolean = runCatching {
        garvadexKennungAusSchluessel(oeffentlicherSchluessel) == actorIdentityId &&
            garvadexPruefeSignatur(
                oeffentlicherSchluessel,
                hinweisDaten(operationId, contactId, actorIdentityId, actorDisplayName),
                signatur,
            )
    }.getOrDefault(false)

    @Throws(JSONException::class)
    public fun oeffne(
        mls: MlsSitzung, siegel: ByteArray, keyPackage: ByteArray,
        deviceId: String, operationId: String, contactId: String, actorIdentityId: String,
    ): Angaben? {
        // Unsealing failures return null instead of throwing.
        val offen = runCatching {
            mls.siegelOeffnen(keyPackage, kontext(operationId, deviceId), siegel)
        }.getOrNull() ?: return null
        val json = runCatching {
            JSONObject(offen.toString(Charsets.UTF_8))
        }.getOrNull() ?: return null
        // optString turns missing fields into empty strings. actorDisplayName is not compared with
        // any expected value, only covered by the signatures.
        val angaben = Angaben(
            operationId = json.optString("operationId"),
            contactId = json.optString("contactId"),
            actorIdentityId = json.optString("actorIdentityId"),
            actorDisplayName = json.optString("actorDisplayName"),
            reason = if (json.has("reason") && !json.isNull("reason")) {
                json.getString("reason")
            } else {
                null
            },
        )
        // Done before any key is decoded, so a seal for another operation, contact or actor is
        // rejected early.
        if (
            angaben.operationId != operationId ||
            angaben.contactId != contactId ||
            angaben.actorIdentityId != actorIdentityId
        ) {
            return null
        }
        val schluessel = runCatching {
            Base64Text.lies(json.getString("actorSigningPublicKey"))
        }.getOrNull() ?: return null
        // Without this, a valid signature under some other key would be accepted for this
        // identity.
        if (garvadexKennungAusSchluessel(schluessel) != actorIdentityId) return null
        val signatur = runCatching {
            Base64Text.lies(json.getString("signature"))
        }.getOrNull() ?: return null
        // This signature also covers the reason, which the notice signature does not.
        if (!garvadexPruefeSignatur(schluessel, signaturDaten(angaben), signatur)) return null
        val hinweisSignatur = runCatching {
            Base64Text.lies(json.getString("noticeSignature"))
        }.getOrNull() ?: return null
        if (!hinweisEcht(operationId, contactId, actorIdentityId, angaben.actorDisplayName, schluessel, hinweisSignatur)) {
            return null
        }
        // The result carries the checked key and notice signature, so schliesse accepts it without
        // another call to unterschreibe.
        return angaben.copy(hinweis = Hinweisbeleg(schluessel, hinweisSignatur))
    }

    /**
     * A plain class, so equality compares by reference, and two Angaben with equal bytes but
     * separate Hinweisbeleg objects are unequal.
     */
    public class Hinweisbeleg(
        public val oeffentlicherSchluessel: ByteArray,
        public val signatur: ByteArray,
    )

    private fun hinweisDaten(
        operationId: String, contactId: String,
        actorIdentityId: String, actorDisplayName: String,
    ): ByteArray = StringBuilder().apply {
        /**
         * This prefix differs from the one in signaturDaten, so the two signed byte strings never
         * coincide.
         */
        append("garvadex/separation-notice/v1\n")
        feld(operationId)
        feld(contactId)
        feld(actorIdentityId)
        feld(actorDisplayName)
    }.toString().toByteArray(Charsets.UTF_8)

    private fun StringBuilder.feld(wert: String) {
        // The prefix counts UTF-16 characters, not bytes. For example, "Anna" becomes "4:Anna\n".
        append(wert.length).append(':').append(wert).append('\n')
    }

    /**
     * Fields here carry no length prefix, unlike the signed data.
     */
    private fun kontext(operationId: String, deviceId: String): ByteArray =
        "garvadex/separation-seal/v1\n$operationId\n$deviceId".toByteArray(Charsets.UTF_8)

    private fun signaturDaten(angaben: Angaben): ByteArray = StringBuilder().apply {
        append("garvadex/separation/v1\n")
        feld(angaben.operationId)
        feld(angaben.contactId)
        feld(angaben.actorIdentityId)
        feld(angaben.actorDisplayName)
        feld(angaben.reason.orEmpty())
    }.toString().toByteArray(Charsets.UTF_8)

    public data class Angaben(
        public val operationId: String,
        public val contactId: String,
        public val actorIdentityId: String,
        public val actorDisplayName: String,
        public val reason: String?,
        public val hinweis: Hinweisbeleg? = null,
    )
}
