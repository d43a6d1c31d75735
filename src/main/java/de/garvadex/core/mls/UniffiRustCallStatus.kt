/*
 * Mirrors a native call status as a JNA structure: a one-byte code, where 0, 1 and 2 mean success,
 * error and panic, plus a buffer with error data.
 */
package de.garvadex.core.mls

import com.sun.jna.Structure

/**
 * JNA lays the fields out in this order, so it must match the native struct field for field.
 */
@Structure.FieldOrder("code", "error_buf")
open class UniffiRustCallStatus : Structure() {
  @JvmField var code: Byte = 0

  @JvmField var error_buf: RustBuffer.ByValue = RustBuffer.ByValue()

  /**
   * Whether the call succeeded.
   */
  val isSuccess: Boolean
    get() = code.toInt() == 0

  /**
   * Whether the call returned an error.
   */
  val isError: Boolean
    get() = code.toInt() == 1

  /**
   * Whether the call panicked.
   */
  val isPanic: Boolean
    get() = code.toInt() == 2

  class ByValue : UniffiRustCallStatus(), Structure.ByValue

  companion object {
    /**
     * Builds the by-value variant, which JNA passes as a struct copy rather than a pointer.
     */
    fun create(code: Byte, errorBuf: RustBuffer.ByValue): UniffiRustCallStatus.ByValue = UniffiRustCallStatus.ByValue().apply {
        this.code = code
        this.error_buf = errorBuf
    }
  }
}
