/*
 * Converts Kotlin values to and from the forms that cross the native MLS interface, in both
 * directions. Fixed-width numbers go as single fields. Byte arrays and strings inside buffers
 * carry an Int length prefix. Optionals, sequences and enums wrap other converters with a tag or
 * count. Records are written field by field. Values that travel as a RustBuffer are serialized
 * into a byte array and copied into a natively allocated buffer, and on return they are read and
 * freed in one step. Sessions and stores travel as Long handles instead. Every read must consume
 * fields in exactly the order its write produced them.
 */
package de.garvadex.core.mls

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer

/**
 * Wandelt einen Kotlin-Typ in seine FFI-Form und zurück. [read] und [write] arbeiten im
 * Big-Endian-Format, in dem Typen in Puffern, Verbunden und Folgen liegen.
 */
interface FfiConverter<KotlinType, FfiType> {
    /**
     * lift and lower convert a value passed directly as a call argument or result, while read and
     * write handle the same value embedded in a byte stream.
     */
    fun lift(value: FfiType): KotlinType

    fun lower(value: KotlinType): FfiType

    fun read(buf: ByteBuffer): KotlinType

    fun write(value: KotlinType, buf: DataOutputStream)

    /**
     * Runs write into an in-memory stream, then copies the finished bytes into a native buffer
     * through rustBufferAus.
     */
    fun lowerIntoRustBuffer(value: KotlinType): RustBuffer.ByValue =
        rustBufferAus(ByteArrayOutputStream().also { write(value, DataOutputStream(it)) }.toByteArray())

    /** Liest den Wert aus dem Puffer und gibt den Puffer danach frei. */
    fun liftFromRustBuffer(rbuf: RustBuffer.ByValue): KotlinType {
        try {
            // If no byte view is available, an empty buffer is read instead. Any type that needs
            // bytes then fails with a BufferUnderflowException.
            val buf = rbuf.asByteBuffer() ?: ByteBuffer.allocate(0)
            val item = read(buf)
            // Left-over bytes mean both sides disagree on the layout.
            if (buf.hasRemaining()) {
                throw RuntimeException("junk remaining in buffer after lifting, something is very wrong!!")
            }
            return item
        } finally {
            // The buffer is freed in finally, so it is released even when read or the leftover
            // check throws; rbuf must not be touched afterwards.
            RustBuffer.free(rbuf)
        }
    }
}

/** Typen, die als serialisierter [RustBuffer] über die FFI gehen. */
interface FfiConverterRustBuffer<KotlinType> : FfiConverter<KotlinType, RustBuffer.ByValue> {
    /**
     * Record, optional and sequence types pass as one serialized buffer, so lifting reads the
     * whole buffer and lowering writes a fresh one.
     */
    override fun lift(value: RustBuffer.ByValue): KotlinType = liftFromRustBuffer(value)

    override fun lower(value: KotlinType): RustBuffer.ByValue = lowerIntoRustBuffer(value)
}

// Copies the bytes into a buffer allocated by the native side, which then owns it.
internal fun rustBufferAus(bytes: ByteArray): RustBuffer.ByValue =
    RustBuffer.alloc(bytes.size.toULong()).also {
        // Exactly bytes.size bytes are copied and len is set to match, so a 5-byte array gives a
        // buffer of length 5.
        it.data!!.write(0, bytes, 0, bytes.size)
        it.len = bytes.size.toLong()
    }

object FfiConverterBoolean : FfiConverter<Boolean, Byte> {
    /**
     * Any non-zero byte lifts to true, while lower only ever produces 0 or 1.
     */
    override fun lift(value: Byte): Boolean = value.toInt() != 0

    override fun lower(value: Boolean): Byte = if (value) 1 else 0

    override fun read(buf: ByteBuffer): Boolean = lift(buf.get())

    override fun write(value: Boolean, buf: DataOutputStream) = buf.writeByte(lower(value).toInt())
}

object FfiConverterUInt : FfiConverter<UInt, Int> {
    /**
     * toUInt and toInt reinterpret the same 32 bits, so Int -1 lifts to 4294967295u and lowers
     * back to -1.
     */
    override fun lift(value: Int): UInt = value.toUInt()

    override fun lower(value: UInt): Int = value.toInt()

    override fun read(buf: ByteBuffer): UInt = lift(buf.getInt())

    override fun write(value: UInt, buf: DataOutputStream) = buf.writeInt(lower(value))
}

object FfiConverterULong : FfiConverter<ULong, Long> {
    /**
     * Same bit reinterpretation on 64 bits: Long -1 lifts to 18446744073709551615uL.
     */
    override fun lift(value: Long): ULong = value.toULong()

    override fun lower(value: ULong): Long = value.toLong()

    override fun read(buf: ByteBuffer): ULong = lift(buf.getLong())

    override fun write(value: ULong, buf: DataOutputStream) = buf.writeLong(lower(value))
}

object FfiConverterByteArray : FfiConverterRustBuffer<ByteArray> {
    /**
     * Reads a 4-byte length, then that many bytes. The bytes 00 00 00 03 followed by three bytes
     * give a 3-element array. A negative length throws.
     */
    override fun read(buf: ByteBuffer): ByteArray = ByteArray(buf.getInt()).also { buf.get(it) }

    override fun write(value: ByteArray, buf: DataOutputStream) {
        // The length prefix comes first, so a 3-byte array occupies 7 bytes in the stream.
        buf.writeInt(value.size)
        buf.write(value)
    }
}

/**
 * Zeichenketten gehen auf oberster Ebene als rohes UTF-8 ohne Längenpräfix über die FFI, in
 * Verbunden und Folgen dagegen mit Längenpräfix.
 */
object FfiConverterString : FfiConverter<String, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): String {
        try {
            // At top level the whole buffer is the string: len bytes of UTF-8 with no prefix, and
            // the buffer is freed afterwards.
            return String(ByteArray(value.len.toInt()).also { value.asByteBuffer()?.get(it) }, Charsets.UTF_8)
        } finally {
            RustBuffer.free(value)
        }
    }

    /**
     * No length prefix is written here, matching lift; "ä" becomes a 2-byte buffer.
     */
    override fun lower(value: String): RustBuffer.ByValue = rustBufferAus(value.toByteArray(Charsets.UTF_8))

    /**
     * Delegates to the byte-array form, so the prefix counts UTF-8 bytes, not characters; "ä" is
     * written as length 2 plus 2 bytes.
     */
    override fun read(buf: ByteBuffer): String = String(FfiConverterByteArray.read(buf), Charsets.UTF_8)

    override fun write(value: String, buf: DataOutputStream) = FfiConverterByteArray.write(value.toByteArray(Charsets.UTF_8), buf)
}

/** Optionaler Wert: ein Byte 0 oder 1, bei 1 gefolgt vom Wert. */
abstract class FfiConverterOptional<T>(private val inner: FfiConverter<T, *>) : FfiConverterRustBuffer<T?> {
    /**
     * Any non-zero tag byte is read as present, although write only emits 1. Null takes 1 byte,
     * and an optional ULong 5 takes 9.
     */
    override fun read(buf: ByteBuffer): T? = if (buf.get().toInt() == 0) null else inner.read(buf)

    override fun write(value: T?, buf: DataOutputStream) {
        buf.writeByte(if (value == null) 0 else 1)
        if (value != null) inner.write(value, buf)
    }
}

/** Folge: Anzahl als Int, dann die Elemente. */
abstract class FfiConverterSequence<T>(private val inner: FfiConverter<T, *>) : FfiConverterRustBuffer<List<T>> {
    /**
     * The count comes first and the elements follow in order; a count of 0 yields an empty list.
     */
    override fun read(buf: ByteBuffer): List<T> = List(buf.getInt()) { inner.read(buf) }

    override fun write(value: List<T>, buf: DataOutputStream) {
        // Two arrays of 2 and 1 bytes serialize to 4 + (4+2) + (4+1) = 15 bytes.
        buf.writeInt(value.size)
        value.forEach { inner.write(it, buf) }
    }
}

/**
 * These objects bind a concrete inner converter, so each composed type has one shared converter
 * instance.
 */
object FfiConverterOptionalByteArray : FfiConverterOptional<ByteArray>(FfiConverterByteArray)

object FfiConverterOptionalULong : FfiConverterOptional<ULong>(FfiConverterULong)

object FfiConverterSequenceByteArray : FfiConverterSequence<ByteArray>(FfiConverterByteArray)

/**
 * Each element goes through FfiConverterString.read and write, so every string in the list carries
 * its own length prefix.
 */
object FfiConverterSequenceString : FfiConverterSequence<String>(FfiConverterString)

object FfiConverterSequenceTypeEpochenstand : FfiConverterSequence<Epochenstand>(FfiConverterTypeEpochenstand)

object FfiConverterTypeEpochenstand : FfiConverterRustBuffer<Epochenstand> {
    /**
     * The field order is id, then daten; write must keep the same order, and so must the native
     * side.
     */
    override fun read(buf: ByteBuffer) = Epochenstand(FfiConverterULong.read(buf), FfiConverterByteArray.read(buf))

    override fun write(value: Epochenstand, buf: DataOutputStream) {
        FfiConverterULong.write(value.id, buf)
        FfiConverterByteArray.write(value.daten, buf)
    }
}

object FfiConverterTypeAufnahme : FfiConverterRustBuffer<Aufnahme> {
    override fun read(buf: ByteBuffer) =
        Aufnahme(FfiConverterByteArray.read(buf), FfiConverterByteArray.read(buf), FfiConverterULong.read(buf))

    override fun write(value: Aufnahme, buf: DataOutputStream) {
        FfiConverterByteArray.write(value.commit, buf)
        FfiConverterByteArray.write(value.welcome, buf)
        FfiConverterULong.write(value.epoche, buf)
    }
}

object FfiConverterTypeKennungsschluessel : FfiConverterRustBuffer<Kennungsschluessel> {
    /**
     * The identifier is read in the prefixed string form, unlike a top-level string.
     */
    override fun read(buf: ByteBuffer) =
        Kennungsschluessel(FfiConverterString.read(buf), FfiConverterByteArray.read(buf), FfiConverterByteArray.read(buf))

    override fun write(value: Kennungsschluessel, buf: DataOutputStream) {
        FfiConverterString.write(value.kennung, buf)
        FfiConverterByteArray.write(value.geheimerSchluessel, buf)
        FfiConverterByteArray.write(value.oeffentlicherSchluessel, buf)
    }
}

object FfiConverterTypeVorbereiteteAufnahme : FfiConverterRustBuffer<VorbereiteteAufnahme> {
    /**
     * Holds one commit, a sequence of welcomes, initialdaten, the epoch and the state bytes, in
     * this order.
     */
    override fun read(buf: ByteBuffer) = VorbereiteteAufnahme(
        FfiConverterByteArray.read(buf),
        FfiConverterSequenceByteArray.read(buf),
        FfiConverterByteArray.read(buf),
        FfiConverterULong.read(buf),
        FfiConverterByteArray.read(buf),
    )

    override fun write(value: VorbereiteteAufnahme, buf: DataOutputStream) {
        FfiConverterByteArray.write(value.commit, buf)
        FfiConverterSequenceByteArray.write(value.welcomes, buf)
        FfiConverterByteArray.write(value.initialdaten, buf)
        FfiConverterULong.write(value.epoche, buf)
        FfiConverterByteArray.write(value.zustand, buf)
    }
}

object FfiConverterTypeVorbereiteteAufnahmeMehrfach : FfiConverterRustBuffer<VorbereiteteAufnahmeMehrfach> {
    /**
     * Differs from the single form only by the second byte-array sequence, nachrichten, which sits
     * before the epoch.
     */
    override fun read(buf: ByteBuffer) = VorbereiteteAufnahmeMehrfach(
        FfiConverterByteArray.read(buf),
        FfiConverterSequenceByteArray.read(buf),
        FfiConverterSequenceByteArray.read(buf),
        FfiConverterULong.read(buf),
        FfiConverterByteArray.read(buf),
    )

    override fun write(value: VorbereiteteAufnahmeMehrfach, buf: DataOutputStream) {
        FfiConverterByteArray.write(value.commit, buf)
        FfiConverterSequenceByteArray.write(value.welcomes, buf)
        FfiConverterSequenceByteArray.write(value.nachrichten, buf)
        FfiConverterULong.write(value.epoche, buf)
        FfiConverterByteArray.write(value.zustand, buf)
    }
}

object FfiConverterTypeVorbereitetesEntfernen : FfiConverterRustBuffer<VorbereitetesEntfernen> {
    /**
     * entfernt is a 4-byte UInt placed between the 8-byte epoch and the state bytes.
     */
    override fun read(buf: ByteBuffer) = VorbereitetesEntfernen(
        FfiConverterByteArray.read(buf),
        FfiConverterULong.read(buf),
        FfiConverterUInt.read(buf),
        FfiConverterByteArray.read(buf),
    )

    override fun write(value: VorbereitetesEntfernen, buf: DataOutputStream) {
        FfiConverterByteArray.write(value.commit, buf)
        FfiConverterULong.write(value.epoche, buf)
        FfiConverterUInt.write(value.entfernt, buf)
        FfiConverterByteArray.write(value.zustand, buf)
    }
}

/** Aufzählung: Variante als Int ab 1, dann ihre Felder. */
object FfiConverterTypeEmpfangen : FfiConverterRustBuffer<Empfangen> {
    /**
     * Variant tags run from 1 to 3, and any other tag throws. Ohne carries no fields.
     * Gruppenaenderung(7) is Int 2 followed by Long 7, which makes 12 bytes.
     */
    override fun read(buf: ByteBuffer): Empfangen = when (buf.getInt()) {
        1 -> Empfangen.Anwendungsnachricht(FfiConverterString.read(buf), FfiConverterByteArray.read(buf))
        2 -> Empfangen.Gruppenaenderung(FfiConverterULong.read(buf))
        3 -> Empfangen.Ohne
        else -> throw RuntimeException("invalid enum value, something is very wrong!!")
    }

    override fun write(value: Empfangen, buf: DataOutputStream) {
        when (value) {
            is Empfangen.Anwendungsnachricht -> {
                buf.writeInt(1)
                FfiConverterString.write(value.absenderKennung, buf)
                FfiConverterByteArray.write(value.inhalt, buf)
            }
            is Empfangen.Gruppenaenderung -> {
                buf.writeInt(2)
                FfiConverterULong.write(value.epoche, buf)
            }
            Empfangen.Ohne -> buf.writeInt(3)
        }
    }
}

object FfiConverterTypeMlsFehler : FfiConverterRustBuffer<MlsFehler> {
    /**
     * Every error variant carries a single prefixed reason string after its tag.
     */
    override fun read(buf: ByteBuffer): MlsFehler = when (buf.getInt()) {
        1 -> MlsFehler.Mls(FfiConverterString.read(buf))
        2 -> MlsFehler.Speicher(FfiConverterString.read(buf))
        3 -> MlsFehler.Ungueltig(FfiConverterString.read(buf))
        else -> throw RuntimeException("invalid error enum value, something is very wrong!!")
    }

    override fun write(value: MlsFehler, buf: DataOutputStream) {
        // Each variant maps to a tag and reason pair, so all three are written in the same shape.
        val (variante, grund) = when (value) {
            is MlsFehler.Mls -> 1 to value.grund
            is MlsFehler.Speicher -> 2 to value.grund
            is MlsFehler.Ungueltig -> 3 to value.grund
        }
        buf.writeInt(variante)
        FfiConverterString.write(grund, buf)
    }
}

/** Sitzungen gehen als Handle über die FFI; jedes Senken übergibt einen geklonten Handle. */
object FfiConverterTypeMlsSitzung : FfiConverter<MlsSitzung, Long> {
    /**
     * Lifting wraps the received handle. Lowering passes a clone, so the Kotlin object keeps its
     * own handle while the native side owns the copy.
     */
    override fun lift(value: Long): MlsSitzung = MlsSitzung(UniffiWithHandle, value)

    override fun lower(value: MlsSitzung): Long = value.uniffiCloneHandle()

    override fun read(buf: ByteBuffer): MlsSitzung = lift(buf.getLong())

    override fun write(value: MlsSitzung, buf: DataOutputStream) = buf.writeLong(lower(value))
}

/**
 * Ein in Kotlin implementierter [MlsSpeicher] geht als ungerader Handle aus [handleMap] über die
 * FFI; die native Seite gibt ihn über die Rückruftabelle wieder frei.
 */
object FfiConverterTypeMlsSpeicher : FfiConverter<MlsSpeicher, Long> {
    /**
     * Holds the Kotlin-implemented stores while the native side refers to them by handle.
     */
    internal val handleMap = UniffiHandleMap<MlsSpeicher>()

    // Odd handles are foreign (from handleMap); lifting one takes over that handle.
    override fun lift(value: Long): MlsSpeicher =
        if (value and 1L == 1L) handleMap.remove(value) else MlsSpeicherImpl(UniffiWithHandle, value)

    /**
     * A native-backed store passes a clone of its handle. Any other store gets a new entry in
     * handleMap on each call, so lowering the same object twice creates two entries.
     */
    override fun lower(value: MlsSpeicher): Long =
        if (value is MlsSpeicherImpl) value.uniffiCloneHandle() else handleMap.insert(value)

    /**
     * A handle read from a buffer goes through lift, so an odd one is also removed from handleMap.
     */
    override fun read(buf: ByteBuffer): MlsSpeicher = lift(buf.getLong())

    override fun write(value: MlsSpeicher, buf: DataOutputStream) = buf.writeLong(lower(value))
}
