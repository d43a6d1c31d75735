/*
 * Native code calls this JNA callback with a data value and a poll result.
 */
package de.garvadex.core.mls

import com.sun.jna.Callback

interface UniffiRustFutureContinuationCallback : Callback {
  fun callback(`data`: Long, `pollResult`: Byte)
}
