/*
 * JNA callback mirroring keypackageLoeschen: an id buffer, a Pointer out-parameter and a call
 * status.
 */
package de.garvadex.core.mls

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceMlsSpeicherMethod6 : Callback {
    public fun callback(`uniffiHandle`: Long, `id`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus, )
}
