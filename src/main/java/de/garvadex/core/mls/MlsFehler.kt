/*
 * Error type for calls into the native library, with three cases that each carry a reason text.
 * The companion turns an error buffer into one of these cases through FfiConverterTypeMlsFehler.
 */
package de.garvadex.core.mls

sealed class MlsFehler: Exception() {
    
    companion object ErrorHandler : UniffiRustCallStatusErrorHandler<MlsFehler> {
        override fun lift(error_buf: RustBuffer.ByValue): MlsFehler = FfiConverterTypeMlsFehler.lift(error_buf)
    }

    
    class Mls(
        val grund: String) : MlsFehler() {
        /**
         * Rebuilt on each read as "grund=" followed by the reason.
         */
        override val message
            get() = "grund=${ grund }"
    }
    
    class Speicher(
        val grund: String) : MlsFehler() {
        override val message
            get() = "grund=${ grund }"
    }
    
    class Ungueltig(
        val grund: String) : MlsFehler() {
        override val message
            get() = "grund=${ grund }"
    }
    

}
