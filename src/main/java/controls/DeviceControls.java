/*
 * Callers reach every control through this interface, so the same calling code serves either kind
 * of drive the type's comment names. All methods but getBridgeVersion and getStatus answer with a
 * boolean. Several take a caller's ByteBuffer or String array as an argument instead of returning
 * data, so the caller allocates and owns that storage.
 */
package controls;

import java.nio.ByteBuffer;

import fingerprint.FpResponse;

/** The drive's control set: security, user data, fingerprints and firmware (TCG or legacy). */
public interface DeviceControls {
    boolean getMasterUserInfo(ByteBuffer buffer);

    boolean readDeviceInfo(ByteBuffer buffer);

    boolean readDataStore(ByteBuffer buffer);

    boolean ensureSession();

    boolean releaseSession();

    boolean startSession();

    boolean closeSession();

    boolean cancelOperation();

    boolean setDataStoreTable(String name, String password);

    boolean setMasterUserPassword(String password);

    boolean registerUser(String name);

    boolean unlockDevice(String password);

    boolean validatePassword(String password);

    boolean deletePassword(String password);

    boolean changePassword(String oldPassword, String newPassword);

    boolean updateFirmware(String model, String version);

    boolean writeShadowArea(String path);

    boolean writeFirmwareImage(String path, byte[] image);

    boolean writeConfigAndFirmware(String path, byte[] image, boolean flag);

    int getBridgeVersion();

    boolean readSmart(ByteBuffer buffer, boolean thresholds);

    boolean startEnroll(int value);

    boolean supportsFeature(int index);

    boolean deleteFingerprint(int index);

    boolean setFingerprintName(int index, String name);

    boolean getUserNames(String[] names);

    FpResponse getStatus();
}
