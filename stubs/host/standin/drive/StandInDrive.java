// Stands in for the USB-attached encrypted drive under Robolectric: Android's UsbManager lists it and
// the connection the app opens (StandInConnection) hands it every control and bulk transfer. It
// speaks USB bulk-only transport (CBW/CSW) and answers SCSI INQUIRY and its identify page, the
// bridge's vendor commands (E0-EB), and SECURITY PROTOCOL IN/OUT: TCG Opal (StandInOpal),
// fingerprint 0xF0, shadow area 0xFD and genuineness 0xFE, all from its own state. It holds no
// maker's key, so the genuineness check gets no signature from it. Tests and the start call
// install(), then attach()/detach(); detaching and attaching again is a power cycle.
package standin.drive;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;

import fingerprint.FpResponse;
import mode.PssdMode;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

public final class StandInDrive {
    // what FP_CMD_CHECK_STATUS answers while a finger is enrolled: a partial touch, a good one, done
    private static final FpResponse[] ENROL_ANSWERS = {FpResponse.FP_RESP_E_Partial, FpResponse.FP_RESP_E_Good,
            FpResponse.FP_RESP_E_Complete};

    private static StandInDrive drive;

    // What the drive presents; set before attach() to present another model.
    public int productId = 0x4001;
    public String usbProductName = "Portable SSD";
    public String model = "Acme PSSD";
    public String serial = "SI0000000000001";
    public String firmware = "STND0101";
    public long capacityBytes = 500107862016L;
    public int firmwareInfo = 0x01000000;
    public byte[] bridgeVersion = {0x20, 0x24, 0x05, 0x01, 0x01, 0x07, 0x00};

    final StandInOpal opal = new StandInOpal();
    private UsbDevice device;              // null while detached
    private int powerCycles;
    private byte[] bridgeConfig = new byte[128];
    private byte[] bridgeFirmware, firmwareImage = new byte[0], downloaded, committedFirmware;
    private final ByteArrayOutputStream shadowArea = new ByteArrayOutputStream();
    private int shadowAreaMiB;
    private byte[] nvmeCommand = new byte[64], completion = new byte[16];
    private FpResponse fpStatus = FpResponse.FP_RESP_G_Success;
    private int enrolSlot = -1, enrolStep;

    // bulk-only transport: the command in progress
    private static final int IDLE = 0, DATA_IN = 1, DATA_OUT = 2, STATUS = 3;
    private int phase = IDLE, tag, residue;
    private byte[] cdb, dataIn;
    private boolean passed;

    private StandInDrive() {
        opal.dataStore[2] = (byte) PssdMode.FACTORY_RESET.getValue();
        opal.dataStore[4] = 'V';                 // shadow-area header: 'V' and its version
        opal.dataStore[8] = 1;
    }

    /** A new drive, as it leaves the factory, attached and permitted to the app. */
    public static StandInDrive install() {
        return install(false);
    }

    /** The same, presenting the model with a fingerprint sensor when fingerprint is true. */
    public static StandInDrive install(boolean fingerprint) {
        if (drive != null) drive.detach();
        drive = new StandInDrive();
        if (fingerprint) {
            drive.productId = 0x4003;
            drive.model = "Acme PSSD FP";
        }
        drive.attach();
        return drive;
    }

    public static StandInDrive get() {
        return drive;
    }

    /** Plugs the drive in (a power-on). */
    public void attach() {
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 250);
        UsbInterface bot = new UsbInterface(0, 0, null, 8, 6, 0x50);
        bot.setEndpoints(new UsbEndpoint[]{new UsbEndpoint(0x81, 2, 512, 0), new UsbEndpoint(0x02, 2, 512, 0)});
        configuration.setInterfaces(new UsbInterface[]{bot});
        device = new UsbDevice.Builder("/dev/bus/usb/002/002", 1256, productId, 0, 0, 0, "Acme", usbProductName,
                "1.00", new UsbConfiguration[]{configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return serial;
                    }
                });
        powerCycles++;
        phase = IDLE;
        opal.powerCycle();
        // the firmware and bridge images in force begin with the revisions the drive reports
        if (committedFirmware != null) firmware = new String(firmwareImage = committedFirmware, 0, 8, StandardCharsets.US_ASCII);
        if (bridgeFirmware != null) bridgeVersion = HexFormat.of().parseHex(new String(bridgeFirmware, 0, 14, StandardCharsets.US_ASCII));
        committedFirmware = null;
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, true);
    }

    /** Unplugs the drive: it leaves UsbManager's list and open connections to it fail. */
    public void detach() {
        if (device != null) shadowOf(usbManager()).removeUsbDevice(device);
        device = null;
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    static StandInDrive serving(UsbDevice usbDevice) {
        return drive != null && drive.device != null && drive.device == usbDevice ? drive : null;
    }

    // State, for tests
    public boolean isAttached() { return device != null; }
    public boolean lockEnabled() { return opal.lockEnabled(); }
    public boolean locked() { return opal.locked(); }
    public String userName() { return new String(opal.dataStore, 16, 128, StandardCharsets.UTF_8).replace("\0", ""); }
    public boolean fingerprintEnrolled(int slot) { return opal.get(StandInOpal.USER1 + slot, StandInOpal.ENABLED) != 0; }
    /** The NVMe firmware image in force: a committed download takes effect at the next power-on. */
    public byte[] firmwareImage() { return firmwareImage; }
    public byte[] bridgeFirmware() { return bridgeFirmware; }
    public byte[] shadowArea() { return shadowArea.toByteArray(); }

    int control(int requestType, int request, int value, byte[] buffer, int offset, int length) {
        byte[] answer;
        if (requestType == 0x81 && request == 10) answer = new byte[1];       // GET_INTERFACE: alternate 0
        else if (requestType == 0x80 && request == 6 && value == 0x100) answer = new byte[]{18, 1, 0x10, 0x02, 0, 0, 0,
                64, (byte) 0xE8, 0x04, (byte) productId, (byte) (productId >> 8), 0, 1, 1, 2, 3, 1};
        else if (requestType == 0x80 && request == 6 && value == 0x200) answer = new byte[]{9, 2, 32, 0, 1, 1, 0,
                (byte) 0x80, (byte) 250, 9, 4, 0, 0, 2, 8, 6, 0x50, 0, 7, 5, (byte) 0x81, 2, 0, 2, 0, 7, 5, 0x02, 2, 0, 2, 0};
        else return -1;
        int n = Math.min(length, answer.length);
        System.arraycopy(answer, 0, buffer, offset, n);
        return n;
    }

    int bulk(UsbEndpoint endpoint, byte[] buffer, int offset, int length) {
        boolean in = endpoint.getDirection() == 0x80;
        ByteBuffer b = ByteBuffer.wrap(buffer, offset, length).slice().order(ByteOrder.LITTLE_ENDIAN);
        if (!in && phase == IDLE && length == 31 && b.getInt(0) == 0x43425355) {          // CBW "USBC"
            tag = b.getInt(4);
            int dataLength = b.getInt(8);
            cdb = Arrays.copyOfRange(buffer, offset + 15, offset + 31);
            residue = 0;
            if (dataLength == 0) {
                passed = run(new byte[0]);
                phase = STATUS;
            } else if ((b.get(12) & 0x80) != 0) {
                dataIn = new byte[dataLength];
                passed = run(dataIn);
                phase = DATA_IN;
            } else {
                residue = dataLength;
                phase = DATA_OUT;
            }
            return length;
        }
        if (!in && phase == DATA_OUT) {
            residue -= length;
            passed = run(Arrays.copyOfRange(buffer, offset, offset + length));
            phase = STATUS;
            return length;
        }
        if (in && phase == DATA_IN) {
            int n = Math.min(length, dataIn.length);
            System.arraycopy(dataIn, 0, buffer, offset, n);
            residue = dataIn.length - n;
            phase = STATUS;
            return n;
        }
        if (in && phase == STATUS && length >= 13) {                                          // CSW "USBS"
            b.putInt(0, 0x53425355).putInt(4, tag).putInt(8, residue).put(12, (byte) (passed ? 0 : 1));
            phase = IDLE;
            return 13;
        }
        return -1;
    }

    private boolean run(byte[] data) {
        ByteBuffer cmd = ByteBuffer.wrap(cdb);
        switch (cdb[0] & 0xFF) {
            case 0x12:                                   // INQUIRY: standard data, or the identify page 0xFF
                if ((cdb[1] & 1) != 0) return cdb[2] == (byte) 0xFF && put(data, identify());
                byte[] inquiry = new byte[36];
                inquiry[2] = 6;
                inquiry[3] = 2;
                inquiry[4] = 31;
                System.arraycopy(String.format("%-8s%-16s%-4s", "Acme", "Portable SSD", "0100")
                        .getBytes(StandardCharsets.US_ASCII), 0, inquiry, 8, 28);
                return put(data, inquiry);
            case 0xA2:                                   // SECURITY PROTOCOL IN
            case 0xB5:                                   // SECURITY PROTOCOL OUT
                return security(cdb[0] == (byte) 0xB5, cdb[1] & 0xFF, cmd.getShort(2) & 0xFFFF, data);
            case 0xE4:                                   // bridge version
                return put(data, bridgeVersion);
            case 0xE6:                                   // NVMe admin: 02 Get Log Page (SMART), 06 Identify
                if (cdb[1] == 2 && cdb[3] == 2) return put(data, smartLog());
                return cdb[1] == 6 && cdb[3] == 1 && put(data, identify());
            case 0xE8:                                   // relink
                return true;
            case 0xE0:                                   // read bridge configuration
                return put(data, bridgeConfig);
            case 0xE1:                                   // write bridge configuration
                bridgeConfig = data;
                return true;
            case 0xE3: {                                 // bridge firmware: length, image, on/off, checksum
                int n = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
                byte sum = 0;
                for (int i = 0; i < n && i + 2 < data.length; i++) sum += data[2 + i];
                if (n + 4 != data.length || data[n + 3] != sum) return false;
                bridgeFirmware = Arrays.copyOfRange(data, 2, 2 + n);
                return true;
            }
            case 0xEA:                                   // NVMe pass-through: 80 command, 81 its data
            case 0xEB:                                   // 81 command without data, 82 completion
                if (cdb[1] != 0x5A) return false;
                if (cdb[2] == (byte) 0x80) {
                    nvmeCommand = data;
                    return data.length == 64;
                }
                if (cdb[2] == (byte) 0x81) return nvme(data);
                return cdb[2] == (byte) 0x82 && put(data, completion);
            default:
                return false;
        }
    }

    /** Runs the NVMe admin command last sent: firmware image download (11h) or commit (10h). */
    private boolean nvme(byte[] data) {
        ByteBuffer c = ByteBuffer.wrap(nvmeCommand).order(ByteOrder.LITTLE_ENDIAN);
        int status = 0;
        if (c.get(0) == 0x11 && data.length == (c.getInt(40) + 1) * 4) {
            int at = c.getInt(44) * 4;
            downloaded = Arrays.copyOf(downloaded == null ? new byte[0] : downloaded,
                    Math.max(downloaded == null ? 0 : downloaded.length, at + data.length));
            System.arraycopy(data, 0, downloaded, at, data.length);
        } else if (c.get(0) == 0x10 && data.length == 0 && downloaded != null) {
            committedFirmware = downloaded;
            downloaded = null;
        } else {
            status = 0x02;                               // invalid field in command
        }
        completion = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putInt(12, status << 17).array();
        return status == 0;
    }

    private boolean security(boolean out, int protocol, int specific, byte[] data) {
        switch (protocol) {
            case 0x01:
            case 0x02:
                return out ? opal.send(protocol, specific, data) : opal.receive(protocol, specific, data);
            case 0xF0:
                return fingerprint(out, specific, data);
            case 0xFD:
                return out && shadowArea(specific, data);
            case 0xFE:                                   // genuineness: no maker's key, so no signature
                return specific == 3;
            default:
                return false;
        }
    }

    private boolean fingerprint(boolean out, int command, byte[] data) {
        if (!out) {
            if (command != 3) return false;
            if (enrolSlot >= 0) {
                fpStatus = ENROL_ANSWERS[enrolStep++];
                if (fpStatus == FpResponse.FP_RESP_E_Complete) {
                    opal.tables.get(StandInOpal.USER1 + enrolSlot).put(StandInOpal.ENABLED, 1L);
                    enrolSlot = -1;
                }
            }
            data[0] = (byte) fpStatus.getValue();
            return true;
        }
        int slot = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        switch (command) {
            case 1:                                      // start enrolment in a slot
                if (slot < 0 || slot > 3) return false;
                enrolSlot = slot;
                enrolStep = 0;
                return true;
            case 2:                                      // delete a slot's fingerprint
                if (slot < 0 || slot > 3) return false;
                opal.tables.get(StandInOpal.USER1 + slot).put(StandInOpal.ENABLED, 0L);
                fpStatus = FpResponse.FP_RESP_G_Success;
                return true;
            case 5:                                      // cancel
                enrolSlot = -1;
                fpStatus = FpResponse.FP_RESP_G_Cancelled;
                return true;
            default:
                return false;
        }
    }

    private boolean shadowArea(int specific, byte[] data) {
        if (specific == 4) {                             // a 32 KiB block of the image
            shadowArea.write(data, 0, data.length);
            return true;
        }
        if (specific != 3) return false;
        switch (data[0]) {
            case 1:                                      // begin: image size in MiB
                shadowArea.reset();
                shadowAreaMiB = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt(16);
                return true;
            case 2:                                      // end: the whole image arrived
                return shadowArea.size() == shadowAreaMiB << 20;
            case 3:                                      // finish: header and trailer
                return shadowArea.size() == shadowAreaMiB << 20;
            default:
                return false;
        }
    }

    /** NVMe Identify Controller data: SN, MN, FR, TNVMCAP, and the firmware info at 3076. */
    private byte[] identify() {
        ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        b.put(4, String.format("%-20s", serial).getBytes(StandardCharsets.US_ASCII));
        b.put(24, String.format("%-40s", model).getBytes(StandardCharsets.US_ASCII));
        b.put(64, String.format("%-8s", firmware).getBytes(StandardCharsets.US_ASCII));
        b.putLong(280, capacityBytes);
        b.order(ByteOrder.BIG_ENDIAN).putInt(3076, firmwareInfo);
        return b.array();
    }

    /** NVMe SMART / Health Information log page. */
    private byte[] smartLog() {
        ByteBuffer b = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort(1, (short) 308);                      // composite temperature, kelvin
        b.put(3, (byte) 100).put(4, (byte) 10).put(5, (byte) 1);
        b.putLong(32, 21000).putLong(48, 34000);         // data units read / written
        b.putLong(112, powerCycles).putLong(128, 40);    // power cycles, power-on hours
        return b.array();
    }

    private static boolean put(byte[] data, byte[] answer) {
        System.arraycopy(answer, 0, data, 0, Math.min(data.length, answer.length));
        return true;
    }
}
