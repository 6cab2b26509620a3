/*
 * Wraps a native library that decrypts a byte array with a string key, either returning the
 * plaintext as a string or writing it to an output path. The shared instance is created when the
 * class loads, and its constructor loads the library at that point.
 */
package com.samsung.samsungpssdplus.helper;

import java.nio.charset.StandardCharsets;

import logging.Logger;

public class DecryptMgr {
    private static final DecryptMgr instance = new DecryptMgr();

    public static DecryptMgr getInstance() {
        return instance;
    }

    public DecryptMgr() {
        try {
            // A failed load is only logged, so construction still succeeds and the error surfaces
            // later, at the first native call.
            System.loadLibrary("DECRYPT");
        } catch (UnsatisfiedLinkError e) {
            Logger.getInstance().log("DECRYPT", e.getMessage());
        }
    }

    public String decryptToString(byte[] pbyEncryptData, String strKey) {
        byte[] decryptedBuffer = NativeDecryptFileToBuffer(pbyEncryptData, strKey);
        // Decoded as UTF-8 whatever the platform default charset is.
        return new String(decryptedBuffer, StandardCharsets.UTF_8);
    }

    public boolean decryptToFile(byte[] pbyEncryptData, String strKey, String strOutputPath) {
        return NativeDecryptFileToFile(pbyEncryptData, strKey, strOutputPath);
    }


    private native byte[] NativeDecryptFileToBuffer(byte[] pbyEncryptData, String strKey);
    private native boolean NativeDecryptFileToFile(byte[] pbyEncryptData, String strKey, String strOutputPath);
}
