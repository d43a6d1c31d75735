/*
 * JNA callback mirroring gruppenstand's parameters, with the result written to a RustBuffer
 * out-parameter.
 */
package de.garvadex.core.mls

import com.sun.jna.Callback

internal interface UniffiCallbackInterfaceMlsSpeicherMethod0 : Callback {
    public fun callback(`uniffiHandle`: Long, `gruppe`: RustBuffer.ByValue,`uniffiOutReturn`: RustBuffer,uniffiCallStatus: UniffiRustCallStatus, )
}
