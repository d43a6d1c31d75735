/*
 * Signs and checks the notice that a guardian left a child's chat. Both unterschreibe and echt
 * pass the same five fields through daten, so the signer and the verifier see identical bytes.
 * echt first requires that the identity derived from the embedded public key equals the claimed
 * actorIdentityId, then verifies the signature. Any exception in either step yields false.
 */
package de.garvadex.core.protokoll

import de.garvadex.core.mls.garvadexKennungAusSchluessel
import de.garvadex.core.mls.garvadexPruefeSignatur
import de.garvadex.core.mls.garvadexSignieren

/**
 * Der signierte Hinweis, dass ein Elternteil die Aufsicht über den Chat eines Kindkontos
 * beendet hat.
 */
object Loesehinweis {

    /**
     * Errors from garvadexSignieren are not caught here and reach the caller.
     */
    fun unterschreibe(
        operationId: String,
        childAccountId: String,
        chatId: String,
        actorIdentityId: String,
        actorDisplayName: String,
        geheimerSchluessel: ByteArray,
    ): ByteArray =
        garvadexSignieren(
            geheimerSchluessel,
            daten(operationId, childAccountId, chatId, actorIdentityId, actorDisplayName),
        )

    fun echt(hinweis: Nutzlast.GuardianLeft): Boolean {
        // If the key cannot be turned into an identity, kennung is null and the comparison below
        // returns false.
        val kennung = runCatching { garvadexKennungAusSchluessel(hinweis.actorSigningPublicKey) }
            .getOrNull()
        if (kennung != hinweis.actorIdentityId) return false
        return runCatching {
            garvadexPruefeSignatur(
                hinweis.actorSigningPublicKey,
                daten(
                    hinweis.operationId,
                    hinweis.childAccountId,
                    hinweis.chatId,
                    hinweis.actorIdentityId,
                    hinweis.actorDisplayName,
                ),
                hinweis.signature,
            )
        }.getOrDefault(false)
    }

    private fun daten(
        operationId: String,
        childAccountId: String,
        chatId: String,
        actorIdentityId: String,
        actorDisplayName: String,
    ): ByteArray =
        buildString {
            // This fixed header differs from the member-removed header, so a signature over one
            // kind of event does not verify as the other.
            append("garvadex/guardian-left/v1\n")
            feld(operationId)
            feld(childAccountId)
            feld(chatId)
            feld(actorIdentityId)
            feld(actorDisplayName)
        }.toByteArray(Charsets.UTF_8)

    /**
     * The prefix is the field's length, so "abc" becomes "3:abc\n"; a field containing ':' or '\n'
     * cannot shift where the next field starts.
     */
    private fun StringBuilder.feld(s: String) {
        append(s.length).append(':').append(s).append('\n')
    }
}
