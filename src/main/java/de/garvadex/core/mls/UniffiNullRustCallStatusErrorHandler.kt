/*
 * Frees the given error buffer without reading it and returns a fixed InternalException.
 */
package de.garvadex.core.mls

object UniffiNullRustCallStatusErrorHandler : UniffiRustCallStatusErrorHandler<InternalException> {
  override fun lift(error_buf: RustBuffer.ByValue): InternalException {
    RustBuffer.free(error_buf)
    return InternalException("Unexpected CALL_ERROR")
  }
}
