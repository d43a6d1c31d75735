/*
 * Declares the operations of a session over groups that are named by byte arrays. These cover
 * creating, joining and querying groups, preparing member additions and removals, encrypting and
 * processing messages, producing key packages and opening seals.
 */
package de.garvadex.core.mls

interface MlsSitzungInterface {
    
    /**
     * Unlike the other aufnahme methods, this takes only a serialized state and no group.
     */
    fun aufnahmeUebernehmen(`zustand`: kotlin.ByteArray)
    
    fun aufnahmeVorbereiten(`gruppe`: kotlin.ByteArray, `keypackages`: List<kotlin.ByteArray>, `initialdaten`: kotlin.ByteArray): VorbereiteteAufnahme
    
    fun aufnahmeVorbereitenMehrfach(`gruppe`: kotlin.ByteArray, `keypackages`: List<kotlin.ByteArray>, `nachrichten`: List<kotlin.ByteArray>): VorbereiteteAufnahmeMehrfach
    
    fun entfernenVorbereiten(`gruppe`: kotlin.ByteArray, `kennungen`: List<kotlin.String>): VorbereitetesEntfernen
    
    /**
     * The epoch comes back as an unsigned 64-bit value.
     */
    fun epoche(`gruppe`: kotlin.ByteArray): kotlin.ULong
    
    fun gruppeAnlegen(`gruppe`: kotlin.ByteArray)
    
    fun gruppeBeitreten(`welcome`: kotlin.ByteArray): kotlin.ByteArray
    
    fun gruppeBesteht(`gruppe`: kotlin.ByteArray): kotlin.Boolean
    
    /**
     * The count is unsigned, so a negative number cannot be passed.
     */
    fun keypackagesErzeugen(`anzahl`: kotlin.UInt): List<kotlin.ByteArray>
    
    fun mitgliedAufnehmen(`gruppe`: kotlin.ByteArray, `keypackage`: kotlin.ByteArray): Aufnahme
    
    fun mitgliederKennungen(`gruppe`: kotlin.ByteArray): List<kotlin.String>
    
    fun mitgliederzahl(`gruppe`: kotlin.ByteArray): kotlin.UInt
    
    /**
     * The result is nullable, so callers must handle the case where no content comes back.
     */
    fun siegelOeffnen(`keypackage`: kotlin.ByteArray, `kontext`: kotlin.ByteArray, `siegel`: kotlin.ByteArray): kotlin.ByteArray?
    
    fun verarbeiten(`gruppe`: kotlin.ByteArray, `chiffrat`: kotlin.ByteArray): Empfangen
    
    fun verschluesseln(`gruppe`: kotlin.ByteArray, `inhalt`: kotlin.ByteArray): kotlin.ByteArray
    
    companion object
}
