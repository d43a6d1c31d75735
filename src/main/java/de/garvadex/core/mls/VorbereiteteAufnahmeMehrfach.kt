/*
 * Mutable record of byte arrays, two lists of them and an epoch; equals compares arrays by
 * reference.
 */
package de.garvadex.core.mls

data class VorbereiteteAufnahmeMehrfach(
    var commit: kotlin.ByteArray, 
    var welcomes: kotlin.collections.List<kotlin.ByteArray>, 
    var nachrichten: kotlin.collections.List<kotlin.ByteArray>, 
    var epoche: kotlin.ULong, 
    var zustand: kotlin.ByteArray) {
    companion object
}
