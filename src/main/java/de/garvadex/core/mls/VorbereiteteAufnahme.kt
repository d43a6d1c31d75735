/*
 * Mutable record of byte arrays and an epoch; equals compares arrays by reference.
 */
package de.garvadex.core.mls

data class VorbereiteteAufnahme(
    var commit: kotlin.ByteArray, 
    var welcomes: kotlin.collections.List<kotlin.ByteArray>, 
    var initialdaten: kotlin.ByteArray, 
    var epoche: kotlin.ULong, 
    var zustand: kotlin.ByteArray) {
    companion object
}
