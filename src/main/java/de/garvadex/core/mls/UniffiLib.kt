/*
 * Declares, through JNA direct mapping, the native functions of the garvadex_mls library that the
 * Kotlin bindings call. The object sets itself up on first access: the init block forces the
 * integrity-checking object, binds every external fun to its native symbol, and then registers the
 * MlsSpeicher callback table with this object. Except for the vtable registration, every binding
 * takes a UniffiRustCallStatus as its last argument, and native errors are reported through it.
 * Native objects cross the boundary as Long handles, and byte data travels in RustBuffer.ByValue
 * structs.
 */
package de.garvadex.core.mls

import com.sun.jna.Native

/**
 * Direkt gebundene Funktionen der nativen Bibliothek `garvadex_mls`. Beim ersten Zugriff werden
 * Vertragsversion und Prüfsummen geprüft, die Funktionen gebunden und die Rückruftabelle des
 * [MlsSpeicher]s angemeldet.
 */
internal object UniffiLib {
    /**
     * Kotlin initializes an object on first access, so naming IntegrityCheckingUniffiLib as a bare
     * expression is enough to run its initializer here. Kotlin runs this block before the CLEANER
     * initializer because it comes first in the object body.
     */
    init {
        // The integrity checks run first, so a mismatching library never gets its functions bound.
        IntegrityCheckingUniffiLib
        // Links each external fun of UniffiLib to the native symbol of the same name in the
        // library that findLibraryName resolves. If a symbol is missing, JNA throws, UniffiLib
        // fails to initialize, and later accesses to UniffiLib fail as well.
        Native.register(UniffiLib::class.java, findLibraryName(componentName = "garvadex_mls"))
        // This runs after Native.register, so the functions bound just above are available by the
        // time the MlsSpeicher callbacks are registered with this object.
        uniffiCallbackInterfaceMlsSpeicher.register(this)
    }

    /** Gibt native Handles frei, sobald ihr Kotlin-Objekt nicht mehr erreichbar ist. */
    val CLEANER: UniffiCleaner = UniffiCleaner.create()

    /**
     * size is a Long byte count. Buffers allocated by one side are handed back through
     * rustbuffer_free.
     */
    external fun ffi_garvadex_mls_rustbuffer_alloc(size: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    external fun ffi_garvadex_mls_rustbuffer_free(buf: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit

    /**
     * clone returns a new handle from an existing one, and free releases one handle. Neither
     * copies Kotlin-side state.
     */
    external fun uniffi_garvadex_mls_fn_clone_mlssitzung(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long
    external fun uniffi_garvadex_mls_fn_free_mlssitzung(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit
    /**
     * The storage is passed as a Long handle rather than a Kotlin object, so native code reaches
     * the Kotlin MlsSpeicher through the callback table registered in init.
     */
    external fun uniffi_garvadex_mls_fn_constructor_mlssitzung_neu(kennung: RustBuffer.ByValue, geheimerSchluessel: RustBuffer.ByValue, oeffentlicherSchluessel: RustBuffer.ByValue, speicher: Long, uniffi_out_err: UniffiRustCallStatus): Long
    /**
     * Each session method takes the session handle first, and the remaining arguments arrive as
     * serialized RustBuffers. Results come back as buffers, except for three: epoche returns a raw
     * Long, mitgliederzahl an Int and gruppe_besteht a Byte.
     */
    external fun uniffi_garvadex_mls_fn_method_mlssitzung_aufnahme_uebernehmen(handle: Long, zustand: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit
    external fun uniffi_garvadex_mls_fn_method_mlssitzung_aufnahme_vorbereiten(handle: Long, gruppe: RustBuffer.ByValue, keypackages: RustBuffer.ByValue, initialdaten: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_garvadex_mls_fn_method_mlssitzung_aufnahme_vorbereiten_mehrfach(handle: Long, gruppe: RustBuffer.ByValue, keypackages: RustBuffer.ByValue, nachrichten: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_garvadex_mls_fn_method_mlssitzung_entfernen_vorbereiten(handle: Long, gruppe: RustBuffer.ByValue, kennungen: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_garvadex_mls_fn_method_mlssitzung_epoche(handle: Long, gruppe: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Long
    external fun uniffi_garvadex_mls_fn_method_mlssitzung_gruppe_anlegen(handle: Long, gruppe: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit
    external fun uniffi_garvadex_mls_fn_method_mlssitzung_gruppe_beitreten(handle: Long, welcome: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_garvadex_mls_fn_method_mlssitzung_gruppe_besteht(handle: Long, gruppe: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Byte
    /**
     * anzahl is passed as a plain Int, not serialized into a buffer.
     */
    external fun uniffi_garvadex_mls_fn_method_mlssitzung_keypackages_erzeugen(handle: Long, anzahl: Int, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_garvadex_mls_fn_method_mlssitzung_mitglied_aufnehmen(handle: Long, gruppe: RustBuffer.ByValue, keypackage: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_garvadex_mls_fn_method_mlssitzung_mitglieder_kennungen(handle: Long, gruppe: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_garvadex_mls_fn_method_mlssitzung_mitgliederzahl(handle: Long, gruppe: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Int
    external fun uniffi_garvadex_mls_fn_method_mlssitzung_verarbeiten(handle: Long, gruppe: RustBuffer.ByValue, chiffrat: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_garvadex_mls_fn_method_mlssitzung_verschluesseln(handle: Long, gruppe: RustBuffer.ByValue, inhalt: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * Opening a seal needs a session handle, while siegel_schliessen below is a free function that
     * needs none.
     */
    external fun uniffi_garvadex_mls_fn_method_mlssitzung_siegel_oeffnen(handle: Long, keypackage: RustBuffer.ByValue, kontext: RustBuffer.ByValue, siegel: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue

    /**
     * Same clone and free handle pair as for the session, for MlsSpeicher objects.
     */
    external fun uniffi_garvadex_mls_fn_clone_mlsspeicher(handle: Long, uniffi_out_err: UniffiRustCallStatus): Long
    external fun uniffi_garvadex_mls_fn_free_mlsspeicher(handle: Long, uniffi_out_err: UniffiRustCallStatus): Unit
    // The vtable is declared as the plain struct type, so JNA passes a pointer that native code may keep.
    external fun uniffi_garvadex_mls_fn_init_callback_vtable_mlsspeicher(vtable: UniffiVTableCallbackInterfaceMlsSpeicher): Unit
    /**
     * Like the session methods, these take an MlsSpeicher handle plus a status out-parameter, and
     * their lookup results come back as buffers.
     */
    external fun uniffi_garvadex_mls_fn_method_mlsspeicher_gruppenstand(handle: Long, gruppe: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_garvadex_mls_fn_method_mlsspeicher_epoche(handle: Long, gruppe: RustBuffer.ByValue, epoche: Long, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_garvadex_mls_fn_method_mlsspeicher_hoechste_epoche(handle: Long, gruppe: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * The group state and both epoch collections go to native code together in a single call.
     */
    external fun uniffi_garvadex_mls_fn_method_mlsspeicher_schreibe(handle: Long, gruppe: RustBuffer.ByValue, stand: RustBuffer.ByValue, neueEpochen: RustBuffer.ByValue, geaenderteEpochen: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit
    external fun uniffi_garvadex_mls_fn_method_mlsspeicher_keypackage_lesen(handle: Long, id: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_garvadex_mls_fn_method_mlsspeicher_keypackage_schreiben(handle: Long, id: RustBuffer.ByValue, daten: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit
    external fun uniffi_garvadex_mls_fn_method_mlsspeicher_keypackage_loeschen(handle: Long, id: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Unit

    /**
     * Free functions take no handle, only buffers and the status struct. pruefe_signatur returns a
     * Byte instead of a buffer.
     */
    external fun uniffi_garvadex_mls_fn_func_garvadex_geheimnis_erzeugen(uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_garvadex_mls_fn_func_garvadex_kennung_aus_geheimnis(geheimnis: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_garvadex_mls_fn_func_garvadex_kennung_aus_schluessel(oeffentlicherSchluessel: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_garvadex_mls_fn_func_garvadex_pruefe_signatur(oeffentlicherSchluessel: RustBuffer.ByValue, daten: RustBuffer.ByValue, signatur: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): Byte
    external fun uniffi_garvadex_mls_fn_func_garvadex_signieren(geheimerSchluessel: RustBuffer.ByValue, daten: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    external fun uniffi_garvadex_mls_fn_func_garvadex_siegel_schliessen(keypackage: RustBuffer.ByValue, kontext: RustBuffer.ByValue, inhalt: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
    /**
     * The self test returns a single Byte, while the version comes back as a buffer.
     */
    external fun uniffi_garvadex_mls_fn_func_garvadex_mls_self_test(uniffi_out_err: UniffiRustCallStatus): Byte
    external fun uniffi_garvadex_mls_fn_func_garvadex_mls_version(uniffi_out_err: UniffiRustCallStatus): RustBuffer.ByValue
}
