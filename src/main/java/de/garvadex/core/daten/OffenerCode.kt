package de.garvadex.core.daten

/**
 * Ein offener Code, von dem nur der Hash bekannt ist, mit den eigenen Kindern und der Anzahl
 * fremder Kinder.
 */
data class OffenerCode(
    val codeHash: String,
    val creatorIdentityId: String,
    val eigeneKinder: List<String>,
    val fremdeKinderAnzahl: Int,
    val createdAt: Long,
    val expiresAt: Long,
    val vonMirErzeugt: Boolean,
)
