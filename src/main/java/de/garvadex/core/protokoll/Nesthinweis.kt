/*
 * Signs and checks a notice that a child account left a chat, binding the operation, child
 * account, chat and actor identity. `echt` accepts a notice only if its public key derives the
 * stated actor identity and the signature verifies over the rebuilt bytes.
 */
package de.garvadex.core.protokoll

import de.garvadex.core.mls.garvadexKennungAusSchluessel
import de.garvadex.core.mls.garvadexPruefeSignatur
import de.garvadex.core.mls.garvadexSignieren

object Nesthinweis {

    fun unterschreibe(
        operationId: String,
        childAccountId: String,
        chatId: String,
        actorIdentityId: String,
        geheimerSchluessel: ByteArray,
    ): ByteArray = garvadexSignieren(
        geheimerSchluessel,
        daten(operationId, childAccountId, chatId, actorIdentityId),
    )

    /**
     * Any exception during key derivation or signature checking leads to false instead of
     * propagating.
     */
    fun echt(hinweis: Nutzlast.ChildLeftNestNotice): Boolean {
        val kennung = runCatching {
            garvadexKennungAusSchluessel(hinweis.actorSigningPublicKey)
        }.getOrNull()
        if (kennung != hinweis.actorIdentityId) return false
        return runCatching {
            garvadexPruefeSignatur(
                hinweis.actorSigningPublicKey,
                daten(hinweis.operationId, hinweis.childAccountId, hinweis.chatId, hinweis.actorIdentityId),
                hinweis.signature,
            )
        }.getOrDefault(false)
    }

    /**
     * This uses the same length-prefixed layout as the member-name signature, but its first line
     * differs. As a result, the two signed byte strings never coincide.
     */
    private fun daten(
        operationId: String,
        childAccountId: String,
        chatId: String,
        actorIdentityId: String,
    ): ByteArray {
        val aufbau = StringBuilder()
        aufbau.append("garvadex/child-left-nest/v1\n")
        feld(aufbau, operationId)
        feld(aufbau, childAccountId)
        feld(aufbau, chatId)
        feld(aufbau, actorIdentityId)
        return aufbau.toString().toByteArray(Charsets.UTF_8)
    }

    private fun feld(aufbau: StringBuilder, wert: String) =
        aufbau.append(wert.length).append(':').append(wert).append('\n')
}
