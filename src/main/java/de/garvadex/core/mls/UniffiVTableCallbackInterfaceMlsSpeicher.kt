/*
 * Holds, as a JNA structure, the table of function pointers that native code calls back through:
 * two slots for freeing and cloning, then seven for the interface's own operations. The by-value
 * subclass lets the whole table be passed to native code as a struct instead of a pointer.
 * uniffiSetValue fills one table from another, so a table built elsewhere can be copied into an
 * existing instance.
 */
package de.garvadex.core.mls

import com.sun.jna.Structure

/**
 * JNA takes the memory layout from this order, so it must match the native table slot for slot;
 * reordering would make native code call the wrong function.
 */
@Structure.FieldOrder(
    "uniffiFree",
    "uniffiClone",
    "gruppenstand",
    "epoche",
    "hoechsteEpoche",
    "schreibe",
    "keypackageLesen",
    "keypackageSchreiben",
    "keypackageLoeschen",
)
/**
 * Every slot defaults to null, and JNA writes a null callback as a null pointer, so an unset slot
 * is a null entry in native memory.
 */
internal open class UniffiVTableCallbackInterfaceMlsSpeicher(
    @JvmField internal var uniffiFree: UniffiCallbackInterfaceFree? = null,
    @JvmField internal var uniffiClone: UniffiCallbackInterfaceClone? = null,
    @JvmField internal var gruppenstand: UniffiCallbackInterfaceMlsSpeicherMethod0? = null,
    @JvmField internal var epoche: UniffiCallbackInterfaceMlsSpeicherMethod1? = null,
    @JvmField internal var hoechsteEpoche: UniffiCallbackInterfaceMlsSpeicherMethod2? = null,
    @JvmField internal var schreibe: UniffiCallbackInterfaceMlsSpeicherMethod3? = null,
    @JvmField internal var keypackageLesen: UniffiCallbackInterfaceMlsSpeicherMethod4? = null,
    @JvmField internal var keypackageSchreiben: UniffiCallbackInterfaceMlsSpeicherMethod5? = null,
    @JvmField internal var keypackageLoeschen: UniffiCallbackInterfaceMlsSpeicherMethod6? = null
) : Structure() {
    // By-value variant of the vtable, passed to native code.
    internal class UniffiByValue(
        uniffiFree: UniffiCallbackInterfaceFree? = null,
        uniffiClone: UniffiCallbackInterfaceClone? = null,
        gruppenstand: UniffiCallbackInterfaceMlsSpeicherMethod0? = null,
        epoche: UniffiCallbackInterfaceMlsSpeicherMethod1? = null,
        hoechsteEpoche: UniffiCallbackInterfaceMlsSpeicherMethod2? = null,
        schreibe: UniffiCallbackInterfaceMlsSpeicherMethod3? = null,
        keypackageLesen: UniffiCallbackInterfaceMlsSpeicherMethod4? = null,
        keypackageSchreiben: UniffiCallbackInterfaceMlsSpeicherMethod5? = null,
        keypackageLoeschen: UniffiCallbackInterfaceMlsSpeicherMethod6? = null
    ) : UniffiVTableCallbackInterfaceMlsSpeicher(
        uniffiFree,
        uniffiClone,
        gruppenstand,
        epoche,
        hoechsteEpoche,
        schreibe,
        keypackageLesen,
        keypackageSchreiben,
        keypackageLoeschen
    ),
        Structure.ByValue

    /**
     * Copies all nine callback references from other into this instance; the two tables then share
     * the same callback objects, and the instance itself stays the same.
     */
    internal fun uniffiSetValue(other: UniffiVTableCallbackInterfaceMlsSpeicher) {
        uniffiFree = other.uniffiFree
        uniffiClone = other.uniffiClone
        gruppenstand = other.gruppenstand
        epoche = other.epoche
        hoechsteEpoche = other.hoechsteEpoche
        schreibe = other.schreibe
        keypackageLesen = other.keypackageLesen
        keypackageSchreiben = other.keypackageSchreiben
        keypackageLoeschen = other.keypackageLoeschen
    }
}
