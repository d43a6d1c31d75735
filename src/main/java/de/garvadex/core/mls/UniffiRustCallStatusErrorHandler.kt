/*
 * Turns a failed native call's error buffer into an error of type E.
 */
package de.garvadex.core.mls

interface UniffiRustCallStatusErrorHandler<E> {
  fun lift(error_buf: RustBuffer.ByValue): E
}
