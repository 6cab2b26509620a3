/*
 * Stand-in for the native SHA256 library that com.braleno.helper.SHA256Mgr loads: the SHA-256 of the
 * file at the given path, compared with the expected hash.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <openssl/evp.h>

JNIEXPORT jboolean JNICALL Java_com_braleno_helper_SHA256Mgr_NativeValidateHash(
        JNIEnv *env, jobject self, jstring path, jbyteArray expected, jint length) {
    unsigned char digest[EVP_MAX_MD_SIZE], buf[65536];
    unsigned int digestLength = 0;
    size_t n;
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (file == NULL || length != 32) {
        if (file != NULL) fclose(file);
        return JNI_FALSE;
    }
    EVP_MD_CTX *ctx = EVP_MD_CTX_new();
    EVP_DigestInit_ex(ctx, EVP_sha256(), NULL);
    while ((n = fread(buf, 1, sizeof buf, file)) > 0) EVP_DigestUpdate(ctx, buf, n);
    EVP_DigestFinal_ex(ctx, digest, &digestLength);
    EVP_MD_CTX_free(ctx);
    fclose(file);
    jbyte hash[32];
    (*env)->GetByteArrayRegion(env, expected, 0, 32, hash);
    return memcmp(hash, digest, 32) == 0 ? JNI_TRUE : JNI_FALSE;
}
