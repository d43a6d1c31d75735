/*
 * JNA callback mirroring keypackageSchreiben: id and data buffers, a Pointer out-parameter and a
 * call status.
 */
package de.garvadex.core.mls

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceMlsSpeicherMethod5 : Callback {
    public fun callback(`uniffiHandle`: Long, `id`: RustBuffer.ByValue,`daten`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus, )
}
