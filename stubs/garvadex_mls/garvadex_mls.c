/* STAND-IN for the native MLS binding library "garvadex_mls" (uniffi ABI, contract version 30),
 * written in C over OpenSSL 3. It is NOT MLS and not interoperable with it: there is no ratchet
 * tree, no forward secrecy and no post-compromise security. A group is {id, epoch, members, one
 * secret per epoch}; every commit draws a fresh secret and seals it to each remaining old member's
 * X25519 key, so removed members cannot read later epochs. All state goes through the app's
 * MlsSpeicher callbacks. Formats (integers big-endian; b = [u32 len][data], s = same as UTF-8):
 *   KeyPackage  u8 1 | b id(16) | s kennung | b ed25519 pk | b x25519 init pk | sig(64)
 *   Seal        eph x25519 pk(32) | nonce(12) | AES-256-GCM ct | tag(16);
 *               key = HKDF-SHA256(salt none, ikm X25519 shared secret, info kontext), AAD kontext
 *   Members     u32 n | n * (s kennung | b ed25519 pk | b x25519 pk)
 *   Group state b id | u64 epoch | b secret(32) | members | b own x25519 private key (not in Welcomes)
 *   Commit      'C' | b id | u64 old epoch | s committer | members | u32 n | n * (b x25519 pk |
 *               b seal(new secret, kontext 'C' | b id | u64 new epoch)) | sig(64)
 *   Welcome     'W' | b kp id | s committer | b seal(group state, kontext 'W' | b kp id) | sig(64)
 *   Application 'A' | b id | u64 epoch | s sender | b nonce(12) | b AES-GCM(HKDF(secret,
 *               "garvadex-anwendung"), AAD = header up to sender) | sig(64)
 * Signatures are Ed25519 over everything before them. */
#include <stdarg.h>
#include <stdio.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/crypto.h>
#include <openssl/kdf.h>
#include "mem_speicher.h"

enum { M_MLS = 1, M_SPEICHER = 2, M_UNG = 3, PANIK = 9 };
#define VERSION "garvadex-mls stand-in 0.1, not MLS: no forward secrecy, no post-compromise security"

typedef struct { uint8_t *p; size_t n; } B;
typedef struct { uint8_t *p; size_t n, cap; } W;
typedef struct { const uint8_t *p; size_t n, i; int bad; } R;
typedef struct { char k[65]; uint8_t ed[32], x[32]; } M;
typedef struct { B id; uint64_t ep; uint8_t sec[32], priv[32]; uint32_t n; M *m; } G;
typedef struct { uint8_t id[16]; char k[65]; uint8_t ed[32], x[32]; } KP;
typedef struct { int ref; char k[65]; uint8_t sk[32], pk[32]; uint64_t sp; const VTableMlsSpeicher *vt; } S;

static VTableMlsSpeicher g_vt;
static __thread int ek;
static __thread char em[300];

/* Records the first error of a call (kind: an MlsFehler variant or PANIK); returns -1. */
static int fail(int k, const char *fmt, ...) {
    va_list a;
    if (!ek) va_start(a, fmt), vsnprintf(em, sizeof em, fmt, a), va_end(a), ek = k;
    return -1;
}

/* ---- serialization ---- */
static void w_put(W *w, const void *d, size_t k) {
    if (!w->p || w->n + k > w->cap) w->cap = 2 * (w->n + k) + 64, w->p = realloc(w->p, w->cap);
    if (k) memcpy(w->p + w->n, d, k);
    w->n += k;
}
static void w_int(W *w, uint64_t v, int k) {
    uint8_t b[8];
    for (int i = 0; i < k; i++) b[i] = (uint8_t)(v >> 8 * (k - 1 - i));
    w_put(w, b, k);
}
static void w_bytes(W *w, const void *d, size_t k) { w_int(w, k, 4), w_put(w, d, k); }
static void w_str(W *w, const char *s) { w_bytes(w, s, strlen(s)); }

static const uint8_t *r_take(R *r, size_t k) {
    if (r->bad || r->n - r->i < k) return r->bad = 1, NULL;
    return r->i += k, r->p + r->i - k;
}
static uint64_t r_int(R *r, int k) {
    const uint8_t *q = r_take(r, k);
    uint64_t v = 0;
    for (int i = 0; q && i < k; i++) v = v << 8 | q[i];
    return v;
}
static B r_bytes(R *r) {
    size_t k = r_int(r, 4);
    const uint8_t *q = r_take(r, k);
    return (B){(uint8_t *)q, q ? k : 0};
}
static void r_fix(R *r, uint8_t *d, size_t k) { B b = r_bytes(r); b.n == k ? (void)memcpy(d, b.p, k) : (void)(r->bad = 1); }
/* Reader over a signed blob without its trailing 64-byte signature. */
static R signiert(B b) { return (R){b.p, b.n >= 64 ? b.n - 64 : 0, 0, b.n < 64}; }
static R rd(RustBuffer b) { return (R){b.data, b.len, 0, 0}; }
static int beq(B a, const void *p, size_t n) { return a.n == n && !memcmp(a.p, p, n); }

/* Hands a writer's buffer over as a RustBuffer, never with a NULL data pointer. */
static RustBuffer rb_w(W *w) { return w_put(w, "", 0), (RustBuffer){w->cap, w->n, w->p}; }
static RustBuffer rb_bytes(const void *p, size_t n) { W w = {0}; return w_bytes(&w, p, n), rb_w(&w); }
/* Top-level bytes argument: strips the [i32 len] prefix in place; the caller frees .p. */
static B arg(RustBuffer rb) {
    R r = rd(rb);
    B b = {rb.data, r_int(&r, 4)};
    if (r.bad || b.n > rb.len - 4) b.n = 0, fail(M_UNG, "Argument fehlerhaft");
    else memmove(b.p, b.p + 4, b.n);
    return b;
}
/* Moves a pending error into the call status; flat = the function declares no MlsFehler. */
static int status(ST *st, int flat) {
    if (!ek) return 0;
    W w = {0};
    if (flat || ek == PANIK) w_put(&w, em, strlen(em)), st->code = 2;
    else w_int(&w, ek, 4), w_str(&w, em), st->code = 1;
    st->error_buf = rb_w(&w), ek = 0;
    return 1;
}

/* ---- crypto (1 = success) ---- */
static void sha256(const void *d, size_t n, uint8_t o[32]) { EVP_Digest(d, n, o, NULL, EVP_sha256(), NULL); }
static EVP_PKEY *schluessel(int typ, const uint8_t *k, int priv) {
    return priv ? EVP_PKEY_new_raw_private_key(typ, NULL, k, 32) : EVP_PKEY_new_raw_public_key(typ, NULL, k, 32);
}
static int pub_of(int typ, const uint8_t priv[32], uint8_t pub[32]) {
    EVP_PKEY *k = schluessel(typ, priv, 1);
    size_t n = 32;
    int ok = k && EVP_PKEY_get_raw_public_key(k, pub, &n) == 1;
    EVP_PKEY_free(k);
    return ok;
}
/* Ed25519 with a raw 32-byte key: signs d into sig, or verifies sig over d. */
static int ed(int sign, const uint8_t *key, const uint8_t *d, size_t n, const uint8_t *sig) {
    EVP_PKEY *k = schluessel(EVP_PKEY_ED25519, key, sign);
    EVP_MD_CTX *c = EVP_MD_CTX_new();
    size_t sl = 64;
    int ok = k && c && (sign ? EVP_DigestSignInit(c, NULL, NULL, NULL, k) == 1 && EVP_DigestSign(c, (uint8_t *)sig, &sl, d, n) == 1
                             : EVP_DigestVerifyInit(c, NULL, NULL, NULL, k) == 1 && EVP_DigestVerify(c, sig, 64, d, n) == 1);
    EVP_MD_CTX_free(c), EVP_PKEY_free(k);
    return ok;
}
static int x_dh(const uint8_t priv[32], const uint8_t pub[32], uint8_t o[32]) {
    EVP_PKEY *a = schluessel(EVP_PKEY_X25519, priv, 1), *b = schluessel(EVP_PKEY_X25519, pub, 0);
    EVP_PKEY_CTX *c = a ? EVP_PKEY_CTX_new(a, NULL) : NULL;
    size_t n = 32;
    int ok = b && c && EVP_PKEY_derive_init(c) == 1 && EVP_PKEY_derive_set_peer(c, b) == 1 && EVP_PKEY_derive(c, o, &n) == 1;
    EVP_PKEY_CTX_free(c), EVP_PKEY_free(a), EVP_PKEY_free(b);
    return ok;
}
static int hkdf(const uint8_t *ikm, size_t n, const void *info, size_t in, uint8_t o[32]) {
    EVP_PKEY_CTX *c = EVP_PKEY_CTX_new_id(EVP_PKEY_HKDF, NULL);
    size_t ol = 32;
    int ok = c && EVP_PKEY_derive_init(c) == 1 && EVP_PKEY_CTX_set_hkdf_md(c, EVP_sha256()) == 1 &&
             EVP_PKEY_CTX_set1_hkdf_key(c, ikm, (int)n) == 1 && (!in || EVP_PKEY_CTX_add1_hkdf_info(c, info, (int)in) == 1) &&
             EVP_PKEY_derive(c, o, &ol) == 1;
    EVP_PKEY_CTX_free(c);
    return ok;
}
/* AES-256-GCM: encrypting writes ct|tag (n + 16 bytes), decrypting reads ct|tag and writes n - 16. */
static int gcm(int enc, const uint8_t key[32], const uint8_t iv[12], const uint8_t *aad, size_t an,
               const uint8_t *in, size_t n, uint8_t *o) {
    if (!enc && n < 16) return 0;
    size_t m = enc ? n : n - 16;
    int l = 0, f = 0;
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int ok = c && EVP_CipherInit_ex(c, EVP_aes_256_gcm(), NULL, key, iv, enc) == 1 &&
             (!an || EVP_CipherUpdate(c, NULL, &l, aad, (int)an) == 1) &&
             (enc || EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_TAG, 16, (void *)(in + m)) == 1) &&
             EVP_CipherUpdate(c, o, &l, in, (int)m) == 1 && EVP_CipherFinal_ex(c, o + l, &f) == 1 &&
             (!enc || EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_GET_TAG, 16, o + m) == 1);
    EVP_CIPHER_CTX_free(c);
    return ok;
}
/* Appends b seal(pt) for the X25519 key pk. */
static int seal(const uint8_t pk[32], const uint8_t *ctx, size_t cn, const uint8_t *pt, size_t n, W *w) {
    uint8_t eph[32], ep[32], sh[32], key[32], iv[12], *ct = malloc(n + 16);
    int ok = RAND_bytes(eph, 32) == 1 && RAND_bytes(iv, 12) == 1 && pub_of(EVP_PKEY_X25519, eph, ep) &&
             x_dh(eph, pk, sh) && hkdf(sh, 32, ctx, cn, key) && gcm(1, key, iv, ctx, cn, pt, n, ct);
    if (ok) w_int(w, 60 + n, 4), w_put(w, ep, 32), w_put(w, iv, 12), w_put(w, ct, n + 16);
    free(ct);
    return ok;
}
/* Opens a seal with the X25519 private key; pt->p is malloc'd. */
static int unseal(const uint8_t priv[32], const uint8_t *ctx, size_t cn, B s, B *pt) {
    uint8_t sh[32], key[32];
    if (s.n < 60) return 0;
    pt->p = malloc(s.n), pt->n = s.n - 60;
    return x_dh(priv, s.p, sh) && hkdf(sh, 32, ctx, cn, key) && gcm(0, key, s.p + 32, ctx, cn, s.p + 44, s.n - 44, pt->p);
}
static void kennung_von(const uint8_t *pk, size_t n, char k[33]) {
    uint8_t h[32];
    sha256(pk, n, h);
    for (int i = 0; i < 16; i++) snprintf(k + 2 * i, 3, "%02x", h[i]);
}
/* Identity from a secret: Ed25519 seed = SHA-256("garvadex-kennung" || g). */
static int ident(const uint8_t *g, size_t n, uint8_t sk[32], uint8_t pk[32], char k[33]) {
    W w = {0};
    w_put(&w, "garvadex-kennung", 16), w_put(&w, g, n);
    sha256(w.p, w.n, sk);
    free(w.p);
    return pub_of(EVP_PKEY_ED25519, sk, pk) ? (kennung_von(pk, 32, k), 1) : 0;
}

/* ---- sessions and the MlsSpeicher callbacks ---- */
static S *s_neu(const char *k, const uint8_t sk[32], const uint8_t pk[32], uint64_t sp, const VTableMlsSpeicher *vt) {
    S *s = calloc(1, sizeof *s);
    s->ref = 1, s->sp = sp, s->vt = vt;
    snprintf(s->k, sizeof s->k, "%s", k), memcpy(s->sk, sk, 32), memcpy(s->pk, pk, 32);
    return s;
}
static void s_unref(S *s) {
    if (!__atomic_sub_fetch(&s->ref, 1, __ATOMIC_ACQ_REL)) s->vt->free(s->sp), OPENSSL_cleanse(s->sk, 32), free(s);
}
/* Turns a failed callback status into an error (MlsFehler variants pass through). */
static int cb(ST *st) {
    if (!st->code) return 0;
    R r = rd(st->error_buf);
    int v = st->code == 1 ? (int)r_int(&r, 4) : 0;
    B m = st->code == 1 ? r_bytes(&r) : (B){st->error_buf.data, st->error_buf.len};
    fail(v >= 1 && v <= 3 ? v : M_SPEICHER, "MlsSpeicher: %.*s", m.p ? (int)m.n : 0, m.p ? (char *)m.p : "");
    free(st->error_buf.data);
    return -1;
}
/* Optional<bytes> from the store: what 0 gruppenstand, 1 epoche, 2 keypackage_lesen.
 * Returns 1 found (out->p malloc'd), 0 absent, -1 error. */
static int sp_get(S *s, int what, B key, uint64_t ep, B *out) {
    RustBuffer o = {0}, k = rb_bytes(key.p, key.n);
    ST st = {0};
    if (what == 0) s->vt->gruppenstand(s->sp, k, &o, &st);
    else if (what == 1) s->vt->epoche(s->sp, k, ep, &o, &st);
    else s->vt->keypackage_lesen(s->sp, k, &o, &st);
    if (cb(&st)) return -1;
    R r = rd(o);
    int has = (int)r_int(&r, 1);
    B b = has ? r_bytes(&r) : (B){0};
    int res = r.bad || has > 1 ? fail(M_SPEICHER, "MlsSpeicher: Antwort fehlerhaft") : has;
    if (res == 1) out->p = malloc(b.n + 1), out->n = b.n, memcpy(out->p, b.p, b.n);
    free(o.data);
    return res;
}
/* Stores (priv != NULL) or deletes a key package secret. */
static int sp_kp(S *s, B id, const uint8_t *priv) {
    ST st = {0};
    uint8_t leer;
    if (priv) s->vt->keypackage_schreiben(s->sp, rb_bytes(id.p, id.n), rb_bytes(priv, 32), &leer, &st);
    else s->vt->keypackage_loeschen(s->sp, rb_bytes(id.p, id.n), &leer, &st);
    return cb(&st);
}

/* ---- group state ---- */
static void w_mem(W *w, const G *g) {
    w_int(w, g->n, 4);
    for (uint32_t i = 0; i < g->n; i++) w_str(w, g->m[i].k), w_bytes(w, g->m[i].ed, 32), w_bytes(w, g->m[i].x, 32);
}
static void r_mem(R *r, G *g) {
    g->n = (uint32_t)r_int(r, 4);
    if (g->n > (r->n - r->i) / 12) r->bad = 1, g->n = 0;
    g->m = calloc(g->n + 1, sizeof(M));
    for (uint32_t i = 0; i < g->n && !r->bad; i++) {
        B k = r_bytes(r);
        if (k.n > 64) r->bad = 1;
        else memcpy(g->m[i].k, k.p, k.n);
        r_fix(r, g->m[i].ed, 32), r_fix(r, g->m[i].x, 32);
    }
}
static void w_grp(W *w, const G *g, int priv) {
    w_bytes(w, g->id.p, g->id.n), w_int(w, g->ep, 8), w_bytes(w, g->sec, 32), w_mem(w, g);
    if (priv) w_bytes(w, g->priv, 32);
}
static B dup(B b) { B d = {malloc(b.n + 1), b.n}; return memcpy(d.p, b.p, b.n), d; }
static int r_grp(R *r, G *g, int priv) {
    g->id = dup(r_bytes(r)), g->ep = r_int(r, 8);
    r_fix(r, g->sec, 32), r_mem(r, g);
    if (priv) r_fix(r, g->priv, 32);
    return r->bad ? fail(M_UNG, "Gruppenstand fehlerhaft") : 0;
}
static void g_free(G *g) { free(g->id.p), free(g->m), memset(g, 0, sizeof *g); }
/* State of the group (current, or of epoch ep when by_epoch): 1 found, 0 absent, -1 error. */
static int g_lies(S *s, B id, int by_epoch, uint64_t ep, G *g) {
    B raw;
    int k = sp_get(s, by_epoch, id, ep, &raw);
    if (k <= 0) return k;
    R r = {raw.p, raw.n, 0, 0};
    k = r_grp(&r, g, 1);
    free(raw.p);
    return k ? -1 : 1;
}
static int g_muss(S *s, B id, G *g) {
    int k = g_lies(s, id, 0, 0, g);
    return k < 0 ? -1 : k ? 0 : fail(M_UNG, "Gruppe unbekannt");
}
/* Writes the state as the current one and as the Epochenstand of its epoch. */
static int g_schreibe(S *s, const G *g) {
    W st = {0}, neu = {0}, alt = {0};
    ST cs = {0};
    uint8_t leer;
    w_grp(&st, g, 1);
    w_int(&neu, 1, 4), w_int(&neu, g->ep, 8), w_bytes(&neu, st.p, st.n), w_int(&alt, 0, 4);
    s->vt->schreibe(s->sp, rb_bytes(g->id.p, g->id.n), rb_bytes(st.p, st.n), rb_w(&neu), rb_w(&alt), &leer, &cs);
    free(st.p);
    return cb(&cs);
}
static M *finde(const G *g, B k, const uint8_t *x) {
    for (uint32_t i = 0; i < g->n; i++)
        if (x ? !memcmp(g->m[i].x, x, 32) : beq(k, g->m[i].k, strlen(g->m[i].k))) return &g->m[i];
    return NULL;
}
static int sign_an(S *s, W *w) {
    uint8_t sig[64] = {0};
    return ed(1, s->sk, w->p, w->n, sig) ? (w_put(w, sig, 64), 0) : fail(M_MLS, "Signieren fehlgeschlagen");
}
static void kontext(W *c, char typ, B id, uint64_t ep) {
    w_int(c, typ, 1), w_bytes(c, id.p, id.n);
    if (typ == 'C') w_int(c, ep, 8);
}
static int kp_lies(B b, KP *kp) {
    R r = signiert(b);
    char k[33];
    int v = (int)r_int(&r, 1);
    r_fix(&r, kp->id, 16);
    B kb = r_bytes(&r);
    r_fix(&r, kp->ed, 32), r_fix(&r, kp->x, 32);
    if (r.bad || v != 1 || r.i != r.n || kb.n != 32) return fail(M_UNG, "KeyPackage fehlerhaft");
    memcpy(kp->k, kb.p, 32), kp->k[32] = 0, kennung_von(kp->ed, 32, k);
    if (strcmp(k, kp->k) || !ed(0, kp->ed, b.p, r.n, b.p + r.n)) return fail(M_UNG, "KeyPackage-Signatur ungueltig");
    return 0;
}

/* ---- operations ---- */
static int i_anlegen(S *s, B id) {
    G g = {0};
    M ich = {.k = ""};
    int k = g_lies(s, id, 0, 0, &g);
    g_free(&g);
    if (k) return k < 0 ? -1 : fail(M_UNG, "Gruppe besteht bereits");
    strcpy(ich.k, s->k), memcpy(ich.ed, s->pk, 32);
    if (RAND_bytes(g.sec, 32) != 1 || RAND_bytes(g.priv, 32) != 1 || !pub_of(EVP_PKEY_X25519, g.priv, ich.x))
        return fail(M_MLS, "Schluesselerzeugung fehlgeschlagen");
    g.id = id, g.n = 1, g.m = &ich;
    return g_schreibe(s, &g);
}
static int i_keypackages(S *s, uint32_t n, W *o) {
    if (n > 1000) return fail(M_UNG, "Zu viele KeyPackages");
    w_int(o, n, 4);
    for (uint32_t i = 0; i < n; i++) {
        uint8_t id[16], priv[32], x[32];
        W kp = {0};
        if (RAND_bytes(id, 16) != 1 || RAND_bytes(priv, 32) != 1 || !pub_of(EVP_PKEY_X25519, priv, x))
            return fail(M_MLS, "Schluesselerzeugung fehlgeschlagen");
        w_int(&kp, 1, 1), w_bytes(&kp, id, 16), w_str(&kp, s->k), w_bytes(&kp, s->pk, 32), w_bytes(&kp, x, 32);
        int e = sign_an(s, &kp) || sp_kp(s, (B){id, 16}, priv);
        w_bytes(o, kp.p, kp.n), free(kp.p);
        if (e) return -1;
    }
    return 0;
}
static int i_verschluesseln(S *s, const G *g, B pt, W *w) {
    uint8_t key[32], iv[12], *ct = malloc(pt.n + 16);
    w_int(w, 'A', 1), w_bytes(w, g->id.p, g->id.n), w_int(w, g->ep, 8), w_str(w, s->k);
    int ok = RAND_bytes(iv, 12) == 1 && hkdf(g->sec, 32, "garvadex-anwendung", 18, key) && gcm(1, key, iv, w->p, w->n, pt.p, pt.n, ct);
    if (ok) w_bytes(w, iv, 12), w_bytes(w, ct, pt.n + 16);
    free(ct);
    return ok ? sign_an(s, w) : fail(M_MLS, "Verschluesseln fehlgeschlagen");
}
/* Next epoch of cur: members minus the kennungen in weg (seq<string>) plus the key packages, a fresh
 * secret sealed to every remaining old member except this one (commit), one Welcome per newcomer. */
static int naechste(S *s, const G *cur, const KP *kps, uint32_t nk, R *weg, G *nx, W *c, W *wl, uint32_t *entfernt) {
    uint8_t mein[32];
    W ctx = {0}, pl = {0};
    nx->id = dup(cur->id), nx->ep = cur->ep + 1, memcpy(nx->priv, cur->priv, 32);
    nx->m = calloc(cur->n + nk + 1, sizeof(M));
    for (uint32_t i = 0; i < cur->n; i++) {
        R w = weg ? *weg : (R){0};
        int raus = 0;
        for (uint32_t j = weg ? (uint32_t)r_int(&w, 4) : 0; j-- && !w.bad;) raus |= beq(r_bytes(&w), cur->m[i].k, strlen(cur->m[i].k));
        if (raus) ++*entfernt;
        else nx->m[nx->n++] = cur->m[i];
    }
    uint32_t alt = nx->n, zahl = 0;
    for (uint32_t j = 0; j < nk; j++) {
        M *m = &nx->m[nx->n++];
        memcpy(m->k, kps[j].k, 33), memcpy(m->ed, kps[j].ed, 32), memcpy(m->x, kps[j].x, 32);
    }
    if (RAND_bytes(nx->sec, 32) != 1 || !pub_of(EVP_PKEY_X25519, cur->priv, mein)) return fail(M_MLS, "Schluesselerzeugung fehlgeschlagen");
    kontext(&ctx, 'C', nx->id, nx->ep);
    for (uint32_t i = 0; i < alt; i++) zahl += memcmp(nx->m[i].x, mein, 32) != 0;
    w_int(c, 'C', 1), w_bytes(c, nx->id.p, nx->id.n), w_int(c, cur->ep, 8), w_str(c, s->k), w_mem(c, nx), w_int(c, zahl, 4);
    int ok = 1;
    for (uint32_t i = 0; i < alt && ok; i++)
        if (memcmp(nx->m[i].x, mein, 32)) w_bytes(c, nx->m[i].x, 32), ok = seal(nx->m[i].x, ctx.p, ctx.n, nx->sec, 32, c);
    w_grp(&pl, nx, 0), w_int(wl, nk, 4);
    for (uint32_t j = 0; j < nk && ok; j++) {
        W w = {0};
        ctx.n = 0, kontext(&ctx, 'W', (B){(uint8_t *)kps[j].id, 16}, 0);
        w_int(&w, 'W', 1), w_bytes(&w, kps[j].id, 16), w_str(&w, s->k);
        ok = seal(kps[j].x, ctx.p, ctx.n, pl.p, pl.n, &w) && !sign_an(s, &w);
        w_bytes(wl, w.p, w.n), free(w.p);
    }
    free(ctx.p), free(pl.p);
    return ok ? sign_an(s, c) : fail(M_MLS, "Commit fehlgeschlagen");
}
/* The four commit builders. mode 0 mitglied_aufnehmen (kpr = one KP, applied at once), 1 aufnahme_vorbereiten
 * (msgs = one bytes), 2 aufnahme_vorbereiten_mehrfach (msgs = seq<bytes>), 3 entfernen_vorbereiten. */
static int i_commit(S *s, B id, int mode, R *kpr, R *weg, R *msgs, W *o) {
    G cur = {0}, nx = {0};
    W c = {0}, wl = {0}, z = {0};
    uint32_t nk = !kpr ? 0 : mode ? (uint32_t)r_int(kpr, 4) : 1, entf = 0;
    KP *kps = calloc(nk < 1000 ? nk + 1 : 1, sizeof(KP));
    int e = nk >= 1000 ? fail(M_UNG, "Zu viele KeyPackages") : g_muss(s, id, &cur);
    for (uint32_t i = 0; i < nk && !e; i++) {
        B b = r_bytes(kpr);
        e = kpr->bad ? fail(M_UNG, "KeyPackage-Liste fehlerhaft") : kp_lies(b, &kps[i]);
    }
    if (!e) e = naechste(s, &cur, kps, nk, weg, &nx, &c, &wl, &entf);
    if (!e) w_bytes(o, c.p, c.n);
    if (!e && mode == 0) {
        R r = {wl.p, wl.n, 4, 0};
        B w1 = r_bytes(&r);
        w_bytes(o, w1.p, w1.n), w_int(o, nx.ep, 8);
        e = g_schreibe(s, &nx);
    } else if (!e && mode == 3) {
        w_int(o, nx.ep, 8), w_int(o, entf, 4);
    } else if (!e) {
        uint32_t n = mode == 1 ? 1 : (uint32_t)r_int(msgs, 4);
        w_put(o, wl.p, wl.n);
        if (mode == 2) w_int(o, n, 4);
        for (uint32_t i = 0; i < n && !e; i++) {
            W m = {0};
            B b = r_bytes(msgs);
            e = msgs->bad ? fail(M_UNG, "Nachrichtenliste fehlerhaft") : i_verschluesseln(s, &nx, b, &m);
            w_bytes(o, m.p, m.n), free(m.p);
        }
        w_int(o, nx.ep, 8);
    }
    if (!e && mode) w_grp(&z, &nx, 1), w_bytes(o, z.p, z.n);
    g_free(&cur), g_free(&nx), free(kps), free(c.p), free(wl.p), free(z.p);
    return e;
}
static int i_uebernehmen(S *s, B zustand) {
    G nx = {0}, cur = {0};
    R r = {zustand.p, zustand.n, 0, 0};
    int e = r_grp(&r, &nx, 1) || g_muss(s, nx.id, &cur);
    if (!e && cur.ep + 1 == nx.ep) e = g_schreibe(s, &nx);
    else if (!e && (cur.ep != nx.ep || memcmp(cur.sec, nx.sec, 32)))
        e = fail(M_UNG, "Vorbereitete Aenderung passt nicht zur Epoche %llu", (unsigned long long)cur.ep);
    g_free(&nx), g_free(&cur);
    return e;
}
static int i_beitreten(S *s, B welcome, W *o) {
    R r = signiert(welcome), pr;
    int typ = (int)r_int(&r, 1), e = 0;
    B kid = r_bytes(&r), wer = r_bytes(&r), se = r_bytes(&r), priv = {0}, pl = {0};
    G g = {0};
    W ctx = {0};
    M *c, *ich;
    uint8_t x[32];
    if (r.bad || typ != 'W' || r.i != r.n) return fail(M_UNG, "Welcome fehlerhaft");
    int k = sp_get(s, 2, kid, 0, &priv);
    if (k <= 0) return k < 0 ? -1 : fail(M_UNG, "KeyPackage zum Welcome unbekannt");
    kontext(&ctx, 'W', kid, 0);
    if (priv.n != 32 || !pub_of(EVP_PKEY_X25519, priv.p, x) || !unseal(priv.p, ctx.p, ctx.n, se, &pl))
        e = fail(M_MLS, "Welcome laesst sich nicht oeffnen");
    else if (pr = (R){pl.p, pl.n, 0, 0}, r_grp(&pr, &g, 0)) e = -1;
    else if (!(c = finde(&g, wer, NULL)) || !ed(0, c->ed, welcome.p, r.n, welcome.p + r.n))
        e = fail(M_MLS, "Welcome-Signatur ungueltig");
    else if (!(ich = finde(&g, (B){0}, x)) || strcmp(ich->k, s->k)) e = fail(M_UNG, "Welcome gilt nicht dieser Sitzung");
    else if (memcpy(g.priv, priv.p, 32), !(e = g_schreibe(s, &g) || sp_kp(s, kid, NULL))) w_bytes(o, g.id.p, g.id.n);
    free(priv.p), free(pl.p), free(ctx.p), g_free(&g);
    return e;
}
/* Empfangen: 1 Anwendungsnachricht{s absender; b inhalt}, 2 Gruppenaenderung{u64 epoche}, 3 Ohne. */
static int i_verarbeiten(S *s, B id, B msg, W *o) {
    G cur = {0}, alt = {0}, nx = {0};
    R r = signiert(msg);
    const uint8_t *sig = msg.p + r.n;
    int e = g_muss(s, id, &cur), typ = (int)r_int(&r, 1);
    B gid = r_bytes(&r), wer, pt = {0};
    uint64_t ep = r_int(&r, 8);
    wer = r_bytes(&r);
    if (e) goto raus;
    if (typ == 'W') {
        w_int(o, 3, 4); /* a Welcome is for gruppe_beitreten */
    } else if (r.bad || !beq(gid, id.p, id.n)) {
        e = fail(M_UNG, "Nachricht gehoert nicht zu dieser Gruppe");
    } else if (typ == 'A') {
        size_t h = r.i;
        B iv = r_bytes(&r), ct = r_bytes(&r);
        const G *g = ep == cur.ep ? &cur : &alt;
        M *m;
        uint8_t key[32];
        int k = ep == cur.ep ? 1 : ep < cur.ep ? g_lies(s, id, 1, ep, &alt) : 0;
        if (k <= 0) e = k < 0 ? -1 : fail(M_MLS, "Epoche %llu nicht verfuegbar", (unsigned long long)ep);
        else if (r.bad || r.i != r.n || iv.n != 12 || ct.n < 16) e = fail(M_UNG, "Nachricht fehlerhaft");
        else if (!(m = finde(g, wer, NULL)) || !ed(0, m->ed, msg.p, r.n, sig)) e = fail(M_MLS, "Absender oder Signatur ungueltig");
        else if (pt.p = malloc(ct.n), !hkdf(g->sec, 32, "garvadex-anwendung", 18, key) || !gcm(0, key, iv.p, msg.p, h, ct.p, ct.n, pt.p))
            e = fail(M_MLS, "Entschluesselung fehlgeschlagen");
        else w_int(o, 1, 4), w_bytes(o, wer.p, wer.n), w_bytes(o, pt.p, ct.n - 16);
    } else if (typ == 'C') {
        B mein = {0}, px, se;
        W ctx = {0};
        M *m;
        uint8_t x[32];
        r_mem(&r, &nx);
        pub_of(EVP_PKEY_X25519, cur.priv, x);
        for (uint32_t n = (uint32_t)r_int(&r, 4); n-- && !r.bad;)
            if (px = r_bytes(&r), se = r_bytes(&r), beq(px, x, 32)) mein = se;
        if (r.bad || r.i != r.n) e = fail(M_UNG, "Commit fehlerhaft");
        else if (ep < cur.ep) w_int(o, 3, 4); /* already applied, e.g. our own commit */
        else if (ep > cur.ep) e = fail(M_MLS, "Commit setzt fehlende Epoche voraus");
        else if (!(m = finde(&cur, wer, NULL)) || !ed(0, m->ed, msg.p, r.n, sig)) e = fail(M_MLS, "Commit-Signatur ungueltig");
        else if (!mein.p) w_int(o, 3, 4); /* we were removed */
        else if (nx.id = dup(id), nx.ep = ep + 1, kontext(&ctx, 'C', id, nx.ep), !unseal(cur.priv, ctx.p, ctx.n, mein, &pt) || pt.n != 32)
            e = fail(M_MLS, "Commit laesst sich nicht oeffnen");
        else if (memcpy(nx.sec, pt.p, 32), memcpy(nx.priv, cur.priv, 32), !(e = g_schreibe(s, &nx))) w_int(o, 2, 4), w_int(o, nx.ep, 8);
        free(ctx.p);
    } else {
        e = fail(M_UNG, "Unbekannte Nachrichtenart");
    }
raus:
    g_free(&cur), g_free(&alt), g_free(&nx), free(pt.p);
    return e;
}

/* ---- exported ABI ---- */
static S *beg(uint64_t h) { return ek = 0, (S *)(uintptr_t)h; }
static RustBuffer ende(S *s, ST *st, W *o, int flat) {
    if (s) s_unref(s);
    if (status(st, flat)) return free(o->p), (RustBuffer){0};
    return rb_w(o);
}

RustBuffer ffi_garvadex_mls_rustbuffer_alloc(uint64_t size, ST *st) {
    uint8_t *p = calloc(size ? size : 1, 1);
    if (!p) ek = 0, fail(PANIK, "Speicher erschoepft"), status(st, 1);
    return (RustBuffer){size, p ? size : 0, p};
}
void ffi_garvadex_mls_rustbuffer_free(RustBuffer b, ST *st) { (void)st, free(b.data); }
uint32_t ffi_garvadex_mls_uniffi_contract_version(void) { return 30; }
void GX_FN(init_callback_vtable_mlsspeicher)(const VTableMlsSpeicher *vt) { g_vt = *vt; }

uint64_t GX_FN(clone_mlssitzung)(uint64_t h, ST *st) {
    (void)st, __atomic_add_fetch(&((S *)(uintptr_t)h)->ref, 1, __ATOMIC_RELAXED);
    return h;
}
void GX_FN(free_mlssitzung)(uint64_t h, ST *st) { (void)st, s_unref((S *)(uintptr_t)h); }

uint64_t GX_FN(constructor_mlssitzung_neu)(RustBuffer kennung, RustBuffer sk, RustBuffer pk, uint64_t sp, ST *st) {
    ek = 0;
    B a = arg(sk), b = arg(pk);
    uint8_t p[32];
    char k[33];
    S *s = NULL;
    if (ek) {
    } else if (!g_vt.gruppenstand) fail(PANIK, "MlsSpeicher-Callbacks nicht registriert");
    else if (a.n != 32 || b.n != 32 || !pub_of(EVP_PKEY_ED25519, a.p, p) || memcmp(p, b.p, 32)) fail(PANIK, "Schluesselpaar ungueltig");
    else if (kennung_von(b.p, 32, k), kennung.len != 32 || memcmp(kennung.data, k, 32)) fail(PANIK, "Kennung passt nicht zum Schluessel");
    else s = s_neu(k, a.p, b.p, sp, &g_vt);
    OPENSSL_cleanse(a.p, a.n), free(a.p), free(b.p), free(kennung.data);
    if (status(st, 1) && g_vt.free) g_vt.free(sp);
    return (uint64_t)(uintptr_t)s;
}

void GX_FN(method_mlssitzung_aufnahme_uebernehmen)(uint64_t h, RustBuffer zustand, ST *st) {
    S *s = beg(h);
    B z = arg(zustand);
    W o = {0};
    if (!ek) i_uebernehmen(s, z);
    free(z.p), free(ende(s, st, &o, 0).data);
}
/* ABI side of i_commit; the list arguments are read as they come (seq, or one top-level bytes). */
static RustBuffer commit_abi(uint64_t h, RustBuffer gruppe, int mode, RustBuffer *kps, RustBuffer *weg, RustBuffer *msgs, ST *st) {
    S *s = beg(h);
    B g = arg(gruppe);
    R k = kps ? rd(*kps) : (R){0}, w = weg ? rd(*weg) : (R){0}, m = msgs ? rd(*msgs) : (R){0};
    W o = {0};
    if (!ek) i_commit(s, g, mode, kps ? &k : NULL, weg ? &w : NULL, msgs ? &m : NULL, &o);
    free(g.p), free(kps ? kps->data : NULL), free(weg ? weg->data : NULL), free(msgs ? msgs->data : NULL);
    return ende(s, st, &o, 0);
}
RustBuffer GX_FN(method_mlssitzung_aufnahme_vorbereiten)(uint64_t h, RustBuffer gruppe, RustBuffer kps, RustBuffer initialdaten, ST *st) {
    return commit_abi(h, gruppe, 1, &kps, NULL, &initialdaten, st);
}
RustBuffer GX_FN(method_mlssitzung_aufnahme_vorbereiten_mehrfach)(uint64_t h, RustBuffer gruppe, RustBuffer kps, RustBuffer nachrichten, ST *st) {
    return commit_abi(h, gruppe, 2, &kps, NULL, &nachrichten, st);
}
RustBuffer GX_FN(method_mlssitzung_entfernen_vorbereiten)(uint64_t h, RustBuffer gruppe, RustBuffer kennungen, ST *st) {
    return commit_abi(h, gruppe, 3, NULL, &kennungen, NULL, st);
}
RustBuffer GX_FN(method_mlssitzung_mitglied_aufnehmen)(uint64_t h, RustBuffer gruppe, RustBuffer kp, ST *st) {
    return commit_abi(h, gruppe, 0, &kp, NULL, NULL, st);
}
/* Small queries on the current group state: what 0 epoche, 1 mitgliederzahl, 2 mitglieder_kennungen (*out), 3 besteht. */
static uint64_t abfrage(uint64_t h, RustBuffer gruppe, int what, RustBuffer *out, ST *st) {
    S *s = beg(h);
    B id = arg(gruppe);
    G g = {0};
    W o = {0};
    int k = ek ? -1 : g_lies(s, id, 0, 0, &g);
    uint64_t v = what == 0 ? g.ep : what == 1 ? g.n : (uint64_t)(k == 1);
    if (!k && what < 3) fail(M_UNG, "Gruppe unbekannt");
    w_int(&o, g.n, 4);
    for (uint32_t i = 0; i < g.n; i++) w_str(&o, g.m[i].k);
    free(id.p), g_free(&g);
    RustBuffer r = ende(s, st, &o, 0);
    v = r.data ? v : 0;
    if (out) *out = r;
    else free(r.data);
    return v;
}
uint64_t GX_FN(method_mlssitzung_epoche)(uint64_t h, RustBuffer gruppe, ST *st) { return abfrage(h, gruppe, 0, NULL, st); }
uint32_t GX_FN(method_mlssitzung_mitgliederzahl)(uint64_t h, RustBuffer gruppe, ST *st) { return (uint32_t)abfrage(h, gruppe, 1, NULL, st); }
int8_t GX_FN(method_mlssitzung_gruppe_besteht)(uint64_t h, RustBuffer gruppe, ST *st) { return (int8_t)abfrage(h, gruppe, 3, NULL, st); }
RustBuffer GX_FN(method_mlssitzung_mitglieder_kennungen)(uint64_t h, RustBuffer gruppe, ST *st) {
    RustBuffer r;
    abfrage(h, gruppe, 2, &r, st);
    return r;
}
void GX_FN(method_mlssitzung_gruppe_anlegen)(uint64_t h, RustBuffer gruppe, ST *st) {
    S *s = beg(h);
    B g = arg(gruppe);
    W o = {0};
    if (!ek) i_anlegen(s, g);
    free(g.p), free(ende(s, st, &o, 0).data);
}
RustBuffer GX_FN(method_mlssitzung_gruppe_beitreten)(uint64_t h, RustBuffer welcome, ST *st) {
    S *s = beg(h);
    B w = arg(welcome);
    W o = {0};
    if (!ek) i_beitreten(s, w, &o);
    free(w.p);
    return ende(s, st, &o, 0);
}
RustBuffer GX_FN(method_mlssitzung_keypackages_erzeugen)(uint64_t h, uint32_t anzahl, ST *st) {
    S *s = beg(h);
    W o = {0};
    i_keypackages(s, anzahl, &o);
    return ende(s, st, &o, 0);
}
RustBuffer GX_FN(method_mlssitzung_verarbeiten)(uint64_t h, RustBuffer gruppe, RustBuffer chiffrat, ST *st) {
    S *s = beg(h);
    B g = arg(gruppe), c = arg(chiffrat);
    W o = {0};
    if (!ek) i_verarbeiten(s, g, c, &o);
    free(g.p), free(c.p);
    return ende(s, st, &o, 0);
}
RustBuffer GX_FN(method_mlssitzung_verschluesseln)(uint64_t h, RustBuffer gruppe, RustBuffer inhalt, ST *st) {
    S *s = beg(h);
    B g = arg(gruppe), p = arg(inhalt);
    W o = {0}, m = {0};
    G grp = {0};
    if (!ek && !g_muss(s, g, &grp) && !i_verschluesseln(s, &grp, p, &m)) w_bytes(&o, m.p, m.n);
    g_free(&grp), free(g.p), free(p.p), free(m.p);
    return ende(s, st, &o, 0);
}
RustBuffer GX_FN(method_mlssitzung_siegel_oeffnen)(uint64_t h, RustBuffer kp, RustBuffer kontext_, RustBuffer siegel, ST *st) {
    S *s = beg(h);
    B k = arg(kp), c = arg(kontext_), sg = arg(siegel), priv = {0}, pt = {0};
    KP p;
    W o = {0};
    int f = ek ? -1 : kp_lies(k, &p) ? -1 : sp_get(s, 2, (B){p.id, 16}, 0, &priv);
    if (!f) fail(M_UNG, "KeyPackage-Geheimnis unbekannt");
    else if (f == 1 && (priv.n != 32 || !unseal(priv.p, c.p, c.n, sg, &pt))) fail(M_MLS, "Siegel laesst sich nicht oeffnen");
    else if (f == 1) w_bytes(&o, pt.p, pt.n);
    free(k.p), free(c.p), free(sg.p), free(priv.p), free(pt.p);
    return ende(s, st, &o, 0);
}

/* The Rust-side MlsSpeicher object is not offered: the app always passes its own store. */
static int nicht(ST *st, int flat) { return ek = 0, fail(M_SPEICHER, "Rust-seitiger MlsSpeicher wird nicht angeboten"), status(st, flat); }
uint64_t GX_FN(clone_mlsspeicher)(uint64_t h, ST *st) { return nicht(st, 1), h; }
void GX_FN(free_mlsspeicher)(uint64_t h, ST *st) { (void)h, (void)st; }
RustBuffer GX_FN(method_mlsspeicher_gruppenstand)(uint64_t h, RustBuffer g, ST *st) { return (void)h, free(g.data), nicht(st, 0), (RustBuffer){0}; }
RustBuffer GX_FN(method_mlsspeicher_epoche)(uint64_t h, RustBuffer g, uint64_t e, ST *st) { return (void)h, (void)e, free(g.data), nicht(st, 0), (RustBuffer){0}; }
RustBuffer GX_FN(method_mlsspeicher_hoechste_epoche)(uint64_t h, RustBuffer g, ST *st) { return (void)h, free(g.data), nicht(st, 0), (RustBuffer){0}; }
void GX_FN(method_mlsspeicher_schreibe)(uint64_t h, RustBuffer g, RustBuffer s, RustBuffer n, RustBuffer a, ST *st) {
    (void)h, free(g.data), free(s.data), free(n.data), free(a.data), nicht(st, 0);
}
RustBuffer GX_FN(method_mlsspeicher_keypackage_lesen)(uint64_t h, RustBuffer id, ST *st) { return (void)h, free(id.data), nicht(st, 0), (RustBuffer){0}; }
void GX_FN(method_mlsspeicher_keypackage_schreiben)(uint64_t h, RustBuffer id, RustBuffer d, ST *st) { (void)h, free(id.data), free(d.data), nicht(st, 0); }
void GX_FN(method_mlsspeicher_keypackage_loeschen)(uint64_t h, RustBuffer id, ST *st) { (void)h, free(id.data), nicht(st, 0); }

RustBuffer GX_FN(func_garvadex_geheimnis_erzeugen)(ST *st) {
    uint8_t g[15];
    W o = {0};
    ek = 0;
    if (RAND_bytes(g, 15) == 1) w_bytes(&o, g, 15);
    else fail(M_MLS, "Zufall fehlgeschlagen");
    return ende(NULL, st, &o, 0);
}
/* Kennungsschluessel {s kennung; b geheimerSchluessel; b oeffentlicherSchluessel}. */
RustBuffer GX_FN(func_garvadex_kennung_aus_geheimnis)(RustBuffer geheimnis, ST *st) {
    ek = 0;
    B g = arg(geheimnis);
    uint8_t sk[32], pk[32];
    char k[33];
    W o = {0};
    if (!ek && !ident(g.p, g.n, sk, pk, k)) fail(M_MLS, "Schluesselableitung fehlgeschlagen");
    else if (!ek) w_str(&o, k), w_bytes(&o, sk, 32), w_bytes(&o, pk, 32);
    OPENSSL_cleanse(sk, 32), free(g.p);
    return ende(NULL, st, &o, 0);
}
RustBuffer GX_FN(func_garvadex_kennung_aus_schluessel)(RustBuffer pk, ST *st) {
    ek = 0;
    B p = arg(pk);
    char k[33];
    W o = {0};
    kennung_von(p.p, p.n, k), w_put(&o, k, 32), free(p.p);
    return ende(NULL, st, &o, 1);
}
int8_t GX_FN(func_garvadex_pruefe_signatur)(RustBuffer pk, RustBuffer daten, RustBuffer sig, ST *st) {
    ek = 0;
    B p = arg(pk), d = arg(daten), s = arg(sig);
    int8_t ok = !ek && p.n == 32 && s.n == 64 && ed(0, p.p, d.p, d.n, s.p);
    free(p.p), free(d.p), free(s.p), ek = 0, (void)st;
    return ok;
}
RustBuffer GX_FN(func_garvadex_signieren)(RustBuffer sk, RustBuffer daten, ST *st) {
    ek = 0;
    B k = arg(sk), d = arg(daten);
    uint8_t sig[64] = {0};
    W o = {0};
    if (!ek && (k.n != 32 || !ed(1, k.p, d.p, d.n, sig))) fail(M_UNG, "Geheimer Schluessel ungueltig");
    else if (!ek) w_bytes(&o, sig, 64);
    OPENSSL_cleanse(k.p, k.n), free(k.p), free(d.p);
    return ende(NULL, st, &o, 0);
}
RustBuffer GX_FN(func_garvadex_siegel_schliessen)(RustBuffer kp, RustBuffer kontext_, RustBuffer inhalt, ST *st) {
    ek = 0;
    B k = arg(kp), c = arg(kontext_), p = arg(inhalt);
    KP q;
    W o = {0};
    if (!ek && !kp_lies(k, &q) && !seal(q.x, c.p, c.n, p.p, p.n, &o)) fail(M_MLS, "Versiegeln fehlgeschlagen");
    free(k.p), free(c.p), free(p.p);
    return ende(NULL, st, &o, 0);
}
RustBuffer GX_FN(func_garvadex_mls_version)(ST *st) {
    W o = {0};
    ek = 0, w_put(&o, VERSION, strlen(VERSION));
    return ende(NULL, st, &o, 1);
}
/* Own round trip over two in-memory stores: create a group, add the second member, send both ways. */
int8_t GX_FN(func_garvadex_mls_self_test)(ST *st) {
    MemSpeicher ma = {0}, mb = {0};
    uint8_t ska[32], pka[32], skb[32], pkb[32];
    char ka[33], kb[33];
    B id = {(uint8_t *)"selbsttest", 10}, text = {(uint8_t *)"hallo", 5};
    W kp = {0}, auf = {0}, bei = {0}, m1 = {0}, m2 = {0}, e1 = {0}, e2 = {0}, soll = {0};
    G ga = {0}, gb = {0};
    ek = 0;
    if (!ident((uint8_t *)"a", 1, ska, pka, ka) || !ident((uint8_t *)"b", 1, skb, pkb, kb)) return 0;
    S *a = s_neu(ka, ska, pka, (uintptr_t)&ma, &mem_vt), *b = s_neu(kb, skb, pkb, (uintptr_t)&mb, &mem_vt);
    R rk = {0}, ra = {0};
    int ok = !i_keypackages(b, 1, &kp) && !i_anlegen(a, id) && (rk = (R){kp.p, kp.n, 4, 0}, 1) &&
             !i_commit(a, id, 0, &rk, NULL, NULL, &auf) && (ra = (R){auf.p, auf.n, 0, 0}, r_bytes(&ra), 1) &&
             !i_beitreten(b, r_bytes(&ra), &bei) && !g_muss(a, id, &ga) && !g_muss(b, id, &gb) &&
             !i_verschluesseln(a, &ga, text, &m1) && !i_verschluesseln(b, &gb, text, &m2) &&
             !i_verarbeiten(b, id, (B){m1.p, m1.n}, &e1) && !i_verarbeiten(a, id, (B){m2.p, m2.n}, &e2);
    w_int(&soll, 1, 4), w_str(&soll, ka), w_bytes(&soll, text.p, text.n);
    ok = ok && e1.n == soll.n && !memcmp(e1.p, soll.p, soll.n);
    soll.n = 0, w_int(&soll, 1, 4), w_str(&soll, kb), w_bytes(&soll, text.p, text.n);
    ok = ok && e2.n == soll.n && !memcmp(e2.p, soll.p, soll.n);
    s_unref(a), s_unref(b), g_free(&ga), g_free(&gb), mem_leeren(&ma), mem_leeren(&mb);
    W *all[] = {&kp, &auf, &bei, &m1, &m2, &e1, &e2, &soll};
    for (int i = 0; i < 8; i++) free(all[i]->p);
    ek = 0, (void)st;
    return ok;
}

#define CK(n, v) uint32_t uniffi_garvadex_mls_checksum_##n(void) { return v; }
CK(func_garvadex_mls_self_test, 15142) CK(func_garvadex_mls_version, 8348)
CK(func_garvadex_geheimnis_erzeugen, 3656) CK(func_garvadex_kennung_aus_geheimnis, 43755)
CK(func_garvadex_kennung_aus_schluessel, 24462) CK(func_garvadex_pruefe_signatur, 36682)
CK(func_garvadex_signieren, 41591) CK(func_garvadex_siegel_schliessen, 47930)
CK(method_mlssitzung_aufnahme_uebernehmen, 37162) CK(method_mlssitzung_aufnahme_vorbereiten, 45347)
CK(method_mlssitzung_aufnahme_vorbereiten_mehrfach, 33276) CK(method_mlssitzung_entfernen_vorbereiten, 28224)
CK(method_mlssitzung_epoche, 26988) CK(method_mlssitzung_gruppe_anlegen, 55105)
CK(method_mlssitzung_gruppe_beitreten, 50575) CK(method_mlssitzung_gruppe_besteht, 4703)
CK(method_mlssitzung_keypackages_erzeugen, 11424) CK(method_mlssitzung_mitglied_aufnehmen, 10401)
CK(method_mlssitzung_mitglieder_kennungen, 23470) CK(method_mlssitzung_mitgliederzahl, 30204)
CK(method_mlssitzung_verarbeiten, 53265) CK(method_mlssitzung_verschluesseln, 7102)
CK(method_mlssitzung_siegel_oeffnen, 58477) CK(method_mlsspeicher_gruppenstand, 38228)
CK(method_mlsspeicher_epoche, 36807) CK(method_mlsspeicher_hoechste_epoche, 58678)
CK(method_mlsspeicher_schreibe, 63082) CK(method_mlsspeicher_keypackage_lesen, 21580)
CK(method_mlsspeicher_keypackage_schreiben, 11622) CK(method_mlsspeicher_keypackage_loeschen, 3091)
CK(constructor_mlssitzung_neu, 10544)
