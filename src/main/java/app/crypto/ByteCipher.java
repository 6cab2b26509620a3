package app.crypto;

import java.util.Base64;

/**
 * The text form of the app's binary payloads (server messages, stored preferences): Base64.
 */
public final class ByteCipher {
    private ByteCipher() {
    }

    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    /**
     * Line breaks and other characters outside the alphabet are skipped.
     */
    public static byte[] decode(byte[] data) {
        return Base64.getMimeDecoder().decode(data);
    }

    /**
     * "0aff" gives {0x0a, (byte) 0xff}.
     */
    public static byte[] decodeHex(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return out;
    }
}
