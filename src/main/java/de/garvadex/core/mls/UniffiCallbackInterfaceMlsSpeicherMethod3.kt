/*
 * JNA callback mirroring schreibe: four input buffers for group, state and both epoch lists, with
 * a raw Pointer as out-parameter.
 */
package de.garvadex.core.mls

import com.sun.jna.Callback
import com.sun.jna.Pointer

internal interface UniffiCallbackInterfaceMlsSpeicherMethod3 : Callback {
    public fun callback(`uniffiHandle`: Long, `gruppe`: RustBuffer.ByValue,`stand`: RustBuffer.ByValue,`neueEpochen`: RustBuffer.ByValue,`geaenderteEpochen`: RustBuffer.ByValue,`uniffiOutReturn`: Pointer,uniffiCallStatus: UniffiRustCallStatus, )
}
