/* In-memory MlsSpeicher behind the callback ABI, for the library's self test and the C test.
 * A stand-in for the app's database store: nothing is persisted, hoechste_epoche is not offered. */
#ifndef MEM_SPEICHER_H
#define MEM_SPEICHER_H
#include <stdlib.h>
#include <string.h>
#include "garvadex_mls.h"

typedef struct MemE { struct MemE *nx; int t; uint64_t ep; uint32_t kn, vn; uint8_t *k, *v; } MemE;
typedef struct { MemE *h; } MemSpeicher;

static uint32_t mem_be32(const uint8_t *p) { return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }

/* Strips the [i32 len] prefix of a bytes argument in place; the callee owns (and frees) b.data. */
static uint8_t *mem_take(RustBuffer b, uint32_t *n) {
    *n = b.len >= 4 && mem_be32(b.data) <= b.len - 4 ? mem_be32(b.data) : 0;
    if (*n) memmove(b.data, b.data + 4, *n);
    return b.data;
}

static MemE **mem_find(MemSpeicher *m, int t, const uint8_t *k, uint32_t kn, uint64_t ep) {
    MemE **e = &m->h;
    while (*e && !((*e)->t == t && (*e)->ep == ep && (*e)->kn == kn && !memcmp((*e)->k, k, kn))) e = &(*e)->nx;
    return e;
}

static void mem_set(MemSpeicher *m, int t, const uint8_t *k, uint32_t kn, uint64_t ep, const uint8_t *v, uint32_t vn) {
    MemE **e = mem_find(m, t, k, kn, ep);
    if (!*e) {
        *e = calloc(1, sizeof(MemE));
        (*e)->t = t, (*e)->ep = ep, (*e)->kn = kn, (*e)->k = malloc(kn + 1);
        memcpy((*e)->k, k, kn);
    }
    free((*e)->v);
    (*e)->v = malloc(vn + 1), (*e)->vn = vn;
    memcpy((*e)->v, v, vn);
}

/* Writes Optional<bytes> of entry (t, key, ep) into *out. */
static void mem_get(uint64_t h, int t, RustBuffer key, uint64_t ep, RustBuffer *out) {
    uint32_t n;
    uint8_t *k = mem_take(key, &n);
    MemE *e = *mem_find((MemSpeicher *)(uintptr_t)h, t, k, n, ep);
    out->len = out->capacity = e ? 5 + e->vn : 1;
    out->data = malloc(out->len);
    out->data[0] = e != NULL;
    if (e) {
        for (int i = 0; i < 4; i++) out->data[1 + i] = (uint8_t)(e->vn >> (24 - 8 * i));
        memcpy(out->data + 5, e->v, e->vn);
    }
    free(k);
}

static void mem_gs(uint64_t h, RustBuffer g, RustBuffer *o, ST *st) { (void)st, mem_get(h, 0, g, 0, o); }
static void mem_ep(uint64_t h, RustBuffer g, uint64_t ep, RustBuffer *o, ST *st) { (void)st, mem_get(h, 1, g, ep, o); }
static void mem_kpl(uint64_t h, RustBuffer id, RustBuffer *o, ST *st) { (void)st, mem_get(h, 2, id, 0, o); }

/* Stores the group state and every Epochenstand {u64 id; bytes daten} of both sequences. */
static void mem_schreibe(uint64_t h, RustBuffer g, RustBuffer stand, RustBuffer neu, RustBuffer geaendert, void *o, ST *st) {
    MemSpeicher *m = (MemSpeicher *)(uintptr_t)h;
    uint32_t gn, sn;
    uint8_t *gk = mem_take(g, &gn), *sv = mem_take(stand, &sn);
    mem_set(m, 0, gk, gn, 0, sv, sn);
    RustBuffer seqs[2] = {neu, geaendert};
    for (int s = 0; s < 2; s++) {
        uint8_t *p = seqs[s].data, *end = p + seqs[s].len;
        uint32_t cnt = seqs[s].len >= 4 ? mem_be32(p) : 0;
        for (p += 4; cnt-- && end - p >= 12;) {
            uint64_t ep = (uint64_t)mem_be32(p) << 32 | mem_be32(p + 4);
            uint32_t vn = mem_be32(p + 8);
            if ((uint64_t)(end - p - 12) < vn) break;
            mem_set(m, 1, gk, gn, ep, p + 12, vn);
            p += 12 + vn;
        }
        free(seqs[s].data);
    }
    free(gk), free(sv), (void)o, (void)st;
}

static void mem_kps(uint64_t h, RustBuffer id, RustBuffer daten, void *o, ST *st) {
    uint32_t kn, vn;
    uint8_t *k = mem_take(id, &kn), *v = mem_take(daten, &vn);
    mem_set((MemSpeicher *)(uintptr_t)h, 2, k, kn, 0, v, vn);
    free(k), free(v), (void)o, (void)st;
}

static void mem_kpd(uint64_t h, RustBuffer id, void *o, ST *st) {
    uint32_t kn;
    uint8_t *k = mem_take(id, &kn);
    MemE **e = mem_find((MemSpeicher *)(uintptr_t)h, 2, k, kn, 0), *x = *e;
    if (x) *e = x->nx, free(x->k), free(x->v), free(x);
    free(k), (void)o, (void)st;
}

static void mem_free(uint64_t h) { (void)h; }
static uint64_t mem_clone(uint64_t h) { return h; }

static void mem_leeren(MemSpeicher *m) {
    for (MemE *e = m->h, *n; e; e = n) n = e->nx, free(e->k), free(e->v), free(e);
    m->h = NULL;
}

static const VTableMlsSpeicher mem_vt = {mem_free, mem_clone, mem_gs, mem_ep, NULL, mem_schreibe, mem_kpl, mem_kps, mem_kpd};
#endif
