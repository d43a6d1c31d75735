/*
 * Wraps a native MLS storage object held as a Long handle and exposes its seven operations as
 * Kotlin methods over byte arrays, epoch numbers and Epochenstand lists. Each operation runs
 * inside callWithHandle, which raises a reference counter and passes a cloned handle to the native
 * function. It turns an error status into MlsFehler and then lowers the counter again. destroy or
 * close removes the initial count, and whichever decrement reaches zero triggers the registered
 * cleanup that frees the native object.
 */
package de.garvadex.core.mls

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

public open class MlsSpeicherImpl: Disposable, AutoCloseable, MlsSpeicher {

    /**
     * withHandle only picks this overload over the NoHandle one; its value is never read.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(withHandle: UniffiWithHandle, handle: Long) {
        this.handle = handle
        // The clean action is given only the handle value, so the registration holds no reference
        // back to this wrapper.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
    }

    /**
     * This constructor can be used to instantiate a fake object. Any
     * attempt to actually use an object constructed this way will fail as there is no
     * connected Rust object.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(noHandle: NoHandle) {
        // Handle 0 marks a fake object: uniffiCloneHandle throws for it, UniffiCleanAction skips
        // it, and with no cleanable destroy frees nothing.
        this.handle = 0L
        this.cleanable = null
    }

    
    protected val handle: Long
    protected val cleanable: UniffiCleaner.Cleanable?
    
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Starts at 1 for the owner, each in-flight call adds one and destroy removes the initial one;
     * once it reaches 0 cleanup has run and further calls are refused.
     */
    private val callCounter: AtomicLong = AtomicLong(1)

    val uniffiIsDestroyed: Boolean
        get() = wasDestroyed.get()

    /**
     * Example: with two calls in flight the counter is 3; destroy drops it to 2, and cleanup runs
     * in callWithHandle when the second call finishes and brings it to 0.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                cleanable?.clean()
            }
        }
    }

    @Synchronized
    override fun close() {
        this.destroy()
    }

    internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // Retries if another thread changed the counter between get and compareAndSet, so no
            // increment is lost.
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
            }
            // At Long.MAX_VALUE, c + 1 would wrap to a negative count.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the handle being freed concurrently.
        try {
            // The block receives a fresh clone rather than handle itself; for a NoHandle object
            // the clone throws, and the finally still undoes the increment.
            return block(this.uniffiCloneHandle())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // If destroy ran during the call, this is the last decrement and cleanup happens
                // here.
                cleanable?.clean()
            }
        }
    }

    // Nested class, so the cleanup action holds no reference to `this`.
    private class UniffiCleanAction(private val handle: Long) : Runnable {
        override fun run() {
            // A handle of 0 belongs to an object created with `NoHandle`; there is nothing to free.
            if (handle == 0L) {
                return
            }
            val status = UniffiRustCallStatus()
            UniffiLib.uniffi_garvadex_mls_fn_free_mlsspeicher(handle, status)
            uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        }
    }

    /**
     * Each method call runs against a handle returned here, not against the stored handle.
     */
    fun uniffiCloneHandle(): Long {
        if (handle == 0L) {
            throw InternalException("uniffiCloneHandle() called on NoHandle object")
        }
        val status = UniffiRustCallStatus()
        val clonedHandle = UniffiLib.uniffi_garvadex_mls_fn_clone_mlsspeicher(handle, status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
        return clonedHandle
    }

    @Throws(MlsFehler::class)
    override fun `gruppenstand`(`gruppe`: kotlin.ByteArray): kotlin.ByteArray? {
            // Lowers the group id, runs the native call under callWithHandle, then lifts the
            // returned buffer into a ByteArray or null.
            return FfiConverterOptionalByteArray.lift(callWithHandle {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_garvadex_mls_fn_method_mlsspeicher_gruppenstand(
        it, FfiConverterByteArray.lower(`gruppe`),status)
    // An error status becomes MlsFehler inside the block, so the finally in callWithHandle still
    // releases the count.
    uniffiCheckCallStatus(MlsFehler.ErrorHandler, status)
    result
    })
    }

    
    @Throws(MlsFehler::class)
    override fun `epoche`(`gruppe`: kotlin.ByteArray, `epoche`: kotlin.ULong): kotlin.ByteArray? {
            // Same flow as gruppenstand, with the unsigned epoch lowered by FfiConverterULong as a
            // second argument.
            return FfiConverterOptionalByteArray.lift(callWithHandle {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_garvadex_mls_fn_method_mlsspeicher_epoche(
        it, FfiConverterByteArray.lower(`gruppe`),FfiConverterULong.lower(`epoche`),status)
    uniffiCheckCallStatus(MlsFehler.ErrorHandler, status)
    result
    })
    }

    
    @Throws(MlsFehler::class)
    override fun `hoechsteEpoche`(`gruppe`: kotlin.ByteArray): kotlin.ULong? {
            // Same flow, but the buffer is lifted as an optional ULong.
            return FfiConverterOptionalULong.lift(callWithHandle {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_garvadex_mls_fn_method_mlsspeicher_hoechste_epoche(
        it, FfiConverterByteArray.lower(`gruppe`),status)
    uniffiCheckCallStatus(MlsFehler.ErrorHandler, status)
    result
    })
    }

    
    @Throws(MlsFehler::class)
    override fun `schreibe`(`gruppe`: kotlin.ByteArray, `stand`: kotlin.ByteArray, `neueEpochen`: List<Epochenstand>, `geaenderteEpochen`: List<Epochenstand>) {
            // Both Epochenstand lists are lowered as sequences; nothing is returned, so success is
            // decided only by the status check.
            callWithHandle {
    val status = UniffiRustCallStatus()
    UniffiLib.uniffi_garvadex_mls_fn_method_mlsspeicher_schreibe(
        it, FfiConverterByteArray.lower(`gruppe`),FfiConverterByteArray.lower(`stand`),FfiConverterSequenceTypeEpochenstand.lower(`neueEpochen`),FfiConverterSequenceTypeEpochenstand.lower(`geaenderteEpochen`),status)
    uniffiCheckCallStatus(MlsFehler.ErrorHandler, status)
    }
    }

    
    @Throws(MlsFehler::class)
    override fun `keypackageLesen`(`id`: kotlin.ByteArray): kotlin.ByteArray? {
            return FfiConverterOptionalByteArray.lift(callWithHandle {
    val status = UniffiRustCallStatus()
    val result = UniffiLib.uniffi_garvadex_mls_fn_method_mlsspeicher_keypackage_lesen(
        it, FfiConverterByteArray.lower(`id`),status)
    uniffiCheckCallStatus(MlsFehler.ErrorHandler, status)
    result
    })
    }

    
    @Throws(MlsFehler::class)
    override fun `keypackageSchreiben`(`id`: kotlin.ByteArray, `daten`: kotlin.ByteArray) {
            // Passes id and daten as two lowered buffers; no result is lifted, so failure shows
            // only as MlsFehler.
            callWithHandle {
    val status = UniffiRustCallStatus()
    UniffiLib.uniffi_garvadex_mls_fn_method_mlsspeicher_keypackage_schreiben(
        it, FfiConverterByteArray.lower(`id`),FfiConverterByteArray.lower(`daten`),status)
    uniffiCheckCallStatus(MlsFehler.ErrorHandler, status)
    }
    }

    
    @Throws(MlsFehler::class)
    override fun `keypackageLoeschen`(`id`: kotlin.ByteArray) {
            callWithHandle {
    val status = UniffiRustCallStatus()
    UniffiLib.uniffi_garvadex_mls_fn_method_mlsspeicher_keypackage_loeschen(
        it, FfiConverterByteArray.lower(`id`),status)
    uniffiCheckCallStatus(MlsFehler.ErrorHandler, status)
    }
    }

    companion object
}
