package app.manager;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;

import java.nio.ByteBuffer;
import java.util.List;

import app.device.DeviceInfo;
import fingerprint.FpException;
import fingerprint.FpResponse;
import manager.UsbDeviceManager;
import mode.PssdMode;
import usb.UsbDeviceInfo;

/**
 * The app's one door to the drive: finds it through UsbDeviceManager and hands each job on to the
 * drive's own method (PortableDevice's names often say something else: see each member).
 */
public class AuthManager {
    private static AuthManager instance;
    private UsbDeviceManager manager;
    private DeviceInfo device;
    private boolean relinkPending;

    public static synchronized AuthManager getInstance() {
        if (instance == null) {
            instance = new AuthManager();
        }
        return instance;
    }

    // Connection

    public void initDevice(Context context) {
        manager = UsbDeviceManager.getInstance(context);
    }

    /** Looks for the drive; a drive already held is kept while it is still attached. */
    public boolean isDevicePresent() {
        List found = manager.listPortableSsds();
        if (found.isEmpty()) {
            device = null;
            return false;
        }
        if (device == null || !found.stream().anyMatch(d -> ((DeviceInfo) d).getUsbDevice().getDevice()
                .equals(device.getUsbDevice().getDevice()))) {
            device = (DeviceInfo) found.get(0);
        }
        return true;
    }

    public DeviceInfo getDeviceInfo() {
        return device;
    }

    public UsbDeviceConnection getDeviceHandle() {
        return device == null ? null : device.getConnection();
    }

    public UsbDeviceInfo getUsbDevice() {
        return device == null ? null : device.getUsbDevice();
    }

    public boolean hasUsbPermission() {
        return device != null && manager.isPermitted(device);
    }

    public void requestUsbPermission(PendingIntent intent) {
        manager.requestPermission(device, intent);
    }

    /** Opens and claims the drive; a drive the device layer finds invalid is not opened. */
    public boolean acquireOwnership() {
        try {
            return device != null && manager.open(device);
        } catch (FpException e) {
            return false;
        }
    }

    public boolean refreshDeviceInfo() {
        return device.updateDeviceInfo();
    }

    public boolean isInterfaceOpen() {
        return device != null && device.isConnected();
    }

    /** Closes the drive; unless it is relinking (and so comes back), the drive is let go. */
    public boolean disconnect(boolean willRelink) {
        boolean closed = device != null && manager.close(device, willRelink || relinkPending);
        if (!willRelink) {
            device = null;
        }
        return closed;
    }

    public boolean isDeviceLinked() {
        return isInterfaceOpen();
    }

    public void setRelinkPending(boolean pending) {
        relinkPending = pending;
    }

    /** The bridge's relink command (E8), which PortableDevice calls relink. */
    public boolean sendRelinkCommand() {
        relinkPending = device.relink();
        return relinkPending;
    }

    public PssdMode getCurrentMode() {
        return device.getPssdMode();
    }

    // Health

    public boolean isNvme() {
        return device.isSpecialModel();
    }

    public boolean readSmartData(ByteBuffer buffer) {
        return device.readSmartData(buffer);
    }

    public boolean readSmartThresholds(ByteBuffer buffer) {
        return device.readSmartThresholds(buffer);
    }

    // User and password

    public String getMasterUserName() {
        return device.getDeviceName();
    }

    public boolean setNewPassword(String password) {
        return device.setPassword(password);
    }

    public boolean changePassword(String oldPassword, String newPassword) {
        return device.changePassword(oldPassword, newPassword);
    }

    /** Checks a password without unlocking (PortableDevice.validatePassword). */
    public boolean verifyPassword(String password) {
        return device.validatePassword(password);
    }

    /** Unlocks the drive (PortableDevice.unlock). */
    public boolean unlockWithPassword(String password) {
        return device.unlock(password);
    }

    /** Registers the user name (PortableDevice.registerUser). */
    public boolean setUserName(String name) {
        return device.registerUser(name);
    }

    public boolean setUserInfo(String name, String password) {
        return device.registerUserWithPassword(name, password);
    }

    /** Writes a new user name (PortableDevice.changeUserName) on the one drive served. */
    public boolean renameDevice(String serialNumber, String name) {
        return device.changeUserName(name, "");
    }

    /** Turns the password off (PortableDevice.deletePassword). */
    public boolean disableSecurity(String password) {
        return device.deletePassword(password);
    }

    // Fingerprints

    public boolean isFpSupported() {
        return device.isFingerprintModel();
    }

    public int getFpCount() {
        return device.getFpCapability();
    }

    public String[] getFpNames() {
        return device.getFingerprints();
    }

    public String getFpName(int index) {
        return device.getFingerprint(index);
    }

    /** PortableDevice.checkFingerprint; true means the slot cannot take the new fingerprint. */
    public boolean enableFp(int index) {
        return device.checkFingerprint(index);
    }

    public boolean hasFingerprint(int index) {
        return !device.getFingerprint(index).isEmpty();
    }

    public boolean startFingerprintSession() {
        return device.startFingerprintSession();
    }

    public boolean renameFingerprint(int index, String name) {
        return device.setFingerprint(index, name);
    }

    public boolean endFingerprintSession() {
        return device.endFingerprintSession();
    }

    /** Reads the fingerprint names again (PortableDevice.readFingerprintNames). */
    public boolean refreshFpInfo() {
        return device.readFingerprintNames();
    }

    /** Starts enrolling a finger into a slot (PortableDevice.startEnroll). */
    public boolean startEnrollment(int index) {
        return device.startEnroll(index);
    }

    public FpResponse getEnrollState() {
        return device.getStatus();
    }

    /** Cancels the fingerprint operation under way (PortableDevice.cancelFingerprintOperation). */
    public boolean cancelFingerprint() {
        return device.cancelFingerprintOperation();
    }

    public boolean deleteFingerprint(int index) {
        return device.removeFingerprint(index);
    }

    public boolean deleteAllFingerprints() {
        return device.clearFingerprints();
    }

    // Firmware and genuineness

    public int getFirmwareInfo() {
        return device.getRb();
    }

    /** Writes the drive firmware (PortableDevice.writeFirmwareImage). */
    public boolean updateFirmware(String path, byte[] image) {
        return device.writeFirmwareImage(path, image);
    }

    /** Writes the bridge firmware, already decrypted (PortableDevice.writeBridgeFirmware). */
    public boolean updateBbFirmware(String path, byte[] image) {
        return device.writeBridgeFirmware(path, image, false);
    }

    /** Writes the shadow area image (PortableDevice.writeShadowArea). */
    public boolean updateSareaFirmware(String path) {
        return device.writeShadowArea(path);
    }

    public boolean isAuthRequired() {
        return device.isSecured();
    }

    /** The genuineness check (PortableDevice.authenticate). */
    public boolean authenticate() {
        return device.authenticate(device.getModelName(), device.getFirmwareVersion());
    }
}
