/*
 * JNA callback mirroring hoechsteEpoche's parameters; the result goes into a RustBuffer
 * out-parameter.
 */
package de.garvadex.core.mls

import com.sun.jna.Callback

internal interface UniffiCallbackInterfaceMlsSpeicherMethod2 : Callback {
    public fun callback(`uniffiHandle`: Long, `gruppe`: RustBuffer.ByValue,`uniffiOutReturn`: RustBuffer,uniffiCallStatus: UniffiRustCallStatus, )
}
