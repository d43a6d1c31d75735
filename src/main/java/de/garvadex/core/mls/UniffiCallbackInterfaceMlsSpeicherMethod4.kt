/*
 * JNA callback mirroring keypackageLesen's parameters, passing the result through a RustBuffer
 * out-parameter.
 */
package de.garvadex.core.mls

import com.sun.jna.Callback

internal interface UniffiCallbackInterfaceMlsSpeicherMethod4 : Callback {
    public fun callback(`uniffiHandle`: Long, `id`: RustBuffer.ByValue,`uniffiOutReturn`: RustBuffer,uniffiCallStatus: UniffiRustCallStatus, )
}
