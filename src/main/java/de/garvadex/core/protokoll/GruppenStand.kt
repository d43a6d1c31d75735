package de.garvadex.core.protokoll

import de.garvadex.core.mls.garvadexKennungAusSchluessel
import de.garvadex.core.mls.garvadexPruefeSignatur
import de.garvadex.core.mls.garvadexSignieren

/**
 * Signatur und Prüfung der Gruppen-Stände ([Nutzlast.GroupDetailsChanged]).
 */
object GruppenStand {
    /** Die zu signierende Basis (ohne Signaturfeld): Präfix + längenpräfigierte Felder.
     *  `subjectIdentityId` kommt als leeres Feld, wenn es fehlt. */
    internal fun daten(
        operationId: String,
        groupId: String,
        change: String,
        detailsRevision: Long,
        name: String,
        groupGuardians: List<Nutzlast.GruppenGuardianAngabe>,
        subjectIdentityId: String?,
        actorIdentityId: String,
        actorDisplayName: String,
    ): ByteArray = buildString {
        // This uses the same length-prefixed "len:content\n" scheme as the invitations, so a field
        // cannot bleed into the next one.
        fun feld(s: String) { append(s.length).append(':').append(s).append('\n') }
        // The distinct prefix keeps a group-details signature from verifying as an invitation, and
        // the reverse.
        append("garvadex/group-details/v1").append('\n')
        feld(operationId)
        feld(groupId)
        feld(change)
        feld(detailsRevision.toString())
        feld(name)
        // Guardians are sorted by identityId, so their order in the event does not change the
        // signature. The count comes first to fix the list boundary.
        val guardians = groupGuardians.sortedBy { it.identityId }
        feld(guardians.size.toString())
        guardians.forEach { feld(it.identityId); feld(it.displayName) }
        // A null subject and an empty one encode the same way, as "0:\n", and therefore sign the
        // same way.
        feld(subjectIdentityId ?: "")
        feld(actorIdentityId)
        feld(actorDisplayName)
    }.toByteArray(Charsets.UTF_8)

    /** Unterschreibt einen Gruppen-Stand mit dem Identitätsschlüssel des Handelnden. */
    fun unterschreibe(
        operationId: String,
        groupId: String,
        change: String,
        detailsRevision: Long,
        name: String,
        groupGuardians: List<Nutzlast.GruppenGuardianAngabe>,
        subjectIdentityId: String?,
        actorIdentityId: String,
        actorDisplayName: String,
        geheimerSchluessel: ByteArray,
    ): ByteArray = garvadexSignieren(
        geheimerSchluessel,
        daten(operationId, groupId, change, detailsRevision, name, groupGuardians, subjectIdentityId, actorIdentityId, actorDisplayName),
    )

    /**
     * Echtheit eines Gruppen-Standes: die behauptete [Nutzlast.GroupDetailsChanged.actorIdentityId]
     * muss aus dem mitgelieferten Schlüssel folgen UND die Signatur über [daten] gültig sein.
     * Fehler bei der Prüfung gelten als unecht.
     */
    fun echt(ereignis: Nutzlast.GroupDetailsChanged): Boolean {
        // The actor id must derive from the shipped key. Otherwise a valid signature by any key
        // could claim any actor.
        val kennung = runCatching { garvadexKennungAusSchluessel(ereignis.actorSigningPublicKey) }.getOrNull()
        // The && short-circuits on an id mismatch. Exceptions from either step count as not
        // genuine.
        return kennung == ereignis.actorIdentityId &&
            runCatching {
                garvadexPruefeSignatur(
                    ereignis.actorSigningPublicKey,
                    daten(
                        ereignis.operationId, ereignis.groupId, ereignis.change, ereignis.detailsRevision,
                        ereignis.name, ereignis.groupGuardians, ereignis.subjectIdentityId,
                        ereignis.actorIdentityId, ereignis.actorDisplayName,
                    ),
                    ereignis.signature,
                )
            }.getOrDefault(false)
    }
}
