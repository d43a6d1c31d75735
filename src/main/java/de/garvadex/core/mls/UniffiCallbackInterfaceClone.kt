/*
 * JNA callback that takes a Long handle and returns a Long handle.
 */
package de.garvadex.core.mls

import com.sun.jna.Callback

internal interface UniffiCallbackInterfaceClone : Callback {
    @Throws(InternalException::class)
    public fun callback(`handle`: Long, ): Long
}
