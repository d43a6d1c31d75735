/*
 * JNA callback that receives a Long handle and returns nothing.
 */
package de.garvadex.core.mls

import com.sun.jna.Callback

internal interface UniffiCallbackInterfaceFree : Callback {
    public fun callback(`handle`: Long, )
}
