/*
 * Gives Kotlin access to the native MLS library through JNA. Each public function lowers its
 * arguments, calls the native symbol with a fresh call status, checks that status, and only then
 * lifts the result. Functions that can fail with MlsFehler go through uniffiRustCallWithError with
 * MlsFehler.ErrorHandler; the rest go through uniffiRustCall, and uniffiCheckCallStatus turns any
 * status other than success into a thrown exception. For calls from native code back into Kotlin,
 * the two trait-call helpers write exceptions into the status they are given. Startup helpers
 * choose the library name and a cleaner, and reject a library whose contract version or function
 * checksums differ from the expected values, while UniffiHandleMap issues numeric handles for
 * Kotlin objects shared with native code.
 */
package de.garvadex.core.mls

/**
 * Erzeugt ein neues Geheimnis in der nativen Bibliothek.
 */
@Throws(MlsFehler::class)
fun `garvadexGeheimnisErzeugen`(): ByteArray {
            // The lift is applied only after uniffiRustCallWithError has checked the status, so on
            // failure no result bytes are converted and MlsFehler is thrown instead.
            return FfiConverterByteArray.lift(
    uniffiRustCallWithError(MlsFehler.ErrorHandler) { _status ->
    UniffiLib.uniffi_garvadex_mls_fn_func_garvadex_geheimnis_erzeugen(
        _status)
})
    }
    

/**
 * Leitet aus dem Geheimnis den zugehörigen Kennungsschlüssel ab.
 */
@Throws(MlsFehler::class)
fun `garvadexKennungAusGeheimnis`(`geheimnis`: ByteArray): Kennungsschluessel {
            return FfiConverterTypeKennungsschluessel.lift(
    uniffiRustCallWithError(MlsFehler.ErrorHandler) { _status ->
    UniffiLib.uniffi_garvadex_mls_fn_func_garvadex_kennung_aus_geheimnis(
        FfiConverterByteArray.lower(`geheimnis`),
        _status)
})
    }
    
fun `garvadexKennungAusSchluessel`(`oeffentlicherSchluessel`: ByteArray): String {
            return FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_garvadex_mls_fn_func_garvadex_kennung_aus_schluessel(
        FfiConverterByteArray.lower(`oeffentlicherSchluessel`),
        _status)
})
    }
    

/**
 * Prüft die Signatur über `daten` mit dem öffentlichen Schlüssel.
 */
fun `garvadexPruefeSignatur`(`oeffentlicherSchluessel`: ByteArray, `daten`: ByteArray, `signatur`: ByteArray): Boolean {
            // The three byte arrays are lowered in the order of the native parameters, so swapping
            // key, data and signature at a call site changes what is verified.
            return FfiConverterBoolean.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_garvadex_mls_fn_func_garvadex_pruefe_signatur(
        FfiConverterByteArray.lower(`oeffentlicherSchluessel`),
        FfiConverterByteArray.lower(`daten`),
        FfiConverterByteArray.lower(`signatur`),
        _status)
})
    }
    

/**
 * Signiert `daten` mit dem geheimen Schlüssel.
 */
@Throws(MlsFehler::class)
fun `garvadexSignieren`(`geheimerSchluessel`: ByteArray, `daten`: ByteArray): ByteArray {
            return FfiConverterByteArray.lift(
    uniffiRustCallWithError(MlsFehler.ErrorHandler) { _status ->
    UniffiLib.uniffi_garvadex_mls_fn_func_garvadex_signieren(
        FfiConverterByteArray.lower(`geheimerSchluessel`),
        FfiConverterByteArray.lower(`daten`),
        _status)
})
    }
    

/**
 * Versiegelt `inhalt` für das `keypackage` unter dem gegebenen `kontext`.
 */
@Throws(MlsFehler::class)
fun `garvadexSiegelSchliessen`(`keypackage`: ByteArray, `kontext`: ByteArray, `inhalt`: ByteArray): ByteArray {
            // Like the other fallible calls, this returns the sealed bytes only when the status is
            // success; any other status throws before FfiConverterByteArray.lift runs.
            return FfiConverterByteArray.lift(
    uniffiRustCallWithError(MlsFehler.ErrorHandler) { _status ->
    UniffiLib.uniffi_garvadex_mls_fn_func_garvadex_siegel_schliessen(
        FfiConverterByteArray.lower(`keypackage`),
        FfiConverterByteArray.lower(`kontext`),
        FfiConverterByteArray.lower(`inhalt`),
        _status)
})
    }
    

/**
 * Führt den Selbsttest der nativen Bibliothek aus.
 */
fun `garvadexMlsSelfTest`(): Boolean {
            // A false result is returned as a value and does not throw, so callers must check the
            // Boolean themselves.
            return FfiConverterBoolean.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_garvadex_mls_fn_func_garvadex_mls_self_test(
        _status)
})
    }
    

/**
 * Liefert die Versionskennung der nativen MLS-Brücke.
 */
fun `garvadexMlsVersion`(): String {
            return FfiConverterString.lift(
    uniffiRustCall() { _status ->
    UniffiLib.uniffi_garvadex_mls_fn_func_garvadex_mls_version(
        _status)
})
    }
    
// The library name can be overridden with the system property
// `uniffi.component.<componentName>.libraryOverride`.
@Synchronized
internal fun findLibraryName(componentName: String): String {
    // For example, with the property for componentName "x" set to "foo" the result is "foo";
    // without it the fixed name garvadex_mls is returned, whatever componentName is.
    val libraryOverride = System.getProperty("uniffi.component.$componentName.libraryOverride")
    if (libraryOverride != null) {
        return libraryOverride
    }
    return "garvadex_mls"
}

/**
 * @suppress
 */
fun uniffiEnsureInitialized() {
    // Touching the objects runs their initialisers, which load the native library.
    IntegrityCheckingUniffiLib
    UniffiLib
}

/**
 * Runs block and then calls destroy on the receiver, whether block returned or threw. An exception
 * from block propagates, one from destroy is dropped so it cannot replace the block's result or
 * exception, and a null receiver skips destroy entirely.
 */
inline fun <T : Disposable?, R> T.use(block: (T) -> R): R {
    try {
        return block(this)
    } finally {
        try {
            // N.B. our implementation is on the nullable type `Disposable?`.
            this?.destroy()
        } catch (e: Throwable) {
            // swallow
        }
    }
}

// Prefers `java.lang.ref.Cleaner` and falls back to the JNA cleaner where it is missing.
internal fun UniffiCleaner.Companion.create(): UniffiCleaner =
    try {
        // Only probes for the class: ClassNotFoundException is the sole case that selects
        // UniffiJnaCleaner, and any other exception from the probe or the constructor propagates.
        Class.forName("java.lang.ref.Cleaner")
        JavaLangRefCleaner()
    } catch (e: ClassNotFoundException) {
        UniffiJnaCleaner()
    }

// Status codes of calls into Rust and of foreign callbacks.
internal const val UNIFFI_CALL_SUCCESS: Byte = 0
/**
 * UNIFFI_CALL_ERROR marks an expected, typed failure whose buffer holds a lowered error;
 * UNIFFI_CALL_UNEXPECTED_ERROR carries a message string, as the trait-call helpers below write it.
 */
internal const val UNIFFI_CALL_ERROR: Byte = 1
internal const val UNIFFI_CALL_UNEXPECTED_ERROR: Byte = 2

internal const val IDX_CALLBACK_FREE = 0
/**
 * Callback results use the same 0, 1, 2 scheme as the call status codes, but as Int instead of
 * Byte.
 */
internal const val UNIFFI_CALLBACK_SUCCESS = 0
internal const val UNIFFI_CALLBACK_ERROR = 1
internal const val UNIFFI_CALLBACK_UNEXPECTED_ERROR = 2

/**
 * Handles start at 1 and grow by 2, so they are always odd (1, 3, 5, …) and zero is never issued;
 * adding 2 keeps them odd even if the Long wraps.
 */
private const val UNIFFI_HANDLEMAP_INITIAL = 1L
private const val UNIFFI_HANDLEMAP_DELTA = 2L

// Call a rust function that returns a Result<>; the error handler lifts the Err variant.
private inline fun <U, E : kotlin.Exception> uniffiRustCallWithError(errorHandler: UniffiRustCallStatusErrorHandler<E>, callback: (UniffiRustCallStatus) -> U): U {
    val status = UniffiRustCallStatus()
    // The callback's value is taken before the check; if the status is not success the check
    // throws and this value is discarded, so callers lift results only after success.
    val returnValue = callback(status)
    uniffiCheckCallStatus(errorHandler, status)
    return returnValue
}

// Check UniffiRustCallStatus and throw an error if the call wasn't successful
internal fun <E : kotlin.Exception> uniffiCheckCallStatus(errorHandler: UniffiRustCallStatusErrorHandler<E>, status: UniffiRustCallStatus) {
    // The order of checks matters: success returns at once, an expected error is lifted by the
    // handler, a panic becomes InternalException, and any status none of the three predicates
    // accepts is reported with its raw code.
    if (status.isSuccess) {
        return
    } else if (status.isError) {
        // The handler turns the error buffer into its own exception type, for instance MlsFehler
        // for the functions declared with that handler.
        throw errorHandler.lift(status.error_buf)
    } else if (status.isPanic) {
        // A panic carries its message in the error buffer, or leaves it empty.
        if (status.error_buf.len > 0) {
            throw InternalException(FfiConverterString.lift(status.error_buf))
        } else {
            throw InternalException("Rust panic")
        }
    } else {
        throw InternalException("Unknown rust call status: ${status.code}")
    }
}

// Call a rust function that returns a plain value
private inline fun <U> uniffiRustCall(callback: (UniffiRustCallStatus) -> U): U {
    // Uses UniffiNullRustCallStatusErrorHandler, so an expected-error status is delegated to that
    // handler, while panics and unknown codes are still raised by uniffiCheckCallStatus.
    return uniffiRustCallWithError(UniffiNullRustCallStatusErrorHandler, callback)
}

// Runs a foreign implementation called from Rust and reports any exception as an unexpected error.
internal inline fun <T> uniffiTraitInterfaceCall(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
) {
    try {
        // makeCall and writeReturn run inside the same try, so an exception thrown while writing
        // the return value is reported the same way as one from the call itself; only
        // kotlin.Exception is caught, so other Throwables escape to the caller.
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        // If rendering the stack trace itself throws, an empty string is sent instead, so no
        // second exception escapes from the handler.
        val err = try {
            e.stackTraceToString()
        } catch (t: Throwable) {
            ""
        }
        // The code and the buffer are both written, so the caller reads an unexpected error whose
        // message is the stack trace text.
        callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
        callStatus.error_buf = FfiConverterString.lower(err)
    }
}

// Like uniffiTraitInterfaceCall, but exceptions of type E are lowered as expected errors.
internal inline fun <T, reified E : Throwable> uniffiTraitInterfaceCallWithError(
    callStatus: UniffiRustCallStatus,
    makeCall: () -> T,
    writeReturn: (T) -> Unit,
    lowerError: (E) -> RustBuffer.ByValue,
) {
    try {
        writeReturn(makeCall())
    } catch (e: kotlin.Exception) {
        // Because E is reified, this runtime check works: only instances of E are lowered with
        // lowerError under UNIFFI_CALL_ERROR, and every other exception takes the same unexpected
        // path as uniffiTraitInterfaceCall.
        if (e is E) {
            callStatus.code = UNIFFI_CALL_ERROR
            callStatus.error_buf = lowerError(e)
        } else {
            val err = try {
                e.stackTraceToString()
            } catch (t: Throwable) {
                ""
            }
            callStatus.code = UNIFFI_CALL_UNEXPECTED_ERROR
            callStatus.error_buf = FfiConverterString.lower(err)
        }
    }
}

/**
 * @suppress
 */
internal fun uniffiCheckContractApiVersion(lib: IntegrityCheckingUniffiLib) {
    // Contract version the bindings were generated for
    val bindings_contract_version = 30
    // Contract version reported by the native library
    val scaffolding_contract_version = lib.ffi_garvadex_mls_uniffi_contract_version()
    // Any difference, higher or lower, aborts with a RuntimeException; there is no compatible
    // range, only exact equality.
    if (bindings_contract_version != scaffolding_contract_version) {
        throw RuntimeException("UniFFI contract version mismatch: try cleaning and rebuilding your project")
    }
}

// Compares the checksum of every exported function with the value the bindings were generated for.
internal fun uniffiCheckApiChecksums(lib: IntegrityCheckingUniffiLib) {
    // Each checksum is widened with toInt before it is compared with its constant. The first
    // mismatch throws, and because every message is identical the exception does not say which
    // function differed.
    if (lib.uniffi_garvadex_mls_checksum_func_garvadex_mls_self_test().toInt() != 15142) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_func_garvadex_mls_version().toInt() != 8348) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_func_garvadex_geheimnis_erzeugen().toInt() != 3656) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_func_garvadex_kennung_aus_geheimnis().toInt() != 43755) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_func_garvadex_kennung_aus_schluessel().toInt() != 24462) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_func_garvadex_pruefe_signatur().toInt() != 36682) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_func_garvadex_signieren().toInt() != 41591) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_func_garvadex_siegel_schliessen().toInt() != 47930) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_method_mlssitzung_aufnahme_uebernehmen().toInt() != 37162) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_method_mlssitzung_aufnahme_vorbereiten().toInt() != 45347) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_method_mlssitzung_aufnahme_vorbereiten_mehrfach().toInt() != 33276) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_method_mlssitzung_entfernen_vorbereiten().toInt() != 28224) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_method_mlssitzung_epoche().toInt() != 26988) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_method_mlssitzung_gruppe_anlegen().toInt() != 55105) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_method_mlssitzung_gruppe_beitreten().toInt() != 50575) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_method_mlssitzung_gruppe_besteht().toInt() != 4703) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_method_mlssitzung_keypackages_erzeugen().toInt() != 11424) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_method_mlssitzung_mitglied_aufnehmen().toInt() != 10401) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_method_mlssitzung_mitglieder_kennungen().toInt() != 23470) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_method_mlssitzung_mitgliederzahl().toInt() != 30204) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_method_mlssitzung_verarbeiten().toInt() != 53265) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_method_mlssitzung_verschluesseln().toInt() != 7102) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_method_mlssitzung_siegel_oeffnen().toInt() != 58477) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_method_mlsspeicher_gruppenstand().toInt() != 38228) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_method_mlsspeicher_epoche().toInt() != 36807) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_method_mlsspeicher_hoechste_epoche().toInt() != 58678) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_method_mlsspeicher_schreibe().toInt() != 63082) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_method_mlsspeicher_keypackage_lesen().toInt() != 21580) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_method_mlsspeicher_keypackage_schreiben().toInt() != 11622) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    if (lib.uniffi_garvadex_mls_checksum_method_mlsspeicher_keypackage_loeschen().toInt() != 3091) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
    // The constructor checksum is checked last, so it is reached only when every function and
    // method checksum above has matched.
    if (lib.uniffi_garvadex_mls_checksum_constructor_mlssitzung_neu().toInt() != 10544) {
        throw RuntimeException("UniFFI API checksum mismatch: try cleaning and rebuilding your project")
    }
}

/**
 * Vergibt Handles für Kotlin-Objekte, die der nativen Seite übergeben werden. Jeder Handle zählt
 * als eigene Referenz und wird einzeln mit [remove] freigegeben.
 */
internal class UniffiHandleMap<T : Any> {
    /**
     * A concurrent map, so insert, get and remove can be called from several threads without
     * external locking.
     */
    private val map = java.util.concurrent.ConcurrentHashMap<Long, T>()
    /**
     * getAndAdd is atomic, so concurrent inserts always receive distinct handles.
     */
    private val counter = java.util.concurrent.atomic.AtomicLong(UNIFFI_HANDLEMAP_INITIAL)

    fun insert(obj: T): Long {
        // For example, the first insert returns 1 and the counter moves to 3, so the next insert
        // returns 3.
        val handle = counter.getAndAdd(UNIFFI_HANDLEMAP_DELTA)
        map[handle] = obj
        return handle
    }

    /**
     * Registers the same object again under a new handle; each handle then needs its own remove,
     * and removing one leaves the other valid.
     */
    fun clone(handle: Long): Long = insert(get(handle))

    /**
     * An unknown or already removed handle throws InternalException instead of returning null.
     */
    fun get(handle: Long): T = map[handle] ?: throw InternalException("UniffiHandleMap.get: Invalid handle")

    /**
     * Removes the object and returns it; a second remove of the same handle throws, so each handle
     * can be freed only once.
     */
    fun remove(handle: Long): T = map.remove(handle) ?: throw InternalException("UniffiHandleMap: Invalid handle")
}
