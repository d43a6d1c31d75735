/*
 * Loads the native garvadex_mls library through JNA direct mapping and declares the functions that
 * report its contract version and checksums for exported constructors, functions and methods.
 * Creating the object registers these externals and then passes the object itself to the contract
 * version check and the checksum check, in that order. Any failure therefore surfaces on first
 * access to the object, before other code can use the bindings. Each external here takes no
 * arguments and returns an Int.
 */
package de.garvadex.core.mls

import com.sun.jna.Native

internal object IntegrityCheckingUniffiLib {
    // Binds the native methods and verifies that the loaded library matches these bindings.
    init {
        // Native.register binds every external fun declared on this class to the symbol of the
        // same name in the named library, so a function name that the library does not export
        // fails here.
        Native.register(IntegrityCheckingUniffiLib::class.java, findLibraryName(componentName = "garvadex_mls"))
        // Both checks get the object itself, so they call the externals bound just above; running
        // them inside init means they run once, when the object is first initialized.
        uniffiCheckContractApiVersion(this)
        uniffiCheckApiChecksums(this)
    }

    /**
     * Gives the contract version that the library was built against, for comparison with what
     * these bindings expect.
     */
    external fun ffi_garvadex_mls_uniffi_contract_version(): Int

    /**
     * Each checksum function below names one exported constructor, free function or method of the
     * library and returns an Int for it, for use by the checksum check.
     */
    external fun uniffi_garvadex_mls_checksum_constructor_mlssitzung_neu(): Int

    external fun uniffi_garvadex_mls_checksum_func_garvadex_geheimnis_erzeugen(): Int

    external fun uniffi_garvadex_mls_checksum_func_garvadex_kennung_aus_geheimnis(): Int

    external fun uniffi_garvadex_mls_checksum_func_garvadex_kennung_aus_schluessel(): Int

    external fun uniffi_garvadex_mls_checksum_func_garvadex_mls_self_test(): Int

    external fun uniffi_garvadex_mls_checksum_func_garvadex_mls_version(): Int

    external fun uniffi_garvadex_mls_checksum_func_garvadex_pruefe_signatur(): Int

    external fun uniffi_garvadex_mls_checksum_func_garvadex_siegel_schliessen(): Int

    external fun uniffi_garvadex_mls_checksum_func_garvadex_signieren(): Int

    /**
     * Checksums for the session methods, one per method declared on MlsSitzungInterface.
     */
    external fun uniffi_garvadex_mls_checksum_method_mlssitzung_aufnahme_uebernehmen(): Int

    external fun uniffi_garvadex_mls_checksum_method_mlssitzung_aufnahme_vorbereiten(): Int

    external fun uniffi_garvadex_mls_checksum_method_mlssitzung_aufnahme_vorbereiten_mehrfach(): Int

    external fun uniffi_garvadex_mls_checksum_method_mlssitzung_entfernen_vorbereiten(): Int

    external fun uniffi_garvadex_mls_checksum_method_mlssitzung_epoche(): Int

    external fun uniffi_garvadex_mls_checksum_method_mlssitzung_gruppe_anlegen(): Int

    external fun uniffi_garvadex_mls_checksum_method_mlssitzung_gruppe_beitreten(): Int

    external fun uniffi_garvadex_mls_checksum_method_mlssitzung_gruppe_besteht(): Int

    external fun uniffi_garvadex_mls_checksum_method_mlssitzung_keypackages_erzeugen(): Int

    external fun uniffi_garvadex_mls_checksum_method_mlssitzung_mitglied_aufnehmen(): Int

    external fun uniffi_garvadex_mls_checksum_method_mlssitzung_mitglieder_kennungen(): Int

    external fun uniffi_garvadex_mls_checksum_method_mlssitzung_mitgliederzahl(): Int

    external fun uniffi_garvadex_mls_checksum_method_mlssitzung_siegel_oeffnen(): Int

    external fun uniffi_garvadex_mls_checksum_method_mlssitzung_verarbeiten(): Int

    external fun uniffi_garvadex_mls_checksum_method_mlssitzung_verschluesseln(): Int

    /**
     * Checksums for the methods of the storage interface MlsSpeicher, which the calling app
     * provides.
     */
    external fun uniffi_garvadex_mls_checksum_method_mlsspeicher_epoche(): Int

    external fun uniffi_garvadex_mls_checksum_method_mlsspeicher_gruppenstand(): Int

    external fun uniffi_garvadex_mls_checksum_method_mlsspeicher_hoechste_epoche(): Int

    external fun uniffi_garvadex_mls_checksum_method_mlsspeicher_keypackage_lesen(): Int

    external fun uniffi_garvadex_mls_checksum_method_mlsspeicher_keypackage_loeschen(): Int

    external fun uniffi_garvadex_mls_checksum_method_mlsspeicher_keypackage_schreiben(): Int

    external fun uniffi_garvadex_mls_checksum_method_mlsspeicher_schreibe(): Int
}
