/*
 * Stand-in for the audio fingerprint library that the SDK loads as "afp"
 * (System.loadLibrary("afp")). It is not the original library: it is a plain implementation
 * written from what the Java callers need (FeatureExtractor, AudioDB, AudioDB.OwnedEntry,
 * AudioDB.ReaderIterator).
 *
 * Features: one 16-byte (128-bit) feature per hop of rate/16 samples. Each hop, the last 8 hops
 * of audio are Hann-windowed and transformed; 129 bands log-spaced over 300-2000 Hz take their
 * energy through a Gaussian weight on the log-frequency axis. Bit b is the sign of the change,
 * over two hops, of the difference between bands b and b+1. The first 9 hops after a reset give
 * no feature, so 61 hops give 52 features.
 *
 * Matching: the query slides over every feature offset of each entry; score is
 * -100 * differing bits / query bits (0 = identical, about -50 = unrelated).
 *
 * Pack stream (dump/load): "AFP1", then records {op u8, type i32, nameLen i32 (-1 = none), name,
 * len i32, len bytes}, then the footer "END!" unless the dump was asked to skip it. A header may
 * appear again between records, so dumps written without a footer can be concatenated. Integers
 * are big-endian.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#ifndef M_PI
#define M_PI 3.14159265358979323846
#endif

#define NBANDS 129
#define FEATURE_BYTES 16
#define WARMUP_HOPS 9
#define WINDOW_HOPS 8
#define LAG_HOPS 2
#define SIGMA_OCT 0.04
#define F_LOW 300.0
#define F_HIGH 2000.0

#define ERR_NONE 0
#define ERR_ABORTED 1
#define ERR_INVALID 2
#define ERR_NO_MEMORY 3
#define ERR_TEST_FAILED 4

/* ---------------------------------------------------------------- feature extractor */

typedef struct {
    int rate, hop, win, n, hops;
    float *hist, *window, *re, *im, *cosT, *sinT;
    int k0[NBANDS], k1[NBANDS];
    float *weight[NBANDS];
    double energy[LAG_HOPS + 1][NBANDS];
} extractor_t;

static void extractor_free(extractor_t *s)
{
    int b;
    if (!s) return;
    free(s->hist); free(s->window); free(s->re); free(s->im); free(s->cosT); free(s->sinT);
    for (b = 0; b < NBANDS; b++) free(s->weight[b]);
    free(s);
}

static extractor_t *extractor_new(int rate)
{
    extractor_t *s;
    int i, b, n;

    if (rate < 16) return NULL;
    s = calloc(1, sizeof *s);
    if (!s) return NULL;
    s->rate = rate;
    s->hop = rate / 16;
    s->win = WINDOW_HOPS * s->hop;
    for (n = 2; n < s->win; n <<= 1);
    s->n = n;
    s->hist = calloc(s->win, sizeof(float));
    s->window = malloc(s->win * sizeof(float));
    s->re = malloc(n * sizeof(float));
    s->im = malloc(n * sizeof(float));
    s->cosT = malloc(n / 2 * sizeof(float));
    s->sinT = malloc(n / 2 * sizeof(float));
    if (!s->hist || !s->window || !s->re || !s->im || !s->cosT || !s->sinT) goto fail;
    for (i = 0; i < s->win; i++) s->window[i] = (float)(0.5 - 0.5 * cos(2 * M_PI * (i + 0.5) / s->win));
    for (i = 0; i < n / 2; i++) {
        s->cosT[i] = (float)cos(2 * M_PI * i / n);
        s->sinT[i] = (float)-sin(2 * M_PI * i / n);
    }
    for (b = 0; b < NBANDS; b++) {
        double c = log2(F_LOW) + (b + 0.5) / NBANDS * log2(F_HIGH / F_LOW);
        int k0 = (int)ceil(pow(2, c - 3 * SIGMA_OCT) * n / rate);
        int k1 = (int)floor(pow(2, c + 3 * SIGMA_OCT) * n / rate);
        if (k0 < 1) k0 = 1;
        if (k1 > n / 2) k1 = n / 2;
        if (k1 < k0) k1 = k0 - 1;
        s->k0[b] = k0;
        s->k1[b] = k1;
        s->weight[b] = malloc((k1 - k0 + 2) * sizeof(float));
        if (!s->weight[b]) goto fail;
        for (i = k0; i <= k1; i++) {
            double x = (log2((double)i * rate / n) - c) / SIGMA_OCT;
            s->weight[b][i - k0] = (float)exp(-0.5 * x * x);
        }
    }
    return s;
fail:
    extractor_free(s);
    return NULL;
}

static void extractor_reset(extractor_t *s)
{
    s->hops = 0;
    memset(s->hist, 0, s->win * sizeof(float));
    memset(s->energy, 0, sizeof s->energy);
}

/* In-place radix-2 FFT of re/im (length n). */
static void fft(extractor_t *s)
{
    int n = s->n, i, j, len, k;
    for (i = 1, j = 0; i < n; i++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1) j ^= bit;
        j |= bit;
        if (i < j) {
            float t = s->re[i]; s->re[i] = s->re[j]; s->re[j] = t;
            t = s->im[i]; s->im[i] = s->im[j]; s->im[j] = t;
        }
    }
    for (len = 2; len <= n; len <<= 1) {
        int half = len / 2, step = n / len;
        for (i = 0; i < n; i += len) {
            for (k = 0; k < half; k++) {
                float wr = s->cosT[k * step], wi = s->sinT[k * step];
                int a = i + k, b = a + half;
                float xr = s->re[b] * wr - s->im[b] * wi;
                float xi = s->re[b] * wi + s->im[b] * wr;
                s->re[b] = s->re[a] - xr; s->im[b] = s->im[a] - xi;
                s->re[a] += xr; s->im[a] += xi;
            }
        }
    }
}

/* Takes one hop of samples; returns 0 with a feature in out, or -1 while warming up. */
static int extractor_feed(extractor_t *s, const float *x, unsigned char *out)
{
    int i, b, n = s->n, w = s->win, h = s->hop;

    memmove(s->hist, s->hist + h, (w - h) * sizeof(float));
    memcpy(s->hist + w - h, x, h * sizeof(float));
    for (i = 0; i < n; i++) {
        s->re[i] = i < w ? s->hist[i] * s->window[i] : 0.0f;
        s->im[i] = 0.0f;
    }
    fft(s);
    for (i = 0; i <= n / 2; i++) s->re[i] = s->re[i] * s->re[i] + s->im[i] * s->im[i];
    memmove(s->energy[1], s->energy[0], LAG_HOPS * sizeof s->energy[0]);
    for (b = 0; b < NBANDS; b++) {
        double e = 0;
        for (i = s->k0[b]; i <= s->k1[b]; i++) e += s->re[i] * s->weight[b][i - s->k0[b]];
        s->energy[0][b] = e;
    }
    if (++s->hops <= WARMUP_HOPS) return -1;
    memset(out, 0, FEATURE_BYTES);
    for (b = 0; b < NBANDS - 1; b++) {
        double d = (s->energy[0][b] - s->energy[0][b + 1]) - (s->energy[LAG_HOPS][b] - s->energy[LAG_HOPS][b + 1]);
        if (d > 0) out[b >> 3] |= (unsigned char)(0x80 >> (b & 7));
    }
    return 0;
}

static extractor_t *extractor_of(JNIEnv *env, jobject state)
{
    return state ? (extractor_t *)(*env)->GetDirectBufferAddress(env, state) : NULL;
}

JNIEXPORT jobject JNICALL Java_com_torvemex_afplib_FeatureExtractor_initNative(JNIEnv *env, jobject thiz, jint rate)
{
    extractor_t *s = extractor_new(rate);
    jobject buf;
    (void)thiz;
    if (!s) return NULL;
    buf = (*env)->NewDirectByteBuffer(env, s, sizeof *s);
    if (!buf) extractor_free(s);
    return buf;
}

JNIEXPORT void JNICALL Java_com_torvemex_afplib_FeatureExtractor_deinitNative(JNIEnv *env, jobject thiz, jobject state)
{
    (void)thiz;
    extractor_free(extractor_of(env, state));
}

JNIEXPORT void JNICALL Java_com_torvemex_afplib_FeatureExtractor_removeAllHopsNative(JNIEnv *env, jobject thiz, jobject state)
{
    extractor_t *s = extractor_of(env, state);
    (void)thiz;
    if (s) extractor_reset(s);
}

/* Runs one hop held in a float array of hop samples (shorter input is padded with zeros). */
static jint feed_samples(JNIEnv *env, extractor_t *s, float *x, jbyteArray out)
{
    unsigned char feature[FEATURE_BYTES];
    int ret;
    if (!out || (*env)->GetArrayLength(env, out) < FEATURE_BYTES) return -2;
    ret = extractor_feed(s, x, feature);
    if (ret >= 0) (*env)->SetByteArrayRegion(env, out, 0, FEATURE_BYTES, (const jbyte *)feature);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_torvemex_afplib_FeatureExtractor_feedAndExtractNative__Ljava_nio_ByteBuffer_2_3B_3B(
    JNIEnv *env, jobject thiz, jobject state, jbyteArray pcm, jbyteArray out)
{
    extractor_t *s = extractor_of(env, state);
    jbyte *p;
    float *x;
    jint i, n, ret;
    (void)thiz;
    if (!s || !pcm) return -2;
    x = calloc(s->hop, sizeof(float));
    if (!x) return -3;
    n = (*env)->GetArrayLength(env, pcm) / 2;
    if (n > s->hop) n = s->hop;
    p = (*env)->GetByteArrayElements(env, pcm, NULL);
    if (!p) { free(x); return -3; }
    for (i = 0; i < n; i++) x[i] = (float)(int16_t)(((unsigned char)p[2 * i] << 8) | (unsigned char)p[2 * i + 1]);
    (*env)->ReleaseByteArrayElements(env, pcm, p, JNI_ABORT);
    ret = feed_samples(env, s, x, out);
    free(x);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_torvemex_afplib_FeatureExtractor_feedAndExtractNative__Ljava_nio_ByteBuffer_2_3F_3B(
    JNIEnv *env, jobject thiz, jobject state, jfloatArray buf, jbyteArray out)
{
    extractor_t *s = extractor_of(env, state);
    float *x;
    jint n, ret;
    (void)thiz;
    if (!s || !buf) return -2;
    x = calloc(s->hop, sizeof(float));
    if (!x) return -3;
    n = (*env)->GetArrayLength(env, buf);
    if (n > s->hop) n = s->hop;
    (*env)->GetFloatArrayRegion(env, buf, 0, n, x);
    ret = feed_samples(env, s, x, out);
    free(x);
    return ret;
}

/*
 * Mixes channels and each block of rate/extractorRate frames into one big-endian 16-bit sample.
 * 16-bit input is big-endian (Java swapped it on little-endian hosts). 8-bit input is unsigned;
 * Java swapped its bytes pairwise too on little-endian hosts, which is undone here.
 */
JNIEXPORT jbyteArray JNICALL Java_com_torvemex_afplib_FeatureExtractor_prepareAudioParamsNative(
    JNIEnv *env, jobject thiz, jobject state, jbyteArray pcm, jint rate, jint channels, jint sampleBytes)
{
    extractor_t *s = extractor_of(env, state);
    const uint16_t one = 1;
    int swapped = *(const unsigned char *)&one == 1;
    jint len, factor, frames, outFrames, i, j, c;
    jbyte *p;
    unsigned char *o;
    jbyteArray ret;
    (void)thiz;

    if (!s || !pcm || rate <= 0 || (channels != 1 && channels != 2) || (sampleBytes != 1 && sampleBytes != 2)) return NULL;
    factor = rate / s->rate;
    if (factor < 1 || rate % s->rate) return NULL;
    len = (*env)->GetArrayLength(env, pcm);
    frames = len / (channels * sampleBytes);
    outFrames = frames / factor;
    o = malloc(outFrames > 0 ? outFrames * 2 : 1);
    if (!o) return NULL;
    p = (*env)->GetByteArrayElements(env, pcm, NULL);
    if (!p) { free(o); return NULL; }
    for (i = 0; i < outFrames; i++) {
        long sum = 0, v;
        for (j = 0; j < factor; j++) {
            for (c = 0; c < channels; c++) {
                jint at = (i * factor + j) * channels + c;
                if (sampleBytes == 2) {
                    sum += (int16_t)(((unsigned char)p[2 * at] << 8) | (unsigned char)p[2 * at + 1]);
                } else {
                    jint k = swapped && (at ^ 1) < len ? at ^ 1 : at;
                    sum += ((int)(unsigned char)p[k] - 128) * 256;
                }
            }
        }
        v = sum / (factor * channels);
        o[2 * i] = (unsigned char)((v >> 8) & 0xff);
        o[2 * i + 1] = (unsigned char)(v & 0xff);
    }
    (*env)->ReleaseByteArrayElements(env, pcm, p, JNI_ABORT);
    ret = (*env)->NewByteArray(env, outFrames * 2);
    if (ret) (*env)->SetByteArrayRegion(env, ret, 0, outFrames * 2, (const jbyte *)o);
    free(o);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_torvemex_afplib_FeatureExtractor_getLevelCount(JNIEnv *env, jobject thiz)
{
    (void)env; (void)thiz;
    return 2;
}

JNIEXPORT jint JNICALL Java_com_torvemex_afplib_FeatureExtractor_getHopSize(JNIEnv *env, jobject thiz)
{
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mSampleRate", "I");
    if (!f) {
        (*env)->ExceptionClear(env);
        return 1000;
    }
    return (*env)->GetIntField(env, thiz, f) / 16;
}

/* ---------------------------------------------------------------- entries and database */

typedef struct {
    unsigned char *name; /* UTF-8, NULL when the entry has no name */
    int nameLen;
    int type;
    long len;            /* length reported to Java, in bytes of fingerprint */
    unsigned char *buf;  /* fingerprint bytes held (nbuf of them) */
    long nbuf;
} entry_t;

typedef struct {
    entry_t **e;
    int n, cap;
} db_t;

static void entry_free(entry_t *e)
{
    if (!e) return;
    free(e->name);
    free(e->buf);
    free(e);
}

static entry_t *entry_new(const unsigned char *name, int nameLen, int type, const unsigned char *buf, long len, long nbuf)
{
    entry_t *e = calloc(1, sizeof *e);
    if (!e) return NULL;
    e->nameLen = name ? nameLen : -1;
    e->type = type;
    e->len = len;
    e->nbuf = nbuf;
    if (name) {
        e->name = malloc(nameLen + 1);
        if (!e->name) goto fail;
        memcpy(e->name, name, nameLen);
        e->name[nameLen] = 0;
    }
    if (nbuf > 0) {
        e->buf = malloc(nbuf);
        if (!e->buf) goto fail;
        if (buf) memcpy(e->buf, buf, nbuf);
    }
    return e;
fail:
    entry_free(e);
    return NULL;
}

static int same_name(const entry_t *e, const unsigned char *name, int nameLen)
{
    if (!e->name || !name) return !e->name && !name;
    return e->nameLen == nameLen && memcmp(e->name, name, nameLen) == 0;
}

static int db_find(const db_t *db, const unsigned char *name, int nameLen)
{
    int i;
    for (i = 0; i < db->n; i++) if (same_name(db->e[i], name, nameLen)) return i;
    return -1;
}

static int db_append(db_t *db, entry_t *e)
{
    if (db->n == db->cap) {
        int cap = db->cap ? db->cap * 2 : 16;
        entry_t **ne = realloc(db->e, cap * sizeof *ne);
        if (!ne) return 0;
        db->e = ne;
        db->cap = cap;
    }
    db->e[db->n++] = e;
    return 1;
}

static void db_remove_at(db_t *db, int i)
{
    entry_free(db->e[i]);
    memmove(db->e + i, db->e + i + 1, (db->n - i - 1) * sizeof *db->e);
    db->n--;
}

/* Puts e in place of the entry called name; fails when there is none or e's name is another's. */
static int db_replace(db_t *db, const unsigned char *name, int nameLen, entry_t *e)
{
    int i = db_find(db, name, nameLen), j = db_find(db, e->name, e->nameLen);
    if (i < 0 || (j >= 0 && j != i)) return 0;
    entry_free(db->e[i]);
    db->e[i] = e;
    return 1;
}

static db_t *db_of(JNIEnv *env, jobject state)
{
    return state ? (db_t *)(*env)->GetDirectBufferAddress(env, state) : NULL;
}

static entry_t *entry_of(jlong ptr)
{
    return (entry_t *)(intptr_t)ptr;
}

/* UTF-8 bytes of a Java string (malloc'd, NUL-terminated); NULL for a null string or failure. */
static unsigned char *utf8_of(JNIEnv *env, jstring str, int *len)
{
    jclass cls;
    jmethodID getBytes;
    jstring charset;
    jbyteArray bytes;
    unsigned char *out;

    *len = -1;
    if (!str) return NULL;
    cls = (*env)->GetObjectClass(env, str);
    getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    charset = (*env)->NewStringUTF(env, "UTF-8");
    if (!getBytes || !charset) return NULL;
    bytes = (jbyteArray)(*env)->CallObjectMethod(env, str, getBytes, charset);
    if ((*env)->ExceptionCheck(env) || !bytes) return NULL;
    *len = (*env)->GetArrayLength(env, bytes);
    out = malloc(*len + 1);
    if (out) {
        (*env)->GetByteArrayRegion(env, bytes, 0, *len, (jbyte *)out);
        out[*len] = 0;
    }
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, charset);
    return out;
}

JNIEXPORT jlong JNICALL Java_com_torvemex_afplib_AudioDB_00024OwnedEntry_newNative(
    JNIEnv *env, jobject thiz, jstring name, jint type, jbyteArray buffer)
{
    int nameLen;
    unsigned char *n = utf8_of(env, name, &nameLen);
    jint len = buffer ? (*env)->GetArrayLength(env, buffer) : 0;
    entry_t *e;
    (void)thiz;
    if (name && !n) return 0;
    e = entry_new(n, nameLen, type, NULL, len, len);
    free(n);
    if (e && len > 0) (*env)->GetByteArrayRegion(env, buffer, 0, len, (jbyte *)e->buf);
    return (jlong)(intptr_t)e;
}

JNIEXPORT void JNICALL Java_com_torvemex_afplib_AudioDB_00024OwnedEntry_deleteNative(
    JNIEnv *env, jobject thiz, jlong ptr, jboolean shouldFree)
{
    (void)env; (void)thiz;
    if (shouldFree) entry_free(entry_of(ptr));
}

JNIEXPORT jlong JNICALL Java_com_torvemex_afplib_AudioDB_00024OwnedEntry_getLengthNative(JNIEnv *env, jobject thiz, jlong ptr)
{
    (void)env; (void)thiz;
    return ptr ? entry_of(ptr)->len : 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_torvemex_afplib_AudioDB_00024OwnedEntry_getNameNative(JNIEnv *env, jobject thiz, jlong ptr)
{
    entry_t *e = entry_of(ptr);
    jbyteArray a;
    (void)thiz;
    if (!e || !e->name) return NULL;
    a = (*env)->NewByteArray(env, e->nameLen);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, e->nameLen, (const jbyte *)e->name);
    return a;
}

JNIEXPORT jint JNICALL Java_com_torvemex_afplib_AudioDB_00024OwnedEntry_getTypeNative(JNIEnv *env, jobject thiz, jlong ptr)
{
    (void)env; (void)thiz;
    return ptr ? entry_of(ptr)->type : 0;
}

JNIEXPORT jobject JNICALL Java_com_torvemex_afplib_AudioDB_initNative(JNIEnv *env, jclass cls)
{
    db_t *db = calloc(1, sizeof *db);
    jobject buf;
    (void)cls;
    if (!db) return NULL;
    buf = (*env)->NewDirectByteBuffer(env, db, sizeof *db);
    if (!buf) free(db);
    return buf;
}

JNIEXPORT void JNICALL Java_com_torvemex_afplib_AudioDB_deinitNative(JNIEnv *env, jclass cls, jobject state)
{
    db_t *db = db_of(env, state);
    (void)cls;
    if (!db) return;
    while (db->n > 0) entry_free(db->e[--db->n]);
    free(db->e);
    free(db);
}

JNIEXPORT jboolean JNICALL Java_com_torvemex_afplib_AudioDB_addEntryNative(JNIEnv *env, jclass cls, jobject state, jlong ptr)
{
    db_t *db = db_of(env, state);
    entry_t *e = entry_of(ptr);
    (void)cls;
    if (!db || !e || db_find(db, e->name, e->nameLen) >= 0) return JNI_FALSE;
    return db_append(db, e) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_torvemex_afplib_AudioDB_removeEntryByNameNative(JNIEnv *env, jclass cls, jobject state, jstring name)
{
    db_t *db = db_of(env, state);
    int nameLen, i;
    unsigned char *n = utf8_of(env, name, &nameLen);
    (void)cls;
    i = db && (n || !name) ? db_find(db, n, nameLen) : -1;
    free(n);
    if (i < 0) return JNI_FALSE;
    db_remove_at(db, i);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_torvemex_afplib_AudioDB_replaceEntryByNameNative(
    JNIEnv *env, jclass cls, jobject state, jstring name, jlong ptr)
{
    db_t *db = db_of(env, state);
    int nameLen, ok;
    unsigned char *n = utf8_of(env, name, &nameLen);
    (void)cls;
    ok = db && ptr && (n || !name) && db_replace(db, n, nameLen, entry_of(ptr));
    free(n);
    return ok ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- matching */

typedef struct {
    int index;
    long offset; /* in features */
    double score;
} hit_t;

static int popcount64(uint64_t x)
{
    x = x - ((x >> 1) & 0x5555555555555555ULL);
    x = (x & 0x3333333333333333ULL) + ((x >> 2) & 0x3333333333333333ULL);
    x = (x + (x >> 4)) & 0x0f0f0f0f0f0f0f0fULL;
    return (int)((x * 0x0101010101010101ULL) >> 56);
}

static long distance(const unsigned char *a, const unsigned char *b, long bytes)
{
    long d = 0, i;
    uint64_t x, y;
    for (i = 0; i + 8 <= bytes; i += 8) {
        memcpy(&x, a + i, 8);
        memcpy(&y, b + i, 8);
        d += popcount64(x ^ y);
    }
    for (; i < bytes; i++) d += popcount64((uint64_t)(a[i] ^ b[i]));
    return d;
}

/* Best offset of an n-feature query in e; an entry shorter than the query is compared at offset
 * 0, its missing features counting as half their bits wrong. */
static hit_t match_entry(const entry_t *e, const unsigned char *q, long n)
{
    hit_t h = {0, 0, -100.0};
    long nf = e->nbuf / FEATURE_BYTES, best = -1, off;
    if (nf >= n) {
        for (off = 0; off + n <= nf; off++) {
            long d = distance(q, e->buf + off * FEATURE_BYTES, n * FEATURE_BYTES);
            if (best < 0 || d < best) { best = d; h.offset = off; }
        }
    } else {
        best = distance(q, e->buf, nf * FEATURE_BYTES) + (n - nf) * FEATURE_BYTES * 4;
    }
    h.score = -100.0 * best / (n * FEATURE_BYTES * 8.0);
    return h;
}

static int hit_cmp(const void *a, const void *b)
{
    const hit_t *x = a, *y = b;
    if (x->score != y->score) return x->score > y->score ? -1 : 1;
    return x->index - y->index;
}

/* Scores q against every entry, best first; returns the count (0 when nothing to match). */
static int db_match(const db_t *db, const unsigned char *q, long n, hit_t **out)
{
    hit_t *hits;
    int i;
    *out = NULL;
    if (!db || db->n == 0 || n <= 0) return 0;
    hits = malloc(db->n * sizeof *hits);
    if (!hits) return -1;
    for (i = 0; i < db->n; i++) {
        hits[i] = match_entry(db->e[i], q, n);
        hits[i].index = i;
    }
    qsort(hits, db->n, sizeof *hits, hit_cmp);
    *out = hits;
    return db->n;
}

JNIEXPORT jobjectArray JNICALL Java_com_torvemex_afplib_AudioDB_matchNative(
    JNIEnv *env, jobject thiz, jobject state, jbyteArray query, jint start, jint length, jint topK)
{
    db_t *db = db_of(env, state);
    jclass cls;
    jmethodID ctor;
    jobjectArray arr = NULL;
    hit_t *hits = NULL;
    unsigned char *q;
    jint qlen, count, i;

    if (!db || db->n == 0 || !query) return NULL;
    qlen = (*env)->GetArrayLength(env, query);
    if (start < 0) start = 0;
    if (start > qlen) start = qlen;
    if (length < 0 || length > qlen - start) length = qlen - start;
    if (length < FEATURE_BYTES) return NULL;
    q = malloc(length);
    if (!q) return NULL;
    (*env)->GetByteArrayRegion(env, query, start, length, (jbyte *)q);
    count = db_match(db, q, length / FEATURE_BYTES, &hits);
    free(q);
    if (count <= 0) return NULL;
    if (topK > 0 && count > topK) count = topK;

    cls = (*env)->FindClass(env, "com/torvemex/afplib/AudioDB$MatchResult");
    ctor = cls ? (*env)->GetMethodID(env, cls, "<init>", "(Lcom/torvemex/afplib/AudioDB;JJD)V") : NULL;
    if (ctor) arr = (*env)->NewObjectArray(env, count, cls, NULL);
    for (i = 0; arr && i < count; i++) {
        const entry_t *e = db->e[hits[i].index];
        /* The result owns a copy without the fingerprint bytes: name, type and length only. */
        entry_t *copy = entry_new(e->name, e->nameLen, e->type, NULL, e->len, 0);
        jobject r;
        if (!copy) { arr = NULL; break; }
        r = (*env)->NewObject(env, cls, ctor, thiz, (jlong)(intptr_t)copy,
                              (jlong)(hits[i].offset * FEATURE_BYTES), (jdouble)hits[i].score);
        if (!r) { entry_free(copy); arr = NULL; break; }
        (*env)->SetObjectArrayElement(env, arr, i, r);
        (*env)->DeleteLocalRef(env, r);
    }
    free(hits);
    return arr;
}

/* ---------------------------------------------------------------- reader */

typedef struct {
    db_t *db;
    int index;
} reader_t;

JNIEXPORT jobject JNICALL Java_com_torvemex_afplib_AudioDB_00024ReaderIterator_initNative(JNIEnv *env, jobject thiz, jobject state)
{
    reader_t *r = calloc(1, sizeof *r);
    jobject buf;
    (void)thiz;
    if (!r) return NULL;
    r->db = db_of(env, state);
    buf = (*env)->NewDirectByteBuffer(env, r, sizeof *r);
    if (!buf) free(r);
    return buf;
}

JNIEXPORT void JNICALL Java_com_torvemex_afplib_AudioDB_00024ReaderIterator_deinitNative(JNIEnv *env, jobject thiz, jobject reader)
{
    (void)thiz;
    if (reader) free((*env)->GetDirectBufferAddress(env, reader));
}

JNIEXPORT jlong JNICALL Java_com_torvemex_afplib_AudioDB_00024ReaderIterator_nextNative(JNIEnv *env, jobject thiz, jobject reader)
{
    reader_t *r = reader ? (reader_t *)(*env)->GetDirectBufferAddress(env, reader) : NULL;
    (void)thiz;
    if (!r || !r->db || r->index >= r->db->n) return 0;
    return (jlong)(intptr_t)r->db->e[r->index++];
}

/* ---------------------------------------------------------------- pack stream */

#define IO_CHUNK 65536
#define MAX_NAME 65536
#define MAX_RECORD (256L * 1024 * 1024)

static const unsigned char HEADER[4] = {'A', 'F', 'P', '1'};
static const unsigned char FOOTER[4] = {'E', 'N', 'D', '!'};

typedef struct {
    JNIEnv *env;
    jobject stream;
    jmethodID method;
    jbyteArray chunk;
} io_t;

static int io_open(io_t *io, JNIEnv *env, jobject stream, const char *name, const char *sig)
{
    io->env = env;
    io->stream = stream;
    io->method = stream ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stream), name, sig) : NULL;
    io->chunk = io->method ? (*env)->NewByteArray(env, IO_CHUNK) : NULL;
    if (!io->chunk) (*env)->ExceptionClear(env);
    return io->chunk != NULL;
}

/* Writes all bytes; 0 on failure (the Java exception is cleared). */
static int io_write(io_t *io, const void *data, long len)
{
    JNIEnv *env = io->env;
    const unsigned char *p = data;
    while (len > 0) {
        jint n = len > IO_CHUNK ? IO_CHUNK : (jint)len;
        (*env)->SetByteArrayRegion(env, io->chunk, 0, n, (const jbyte *)p);
        (*env)->CallVoidMethod(env, io->stream, io->method, io->chunk, 0, n);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
        p += n;
        len -= n;
    }
    return 1;
}

/* Reads exactly len bytes; 0 at end of stream or on failure. */
static int io_read(io_t *io, void *data, long len)
{
    JNIEnv *env = io->env;
    unsigned char *p = data;
    while (len > 0) {
        jint want = len > IO_CHUNK ? IO_CHUNK : (jint)len;
        jint n = (*env)->CallIntMethod(env, io->stream, io->method, io->chunk, 0, want);
        if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return 0; }
        if (n < 0) return 0;
        (*env)->GetByteArrayRegion(env, io->chunk, 0, n, (jbyte *)p);
        p += n;
        len -= n;
    }
    return 1;
}

static int write_i32(io_t *io, long v)
{
    unsigned char b[4];
    b[0] = (unsigned char)((v >> 24) & 0xff); b[1] = (unsigned char)((v >> 16) & 0xff);
    b[2] = (unsigned char)((v >> 8) & 0xff); b[3] = (unsigned char)(v & 0xff);
    return io_write(io, b, 4);
}

static int read_i32(io_t *io, long *v)
{
    unsigned char b[4];
    if (!io_read(io, b, 4)) return 0;
    *v = (long)(int32_t)(((uint32_t)b[0] << 24) | ((uint32_t)b[1] << 16) | ((uint32_t)b[2] << 8) | b[3]);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_torvemex_afplib_AudioDB_dumpNative(JNIEnv *env, jclass cls, jobject state, jobject stream, jint op)
{
    db_t *db = db_of(env, state);
    unsigned char code = (unsigned char)(op & 0xff);
    io_t io;
    int i;
    (void)cls;

    if (!db || (code != 'a' && code != 'd' && code != 'm')) return ERR_INVALID;
    for (i = 0; i < db->n; i++) if (db->e[i]->nbuf != db->e[i]->len) return ERR_INVALID;
    if (!io_open(&io, env, stream, "write", "([BII)V")) return ERR_ABORTED;
    if (!io_write(&io, HEADER, 4)) return ERR_ABORTED;
    for (i = 0; i < db->n; i++) {
        const entry_t *e = db->e[i];
        long len = code == 'd' ? 0 : e->nbuf;
        if (!io_write(&io, &code, 1) || !write_i32(&io, e->type) || !write_i32(&io, e->nameLen)
            || (e->name && !io_write(&io, e->name, e->nameLen))
            || !write_i32(&io, len) || !io_write(&io, e->buf, len))
            return ERR_ABORTED;
    }
    if (!(op & 0x100) && !io_write(&io, FOOTER, 4)) return ERR_ABORTED;
    return ERR_NONE;
}

/* Applies one record whose op byte was read already. */
static int load_record(io_t *io, db_t *db, unsigned char code)
{
    long type, nameLen, len;
    unsigned char *name = NULL;
    entry_t *e = NULL;
    int ret = ERR_INVALID, i;
    hit_t *hits;

    if (!read_i32(io, &type) || !read_i32(io, &nameLen) || nameLen < -1 || nameLen > MAX_NAME) return ERR_INVALID;
    if (nameLen >= 0) {
        name = malloc(nameLen + 1);
        if (!name) return ERR_NO_MEMORY;
        if (!io_read(io, name, nameLen)) goto out;
    }
    if (!read_i32(io, &len) || len < 0) goto out;
    if (len > MAX_RECORD) { ret = ERR_ABORTED; goto out; }
    e = entry_new(name, (int)nameLen, (int)type, NULL, len, len);
    if (!e) { ret = ERR_NO_MEMORY; goto out; }
    if (!io_read(io, e->buf, len)) goto out;

    if (code == 'a') {
        i = db_find(db, e->name, e->nameLen);
        if (i >= 0) {
            entry_free(db->e[i]);
            db->e[i] = e;
        } else if (!db_append(db, e)) {
            ret = ERR_NO_MEMORY;
            goto out;
        }
        e = NULL;
    } else if (code == 'd') {
        i = db_find(db, e->name, e->nameLen);
        if (i >= 0) db_remove_at(db, i);
    } else {
        int n = db_match(db, e->buf, len / FEATURE_BYTES, &hits);
        if (n < 0) { ret = ERR_NO_MEMORY; goto out; }
        i = n > 0 && same_name(db->e[hits[0].index], e->name, e->nameLen);
        free(hits);
        if (!i) { ret = ERR_TEST_FAILED; goto out; }
    }
    ret = ERR_NONE;
out:
    entry_free(e);
    free(name);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_torvemex_afplib_AudioDB_loadNative(JNIEnv *env, jclass cls, jobject state, jobject stream)
{
    db_t *db = db_of(env, state);
    unsigned char b[4];
    io_t io;
    (void)cls;

    if (!db) return ERR_INVALID;
    if (!io_open(&io, env, stream, "read", "([BII)I")) return ERR_INVALID;
    if (!io_read(&io, b, 4) || memcmp(b, HEADER, 4) != 0) return ERR_INVALID;
    for (;;) {
        int ret;
        if (!io_read(&io, b, 1)) return ERR_INVALID; /* no footer */
        if (b[0] == HEADER[0] || b[0] == FOOTER[0]) {
            const unsigned char *mark = b[0] == HEADER[0] ? HEADER : FOOTER;
            if (!io_read(&io, b + 1, 3) || memcmp(b, mark, 4) != 0) return ERR_INVALID;
            if (mark == FOOTER) return ERR_NONE;
            continue;
        }
        if (b[0] != 'a' && b[0] != 'd' && b[0] != 'm') return ERR_INVALID;
        ret = load_record(&io, db, b[0]);
        if (ret != ERR_NONE) return ret;
    }
}
