/*
 * Builds and checks a sealed, signed list of group member display names that is bound to one
 * operation, group and actor. `schliesse` writes the fields as JSON, adds the actor's public
 * signing key and a signature over the canonical bytes from `signaturDaten`, then seals the JSON
 * to a key package under a context made from the operation and device. `oeffne` undoes those steps
 * in reverse order: it opens the seal, parses the JSON, compares the bound fields with the
 * expected values, checks that the key derives the actor identity, and verifies the signature.
 * Both sides rebuild `kontext` and `signaturDaten` the same way, so a change to either format
 * makes existing seals fail to open or verify.
 */
package de.garvadex.core.protokoll

import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.mls.MlsFehler
import de.garvadex.core.mls.MlsSitzung
import de.garvadex.core.mls.garvadexKennungAusSchluessel
import de.garvadex.core.mls.garvadexPruefeSignatur
import de.garvadex.core.mls.garvadexSiegelSchliessen
import de.garvadex.core.mls.garvadexSignieren
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Namenssiegel {

    data class Angaben(
        val operationId: String,
        val groupId: String,
        val actorIdentityId: String,
        val members: List<Nutzlast.MitgliedAngabe>,
    )

    /**
     * The signature covers the bytes from `signaturDaten`, not the JSON text, so JSON key order
     * does not matter; "v" and the public key are not in the signed bytes.
     */
    @Throws(MlsFehler::class, JSONException::class)
    fun schliesse(
        angaben: Angaben,
        deviceId: String,
        keyPackage: ByteArray,
        oeffentlicherSchluessel: ByteArray,
        geheimerSchluessel: ByteArray,
    ): ByteArray {
        val json =
            JSONObject().apply {
                put("v", 1)
                put("operationId", angaben.operationId)
                put("groupId", angaben.groupId)
                put("actorIdentityId", angaben.actorIdentityId)
                put(
                    "members",
                    JSONArray().apply {
                        for (mitglied in angaben.members) {
                            put(
                                JSONObject().apply {
                                    put("memberKind", mitglied.memberKind.name)
                                    put("memberId", mitglied.memberId)
                                    put("displayName", mitglied.displayName)
                                }
                            )
                        }
                    },
                )
                put("actorSigningPublicKey", Base64Text.kodiere(oeffentlicherSchluessel))
                put(
                    "signature",
                    Base64Text.kodiere(garvadexSignieren(geheimerSchluessel, signaturDaten(angaben))),
                )
            }
        /**
         * The opener must pass the same operationId and deviceId, or `siegelOeffnen` is given a
         * different context.
         */
        return garvadexSiegelSchliessen(
            keyPackage,
            kontext(angaben.operationId, deviceId),
            json.toString().toByteArray(),
        )
    }

    /**
     * Liefert `null`, sobald irgendetwas nicht passt: falsches Paket, gebundene
     * Felder abweichend, Signatur ungültig, Kennung fremd.
     */
    fun oeffne(
        mls: MlsSitzung,
        siegel: ByteArray,
        keyPackage: ByteArray,
        deviceId: String,
        operationId: String,
        groupId: String,
        actorIdentityId: String,
    ): Angaben? {
        val geoeffnet =
            runCatching {
                    mls.siegelOeffnen(keyPackage, kontext(operationId, deviceId), siegel)
                }
                .getOrNull() ?: return null
        val json =
            runCatching { JSONObject(String(geoeffnet)) }.getOrNull() ?: return null
        // Entries that are not objects, or whose memberKind matches no enum name, are skipped. The
        // signed bytes include the member count, so a skipped entry fails the signature check
        // unless the signer signed the shorter list. A missing memberId or displayName becomes an
        // empty string through `optString`.
        val mitgliederArray = json.optJSONArray("members")
        val mitglieder = mutableListOf<Nutzlast.MitgliedAngabe>()
        for (i in 0 until (mitgliederArray?.length() ?: 0)) {
            val mitgliedObjekt = mitgliederArray?.optJSONObject(i) ?: continue
            val kind = GroupMemberKind.entries.firstOrNull {
                it.name == mitgliedObjekt.optString("memberKind")
            } ?: continue
            mitglieder.add(
                Nutzlast.MitgliedAngabe(
                    memberKind = kind,
                    memberId = mitgliedObjekt.optString("memberId"),
                    displayName = mitgliedObjekt.optString("displayName"),
                )
            )
        }
        val angaben =
            Angaben(
                operationId = json.optString("operationId"),
                groupId = json.optString("groupId"),
                actorIdentityId = json.optString("actorIdentityId"),
                members = mitglieder,
            )
        // Die gebundenen Felder müssen zur erwarteten Operation passen.
        if (angaben.operationId != operationId || angaben.groupId != groupId) return null
        if (angaben.actorIdentityId != actorIdentityId) return null
        val schluessel =
            runCatching { Base64Text.lies(json.getString("actorSigningPublicKey")) }.getOrNull()
                ?: return null
        // If key derivation throws, this yields null, which never equals the expected identity.
        val kennung = runCatching { garvadexKennungAusSchluessel(schluessel) }.getOrNull()
        if (kennung != actorIdentityId) return null
        val signatur =
            runCatching { Base64Text.lies(json.getString("signature")) }.getOrNull() ?: return null
        // An exception during verification counts as an invalid signature.
        val gueltig =
            runCatching { garvadexPruefeSignatur(schluessel, signaturDaten(angaben), signatur) }
                .getOrDefault(false)
        if (!gueltig) return null
        return angaben
    }

    /**
     * The domain line is followed by each field written as length, colon, value and newline. For
     * example, operationId "ab" becomes "2:ab\n". The length prefix keeps field boundaries
     * unambiguous even when a value contains a newline. The length is `String.length` in UTF-16
     * units, not the UTF-8 byte count, and both sides compute it the same way.
     */
    private fun signaturDaten(angaben: Angaben): ByteArray {
        val aufbau = StringBuilder()
        aufbau.append("garvadex/join-names/v1\n")
        feld(aufbau, angaben.operationId)
        feld(aufbau, angaben.groupId)
        feld(aufbau, angaben.actorIdentityId)
        feld(aufbau, angaben.members.size.toString())
        for (mitglied in angaben.members) {
            feld(aufbau, mitglied.memberKind.name)
            feld(aufbau, mitglied.memberId)
            feld(aufbau, mitglied.displayName)
        }
        return aufbau.toString().toByteArray(Charsets.UTF_8)
    }

    /**
     * The domain string differs from the signature prefix, and operationId and deviceId are joined
     * by newlines without length prefixes.
     */
    private fun kontext(operationId: String, deviceId: String) =
        "garvadex/join-seal/v1\n$operationId\n$deviceId".toByteArray(Charsets.UTF_8)

    private fun feld(aufbau: StringBuilder, wert: String) =
        aufbau.append(wert.length).append(':').append(wert).append('\n')
}
