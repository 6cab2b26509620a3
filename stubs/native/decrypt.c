/*
 * Stand-in for the native DECRYPT library that com.braleno.helper.DecryptMgr loads: decrypts a
 * firmware package file with AES in CTR mode from a zero counter (the cipher the update-server
 * stand-in packs with), into memory or into another file.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <openssl/evp.h>

/* Reads and decrypts the whole file at path; returns a malloc'd buffer and its length, or NULL. */
static unsigned char *decrypt_file(JNIEnv *env, jbyteArray key, jstring path, long *length) {
    unsigned char iv[16] = {0}, keyBytes[32];
    jsize keyLength = (*env)->GetArrayLength(env, key);
    const char *name = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *file = fopen(name, "rb");
    (*env)->ReleaseStringUTFChars(env, path, name);
    if (file == NULL || (keyLength != 16 && keyLength != 32)) {
        if (file != NULL) fclose(file);
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, key, 0, keyLength, (jbyte *) keyBytes);
    fseek(file, 0, SEEK_END);
    *length = ftell(file);
    fseek(file, 0, SEEK_SET);
    unsigned char *in = malloc(*length + 1), *out = malloc(*length + 1);
    int n = 0;
    if (fread(in, 1, *length, file) != (size_t) *length) *length = 0;
    fclose(file);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    EVP_DecryptInit_ex(ctx, keyLength == 16 ? EVP_aes_128_ctr() : EVP_aes_256_ctr(), NULL, keyBytes, iv);
    EVP_DecryptUpdate(ctx, out, &n, in, (int) *length);
    EVP_CIPHER_CTX_free(ctx);
    free(in);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_braleno_helper_DecryptMgr_NativeDecryptFileToBuffer(
        JNIEnv *env, jobject self, jbyteArray key, jstring path) {
    long length = 0;
    unsigned char *plain = decrypt_file(env, key, path, &length);
    jbyteArray result = (*env)->NewByteArray(env, plain == NULL ? 0 : (jsize) length);
    if (plain != NULL) {
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) length, (jbyte *) plain);
        free(plain);
    }
    return result;
}

JNIEXPORT jboolean JNICALL Java_com_braleno_helper_DecryptMgr_NativeDecryptFileToFile(
        JNIEnv *env, jobject self, jbyteArray key, jstring target, jstring source) {
    long length = 0;
    unsigned char *plain = decrypt_file(env, key, source, &length);
    if (plain == NULL) return JNI_FALSE;
    const char *name = (*env)->GetStringUTFChars(env, target, NULL);
    FILE *file = fopen(name, "wb");
    (*env)->ReleaseStringUTFChars(env, target, name);
    int ok = file != NULL && fwrite(plain, 1, length, file) == (size_t) length;
    if (file != NULL) fclose(file);
    free(plain);
    return ok ? JNI_TRUE : JNI_FALSE;
}
