package de.garvadex.core.mls

/**
 * Von der aufrufenden App bereitgestellter Speicher für
 * Gruppenzustände und `KeyPackage`-Geheimnisse.
 */
interface MlsSpeicher {
    
    /** Liest den serialisierten Gruppenstand der Epoche. */
    fun epoche(`gruppe`: kotlin.ByteArray, `epoche`: kotlin.ULong): kotlin.ByteArray?
    
    /** Liest den zuletzt gespeicherten Gruppenstand. */
    fun gruppenstand(`gruppe`: kotlin.ByteArray): kotlin.ByteArray?
    
    /** Liest die neueste gespeicherte Epoche der Gruppe. */
    fun hoechsteEpoche(`gruppe`: kotlin.ByteArray): kotlin.ULong?
    
    /** Liest das mit einem veröffentlichten Paket gespeicherte geheime Initialisierungsmaterial. */
    fun keypackageLesen(`id`: kotlin.ByteArray): kotlin.ByteArray?
    
    /** Löscht ein verbrauchtes geheimes Initialisierungsmaterial. */
    fun keypackageLoeschen(`id`: kotlin.ByteArray)
    
    /** Speichert das Geheimnis eines erzeugten [`KeyPackage`]s. */
    fun keypackageSchreiben(`id`: kotlin.ByteArray, `daten`: kotlin.ByteArray)
    
    /**
     * Speichert den neuen Gruppenstand zusammen mit den neuen
     * und geänderten [`Epochenstand`]-Einträgen.
     */
    fun schreibe(`gruppe`: kotlin.ByteArray, `stand`: kotlin.ByteArray, `neueEpochen`: List<Epochenstand>, `geaenderteEpochen`: List<Epochenstand>)
    
    /**
     * The app implements this interface for the native side, and the library checks its method
     * checksums. Method signatures must stay in step with it. Nullable reads let an implementation
     * report missing data without throwing.
     */
    companion object
}
