/* Stand-in for the native MLS binding library "garvadex_mls": the C ABI it exports.
 * This is NOT MLS (no forward secrecy, no post-compromise security); see garvadex_mls.c.
 * Every function except the checksums, the contract version and init_callback_vtable takes a
 * trailing RustCallStatus*; RustBuffer is passed and returned by value. "bytes" arguments and
 * returns hold [i32 BE len][data], "string" ones raw UTF-8 without prefix. */
#ifndef GARVADEX_MLS_H
#define GARVADEX_MLS_H
#include <stdint.h>

typedef struct { uint64_t capacity, len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus; /* 0 ok, 1 MlsFehler, 2 panic */
typedef RustCallStatus ST;

/* Callback vtable of the app's MlsSpeicher (field order fixed by the Kotlin struct).
 * Argument buffers belong to the callee (it frees them); *out buffers to the caller. */
typedef struct {
    void (*free)(uint64_t h);
    uint64_t (*clone)(uint64_t h);
    void (*gruppenstand)(uint64_t h, RustBuffer gruppe, RustBuffer *out, ST *st);
    void (*epoche)(uint64_t h, RustBuffer gruppe, uint64_t epoche, RustBuffer *out, ST *st);
    void (*hoechste_epoche)(uint64_t h, RustBuffer gruppe, RustBuffer *out, ST *st);
    void (*schreibe)(uint64_t h, RustBuffer gruppe, RustBuffer stand, RustBuffer neu, RustBuffer geaendert, void *out, ST *st);
    void (*keypackage_lesen)(uint64_t h, RustBuffer id, RustBuffer *out, ST *st);
    void (*keypackage_schreiben)(uint64_t h, RustBuffer id, RustBuffer daten, void *out, ST *st);
    void (*keypackage_loeschen)(uint64_t h, RustBuffer id, void *out, ST *st);
} VTableMlsSpeicher;

#define GX_FN(name) uniffi_garvadex_mls_fn_##name
RustBuffer ffi_garvadex_mls_rustbuffer_alloc(uint64_t size, ST *st);
void ffi_garvadex_mls_rustbuffer_free(RustBuffer b, ST *st);
uint32_t ffi_garvadex_mls_uniffi_contract_version(void);
void GX_FN(init_callback_vtable_mlsspeicher)(const VTableMlsSpeicher *vt);
uint64_t GX_FN(clone_mlssitzung)(uint64_t h, ST *st);
void GX_FN(free_mlssitzung)(uint64_t h, ST *st);
uint64_t GX_FN(clone_mlsspeicher)(uint64_t h, ST *st);
void GX_FN(free_mlsspeicher)(uint64_t h, ST *st);
uint64_t GX_FN(constructor_mlssitzung_neu)(RustBuffer kennung, RustBuffer sk, RustBuffer pk, uint64_t speicher, ST *st);
void GX_FN(method_mlssitzung_aufnahme_uebernehmen)(uint64_t h, RustBuffer zustand, ST *st);
RustBuffer GX_FN(method_mlssitzung_aufnahme_vorbereiten)(uint64_t h, RustBuffer gruppe, RustBuffer kps, RustBuffer initialdaten, ST *st);
RustBuffer GX_FN(method_mlssitzung_aufnahme_vorbereiten_mehrfach)(uint64_t h, RustBuffer gruppe, RustBuffer kps, RustBuffer nachrichten, ST *st);
RustBuffer GX_FN(method_mlssitzung_entfernen_vorbereiten)(uint64_t h, RustBuffer gruppe, RustBuffer kennungen, ST *st);
uint64_t GX_FN(method_mlssitzung_epoche)(uint64_t h, RustBuffer gruppe, ST *st);
void GX_FN(method_mlssitzung_gruppe_anlegen)(uint64_t h, RustBuffer gruppe, ST *st);
RustBuffer GX_FN(method_mlssitzung_gruppe_beitreten)(uint64_t h, RustBuffer welcome, ST *st);
int8_t GX_FN(method_mlssitzung_gruppe_besteht)(uint64_t h, RustBuffer gruppe, ST *st);
RustBuffer GX_FN(method_mlssitzung_keypackages_erzeugen)(uint64_t h, uint32_t anzahl, ST *st);
RustBuffer GX_FN(method_mlssitzung_mitglied_aufnehmen)(uint64_t h, RustBuffer gruppe, RustBuffer kp, ST *st);
RustBuffer GX_FN(method_mlssitzung_mitglieder_kennungen)(uint64_t h, RustBuffer gruppe, ST *st);
uint32_t GX_FN(method_mlssitzung_mitgliederzahl)(uint64_t h, RustBuffer gruppe, ST *st);
RustBuffer GX_FN(method_mlssitzung_verarbeiten)(uint64_t h, RustBuffer gruppe, RustBuffer chiffrat, ST *st);
RustBuffer GX_FN(method_mlssitzung_verschluesseln)(uint64_t h, RustBuffer gruppe, RustBuffer inhalt, ST *st);
RustBuffer GX_FN(method_mlssitzung_siegel_oeffnen)(uint64_t h, RustBuffer kp, RustBuffer kontext, RustBuffer siegel, ST *st);
RustBuffer GX_FN(method_mlsspeicher_gruppenstand)(uint64_t h, RustBuffer gruppe, ST *st);
RustBuffer GX_FN(method_mlsspeicher_epoche)(uint64_t h, RustBuffer gruppe, uint64_t epoche, ST *st);
RustBuffer GX_FN(method_mlsspeicher_hoechste_epoche)(uint64_t h, RustBuffer gruppe, ST *st);
void GX_FN(method_mlsspeicher_schreibe)(uint64_t h, RustBuffer gruppe, RustBuffer stand, RustBuffer neu, RustBuffer geaendert, ST *st);
RustBuffer GX_FN(method_mlsspeicher_keypackage_lesen)(uint64_t h, RustBuffer id, ST *st);
void GX_FN(method_mlsspeicher_keypackage_schreiben)(uint64_t h, RustBuffer id, RustBuffer daten, ST *st);
void GX_FN(method_mlsspeicher_keypackage_loeschen)(uint64_t h, RustBuffer id, ST *st);
RustBuffer GX_FN(func_garvadex_geheimnis_erzeugen)(ST *st);
RustBuffer GX_FN(func_garvadex_kennung_aus_geheimnis)(RustBuffer geheimnis, ST *st);
RustBuffer GX_FN(func_garvadex_kennung_aus_schluessel)(RustBuffer pk, ST *st);
int8_t GX_FN(func_garvadex_pruefe_signatur)(RustBuffer pk, RustBuffer daten, RustBuffer sig, ST *st);
RustBuffer GX_FN(func_garvadex_signieren)(RustBuffer sk, RustBuffer daten, ST *st);
RustBuffer GX_FN(func_garvadex_siegel_schliessen)(RustBuffer kp, RustBuffer kontext, RustBuffer inhalt, ST *st);
int8_t GX_FN(func_garvadex_mls_self_test)(ST *st);
RustBuffer GX_FN(func_garvadex_mls_version)(ST *st);
/* plus 31 checksums, uint32_t uniffi_garvadex_mls_checksum_<kind>_<name>(void), values in garvadex_mls.c */
uint32_t uniffi_garvadex_mls_checksum_func_garvadex_signieren(void);
#endif
