/*
 * Lets Rust code call a Kotlin MlsSpeicher implementation through plain functions. Each entry
 * resolves its handle to the Kotlin object in FfiConverterTypeMlsSpeicher.handleMap, lifts the
 * Rust buffers and integers into Kotlin values, calls the matching method, and lowers any result
 * into the out-return slot the caller supplied. Free and clone keep handleMap in step with the
 * handles Rust holds. The entries are bundled into one vtable that register hands to the native
 * library, which must happen before Rust invokes any MlsSpeicher callback.
 */
package de.garvadex.core.mls

import com.sun.jna.Pointer

// Callback vtable for MlsSpeicher, with one object per callback function.
// A thrown MlsFehler is reported with status code 1, any other exception with code 2 and its stack trace.
internal object uniffiCallbackInterfaceMlsSpeicher {
    /**
     * Drops the handle from handleMap once Rust releases its copy, so the map no longer keeps the
     * Kotlin object reachable through that handle.
     */
    internal object uniffiFree: UniffiCallbackInterfaceFree {
        override fun callback(handle: Long) {
            FfiConverterTypeMlsSpeicher.handleMap.remove(handle)
        }
    }

    /**
     * Gives Rust a second handle for the same object from handleMap.clone; each handle handed out
     * this way needs its own free call later.
     */
    internal object uniffiClone: UniffiCallbackInterfaceClone {
        override fun callback(handle: Long): Long {
            return FfiConverterTypeMlsSpeicher.handleMap.clone(handle)
        }
    }

    /**
     * Reads the stored state for a group given as raw bytes; a null result is lowered through the
     * optional converter, so Rust sees an absent value rather than a byte array.
     */
    internal object gruppenstand: UniffiCallbackInterfaceMlsSpeicherMethod0 {
        override fun callback(uniffiHandle: Long,`gruppe`: RustBuffer.ByValue,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeMlsSpeicher.handleMap.get(uniffiHandle)
            // The call is wrapped in a lambda so that both the call and the lowering of its result
            // run inside the try block below.
            val makeCall = { ->
                uniffiObj.`gruppenstand`(FfiConverterByteArray.lift(`gruppe`),)
            }
            val writeReturn = { value: kotlin.ByteArray? -> uniffiOutReturn.setValue(FfiConverterOptionalByteArray.lower(value)) }
            try {
                // Because lowering happens inside the try, a failure while converting the result
                // is reported through the call status just like a failure in the method itself.
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is MlsFehler) {
                    uniffiCallStatus.code = UNIFFI_CALL_ERROR
                    uniffiCallStatus.error_buf = FfiConverterTypeMlsFehler.lower(e)
                } else {
                    // Building the trace is guarded so that a failure here cannot escape the
                    // callback; in that case a blank trace is sent and the status code is still
                    // set.
                    val stackTrace = try { e.stackTraceToString() } catch (t: Throwable) { "" }
                    uniffiCallStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
                    uniffiCallStatus.error_buf = FfiConverterString.lower(stackTrace)
                }
            }
        }
    }

    /**
     * Looks up one epoch of a group; the epoch number crosses the boundary as a signed Long and is
     * lifted to ULong before the Kotlin method sees it.
     */
    internal object epoche: UniffiCallbackInterfaceMlsSpeicherMethod1 {
        override fun callback(uniffiHandle: Long,`gruppe`: RustBuffer.ByValue,`epoche`: Long,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeMlsSpeicher.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.`epoche`(FfiConverterByteArray.lift(`gruppe`),FfiConverterULong.lift(`epoche`),)
            }
            val writeReturn = { value: kotlin.ByteArray? -> uniffiOutReturn.setValue(FfiConverterOptionalByteArray.lower(value)) }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is MlsFehler) {
                    uniffiCallStatus.code = UNIFFI_CALL_ERROR
                    uniffiCallStatus.error_buf = FfiConverterTypeMlsFehler.lower(e)
                } else {
                    val stackTrace = try { e.stackTraceToString() } catch (t: Throwable) { "" }
                    uniffiCallStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
                    uniffiCallStatus.error_buf = FfiConverterString.lower(stackTrace)
                }
            }
        }
    }

    /**
     * Asks for the highest epoch stored for a group; a null ULong is lowered through the optional
     * converter, so Rust gets an absent value instead of a number.
     */
    internal object hoechsteEpoche: UniffiCallbackInterfaceMlsSpeicherMethod2 {
        override fun callback(uniffiHandle: Long,`gruppe`: RustBuffer.ByValue,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeMlsSpeicher.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.`hoechsteEpoche`(FfiConverterByteArray.lift(`gruppe`),)
            }
            val writeReturn = { value: kotlin.ULong? -> uniffiOutReturn.setValue(FfiConverterOptionalULong.lower(value)) }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is MlsFehler) {
                    uniffiCallStatus.code = UNIFFI_CALL_ERROR
                    uniffiCallStatus.error_buf = FfiConverterTypeMlsFehler.lower(e)
                } else {
                    val stackTrace = try { e.stackTraceToString() } catch (t: Throwable) { "" }
                    uniffiCallStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
                    uniffiCallStatus.error_buf = FfiConverterString.lower(stackTrace)
                }
            }
        }
    }

    /**
     * Stores a group's state together with two lists of Epochenstand, one of new epochs and one of
     * changed epochs, each lifted from its own buffer before the single call to schreibe.
     */
    internal object schreibe: UniffiCallbackInterfaceMlsSpeicherMethod3 {
        override fun callback(uniffiHandle: Long,`gruppe`: RustBuffer.ByValue,`stand`: RustBuffer.ByValue,`neueEpochen`: RustBuffer.ByValue,`geaenderteEpochen`: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeMlsSpeicher.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.`schreibe`(FfiConverterByteArray.lift(`gruppe`),FfiConverterByteArray.lift(`stand`),FfiConverterSequenceTypeEpochenstand.lift(`neueEpochen`),FfiConverterSequenceTypeEpochenstand.lift(`geaenderteEpochen`),)
            }
            // schreibe returns Unit, so nothing is written to uniffiOutReturn; only the call
            // status reports the outcome.
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is MlsFehler) {
                    uniffiCallStatus.code = UNIFFI_CALL_ERROR
                    uniffiCallStatus.error_buf = FfiConverterTypeMlsFehler.lower(e)
                } else {
                    val stackTrace = try { e.stackTraceToString() } catch (t: Throwable) { "" }
                    uniffiCallStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
                    uniffiCallStatus.error_buf = FfiConverterString.lower(stackTrace)
                }
            }
        }
    }

    /**
     * Reads a key package by its id bytes; the optional result distinguishes a missing entry
     * (null) from stored data.
     */
    internal object keypackageLesen: UniffiCallbackInterfaceMlsSpeicherMethod4 {
        override fun callback(uniffiHandle: Long,`id`: RustBuffer.ByValue,uniffiOutReturn: RustBuffer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeMlsSpeicher.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.`keypackageLesen`(FfiConverterByteArray.lift(`id`),)
            }
            val writeReturn = { value: kotlin.ByteArray? -> uniffiOutReturn.setValue(FfiConverterOptionalByteArray.lower(value)) }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is MlsFehler) {
                    uniffiCallStatus.code = UNIFFI_CALL_ERROR
                    uniffiCallStatus.error_buf = FfiConverterTypeMlsFehler.lower(e)
                } else {
                    val stackTrace = try { e.stackTraceToString() } catch (t: Throwable) { "" }
                    uniffiCallStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
                    uniffiCallStatus.error_buf = FfiConverterString.lower(stackTrace)
                }
            }
        }
    }

    /**
     * Stores key package bytes under an id; both arguments are lifted from separate buffers before
     * the call.
     */
    internal object keypackageSchreiben: UniffiCallbackInterfaceMlsSpeicherMethod5 {
        override fun callback(uniffiHandle: Long,`id`: RustBuffer.ByValue,`daten`: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeMlsSpeicher.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.`keypackageSchreiben`(FfiConverterByteArray.lift(`id`),FfiConverterByteArray.lift(`daten`),)
            }
            // As with the other Unit methods, the out-return pointer is left untouched.
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is MlsFehler) {
                    uniffiCallStatus.code = UNIFFI_CALL_ERROR
                    uniffiCallStatus.error_buf = FfiConverterTypeMlsFehler.lower(e)
                } else {
                    val stackTrace = try { e.stackTraceToString() } catch (t: Throwable) { "" }
                    uniffiCallStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
                    uniffiCallStatus.error_buf = FfiConverterString.lower(stackTrace)
                }
            }
        }
    }

    /**
     * Deletes the key package for an id; success is signalled only by leaving the call status
     * unchanged.
     */
    internal object keypackageLoeschen: UniffiCallbackInterfaceMlsSpeicherMethod6 {
        override fun callback(uniffiHandle: Long,`id`: RustBuffer.ByValue,uniffiOutReturn: Pointer,uniffiCallStatus: UniffiRustCallStatus,) {
            val uniffiObj = FfiConverterTypeMlsSpeicher.handleMap.get(uniffiHandle)
            val makeCall = { ->
                uniffiObj.`keypackageLoeschen`(FfiConverterByteArray.lift(`id`),)
            }
            val writeReturn = { _: Unit -> Unit }
            try {
                writeReturn(makeCall())
            } catch (e: Exception) {
                if (e is MlsFehler) {
                    uniffiCallStatus.code = UNIFFI_CALL_ERROR
                    uniffiCallStatus.error_buf = FfiConverterTypeMlsFehler.lower(e)
                } else {
                    val stackTrace = try { e.stackTraceToString() } catch (t: Throwable) { "" }
                    uniffiCallStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
                    uniffiCallStatus.error_buf = FfiConverterString.lower(stackTrace)
                }
            }
        }
    }

    /**
     * The entries are passed by position, so their order must match the field order of
     * UniffiVTableCallbackInterfaceMlsSpeicher: free and clone first, then the seven methods.
     */
    internal var vtable = UniffiVTableCallbackInterfaceMlsSpeicher.UniffiByValue(
        uniffiFree,
        uniffiClone,
        gruppenstand,
        epoche,
        hoechsteEpoche,
        schreibe,
        keypackageLesen,
        keypackageSchreiben,
        keypackageLoeschen,
    )

    // Registers the foreign callback with the Rust side.
    internal fun register(lib: UniffiLib) {
        // Hands the vtable to the native library by value; Rust can invoke MlsSpeicher callbacks
        // only after this call has run.
        lib.uniffi_garvadex_mls_fn_init_callback_vtable_mlsspeicher(vtable)
    }
}
