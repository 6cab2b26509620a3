/*
 * Checks PortableDevice against Drive, a scripted transport that answers the INQUIRY,
 * security-protocol and TCG traffic the device sends over bulk-only. The tests cover reading lock
 * mode and model name, reading the version without sign, and closing sessions when a later read
 * fails. They also cover writing firmware in 64K blocks over BaseProtocolTest.Connection, and
 * failing an open when the transport answers nothing. Drive keeps the last request parsed from a
 * 0xB5 command and answers the next 0xA2 command from it. Each answer matches its request only
 * because the device sends before it receives.
 */
package portable.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import device.packet.MessageWriter;
import device.packet.OpalPacketReader;
import drive.OpalMethod;
import drive.OpalToken;
import drive.OpalUid;
import manager.UsbDeviceManager;
import mode.PssdMode;
import protocol.CommandResult;
import standin.drive.StandInDrive;
import transport.Transport;
import usb.UsbDeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class PortableDeviceTest {
    /** Level-0 answer: TPer (sync), Locking (enabled, MBR enabled, MBR not done), Opal v2 at ComID 0x07FE. */
    private static final byte[] DISCOVERY = new byte[512];

    static {
        // The three feature descriptors are copied in from offset 48, after the 48-byte header.
        byte[][] features = {
                {0x00, 0x01, 0x10, 0x0C, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0x00, 0x02, 0x10, 0x0C, 0x12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0x02, 0x03, 0x20, 0x10, 0x07, (byte) 0xFE, 0x00, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        int off = 48;
        for (byte[] feature : features) {
            System.arraycopy(feature, 0, DISCOVERY, off, feature.length);
            off += feature.length;
        }
        // The features take 16 + 16 + 20 bytes and end at offset 100, so byte 3 holds 96, the
        // count of bytes after the first four.
        DISCOVERY[3] = (byte) (off - 4);
    }

    /** A drive answering the SCSI and TCG commands that PortableDevice sends, over bulk-only. */
    private static class Drive implements Transport {
        /**
         * Holds the last request sent; the answer built for the next 0xA2 command and the
         * failedRow check both read it.
         */
        private final OpalPacketReader request = new OpalPacketReader();
        private String dataStore;      // the DataStore table's rows; null: a Get on it is answered as on the MSID
        private int discoveries = 99;  // Level-0 discoveries answered before they fail
        private int sessions;          // sessions started less sessions ended
        private long failedRow = -1;   // a DataStore read from this row fails

        @Override
        public CommandResult sendBulkOnlyCommand(UsbDeviceConnection connection, UsbEndpoint[] endpoints, ByteBuffer data,
                                                 ByteBuffer cdb, boolean writeTransfer, int timeout) {
            byte[] c = cdb.array();
            byte[] d = data.array();
            // For a 512-byte buffer, bytes 6 to 9 must read 00 00 02 00; a length written in any
            // other byte order fails the command.
            if ((c[0] == (byte) 0xA2 || c[0] == (byte) 0xB5) && ByteBuffer.wrap(c).getInt(6) != d.length) {
                return CommandResult.ERROR;  // SPC: the allocation/transfer length is big-endian
            }
            // c[3] == 1 marks a Level-0 discovery. The post-decrement fails only the discovery
            // made while the count is 0. The count then goes negative and later discoveries are
            // answered again.
            if (c[0] == (byte) 0xA2 && c[3] == 1 && discoveries-- == 0) {
                return CommandResult.ERROR;
            }
            if (c[0] == (byte) 0xB5) {
                request.parse(d);
                // Sessions are counted down when an ENDOFSESSION request is sent, and counted up
                // in reply when a StartSession answer is built.
                sessions -= request.readToken(0) == OpalToken.ENDOFSESSION ? 1 : 0;
            } else if (c[0] == 0x12) {
                // Only bytes 24 to 27 of the INQUIRY answer are filled; the rest of the buffer
                // keeps what it held.
                System.arraycopy("PSSD".getBytes(StandardCharsets.US_ASCII), 0, d, 24, 4);
            } else if (c[0] == (byte) 0xA2 && c[3] != 1 && request.getNumber(7) == failedRow) {
                return CommandResult.ERROR;
            } else if (c[0] == (byte) 0xA2) {
                // The answer is cut to the buffer's size; a shorter answer leaves the rest of the
                // buffer as it was.
                byte[] answer = c[3] == 1 ? DISCOVERY : reply();
                System.arraycopy(answer, 0, d, 0, Math.min(answer.length, d.length));
            }
            return CommandResult.SUCCESS;
        }

        private byte[] reply() {
            MessageWriter w = new MessageWriter();
            // An ENDOFSESSION request is echoed back without a status list.
            if (request.readToken(0) == OpalToken.ENDOFSESSION) {
                w.writeCommand(OpalToken.ENDOFSESSION);
                w.endMessage(0);
                return w.getBuffer();
            }
            w.writeCommand(OpalToken.STARTLIST);
            // A request is taken as StartSession when its method token is a byte string whose byte
            // 7 is 0x02.
            if (request.readToken(2) == OpalToken.DTA_TOKENID_BYTESTRING && request.readBytes(2)[7] == 0x02) {
                w.writeVarLong(105);  // StartSession: host and TPer session numbers
                w.writeVarLong(1);
                sessions++;
            } else if (dataStore != null && request.readBytes(1)[2] == 0x10) {
                w.writeString(dataStore, 0);
            } else {
                w.writeCommand(OpalToken.STARTLIST);  // Get: [ [ column = "MSID" ] ]
                w.writeCommand(OpalToken.STARTNAME);
                w.writeCommand(OpalToken.PIN);
                w.writeString("MSID", 0);
                w.writeCommand(OpalToken.ENDNAME);
                w.writeCommand(OpalToken.ENDLIST);
            }
            w.writeCommand(OpalToken.ENDLIST);
            w.endMessage(1);
            return w.getBuffer();
        }

        @Override
        public CommandResult sendUasCommand(UsbDeviceConnection connection, UsbEndpoint[] endpoints, int tag, boolean isUAS,
                                            ByteBuffer data, ByteBuffer cdb, boolean writeTransfer, int timeout) {
            // UAS, raw reads and direct commands all fail, so the tests exercise PortableDevice
            // through the bulk-only path.
            return CommandResult.ERROR;
        }

        @Override
        public boolean readDeviceData(ByteBuffer buffer) {
            return false;
        }

        @Override
        public CommandResult executeCommand(ByteBuffer buffer, byte[] cmd, int param) {
            return CommandResult.ERROR;
        }
    }

    @Test
    public void passwordSetAndNotUnlockedSinceDiscoveryReportsLock() {
        UsbDeviceInfo usb = new UsbDeviceInfo() {
            public boolean isInvalid() { return false; }
            public UsbDevice getDevice() { return null; }
            public int getVendorId() { return 1256; }
            public int getProductId() { return 0x4001; }
            public int getInterfaceCount() { return 0; }
            public UsbInterface getInterface(int index) { return null; }
        };
        PortableDevice device = new PortableDevice(usb, "PSSD");
        // A connection with no device behind it, since Drive answers the commands instead.
        device.setConnection(new UsbDeviceConnection(null));
        Drive drive = new Drive();
        device.initTransport(drive);

        assertTrue(device.updateDeviceInfo());
        assertEquals("PSSD", device.getModelName());
        assertEquals(PssdMode.LOCK, device.getPssdMode());
        drive.failedRow = 16;  // the user name's
        // With the DataStore read at row 16 failing, the whole update reports false.
        assertFalse(device.updateDeviceInfo());
    }

    /**
     * Same vendor id as the first test; the caller chooses the product id and the connection.
     */
    private static PortableDevice device(int productId, UsbDeviceConnection connection) {
        PortableDevice device = new PortableDevice(new UsbDeviceInfo() {
            public boolean isInvalid() { return false; }
            public UsbDevice getDevice() { return null; }
            public int getVendorId() { return 1256; }
            public int getProductId() { return productId; }
            public int getInterfaceCount() { return 0; }
            public UsbInterface getInterface(int index) { return null; }
        }, "PSSD");
        device.setConnection(connection);
        return device;
    }

    @Test
    public void highShadowAreaVersionIsUnsignedAndAFailedStateReadEndsTheSession() {
        Drive drive = new Drive();
        drive.dataStore = "\0\0\0\0V\u00c0";  // 'V' and version C3 80 00 00
        PortableDevice device = device(0x4001, new UsbDeviceConnection(null));
        device.initTransport(drive);

        assertTrue(device.updateDeviceInfo());
        // The four version bytes start with 0xC3, so read as a signed int they would be negative;
        // the expected value is the positive long 0xC3800000.
        assertEquals(0xC3800000L, device.getSareaVersion());
        // The next update's discovery fails. Equal session counts before and after show that each
        // session opened during that update was ended.
        drive.discoveries = 0;
        int sessions = drive.sessions;
        assertFalse(device.updateDeviceInfo());
        assertEquals(sessions, drive.sessions);
    }

    @Test
    public void olderDriveReadsAHighBridgeVersionAndWritesAPartialLastFirmwareBlock() throws Exception {
        byte[] info = new byte[512];
        // Bytes 8 to 11 of the data answer, read in order, give 0x80123456 with the top bit set.
        System.arraycopy(new byte[]{(byte) 0x80, 0x12, 0x34, 0x56}, 0, info, 8, 4);
        BaseProtocolTest.Connection connection = new BaseProtocolTest.Connection(0, info);
        PortableDevice device = device(0x4002, connection);
        // Only slot 5 (0x85, in) and slot 6 (0x06, out) are given; these are the pair these
        // transfers use.
        device.setEndpoints(Map.of(5, BaseProtocolTest.ENDPOINTS[5], 6, BaseProtocolTest.ENDPOINTS[6]));
        // No transport is passed, and the commands go out on the Connection, which records each
        // one.
        device.initTransport(null);

        assertEquals(0x80123456, device.getRb());
        File image = File.createTempFile("image", ".bin");
        image.deleteOnExit();
        // 0x10000 + 512 bytes make one full 64K block and a 512-byte last block whose first byte
        // is 7.
        byte[] data = new byte[0x10000 + 512];
        data[0x10000] = 7;
        Files.write(image.toPath(), data);
        assertTrue(device.writeFirmwareImage(image.getPath(), data));
        assertEquals(5, connection.sent.size());  // getRb's CBW, then a CBW and 64K block for each block
        // 128 blocks of 512 bytes equal the 0x10000 bytes already written, and the CDB starts at
        // byte 15 of the command wrapper.
        assertEquals((byte) 0x80, connection.sent.get(3)[15 + 10]);  // CDB LBA (15:8): offset 128 blocks
        // The last transfer is the partial block, starting with data[0x10000] = 7.
        assertEquals(7, connection.sent.get(4)[0]);
    }

    @Test
    public void openThatFindsNoTransportLeavesTheDriveClosed() {
        // Gives the manager a listed drive whose UsbDevice the test reuses below.
        StandInDrive.install();
        UsbDeviceManager manager = UsbDeviceManager.getInstance(RuntimeEnvironment.getApplication());
        // Fails every bulk-only command, so no transport probe ever gets an answer.
        Drive silent = new Drive() {
            @Override
            public CommandResult sendBulkOnlyCommand(UsbDeviceConnection connection, UsbEndpoint[] endpoints, ByteBuffer data,
                                                     ByteBuffer cdb, boolean writeTransfer, int timeout) {
                return CommandResult.ERROR;
            }
        };
        // getTransport is overridden so that the open uses the silent Drive.
        PortableDevice device = new PortableDevice(((PortableDevice) manager.listPortableSsds().get(0)).getUsbDevice(), "PSSD") {
            @Override
            public Transport getTransport() {
                return silent;
            }
        };

        assertFalse(manager.open(device));
        // A failed open must also leave isConnected false.
        assertFalse(device.isConnected());
    }
}
