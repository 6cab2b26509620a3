package app.device.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The app's payload cipher. Server messages and stored blobs use AES-CBC under the app key;
 * firmware images are AES-CTR under the key their update reply names, so each chunk decrypts to
 * its own length.
 */
public final class CryptoUtil {
    private static final byte[] APP_KEY = "BRAppPayloadKey1".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = new byte[16];

    private CryptoUtil() {
    }

    private static byte[] run(String transformation, int mode, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance(transformation);
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null when encryption fails.
     */
    public static byte[] encrypt(String text) {
        return run("AES/CBC/PKCS5Padding", Cipher.ENCRYPT_MODE, APP_KEY, text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Undoes encrypt; null when data was not made by it.
     */
    public static byte[] decrypt(byte[] data) {
        return run("AES/CBC/PKCS5Padding", Cipher.DECRYPT_MODE, APP_KEY, data);
    }

    /**
     * Same length out as in; null for a key of the wrong size.
     */
    public static byte[] decrypt(byte[] data, byte[] key) {
        return run("AES/CTR/NoPadding", Cipher.DECRYPT_MODE, key, data);
    }
}
