/*
 * JNA callback mirroring epoche; the unsigned epoch travels as a JVM Long, result via RustBuffer.
 */
package de.garvadex.core.mls

import com.sun.jna.Callback

internal interface UniffiCallbackInterfaceMlsSpeicherMethod1 : Callback {
    public fun callback(`uniffiHandle`: Long, `gruppe`: RustBuffer.ByValue,`epoche`: Long,`uniffiOutReturn`: RustBuffer,uniffiCallStatus: UniffiRustCallStatus, )
}
