/*
 * Wraps one USB storage drive, caching what it reads from the drive and passing user operations on
 * to a controls object. The constructor stores the USB device and the initial name, then calls
 * reset(). The caller then sets the connection, interfaces and endpoints, and calls
 * initTransport(), which uses the product ID to pick a protocol and a controls object. After that,
 * updateDeviceInfo() fills the fields with identify data, lock state, user name and fingerprint
 * names. Nearly all later operations delegate to the controls object, so initTransport() must
 * succeed before any of them is called.
 */
package portable.device;

import device.packet.PackedRecord;
import device.packet.FrameHeader;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import registry.DeviceModelRegistry;
import registry.LegacyDeviceRegistry;
import registry.FingerprintModelList;
import protocol.ProtocolInfo;
import logging.Logger;
import mode.PssdMode;
import app.device.DeviceInfo;
import fingerprint.FpException;
import fingerprint.FpResponse;
import transport.Transport;
import controls.DeviceControls;
import usb.UsbDeviceInfo;
import command.AbstractCommandSet;

/**
 * Holds the state of one portable USB drive. reset() clears the connection and everything read
 * from the device, while updateDeviceInfo() refills it through the transport and controls chosen
 * in initTransport().
 */
public class PortableDevice
        extends AbstractCommandSet
        implements DeviceInfo {
    private static final String TAG = "IPortableDevice";

    private UsbDeviceConnection connection;
    private DeviceControls controls;
    private BaseProtocol transport;
    /**
     * Four name slots, indexed 0 to 3, one per enrolled fingerprint; an empty string means the
     * slot has no name.
     */
    private String fingerprints[] = {"", "", "", ""};
    /**
     * Holds only interfaces that passed the protocol filter in setInterfaces, so the indices given
     * to claimInterface, releaseInterface and setInterface count positions in this filtered list.
     */
    private List interfaces;
    /**
     * Maps an Integer index to a UsbEndpoint; reset() replaces it with a fresh HashMap, and
     * setEndpoints copies entries into it.
     */
    private Map endpoints = null;
    private ProtocolInfo transportType;
    private UsbDeviceInfo usbDevice;

    /**
     * Stays -1 until readDeviceState runs, because reset() sets that value.
     */
    private long shadowAreaVersion;
    private String serialNumber; // the drive serial (identify data)
    private String firmwareVersion;
    private String userName;
    private boolean uasStreams;
    private int uasInterfaceId;
    private PssdMode lockState;
    /**
     * Starts at 1 and changes only through setMode; reset() does not touch it.
     */
    private int mode;
    private int fingerprintCount;
    private boolean writeProtected;
    private String bridgeVersion; // the bridge board version (E4 page F0)
    /**
     * Highest addressable block as read from identify data; getTotalSectors rounds it for the
     * special models.
     */
    private long maxLba;
    private String productModel;
    private boolean isSecured;


    /**
     * The null assignments to interfaces and endpoints below are overwritten, because reset() at
     * the end creates new collections and clears the connection and device fields.
     */
    public PortableDevice(UsbDeviceInfo device, String user) {
        writeProtected = false;
        interfaces = null;
        endpoints = null;

        fingerprintCount = 0;

        fingerprints[0] = "";
        fingerprints[1] = "";
        fingerprints[2] = "";
        fingerprints[3] = "";

        uasStreams = false;
        uasInterfaceId = -1;

        mode = 1;
        usbDevice = device;

        userName = user;

        reset();
    }

    @Override
    public UsbDeviceInfo getUsbDevice() { return usbDevice; }

    @Override
    public int getMode() { return mode; }

    @Override
    public void setMode(int newMode) { mode = newMode; }

    @Override
    public boolean usesUasStreams()
    {
        return(uasStreams);
    }

    @Override
    public PssdMode getPssdMode()
    {
        return(lockState);
    }

    @Override
    public int getUasInterfaceId()
    {
        return(uasInterfaceId);
    }

    @Override
    public int getFileDescriptor()
    {
        // Returns -1 when no connection is set, for example after reset().
        return connection == null ? -1 : connection.getFileDescriptor();
    }

    /**
     * The product ID chooses the protocol: special models get SatVendorProtocol and all others get
     * SatPioProtocol. A failure in either constructor, or in initControls, is logged and rethrown
     * as a new FpException without the original cause.
     */
    public void initTransport(Transport transport)
            throws FpException {
        try {
            if(isSpecialModel())
            {
                this.transport = new SatVendorProtocol(this, transport);
            }else{
                this.transport =  new SatPioProtocol(this, transport);
            }
            // initControls wraps this.transport, so the transport must be assigned first.
            initControls();
        } catch (FpException e) {
            e.printStackTrace();
            throw new FpException();
        }
    }

    /**
     * Reads the identify block through the transport and extracts the serial number, firmware,
     * model, max LBA and bridge version. It returns false only if the first read fails. A failed
     * bridge-version read still returns true, with bridgeVersion left as an empty string.
     */
    private boolean readIdentifyData() {
        ByteBuffer buffer;
        // Special models use a 4096-byte buffer with a different layout; other models use a
        // 512-byte ATA identify block.
        if (!isSpecialModel()) {
            buffer = ByteBuffer.allocate(512);
        } else
            buffer = ByteBuffer.allocate(4096);
        if (!transport.readDeviceData(buffer))
            return false;
        byte[] bytes = buffer.array();
        if (!isSpecialModel()) {
            StringBuilder sb = new StringBuilder();
            // ATA identify strings store two characters per 16-bit word with the first character
            // in the high byte, so byte i+1 is read before byte i. The serial number is words 10
            // to 19, bytes 20 to 39.
            for (int i = 20; i < 40; i += 2) {
                //ATAPI DEVICE :: NEED TO SWAP
                if (bytes[i + 1] != 0x00 && isPrintable(bytes[i + 1]))
                    sb.append(String.format("%c", bytes[i + 1]));
                else
                    break;
                if (bytes[i] != 0x00 && isPrintable(bytes[i]))
                    sb.append(String.format("%c", bytes[i]));
                else
                    break;
            }
            // Trailing whitespace is trimmed. If no printable character came before the first NUL
            // or non-printable byte, the serial number becomes "UNDEFINED".
            String tmp = sb.toString().replaceAll("\\s+$", "");
            serialNumber = (tmp.isEmpty()) ? "UNDEFINED" : tmp;
            sb = new StringBuilder();
            // The firmware revision is words 23 to 26, bytes 46 to 53, and uses the same swapped
            // order and stop rule.
            for (int i = 46; i < 54; i += 2) {
                if (bytes[i + 1] != 0x00 && isPrintable(bytes[i + 1]))
                    sb.append(String.format("%c", bytes[i + 1]));
                else
                    break;
                if (bytes[i] != 0x00 && isPrintable(bytes[i]))
                    sb.append(String.format("%c", bytes[i]));
                else
                    break;
            }
            firmwareVersion = sb.toString().replaceAll("\\s+$", "");
            Logger.getInstance().info(TAG, "firmWare: "+firmwareVersion);
            sb = new StringBuilder();
            // The model string is words 27 to 46, bytes 54 to 93.
            for (int i = 54; i < 94; i += 2) {
                if (bytes[i + 1] != 0x00 && isPrintable(bytes[i + 1]))
                    sb.append(String.format("%c", bytes[i + 1]));
                else
                    break;
                if (bytes[i] != 0x00 && isPrintable(bytes[i]))
                    sb.append(String.format("%c", bytes[i]));
                else
                    break;
            }
            productModel = sb.toString().replaceAll("\\s+$", "");

            int lbaStartIndex = 0;
            int lbaEndIndex = 0;

            //CHECK  - LBA: 48 bit Addressing mode
            if ((bytes[167] & 0x4) == 0) {
                lbaStartIndex = 120;
                lbaEndIndex = 124;
            } else {//LBA: 48 bit Addressing mode
                lbaStartIndex = 200;
                lbaEndIndex = 208;
            }
            long value = 0;
            // Assembled little-endian by walking from the last byte down. For example, bytes 120
            // to 123 of 00 10 00 00 give 0x00001000, which is 4096.
            for (int i = lbaEndIndex - 1; i >= lbaStartIndex; i--) {
                value = value * 256 + (bytes[i] & 0xff);
            }
            maxLba = value;
            Logger.getInstance().info(TAG, "MAXLBA: " + value);
            sb = new StringBuilder();
            buffer = ByteBuffer.allocate(7);
            // Each of the seven bridge-version bytes becomes two hex digits, so a successful read
            // yields a 14-character string.
            if (transport.readBbVersion(buffer)) {
                bytes = buffer.array();
                for (int i = 0; i < 7; i++) {
                    sb.append(String.format("%02X", bytes[i]));
                }
            }
            bridgeVersion = sb.toString().replaceAll("\\s+$", "");
        } else {
            StringBuilder sb = new StringBuilder();
            // In the special layout, strings are stored unswapped: the serial number is bytes 4 to
            // 23, the model is bytes 24 to 63 and the revision is bytes 64 to 71. Each string
            // stops at the first NUL or non-printable byte.
            for (int i = 4; i < 24; i++) {
                if (bytes[i] != 0x00 && isPrintable(bytes[i]))
                    sb.append(String.format("%c", bytes[i]));
                else
                    break;
            }
            String tmp = sb.toString().replaceAll("\\s+$", "");
            serialNumber = (tmp.isEmpty()) ? "UNDEFINED" : tmp;

            sb = new StringBuilder();
            for (int i = 24; i < 64; i++) {
                if (bytes[i] != 0x00 && isPrintable(bytes[i]))
                    sb.append(String.format("%c", bytes[i]));
                else
                    break;
            }
            productModel = sb.toString().replaceAll("\\s+$", "");
            //Product revision
            sb = new StringBuilder();
            for (int i = 64; i < 72; i++) {
                if (bytes[i] != 0x00 && isPrintable(bytes[i]))
                    sb.append(String.format("%c", bytes[i]));
                else
                    break;
            }
            firmwareVersion = sb.toString().replaceAll("\\s+$", "");
            //MAXLBA
            long value = 0;
            // Walks 16 bytes from 295 down to 280, each shifting the value left by eight bits, so
            // only bytes 287 to 280 survive in the long, with byte 280 least significant.
            for (int i = 295; i >= 280; i--) {
                value = value * 256 + (bytes[i] & 0xff);
            }
            maxLba = value;
            sb = new StringBuilder();
            buffer = ByteBuffer.allocate(7);
            if (transport.readBbVersion(buffer)) {
                bytes = buffer.array();
                for (int i = 0; i < 7; i++) {
                    sb.append(String.format("%02X", bytes[i]));
                }
            }
            bridgeVersion = sb.toString().replaceAll("\\s+$", "");
        }
        // Two identify model strings are replaced by a fixed display name, so getModelName and
        // isFingerprintModel see the replacement.
        if (productModel.equals("SAMSUNG NVMe SSD 980") ||
                productModel.equals("SAMSUNG NVMe SSD PM991a")) {
            productModel = "Samsung Portable SSD T7 Shield";
        }
        return true;
    }

    /**
     * Reads the lock state, shadow-area version and secured flag. Large-sector devices decode a
     * packed record and may fetch a frame header; other devices parse a single 512-byte block. It
     * returns false when the info read fails or when a legacy lock byte cannot be parsed.
     */
    private boolean readDeviceState() {
        ByteBuffer buffer = ByteBuffer.allocate(512);
        if (!controls.readDeviceInfo(buffer))
            return false;
        byte[] bytes = buffer.array();
        if (!isLargeSectorDevice()) {
            byte lockValue = bytes[0];
            try {
                lockState = parseLockState(lockValue);
            } catch (IllegalArgumentException e) {
                return false;
            }
            byte[] auxBytes = new byte[8];
            // auxBytes copies bytes 16 to 23. Its bytes 1 to 4, which are block bytes 17 to 20,
            // are combined big-endian into the version; for example 00 00 01 02 gives 258.
            System.arraycopy(bytes, 16, auxBytes, 0, 8);
            // The version is read only when byte 0x10 or 0x16 is 'V'. Otherwise it is 0 and the
            // state becomes UNKNOWN, overriding the state parsed above.
            if ((bytes[0x10] == 'V') || (bytes[0x16] == 'V')) {
                long value = 0;
                for (int i = 0; i < 4; i++)
                    value = (value << 8) | (auxBytes[i + 1] & 0xFF);
                shadowAreaVersion = value;
            } else {
                shadowAreaVersion = 0;
                lockState = PssdMode.UNKNOWN;
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 32; i <= 35; i++) {
                sb.append((char) bytes[i]);
            }
            // The device is marked secured only when bytes 32 to 35 spell exactly "PSSD";
            // large-sector devices are always marked secured.
            isSecured = sb.toString().equals("PSSD");
        } else {
            PackedRecord record = new PackedRecord();
            record.unpack(bytes);
            // Locking disabled skips the header read entirely and reports MASS_PRODUCTION.
            if (record.lockingEnabled != 0x00) {
                ByteBuffer buf = ByteBuffer.allocate(0x1000);
                // If this read fails, only an error is logged, and the header is still parsed from
                // the zero-filled buffer.
                if (!controls.getMasterUserInfo(buf))
                    Logger.getInstance().error(TAG, "Failed to get datastoretable");
                FrameHeader header = new FrameHeader();
                header.parse(buf.array());
                byte[] dkey = header.sareaHeader;
                // The version is zeroed only when neither the first byte nor the byte at
                // lengthBytes.length - 1 is 'V'.
                if (dkey[0] != 'V' && dkey[header.lengthBytes.length - 1] != 'V') {
                    shadowAreaVersion = 0;
                    lockState = PssdMode.UNKNOWN;
                } else {
                    long value = 0;
                    for (int i = 0; i < 4; i++)
                        value = (value << 8) | (header.sareaHeader[i + 1] & 0xFF);
                    shadowAreaVersion = value;
                }
                // MBR Enabled (a password is set) comes first. Only when it is clear does pssdMode choose
                // between FACTORY_RESET, MASS_PRODUCTION and the unlocked default.
                if (record.mbrEnabled != 0x00) {
                    if (record.mbrDone != 0x00)
                        lockState = PssdMode.UNLOCK_WITH_ENABLED_PWD;
                    else
                        lockState = PssdMode.LOCK;
                } else {
                    // pssdMode from the frame header is compared with the enum values, so any
                    // other value falls through to the unlocked default.
                    if (header.pssdMode == PssdMode.FACTORY_RESET.getValue()) {
                        lockState = PssdMode.FACTORY_RESET;
                    } else if (header.pssdMode == PssdMode.MASS_PRODUCTION.getValue()) {
                        lockState = PssdMode.MASS_PRODUCTION;
                    } else {
                        lockState = PssdMode.UNLOCK_WITH_DISABLED_PWD;
                    }
                }
            } else {
                lockState = PssdMode.MASS_PRODUCTION;
            }
            isSecured = true;
        }
        return true;
    }

    /**
     * Copies 0x80 bytes of the data store, from offset 0 on large-sector devices and from 0x10
     * otherwise, and decodes them as UTF-8. It then keeps only as many Java chars as the count
     * below. Returns false only when the data-store read fails.
     */
    private boolean readUserInfo() {
        ByteBuffer buffer = ByteBuffer.allocate(0x200);
        if (!controls.readDataStore(buffer))
            return false;
        byte[] bytes = buffer.array();
        byte[] tmpBuf = new byte[0x80];
        System.arraycopy(bytes, isLargeSectorDevice() ? 0x00 : 0x10, tmpBuf, 0, 0x80);
        String val = new String(tmpBuf, StandardCharsets.UTF_8);
        // count the UTF-16 chars of the UTF-8 name up to the first NUL
        int length = 0;
        // The lead-byte tests run from the widest mask down because 0xF0 also matches the 0xE0 and
        // 0xC0 masks. A four-byte sequence counts as two chars, a surrogate pair. For example, 41
        // 62 C3 A9 00 counts A, b and then one char for C3 A9 before the NUL, giving length 3 and
        // the name "Abé".
        for (int i = 0; i < 0x80; i++) {
            int c = tmpBuf[i] & 0xFF;
            if ((c >> 7) == 0) {
                if (c != 0x00)
                    length++;
                else
                    break;
            } else {
                if ((c & 0xF0) == 0xF0) {
                    length += 2;
                    i += 3;
                } else if ((c & 0xE0) == 0xE0) {
                    length++;
                    i += 2;
                } else if ((c & 0xC0) == 0xC0) {
                    length++;
                    i += 1;
                } else
                    break;
            }
        }
        StringBuilder bytesSB = new StringBuilder();
        for (int i = 0; i < length; i++)
            bytesSB.append(val.charAt(i));
        userName = bytesSB.toString();
        return true;
    }


    @Override
    public boolean isSecured() {
        return isSecured;
    }

    @Override
    public boolean readSmartData(ByteBuffer buffer) {
        return controls.readSmart(buffer, false);
    }

    @Override
    public boolean readSmartThresholds(ByteBuffer buffer) {
        return controls.readSmart(buffer, true);
    }

    @Override
    public boolean validatePassword(String password) {
        return controls.validatePassword(password);
    }

    /**
     * Must run after this.transport is set, since both controls types are built around it.
     * Large-sector devices get TcgDeviceControls and others get LegacyDeviceControls.
     */
    private void initControls() throws FpException {
        try {
            if (isLargeSectorDevice()) {
                controls = new TcgDeviceControls(transport);
            }
            else {
                controls = new LegacyDeviceControls(transport);
            }
        } catch (FpException e) {
            e.printStackTrace();
            throw new FpException();
        }
    }

    @Override
    public ProtocolInfo getTransportType() {
        return transportType;
    }

    @Override
    public void setTransportType(ProtocolInfo transportType) {
        this.transportType = transportType;
    }

    @Override
    public Transport getTransport() { return transport; }

    @Override
    public DeviceControls getControls() {
        return controls;
    }

    @Override
    public UsbDeviceConnection getConnection() { return connection; }

    @Override
    public void setConnection(UsbDeviceConnection connection) {
        this.connection = connection;
    }

    @Override
    public boolean isConnected() {
        return connection != null;
    }

    @Override
    public boolean isWriteProtected() { return writeProtected; }

    @Override
    public String getFingerprint(int id) {
        // Out-of-range IDs return an empty string instead of throwing, the same result as an
        // unnamed slot.
        if ((id >= 0) && (id < 4)) {
            return fingerprints[id];
        } else {
            return "";
        }
    }

    @Override
    public String getDeviceName() {
        return userName;
    }

    @Override
    public void setWriteProtected(boolean value)
    {
        writeProtected = value;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public String getModelName() {
        return productModel;
    }

    @Override
    public boolean cancelFingerprintOperation()
    {
        return(controls.cancelOperation());
    }

    /**
     * Steps run in a fixed order. Identify data comes first, because isFingerprintModel reads the
     * model name it sets. State and user info are read inside a controls session, and the session
     * is released on every exit once ensureSession succeeds. Fingerprint names are read only after
     * that release.
     */
    @Override
    public boolean updateDeviceInfo() {
        if (!isConnected())
            return false;
        if (!readIdentifyData()) {
            Logger.getInstance().error(TAG, "Failed to get identify");
            return false;
        }
        if (controls.ensureSession()) {
            if (!readDeviceState()) {
                Logger.getInstance().error(TAG, "Failed to get current information");
                controls.releaseSession();
                return false;
            }
            // In FACTORY_RESET state the user info is not read, so userName keeps its previous
            // value.
            if (getPssdMode() != PssdMode.FACTORY_RESET)
                if (!readUserInfo()) {
                    Logger.getInstance().error(TAG, "Failed to get user information");
                    controls.releaseSession();
                    return false;
                }
            Logger.getInstance().info(TAG, "Returning true from updateDeviceInfo");
            controls.releaseSession();
            if (isFingerprintModel() && !readFingerprintNames()) {
                Logger.getInstance().error(TAG, "Failed to get FP information");
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public long getTotalSectors() {
        long retValue = maxLba;
        if (isSpecialModel())
            // round down to whole GiB, then count 512-byte sectors
            retValue = ((maxLba / (1024 * 1024 * 1024) << 30) / 512L);
        return retValue;
    }

    @Override
    public String getBbVersionString() {
        return bridgeVersion;
    }

    @Override
    public boolean isFingerprintModel() {
        // Substring match: any registered name contained in the model string counts, so this needs
        // productModel to be set by readIdentifyData first.
        for (String name : (List<String>) FingerprintModelList.getModels())
            if (getModelName().contains(name))
                return true;
        return false;
    }

    @Override
    public int getFpCapability() {
        // Recounts the non-empty name slots on every call, so the result always reflects the
        // current fingerprints array.
        fingerprintCount = 0;
        for (int i = 0; i < 4; i++)
            if (!fingerprints[i].isEmpty())
                fingerprintCount++;
        return fingerprintCount;
    }

    @Override
    public boolean isSpecialModel() {
        return (DeviceModelRegistry.getModels().containsKey(usbDevice.getProductId()));
    }

    /**
     * Uses the same registry lookup as isSpecialModel, so both checks agree for any product ID.
     */
    public boolean isLargeSectorDevice() {
        return (DeviceModelRegistry.getModels().containsKey(usbDevice.getProductId()));
    }

    @Override
    public boolean isEncryptedModel() {
        return (LegacyDeviceRegistry.getModels().containsKey(usbDevice.getProductId()));
    }

    @Override
    public long getSareaVersion() {
        return shadowAreaVersion;
    }

    @Override
    public void setUasStreams(boolean enabled, int interfaceId) {
        this.uasStreams = enabled;
        this.uasInterfaceId = interfaceId;
    }

    @Override
    public boolean relink() {
        return transport.relink();
    }

    @Override
    public String[] getFingerprints() {
        // Returns a new array each call, so changing it does not affect the cached names.
        return new String[]{getFingerprint(0), getFingerprint(1),
                getFingerprint(2), getFingerprint(3)};
    }

    @Override
    public UsbEndpoint[] getEndpoints() {
        // Entries 1 to 6 come from the endpoint map, and entry 0 is left null. Any missing map key
        // also gives null.
        UsbEndpoint[] outgoingCommand = new UsbEndpoint[7];
        outgoingCommand[1] = getEndpoint(1);
        outgoingCommand[2] = getEndpoint(2);
        outgoingCommand[3] = getEndpoint(3);
        outgoingCommand[4] = getEndpoint(4);
        outgoingCommand[5] = getEndpoint(5);
        outgoingCommand[6] = getEndpoint(6);
        return outgoingCommand;
    }

    @Override
    public UsbEndpoint getEndpoint(int index) {
        return (UsbEndpoint) endpoints.get(index);
    }

    @Override
    public void setEndpoints(Map newEndpoints) {
        // The incoming entries are copied into the map this object owns, so later changes to
        // newEndpoints are not seen here.
        endpoints.clear();
        endpoints.putAll(newEndpoints);
    }

    @Override
    public UsbInterface[] getInterfaces()
    {
        UsbInterface interfaceBuffer[] = new UsbInterface[interfaces.size()];
        return (UsbInterface[])interfaces.toArray(interfaceBuffer);
    }

    @Override
    public void setInterfaces(UsbInterface[] buf) {
        if (buf != null) {
            for (UsbInterface usbInterface : buf) {
                // Keeps only interfaces whose protocol is 0x50, mass-storage Bulk-Only Transport,
                // or 0x62, USB Attached SCSI. The list keeps growing across calls until reset()
                // replaces it.
                if ((usbInterface.getInterfaceProtocol() == (byte) 0x50) ||
                        (usbInterface.getInterfaceProtocol() == (byte) 0x62)) {
                    interfaces.add(usbInterface);
                }
            }
        }
    }

    @Override
    public boolean hasInterfaces() {
        return interfaces.size() != 0;
    }

    @Override
    public boolean setInterface(int bIndex) {
        if (connection != null) {
            return (connection.setInterface((UsbInterface) interfaces.get(bIndex)));
        } else {
            return false;
        }
    }

    @Override
    public boolean releaseInterface(int bIndex) {
        return (connection != null) && (connection.releaseInterface((UsbInterface) interfaces.get(bIndex)));
    }

    @Override
    public boolean claimInterface(int bIndex, boolean forceClaim) {
        // Without a connection this returns false and the interface list is not touched.
        return (connection != null) && connection.claimInterface((UsbInterface) interfaces.get(bIndex), forceClaim);
    }

    @Override
    public FpResponse getStatus() {
        return controls.getStatus();
    }

    @Override
    public boolean authenticate(String sign, String key) {
        return controls.updateFirmware(sign, key);
    }

    @Override
    public boolean deletePassword(String password) {
        return controls.deletePassword(password);
    }

    @Override
    public boolean registerUser(String userName) {
        return controls.registerUser(userName);
    }

    @Override
    public boolean registerUserWithPassword(String userName, String password) {
        // The user name is registered first, and an empty password skips the password step, so
        // this can succeed with only a name set.
        if (!controls.registerUser(userName)) {
            Logger.getInstance().error(TAG, "Failed to register the user name");
            return false;
        }
        if( !password.isEmpty() && !controls.setMasterUserPassword(password) ){
            Logger.getInstance().error(TAG, "Failed to set password");
            return false;
        }
        return true;
    }

    @Override
    public boolean changePassword(String oldPassword, String newPassword) {
        return controls.changePassword(oldPassword, newPassword);
    }

    @Override
    public boolean setPassword(String password) {
        return controls.setMasterUserPassword(password);
    }

    @Override
    public boolean unlock(String password) {
        return controls.unlockDevice(password);
    }

    @Override
    public boolean writeBridgeFirmware(String path, byte[] image, boolean encrypt) {
        return controls.writeConfigAndFirmware(path, image, encrypt);
    }

    @Override
    public int getRb() {
        return controls.getBridgeVersion();
    }

    @Override
    public boolean changeUserName(String name, String password) {
        return controls.setDataStoreTable(name, password);
    }

    @Override
    public boolean startEnroll(int index) {
        return controls.startEnroll(index);
    }

    @Override
    public boolean writeShadowArea(String path) {
        return controls.writeShadowArea(path);
    }

    @Override
    public boolean setFingerprint(int bIndex, String userData) {
        // The cached name changes only after the device accepts it, so a failure leaves the local
        // slot as it was.
        if (controls.setFingerprintName(bIndex, userData)) {
            fingerprints[bIndex] = userData;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean writeFirmwareImage(String path, byte[] image) {
        return controls.writeFirmwareImage(path, image);
    }

    @Override
    public boolean readFingerprintNames() {
        return controls.getUserNames(fingerprints);
    }

    @Override
    public boolean startFingerprintSession() {
        return controls.startSession();
    }

    @Override
    public boolean endFingerprintSession() {
        return controls.closeSession();
    }

    @Override
    public boolean removeFingerprint(int id) {
        // On success, the slot name is cleared locally so later getFpCapability calls no longer
        // count it.
        if (controls.deleteFingerprint(id)) {
            fingerprintCount--;
            fingerprints[id] = "";
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean checkFingerprint(int id) {
        return controls.supportsFeature(id);
    }

    @Override
    public boolean clearFingerprints() {
        // Deletes every named fingerprint before opening a session, then clears the names inside a
        // session that is closed at the end. The first failure returns false and leaves later
        // slots untouched, and any exception is logged and reported as false.
        try{
            for (int i = 0; i < 4; i++) {
                if (!fingerprints[i].isEmpty())
                    if (!controls.deleteFingerprint(i))
                        return false;
            }
            if(!controls.startSession()) {
                Logger.getInstance().error(TAG, "Unable to start fingerprint management session");
                return false;
            }
            fingerprintCount = 0;
            for (int i = 0; i < 4; i++) {
                if (!fingerprints[i].isEmpty())
                    if(!controls.setFingerprintName(i, "")) {
                        return false;
                    }
                    fingerprints[i] = "";
            }
            if(!controls.closeSession()) {
                Logger.getInstance().error(TAG,"Unable to end fingerprint management session");
                return false;
            }
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**********************************RESET************************************/
    @Override
    public void reset()
    {
        // Everything read from the device returns to its unread value and the transport type goes
        // back to BOT. The mode, user name, fingerprint names, transport and controls are kept.
        lockState = PssdMode.NOT_INITIALIZED;
        connection = null;
        // New collections replace the old ones, so interfaces and endpoints must be set again
        // before they are used.
        interfaces = new ArrayList();
        endpoints = new HashMap();
        uasStreams = false;
        uasInterfaceId = -1;
        writeProtected = false;
        transportType = ProtocolInfo.BOT;

        serialNumber = null;
        firmwareVersion = null;
        bridgeVersion = null;
        // -1 marks a version not yet read; readDeviceState stores 0 when none is found.
        shadowAreaVersion = -1;
        productModel = null;
        maxLba = 0;
        isSecured = false;
    }

}
