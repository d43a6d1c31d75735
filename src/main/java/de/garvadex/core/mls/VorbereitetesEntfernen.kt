/*
 * Holds the result of a prepared removal: commit bytes, epoch, removed index and state bytes.
 */
package de.garvadex.core.mls

data class VorbereitetesEntfernen(
    var `commit`: kotlin.ByteArray,
    var `epoche`: kotlin.ULong,
    var `entfernt`: kotlin.UInt,
    var `zustand`: kotlin.ByteArray,
) {
    companion object
}
