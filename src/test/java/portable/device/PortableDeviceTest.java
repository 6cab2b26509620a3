package portable.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.packet.MessageWriter;
import device.packet.OpalPacketReader;
import drive.OpalMethod;
import drive.OpalToken;
import drive.OpalUid;
import mode.PssdMode;
import protocol.CommandResult;
import transport.Transport;
import usb.UsbDeviceInfo;

@RunWith(RobolectricTestRunner.class)
public class PortableDeviceTest {
    /** Level-0 answer: TPer (sync), Locking (enabled, MBR enabled, MBR not done), Opal v2 at ComID 0x07FE. */
    private static final byte[] DISCOVERY = new byte[512];

    static {
        byte[][] features = {
                {0x00, 0x01, 0x10, 0x0C, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0x00, 0x02, 0x10, 0x0C, 0x12, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                {0x02, 0x03, 0x20, 0x10, 0x07, (byte) 0xFE, 0x00, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
        int off = 48;
        for (byte[] feature : features) {
            System.arraycopy(feature, 0, DISCOVERY, off, feature.length);
            off += feature.length;
        }
        DISCOVERY[3] = (byte) (off - 4);
    }

    /** A drive answering the SCSI and TCG commands that PortableDevice sends, over bulk-only. */
    private static class Drive implements Transport {
        private final OpalPacketReader request = new OpalPacketReader();
        private long failedRow = -1;  // a DataStore read from this row fails

        @Override
        public CommandResult sendBulkOnlyCommand(UsbDeviceConnection connection, UsbEndpoint[] endpoints, ByteBuffer data,
                                                 ByteBuffer cdb, boolean writeTransfer, int timeout) {
            byte[] c = cdb.array();
            byte[] d = data.array();
            if ((c[0] == (byte) 0xA2 || c[0] == (byte) 0xB5) && ByteBuffer.wrap(c).getInt(6) != d.length) {
                return CommandResult.ERROR;  // SPC: the allocation/transfer length is big-endian
            }
            if (c[0] == (byte) 0xB5) {
                request.parse(d);
            } else if (c[0] == 0x12) {
                System.arraycopy("PSSD".getBytes(StandardCharsets.US_ASCII), 0, d, 24, 4);
            } else if (c[0] == (byte) 0xA2 && c[3] != 1 && request.getNumber(7) == failedRow) {
                return CommandResult.ERROR;
            } else if (c[0] == (byte) 0xA2) {
                byte[] answer = c[3] == 1 ? DISCOVERY : reply();
                System.arraycopy(answer, 0, d, 0, Math.min(answer.length, d.length));
            }
            return CommandResult.SUCCESS;
        }

        private byte[] reply() {
            MessageWriter w = new MessageWriter();
            if (request.readToken(0) == OpalToken.ENDOFSESSION) {
                w.writeCommand(OpalToken.ENDOFSESSION);
                w.endMessage(0);
                return w.getBuffer();
            }
            w.writeCommand(OpalToken.STARTLIST);
            if (request.readToken(2) == OpalToken.DTA_TOKENID_BYTESTRING && request.readBytes(2)[7] == 0x02) {
                w.writeVarLong(105);  // StartSession: host and TPer session numbers
                w.writeVarLong(1);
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
        device.setConnection(new UsbDeviceConnection(null));
        Drive drive = new Drive();
        device.initTransport(drive);

        assertTrue(device.updateDeviceInfo());
        assertEquals("PSSD", device.getModelName());
        assertEquals(PssdMode.LOCK, device.getPssdMode());
        drive.failedRow = 16;  // the user name's
        assertFalse(device.updateDeviceInfo());
    }
}
