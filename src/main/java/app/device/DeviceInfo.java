package app.device;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.nio.ByteBuffer;
import java.util.Map;

import controls.DeviceControls;
import fingerprint.FpResponse;
import mode.PssdMode;
import protocol.ProtocolInfo;
import transport.Transport;
import usb.UsbDeviceInfo;

/** One portable drive: what was read from it, its USB connection, and the jobs it does. */
public interface DeviceInfo {
    // What the drive reports
    String getModelName();

    String getSerialNumber();

    String getFirmwareVersion();

    /** The bridge board's version string (14 hex digits). */
    String getBbVersionString();

    /** The shadow area's version (0 when none was found). */
    long getSareaVersion();

    long getTotalSectors();

    PssdMode getPssdMode();

    /** The user name stored on the drive. */
    String getDeviceName();

    /** How many fingerprint slots hold a fingerprint. */
    int getFpCapability();

    int getRb();

    String getFingerprint(int id);

    String[] getFingerprints();

    boolean isSecured();

    boolean isFingerprintModel();

    boolean isSpecialModel();

    boolean isEncryptedModel();

    boolean updateDeviceInfo();

    void reset();

    // USB connection
    UsbDeviceInfo getUsbDevice();

    /** 3 when the drive is attached at USB 3 speed. */
    int getMode();

    void setMode(int mode);

    /** Whether USB 3 UAS streams are set up, and on which interface. */
    boolean usesUasStreams();

    int getUasInterfaceId();

    void setUasStreams(boolean enabled, int interfaceId);

    int getFileDescriptor();

    ProtocolInfo getTransportType();

    void setTransportType(ProtocolInfo transportType);

    Transport getTransport();

    DeviceControls getControls();

    UsbDeviceConnection getConnection();

    void setConnection(UsbDeviceConnection connection);

    boolean isConnected();

    boolean isWriteProtected();

    void setWriteProtected(boolean value);

    UsbEndpoint[] getEndpoints();

    UsbEndpoint getEndpoint(int index);

    void setEndpoints(Map endpoints);

    UsbInterface[] getInterfaces();

    void setInterfaces(UsbInterface[] interfaces);

    boolean hasInterfaces();

    boolean setInterface(int index);

    boolean releaseInterface(int index);

    boolean claimInterface(int index, boolean forceClaim);

    boolean relink();

    boolean cancelFingerprintOperation();

    // Jobs
    boolean readSmartData(ByteBuffer buffer);

    boolean readSmartThresholds(ByteBuffer buffer);

    boolean validatePassword(String password);

    boolean authenticate(String sign, String key);

    boolean deletePassword(String password);

    boolean registerUser(String userName);

    boolean registerUserWithPassword(String userName, String password);

    boolean changePassword(String oldPassword, String newPassword);

    boolean setPassword(String password);

    boolean unlock(String password);

    boolean writeBridgeFirmware(String path, byte[] image, boolean encrypt);

    boolean changeUserName(String name, String password);

    boolean startEnroll(int index);

    boolean writeShadowArea(String path);

    boolean setFingerprint(int index, String userData);

    boolean writeFirmwareImage(String path, byte[] image);

    boolean readFingerprintNames();

    boolean startFingerprintSession();

    boolean endFingerprintSession();

    boolean removeFingerprint(int id);

    boolean checkFingerprint(int id);

    boolean clearFingerprints();

    FpResponse getStatus();
}
