/*
 * Signs and verifies the removal of a group member over six fields, one of them the member's kind.
 * Both unterschreibe and echt build the bytes with daten, so field order must stay identical on
 * both sides. echt rejects the event when the identity derived from actorSigningPublicKey differs
 * from actorIdentityId. It also maps any exception during derivation or verification to false.
 */
package de.garvadex.core.protokoll

import de.garvadex.core.daten.GroupMemberKind
import de.garvadex.core.mls.MlsFehler
import de.garvadex.core.mls.garvadexKennungAusSchluessel
import de.garvadex.core.mls.garvadexPruefeSignatur
import de.garvadex.core.mls.garvadexSignieren

/**
 * Die Signatur für das **Entfernen** eines Mitglieds aus einer Gruppe.
 */
object Mitgliedschaft {

    /**
     * Declared to throw MlsFehler, which nothing here catches.
     */
    @Throws(MlsFehler::class)
    fun unterschreibe(
        operationId: String,
        groupId: String,
        memberKind: GroupMemberKind,
        memberId: String,
        actorIdentityId: String,
        actorDisplayName: String,
        geheimerSchluessel: ByteArray,
    ): ByteArray =
        garvadexSignieren(
            geheimerSchluessel,
            daten(operationId, groupId, memberKind, memberId, actorIdentityId, actorDisplayName),
        )

    /** Passt der Schlüssel zur behaupteten Identität, und ist die Signatur gültig? */
    fun echt(ereignis: Nutzlast.GroupMemberRemoved): Boolean {
        val kennung = runCatching { garvadexKennungAusSchluessel(ereignis.actorSigningPublicKey) }
            .getOrNull()
        // Without this check, a valid signature made with any key would be accepted under another
        // identity's name.
        if (kennung != ereignis.actorIdentityId) return false
        return runCatching {
            garvadexPruefeSignatur(
                ereignis.actorSigningPublicKey,
                daten(
                    ereignis.operationId,
                    ereignis.groupId,
                    ereignis.memberKind,
                    ereignis.memberId,
                    ereignis.actorIdentityId,
                    ereignis.actorDisplayName,
                ),
                ereignis.signature,
            )
        }.getOrDefault(false)
    }

    /**
     * Jedes Feld trägt seine Länge vorangestellt, damit die Daten eindeutig sind.
     */
    private fun daten(
        operationId: String,
        groupId: String,
        memberKind: GroupMemberKind,
        memberId: String,
        actorIdentityId: String,
        actorDisplayName: String,
    ): ByteArray =
        buildString {
            // The header makes these bytes differ from guardian-left data even when the field
            // values are the same.
            append("garvadex/member-removed/v1\n")
            feld(operationId)
            feld(groupId)
            // The enum constant's name is what gets signed, so renaming a GroupMemberKind constant
            // makes earlier signatures fail to verify.
            feld(memberKind.name)
            feld(memberId)
            feld(actorIdentityId)
            feld(actorDisplayName)
        }.toByteArray(Charsets.UTF_8)

    /**
     * The length is String.length in UTF-16 chars, not UTF-8 bytes, yet the prefix still separates
     * fields: "ab\n" gives "3:ab\n\n".
     */
    private fun StringBuilder.feld(s: String) {
        append(s.length).append(':').append(s).append('\n')
    }
}
