/*
 * Stand-in for libsvc_sec_v2 (the native request/response codec that com.callara.crypt.SvcSec
 * and com.callara.aes.AesNative load), whose real build can't be had. Built by the Maven build
 * (exec-maven-plugin, gcc) for the machine it runs on into target/native/libsvc_sec_v2.so.
 * It encodes plainly: Base64 around the text, with the identity given at init carried along.
 *
 * Wire format, shared with the backend stand-in:
 *   B64(x)    standard Base64 (RFC 4648: A-Z a-z 0-9 + /, '=' padding, no line breaks) of the
 *             UTF-8 bytes of x
 *   B64URL(x) the same with the URL alphabet (- _) and no padding
 *   pct(x)    percent-encoding of the UTF-8 bytes of x, all but A-Z a-z 0-9 - _ . ~ as %XX
 *   init(context, appid, svr_code, tag) keeps the three strings (the app passes the device's
 *   MAC as appid and its SN as svr_code); a null string counts as "".
 *   trailer = "appid=" pct(appid) "&svr_code=" pct(svr_code) "&tag=" pct(tag)
 *
 * Request bodies (the app posts them as text/plain); parts are joined with '&', an empty part
 * is left out:
 *   encrypt_requeset(p)                     B64(p "&" trailer)   p as the app gives it (k=v&...)
 *   get_login_param(product)                B64("action=login&product=" pct(product) "&" trailer)
 *   get_register_param(auCode)              B64("action=register&auCode=" pct(auCode) "&" trailer)
 *   get_channel_category_param(a, b, c)     B64("action=channel_category&token=" pct(a) "&id=" pct(b)
 *                                               "&product=" pct(c) "&" trailer)
 *   get_channel_list_param(u, c, p, n, v)   B64("action=channel_list&update=" pct(u) "&categoryNo=" pct(c)
 *                                               "&page=" p "&num=" n "&version=" pct(v) "&" trailer)
 *   decrypt_requeset(b)                     the text inside B64 (the inverse of the above)
 * Responses:
 *   decrypt_response(b)                     b = B64(text), gives text. The app then checks the JSON's
 *                                           "tag" against the tag it gave at init, so the backend
 *                                           echoes the request's tag.
 *   decrypt_independent_response(b)        b = B64(svr_code "\n" text), gives text; throws when the
 *                                           first line is not this device's svr_code.
 *   encrypt(x, isurl) / decrypt(b, isurl)   B64(x), or B64URL(x) when isurl != 0, and back.
 * AesNative.aesEncrypt(text, key) / aesDecrypt: B64(text) and back; the key is not used.
 * Invalid Base64, a wrong device line, or a call before init / after deinit throw
 * java.lang.Exception.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char *appid, *svr_code, *tag;
} svc_state;

typedef struct {
    char *p;
    size_t len, cap;
} buf;

static void put(buf *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->len, s, n);
    b->len += n;
    b->p[b->len] = 0;
}

static void puts0(buf *b, const char *s) { put(b, s, strlen(s)); }

static int throw_ex(JNIEnv *env, const char *msg) {
    jclass c = (*env)->FindClass(env, "java/lang/Exception");
    if (c) (*env)->ThrowNew(env, c, msg);
    return 0;
}

/* UTF-8 bytes of a Java string (String.getBytes("UTF-8")), 0-terminated; "" for null */
static char *utf8(JNIEnv *env, jstring s, size_t *len) {
    size_t n = 0;
    char *out;
    if (s != NULL) {
        jclass sc = (*env)->GetObjectClass(env, s);
        jmethodID gb = (*env)->GetMethodID(env, sc, "getBytes", "(Ljava/lang/String;)[B");
        jbyteArray arr = (jbyteArray)(*env)->CallObjectMethod(env, s, gb, (*env)->NewStringUTF(env, "UTF-8"));
        if ((*env)->ExceptionCheck(env)) return NULL;
        n = (size_t)(*env)->GetArrayLength(env, arr);
        out = malloc(n + 1);
        (*env)->GetByteArrayRegion(env, arr, 0, (jsize)n, (jbyte *)out);
    } else {
        out = malloc(1);
    }
    out[n] = 0;
    if (len) *len = n;
    return out;
}

/* new String(bytes, "UTF-8") */
static jstring jstr(JNIEnv *env, const char *p, size_t n) {
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, sc, "<init>", "([BLjava/lang/String;)V");
    jbyteArray arr = (*env)->NewByteArray(env, (jsize)n);
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize)n, (const jbyte *)p);
    return (jstring)(*env)->NewObject(env, sc, ctor, arr, (*env)->NewStringUTF(env, "UTF-8"));
}

static const char B64[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
static const char B64U[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

static void b64_encode(buf *out, const unsigned char *s, size_t n, int url) {
    const char *a = url ? B64U : B64;
    for (size_t i = 0; i < n; i += 3) {
        uint32_t v = (uint32_t)s[i] << 16 | (i + 1 < n ? (uint32_t)s[i + 1] << 8 : 0) | (i + 2 < n ? s[i + 2] : 0);
        char q[4] = {a[v >> 18 & 63], a[v >> 12 & 63], a[v >> 6 & 63], a[v & 63]};
        size_t keep = i + 2 < n ? 4 : i + 1 < n ? 3 : 2;
        if (!url) for (size_t k = keep; k < 4; k++) q[k] = '=';
        put(out, q, url ? keep : 4);
    }
    if (!out->p) put(out, "", 0);
}

/* 0 on invalid input; accepts both alphabets, padding optional, no whitespace */
static int b64_decode(buf *out, const char *s, size_t n) {
    uint32_t v = 0;
    int bits = 0;
    while (n > 0 && s[n - 1] == '=') n--;
    if (n % 4 == 1) return 0;
    for (size_t i = 0; i < n; i++) {
        const char *p = strchr(B64, s[i]);
        int d;
        if (s[i] && p) d = (int)(p - B64);
        else if (s[i] == '-') d = 62;
        else if (s[i] == '_') d = 63;
        else return 0;
        v = v << 6 | (uint32_t)d;
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            char c = (char)(v >> bits & 0xff);
            put(out, &c, 1);
        }
    }
    if (!out->p) put(out, "", 0);
    return 1;
}

static void pct(buf *out, const char *s) {
    for (const unsigned char *p = (const unsigned char *)s; *p; p++) {
        if ((*p >= 'A' && *p <= 'Z') || (*p >= 'a' && *p <= 'z') || (*p >= '0' && *p <= '9') ||
            *p == '-' || *p == '_' || *p == '.' || *p == '~') {
            put(out, (const char *)p, 1);
        } else {
            char e[4];
            snprintf(e, sizeof e, "%%%02X", *p);
            put(out, e, 3);
        }
    }
}

static jfieldID handle_field(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "m_svcsec_handle", "J");
}

static svc_state *state(JNIEnv *env, jobject self) {
    svc_state *st = (svc_state *)(intptr_t)(*env)->GetLongField(env, self, handle_field(env, self));
    if (!st) throw_ex(env, "svc_sec: not initialised");
    return st;
}

/* B64(parts '&' trailer) of a request; parts may be "" */
static jstring seal_request(JNIEnv *env, svc_state *st, buf *parts) {
    buf plain = {0}, out = {0};
    jstring r;
    if (parts->len) {
        put(&plain, parts->p, parts->len);
        puts0(&plain, "&");
    }
    puts0(&plain, "appid=");
    pct(&plain, st->appid);
    puts0(&plain, "&svr_code=");
    pct(&plain, st->svr_code);
    puts0(&plain, "&tag=");
    pct(&plain, st->tag);
    b64_encode(&out, (unsigned char *)plain.p, plain.len, 0);
    r = (*env)->NewStringUTF(env, out.p);
    free(plain.p);
    free(out.p);
    return r;
}

/* the text inside B64; NULL (with an exception) when it isn't Base64 */
static jstring open_b64(JNIEnv *env, jstring data, const char *device) {
    size_t n;
    char *s = utf8(env, data, &n);
    buf plain = {0};
    jstring r = NULL;
    if (!s) return NULL;
    if (!b64_decode(&plain, s, n)) {
        throw_ex(env, "svc_sec: not Base64");
    } else if (device) {
        char *nl = memchr(plain.p, '\n', plain.len);
        size_t dl = strlen(device);
        if (!nl || (size_t)(nl - plain.p) != dl || memcmp(plain.p, device, dl) != 0)
            throw_ex(env, "svc_sec: response is for another device");
        else
            r = jstr(env, nl + 1, plain.len - (size_t)(nl + 1 - plain.p));
    } else {
        r = jstr(env, plain.p, plain.len);
    }
    free(s);
    free(plain.p);
    return r;
}

/* appends "name=" pct(value); '&' before it unless first */
static void field(JNIEnv *env, buf *b, const char *name, jstring value) {
    char *v = utf8(env, value, NULL);
    if (b->len) puts0(b, "&");
    puts0(b, name);
    puts0(b, "=");
    pct(b, v ? v : "");
    free(v);
}

JNIEXPORT void JNICALL Java_com_callara_crypt_SvcSec_init(JNIEnv *env, jobject self, jobject context,
                                                          jstring appid, jstring svr_code, jstring tag) {
    svc_state *st = calloc(1, sizeof *st);
    (void)context;
    st->appid = utf8(env, appid, NULL);
    st->svr_code = utf8(env, svr_code, NULL);
    st->tag = utf8(env, tag, NULL);
    (*env)->SetLongField(env, self, handle_field(env, self), (jlong)(intptr_t)st);
}

JNIEXPORT jint JNICALL Java_com_callara_crypt_SvcSec_deinit(JNIEnv *env, jobject self) {
    jfieldID f = handle_field(env, self);
    svc_state *st = (svc_state *)(intptr_t)(*env)->GetLongField(env, self, f);
    if (st) {
        free(st->appid);
        free(st->svr_code);
        free(st->tag);
        free(st);
        (*env)->SetLongField(env, self, f, 0);
    }
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_callara_crypt_SvcSec_encrypt(JNIEnv *env, jobject self, jstring data, jint isurl) {
    size_t n;
    char *s;
    buf out = {0};
    jstring r;
    if (!state(env, self) || !(s = utf8(env, data, &n))) return NULL;
    b64_encode(&out, (unsigned char *)s, n, isurl != 0);
    r = (*env)->NewStringUTF(env, out.p);
    free(s);
    free(out.p);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_callara_crypt_SvcSec_decrypt(JNIEnv *env, jobject self, jstring data, jint isurl) {
    (void)isurl;
    return state(env, self) ? open_b64(env, data, NULL) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_callara_crypt_SvcSec_encrypt_1requeset(JNIEnv *env, jobject self, jstring data) {
    svc_state *st = state(env, self);
    buf parts = {0};
    char *p;
    jstring r;
    if (!st || !(p = utf8(env, data, NULL))) return NULL;
    puts0(&parts, p);
    r = seal_request(env, st, &parts);
    free(p);
    free(parts.p);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_callara_crypt_SvcSec_decrypt_1requeset(JNIEnv *env, jobject self, jstring data) {
    return state(env, self) ? open_b64(env, data, NULL) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_callara_crypt_SvcSec_decrypt_1response(JNIEnv *env, jobject self, jstring data) {
    return state(env, self) ? open_b64(env, data, NULL) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_callara_crypt_SvcSec_decrypt_1independent_1response(JNIEnv *env, jobject self, jstring data) {
    svc_state *st = state(env, self);
    return st ? open_b64(env, data, st->svr_code) : NULL;
}

static jstring param(JNIEnv *env, jobject self, buf *parts) {
    svc_state *st = state(env, self);
    jstring r = st ? seal_request(env, st, parts) : NULL;
    free(parts->p);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_callara_crypt_SvcSec_get_1login_1param(JNIEnv *env, jobject self, jstring product) {
    buf b = {0};
    puts0(&b, "action=login");
    field(env, &b, "product", product);
    return param(env, self, &b);
}

JNIEXPORT jstring JNICALL Java_com_callara_crypt_SvcSec_get_1register_1param(JNIEnv *env, jobject self, jstring auCode) {
    buf b = {0};
    puts0(&b, "action=register");
    field(env, &b, "auCode", auCode);
    return param(env, self, &b);
}

JNIEXPORT jstring JNICALL Java_com_callara_crypt_SvcSec_get_1channel_1category_1param(JNIEnv *env, jobject self,
                                                                                    jstring token, jstring id, jstring product) {
    buf b = {0};
    puts0(&b, "action=channel_category");
    field(env, &b, "token", token);
    field(env, &b, "id", id);
    field(env, &b, "product", product);
    return param(env, self, &b);
}

JNIEXPORT jstring JNICALL Java_com_callara_crypt_SvcSec_get_1channel_1list_1param(JNIEnv *env, jobject self, jstring update,
                                                                                jstring categoryNo, jint page, jint num,
                                                                                jstring version) {
    buf b = {0};
    char n[48];
    puts0(&b, "action=channel_list");
    field(env, &b, "update", update);
    field(env, &b, "categoryNo", categoryNo);
    snprintf(n, sizeof n, "&page=%d&num=%d", (int)page, (int)num);
    puts0(&b, n);
    field(env, &b, "version", version);
    return param(env, self, &b);
}

/* char[] -> String (UTF-8 bytes) through new String(char[]) */
static jstring chars_to_string(JNIEnv *env, jcharArray a) {
    jclass sc = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, sc, "<init>", "([C)V");
    if (a == NULL) return (*env)->NewStringUTF(env, "");
    return (jstring)(*env)->NewObject(env, sc, ctor, a);
}

JNIEXPORT jstring JNICALL Java_com_callara_aes_AesNative_aesEncrypt(JNIEnv *env, jobject self, jcharArray text, jcharArray key) {
    size_t n;
    char *s = utf8(env, chars_to_string(env, text), &n);
    buf out = {0};
    jstring r;
    (void)self;
    (void)key;
    if (!s) return NULL;
    b64_encode(&out, (unsigned char *)s, n, 0);
    r = (*env)->NewStringUTF(env, out.p);
    free(s);
    free(out.p);
    return r;
}

JNIEXPORT jstring JNICALL Java_com_callara_aes_AesNative_aesDecrypt(JNIEnv *env, jobject self, jcharArray text, jcharArray key) {
    (void)self;
    (void)key;
    return open_b64(env, chars_to_string(env, text), NULL);
}

JNIEXPORT void JNICALL Java_com_callara_aes_AesNative_test(JNIEnv *env, jobject self) {
    (void)env;
    (void)self;
}
