package app.storage;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Firmware/model pairs (first firmware, second model) for which the drive itself answers whether
 * authentication is needed. No pair is known here, so every drive is authenticated unless the
 * server's IsAuthRequired setting says otherwise.
 */
public final class AuthPairs {
    private AuthPairs() {
    }

    public static List<Pair<String, String>> getPairs() {
        return new ArrayList<>();
    }
}
