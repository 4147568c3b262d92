/*
 * AES-256-GCM natives of EncryptUtil (libqcsdkjni) and, built with -DNETSEC, of CryptoUtil
 * (libnetsec). The key is SHA-256 of the key string's UTF-8 bytes; the text is Base64 (no line
 * breaks) of nonce (12 bytes), ciphertext and tag (16 bytes); aad is authenticated when not null.
 * Decrypt takes the nonce from the text and answers null on any failure.
 */
#include <jni.h>
#include <stdlib.h>
#include <openssl/evp.h>

#ifdef NETSEC
#define ENCRYPT Java_com_privirix_android_channel_util_CryptoUtil_NetAESGCM256Encrypt
#define DECRYPT Java_com_privirix_android_channel_util_CryptoUtil_NetAESGCM256Decrypt
#else
#define ENCRYPT Java_com_privirix_qcsdk_util_EncryptUtil_jniEncAesGcm
#define DECRYPT Java_com_privirix_qcsdk_util_EncryptUtil_jniDecAesGcm
#endif

#define NONCE_LEN 12
#define TAG_LEN 16

/* A malloc'd copy of the string's UTF-8 bytes (String.getBytes("UTF-8")), its length in *len. */
static unsigned char *utf8(JNIEnv *env, jstring s, int *len) {
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray a = (*env)->CallObjectMethod(env, s, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
    if (a == NULL) return NULL;
    *len = (*env)->GetArrayLength(env, a);
    unsigned char *p = malloc(*len + 1);
    if (p) (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *) p);
    return p;
}

/* new String(bytes, "UTF-8") */
static jstring new_string(JNIEnv *env, const unsigned char *p, int len) {
    jbyteArray a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) p);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    return (*env)->NewObject(env, cls, init, a, (*env)->NewStringUTF(env, "UTF-8"));
}

static int derive_key(JNIEnv *env, jstring key, unsigned char out[32]) {
    int len, ok;
    unsigned char *p = utf8(env, key, &len);
    ok = p && EVP_Digest(p, len, out, NULL, EVP_sha256(), NULL);
    free(p);
    return ok;
}

/* Encrypts (enc = 1, writes tag) or decrypts (enc = 0, checks tag) len bytes of in into out. */
static int gcm(JNIEnv *env, int enc, const unsigned char *key, const unsigned char *nonce,
               jbyteArray aad, const unsigned char *in, int len, unsigned char *out,
               unsigned char *tag) {
    int n;
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int ok = ctx && EVP_CipherInit_ex(ctx, EVP_aes_256_gcm(), NULL, key, nonce, enc);
    if (ok && aad != NULL) {
        int alen = (*env)->GetArrayLength(env, aad);
        jbyte *a = (*env)->GetByteArrayElements(env, aad, NULL);
        ok = a && EVP_CipherUpdate(ctx, NULL, &n, (unsigned char *) a, alen);
        if (a) (*env)->ReleaseByteArrayElements(env, aad, a, JNI_ABORT);
    }
    ok = ok && EVP_CipherUpdate(ctx, out, &n, in, len);
    if (ok && !enc) ok = EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_SET_TAG, TAG_LEN, tag);
    ok = ok && EVP_CipherFinal_ex(ctx, out + n, &n);
    if (ok && enc) ok = EVP_CIPHER_CTX_ctrl(ctx, EVP_CTRL_GCM_GET_TAG, TAG_LEN, tag);
    EVP_CIPHER_CTX_free(ctx);
    return ok;
}

JNIEXPORT jstring JNICALL ENCRYPT(JNIEnv *env, jclass cls, jstring message, jbyteArray aad,
                                  jbyteArray nonce, jstring key) {
    unsigned char k[32];
    int len;
    jstring ret = NULL;
    if (message == NULL || key == NULL || nonce == NULL
            || (*env)->GetArrayLength(env, nonce) != NONCE_LEN || !derive_key(env, key, k))
        return NULL;
    unsigned char *msg = utf8(env, message, &len);
    if (msg == NULL) return NULL;
    int rawlen = NONCE_LEN + len + TAG_LEN;
    unsigned char *raw = malloc(rawlen);
    unsigned char *b64 = malloc(4 * ((rawlen + 2) / 3) + 1);
    if (raw && b64) {
        (*env)->GetByteArrayRegion(env, nonce, 0, NONCE_LEN, (jbyte *) raw);
        if (gcm(env, 1, k, raw, aad, msg, len, raw + NONCE_LEN, raw + NONCE_LEN + len)) {
            EVP_EncodeBlock(b64, raw, rawlen);
            ret = (*env)->NewStringUTF(env, (char *) b64);
        }
    }
    free(msg);
    free(raw);
    free(b64);
    return ret;
}

JNIEXPORT jstring JNICALL DECRYPT(JNIEnv *env, jclass cls, jstring text, jbyteArray aad,
                                  jbyteArray nonce, jstring key) {
    unsigned char k[32];
    int len;
    jstring ret = NULL;
    if (text == NULL || key == NULL || !derive_key(env, key, k)) return NULL;
    unsigned char *b64 = utf8(env, text, &len);
    if (b64 == NULL) return NULL;
    unsigned char *raw = malloc(len + 1);
    unsigned char *out = malloc(len + 1);
    int rawlen = raw && out ? EVP_DecodeBlock(raw, b64, len) : -1;
    /* EVP_DecodeBlock counts the padding as data */
    if (rawlen > 0 && b64[len - 1] == '=') rawlen -= b64[len - 2] == '=' ? 2 : 1;
    if (rawlen >= NONCE_LEN + TAG_LEN) {
        int ctlen = rawlen - NONCE_LEN - TAG_LEN;
        if (gcm(env, 0, k, raw, aad, raw + NONCE_LEN, ctlen, out, raw + NONCE_LEN + ctlen))
            ret = new_string(env, out, ctlen);
    }
    free(b64);
    free(raw);
    free(out);
    return ret;
}
