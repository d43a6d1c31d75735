package de.garvadex.core.daten

data class Profile(
    val identityId: String,
    val deviceId: String,
    val childAccountId: String,
    val name: String,
    val supervisionGroupId: String,
    val pinKind: PinKind,
    val pinHash: ByteArray,
    val pinSalt: ByteArray,
    val rules: Rules,
    val pairedAt: Long,
    val signedOut: Boolean = false,
    /** Wann das Profil sein Nest verlassen hat; null, solange es noch dazugehoert. */
    val nestLeftAt: Long? = null,
    val nestLeftSource: String? = null,
) {
    val nestVerlassen: Boolean get() = nestLeftAt != null
    // ByteArray-Felder werden in data classes nicht inhaltlich verglichen; Gleichheit daher nur ueber die Identitaet.
    override fun equals(other: Any?) = other is Profile && other.identityId == identityId
    /**
     * Hash and equality use only identityId, so copies with other rules, PIN or signedOut state
     * count as one profile in sets and maps.
     */
    override fun hashCode() = identityId.hashCode()
}
