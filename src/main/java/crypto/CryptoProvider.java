/*
 * Process-wide singleton, built eagerly when the class loads, holding one DeviceSession, so every
 * getSession caller shares that same session and its state.
 */
package crypto;

import security.DeviceSession;

/** Hands out the genuineness-check session. */
public final class CryptoProvider {
    private static final CryptoProvider INSTANCE = new CryptoProvider();
    private final DeviceSession session = new DeviceSession();

    private CryptoProvider() {
    }

    public static CryptoProvider getInstance() {
        return INSTANCE;
    }

    public DeviceSession getSession() {
        return session;
    }
}
