/*
 * Wraps a native MLS session handle and exposes its operations to Kotlin across an FFI boundary.
 * Each method lowers its Kotlin arguments with FfiConverter objects and runs the native function
 * inside callWithHandle on a cloned handle. It checks the returned call status, with MLS failures
 * going through MlsFehler.ErrorHandler, and then lifts the raw result back into Kotlin types. A
 * shared counter starts at 1 for the object's own reference and rises by one for each running
 * call. Whichever of destroy() or the last finishing call brings the counter to zero calls
 * clean(), which frees the native handle.
 */
package de.garvadex.core.mls

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Handle auf eine MLS-Sitzung in der nativen Bibliothek. Jeder Aufruf reicht den geklonten
 * Handle über die FFI durch; der Handle wird erst freigegeben, wenn kein Aufruf mehr läuft.
 */
open class MlsSitzung : Disposable, AutoCloseable, MlsSitzungInterface {
	protected val handle: Long
	/**
	 * Null only for NoHandle instances, so every clean() call goes through the safe-call operator.
	 */
	protected val cleanable: UniffiCleaner.Cleanable?

	private val wasDestroyed = AtomicBoolean(false)
	/**
	 * Starts at 1 for the object's own reference, and each running call adds 1. Example: with two
	 * calls in flight it is 3, and destroy() lowers it to 2. The handle is freed only when both
	 * calls finish and it reaches 0. A value of 0 means the handle is already freed, and
	 * callWithHandle then refuses to run.
	 */
	private val callCounter = AtomicLong(1)

	@Suppress("UNUSED_PARAMETER")
	constructor(withHandle: UniffiWithHandle, handle: Long) {
		this.handle = handle
		// Registers UniffiCleanAction(handle) with UniffiLib.CLEANER against this object; the
		// counter logic triggers it explicitly through clean().
		this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(handle))
	}

	@Suppress("UNUSED_PARAMETER")
	constructor(noHandle: NoHandle) {
		// A zero handle marks an object with no native side: uniffiCloneHandle rejects it and
		// UniffiCleanAction skips it.
		this.handle = 0
		this.cleanable = null
	}

	val uniffiIsDestroyed: Boolean
		get() = wasDestroyed.get()

	override fun destroy() {
		// The compareAndSet lets only the first destroy() or close() drop the object's reference,
		// so repeated calls cannot push the counter below the number of running calls.
		if (this.wasDestroyed.compareAndSet(false, true)) {
			// If no call is running, the counter goes from 1 to 0 and the handle is freed at once;
			// otherwise the last call to finish frees it.
			if (this.callCounter.decrementAndGet() == 0L) {
				cleanable?.clean()
			}
		}
	}

	/**
	 * This is the AutoCloseable entry point, so use { } releases the object's reference the same
	 * way destroy() does.
	 */
	@Synchronized
	override fun close() {
		this.destroy()
	}

	internal inline fun <R> callWithHandle(block: (handle: Long) -> R): R {
		// Zähler erhöhen, damit destroy() den Handle nicht während eines laufenden Aufrufs freigibt
		do {
			// The counter is read and then swapped with compareAndSet; if another thread changed
			// it in between, the loop retries with the new value.
			val zaehler = this.callCounter.get()
			// Once the counter has reached 0 the handle is gone, and incrementing from 0 must not
			// revive it.
			if (zaehler == 0L) {
				throw IllegalStateException("${this.javaClass.simpleName} object has already been destroyed")
			}
			// Refuses to increment past Long.MAX_VALUE, which would otherwise wrap the counter to
			// a negative value.
			if (zaehler == Long.MAX_VALUE) {
				throw IllegalStateException("${this.javaClass.simpleName} call counter would overflow")
			}
		} while (!this.callCounter.compareAndSet(zaehler, zaehler + 1L))
		try {
			// The block receives a fresh handle from uniffiCloneHandle rather than the stored one.
			return block(this.uniffiCloneHandle())
		} finally {
			// This runs even when the block throws, so a failed call still releases its count. If
			// destroy() happened during the call, this decrement reaches 0 and frees the handle.
			if (this.callCounter.decrementAndGet() == 0L) {
				cleanable?.clean()
			}
		}
	}

	fun uniffiCloneHandle(): Long {
		// NoHandle instances hold 0 and have no native object to clone.
		if (handle == 0L) {
			throw InternalException("uniffiCloneHandle() called on NoHandle object")
		}
		val status = UniffiRustCallStatus()
		val geklont = UniffiLib.uniffi_garvadex_mls_fn_clone_mlssitzung(handle, status)
		// Failures here go through the null error handler, not MlsFehler.ErrorHandler.
		uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
		return geklont
	}

	@Throws(MlsFehler::class)
	override fun aufnahmeUebernehmen(zustand: ByteArray) {
		callWithHandle {
			val status = UniffiRustCallStatus()
			UniffiLib.uniffi_garvadex_mls_fn_method_mlssitzung_aufnahme_uebernehmen(
				it,
				FfiConverterByteArray.lower(zustand),
				status,
			)
			// The status is checked inside the block, so an MlsFehler passes through
			// callWithHandle's finally and the count is released before the caller sees the
			// exception.
			uniffiCheckCallStatus(MlsFehler.ErrorHandler, status)
		}
	}

	@Throws(MlsFehler::class)
	override fun aufnahmeVorbereiten(
		gruppe: ByteArray,
		keypackages: List<ByteArray>,
		initialdaten: ByteArray,
	): VorbereiteteAufnahme =
		FfiConverterTypeVorbereiteteAufnahme.lift(
			callWithHandle {
				val status = UniffiRustCallStatus()
				val ergebnis = UniffiLib.uniffi_garvadex_mls_fn_method_mlssitzung_aufnahme_vorbereiten(
					it,
					FfiConverterByteArray.lower(gruppe),
					FfiConverterSequenceByteArray.lower(keypackages),
					FfiConverterByteArray.lower(initialdaten),
					status,
				)
				uniffiCheckCallStatus(MlsFehler.ErrorHandler, status)
				// Only the raw FFI value leaves the block; it is lifted by
				// FfiConverterTypeVorbereiteteAufnahme after the call's count has already been
				// released.
				ergebnis
			},
		)

	@Throws(MlsFehler::class)
	override fun aufnahmeVorbereitenMehrfach(
		gruppe: ByteArray,
		keypackages: List<ByteArray>,
		nachrichten: List<ByteArray>,
	): VorbereiteteAufnahmeMehrfach =
		FfiConverterTypeVorbereiteteAufnahmeMehrfach.lift(
			callWithHandle {
				val status = UniffiRustCallStatus()
				// Both lists are lowered as byte-array sequences, so keypackages and nachrichten
				// cross the FFI in the same encoding.
				val ergebnis = UniffiLib.uniffi_garvadex_mls_fn_method_mlssitzung_aufnahme_vorbereiten_mehrfach(
					it,
					FfiConverterByteArray.lower(gruppe),
					FfiConverterSequenceByteArray.lower(keypackages),
					FfiConverterSequenceByteArray.lower(nachrichten),
					status,
				)
				uniffiCheckCallStatus(MlsFehler.ErrorHandler, status)
				ergebnis
			},
		)

	@Throws(MlsFehler::class)
	override fun entfernenVorbereiten(
		gruppe: ByteArray,
		kennungen: List<String>,
	): VorbereitetesEntfernen =
		FfiConverterTypeVorbereitetesEntfernen.lift(
			callWithHandle {
				val status = UniffiRustCallStatus()
				// The identifiers travel as a string sequence, the same form that
				// mitgliederKennungen lifts back.
				val ergebnis = UniffiLib.uniffi_garvadex_mls_fn_method_mlssitzung_entfernen_vorbereiten(
					it,
					FfiConverterByteArray.lower(gruppe),
					FfiConverterSequenceString.lower(kennungen),
					status,
				)
				uniffiCheckCallStatus(MlsFehler.ErrorHandler, status)
				ergebnis
			},
		)

	@Throws(MlsFehler::class)
	override fun epoche(gruppe: ByteArray): ULong =
		FfiConverterULong.lift(
			callWithHandle {
				val status = UniffiRustCallStatus()
				// The native result is lifted through FfiConverterULong into an unsigned 64-bit
				// value.
				val ergebnis = UniffiLib.uniffi_garvadex_mls_fn_method_mlssitzung_epoche(
					it,
					FfiConverterByteArray.lower(gruppe),
					status,
				)
				uniffiCheckCallStatus(MlsFehler.ErrorHandler, status)
				ergebnis
			},
		)

	@Throws(MlsFehler::class)
	override fun gruppeAnlegen(gruppe: ByteArray) {
		callWithHandle {
			val status = UniffiRustCallStatus()
			UniffiLib.uniffi_garvadex_mls_fn_method_mlssitzung_gruppe_anlegen(
				it,
				FfiConverterByteArray.lower(gruppe),
				status,
			)
			uniffiCheckCallStatus(MlsFehler.ErrorHandler, status)
		}
	}

	@Throws(MlsFehler::class)
	override fun gruppeBeitreten(welcome: ByteArray): ByteArray =
		FfiConverterByteArray.lift(
			callWithHandle {
				val status = UniffiRustCallStatus()
				val ergebnis = UniffiLib.uniffi_garvadex_mls_fn_method_mlssitzung_gruppe_beitreten(
					it,
					FfiConverterByteArray.lower(welcome),
					status,
				)
				uniffiCheckCallStatus(MlsFehler.ErrorHandler, status)
				ergebnis
			},
		)

	@Throws(MlsFehler::class)
	override fun gruppeBesteht(gruppe: ByteArray): Boolean =
		FfiConverterBoolean.lift(
			callWithHandle {
				val status = UniffiRustCallStatus()
				val ergebnis = UniffiLib.uniffi_garvadex_mls_fn_method_mlssitzung_gruppe_besteht(
					it,
					FfiConverterByteArray.lower(gruppe),
					status,
				)
				uniffiCheckCallStatus(MlsFehler.ErrorHandler, status)
				ergebnis
			},
		)

	@Throws(MlsFehler::class)
	override fun keypackagesErzeugen(anzahl: UInt): List<ByteArray> =
		FfiConverterSequenceByteArray.lift(
			callWithHandle {
				val status = UniffiRustCallStatus()
				// anzahl is lowered through FfiConverterUInt, and the native result is lifted as a
				// list of byte arrays.
				val ergebnis = UniffiLib.uniffi_garvadex_mls_fn_method_mlssitzung_keypackages_erzeugen(
					it,
					FfiConverterUInt.lower(anzahl),
					status,
				)
				uniffiCheckCallStatus(MlsFehler.ErrorHandler, status)
				ergebnis
			},
		)

	@Throws(MlsFehler::class)
	override fun mitgliedAufnehmen(
		gruppe: ByteArray,
		keypackage: ByteArray,
	): Aufnahme =
		FfiConverterTypeAufnahme.lift(
			callWithHandle {
				val status = UniffiRustCallStatus()
				val ergebnis = UniffiLib.uniffi_garvadex_mls_fn_method_mlssitzung_mitglied_aufnehmen(
					it,
					FfiConverterByteArray.lower(gruppe),
					FfiConverterByteArray.lower(keypackage),
					status,
				)
				uniffiCheckCallStatus(MlsFehler.ErrorHandler, status)
				ergebnis
			},
		)

	@Throws(MlsFehler::class)
	override fun mitgliederKennungen(gruppe: ByteArray): List<String> =
		FfiConverterSequenceString.lift(
			callWithHandle {
				val status = UniffiRustCallStatus()
				val ergebnis = UniffiLib.uniffi_garvadex_mls_fn_method_mlssitzung_mitglieder_kennungen(
					it,
					FfiConverterByteArray.lower(gruppe),
					status,
				)
				uniffiCheckCallStatus(MlsFehler.ErrorHandler, status)
				ergebnis
			},
		)

	@Throws(MlsFehler::class)
	override fun mitgliederzahl(gruppe: ByteArray): UInt =
		FfiConverterUInt.lift(
			callWithHandle {
				val status = UniffiRustCallStatus()
				val ergebnis = UniffiLib.uniffi_garvadex_mls_fn_method_mlssitzung_mitgliederzahl(
					it,
					FfiConverterByteArray.lower(gruppe),
					status,
				)
				uniffiCheckCallStatus(MlsFehler.ErrorHandler, status)
				ergebnis
			},
		)

	@Throws(MlsFehler::class)
	override fun verarbeiten(
		gruppe: ByteArray,
		chiffrat: ByteArray,
	): Empfangen =
		FfiConverterTypeEmpfangen.lift(
			callWithHandle {
				val status = UniffiRustCallStatus()
				// Like every method here, this blocks the calling thread for the duration of the
				// native call.
				val ergebnis = UniffiLib.uniffi_garvadex_mls_fn_method_mlssitzung_verarbeiten(
					it,
					FfiConverterByteArray.lower(gruppe),
					FfiConverterByteArray.lower(chiffrat),
					status,
				)
				uniffiCheckCallStatus(MlsFehler.ErrorHandler, status)
				ergebnis
			},
		)

	@Throws(MlsFehler::class)
	override fun verschluesseln(
		gruppe: ByteArray,
		inhalt: ByteArray,
	): ByteArray =
		FfiConverterByteArray.lift(
			callWithHandle {
				val status = UniffiRustCallStatus()
				val ergebnis = UniffiLib.uniffi_garvadex_mls_fn_method_mlssitzung_verschluesseln(
					it,
					FfiConverterByteArray.lower(gruppe),
					FfiConverterByteArray.lower(inhalt),
					status,
				)
				uniffiCheckCallStatus(MlsFehler.ErrorHandler, status)
				ergebnis
			},
		)

	@Throws(MlsFehler::class)
	override fun siegelOeffnen(
		keypackage: ByteArray,
		kontext: ByteArray,
		siegel: ByteArray,
	): ByteArray =
		FfiConverterByteArray.lift(
			callWithHandle {
				val status = UniffiRustCallStatus()
				val ergebnis = UniffiLib.uniffi_garvadex_mls_fn_method_mlssitzung_siegel_oeffnen(
					it,
					FfiConverterByteArray.lower(keypackage),
					FfiConverterByteArray.lower(kontext),
					FfiConverterByteArray.lower(siegel),
					status,
				)
				uniffiCheckCallStatus(MlsFehler.ErrorHandler, status)
				ergebnis
			},
		)

	companion object {
		// This runs outside callWithHandle because no handle exists yet. The new handle is wrapped
		// into an MlsSitzung by FfiConverterTypeMlsSitzung.lift only after the status check
		// passes, so a failed constructor yields no object.
		fun neu(
			kennung: String,
			geheimerSchluessel: ByteArray,
			oeffentlicherSchluessel: ByteArray,
			speicher: MlsSpeicher,
		): MlsSitzung {
			val status = UniffiRustCallStatus()
			val neuerHandle = UniffiLib.uniffi_garvadex_mls_fn_constructor_mlssitzung_neu(
				FfiConverterString.lower(kennung),
				FfiConverterByteArray.lower(geheimerSchluessel),
				FfiConverterByteArray.lower(oeffentlicherSchluessel),
				FfiConverterTypeMlsSpeicher.lower(speicher),
				status,
			)
			// Constructor failures go through the null error handler, not MlsFehler.ErrorHandler.
			uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
			return FfiConverterTypeMlsSitzung.lift(neuerHandle)
		}
	}

	/** Gibt den nativen Handle frei, sobald das Objekt aufgeräumt wird. */
	private class UniffiCleanAction(private val handle: Long) : Runnable {
		override fun run() {
			// The zero guard means a NoHandle value never reaches the native free function.
			if (handle == 0L) {
				return
			}
			val status = UniffiRustCallStatus()
			// This is the only call to the native free function in the class, reached through
			// clean().
			UniffiLib.uniffi_garvadex_mls_fn_free_mlssitzung(handle, status)
			uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
		}
	}
}
