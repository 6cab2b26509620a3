/*
 * Drives BaseProtocol's bulk-only and UAS commands through a scripted USB connection, and checks
 * how status bytes and a failed data phase map to CommandResult. Connection and ENDPOINTS are also
 * used by PortableDeviceTest, which reads what was sent from the sent list.
 */
package portable.device;

import static org.junit.Assert.assertEquals;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import protocol.CommandResult;

@RunWith(RobolectricTestRunner.class)
public class BaseProtocolTest {
    /** Slots 1 and 6 send, 2 to 5 receive, as PortableDevice.getEndpoints() hands them out. */
    static final UsbEndpoint[] ENDPOINTS = {null, new UsbEndpoint(0x01, 2, 512, 0), new UsbEndpoint(0x82, 2, 512, 0),
            new UsbEndpoint(0x83, 2, 512, 0), new UsbEndpoint(0x84, 2, 512, 0), new UsbEndpoint(0x85, 2, 512, 0),
            new UsbEndpoint(0x06, 2, 512, 0)};

    /**
     * A connection to a drive that keeps what it is sent, answers a data-in phase with data (fails it when data is
     * null), and ends each command with status: byte 12 of the CSW, or byte 6 of a UAS Sense IU.
     */
    static class Connection extends UsbDeviceConnection {
        final List<byte[]> sent = new ArrayList<>();
        private final byte status;
        private final byte[] data;

        Connection(int status, byte[] data) {
            super(null);
            this.status = (byte) status;
            this.data = data;
        }

        @Override
        public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            // Transfers are told apart only by direction and length: 13 bytes is the bulk-only
            // status wrapper, 64 a UAS IU, and any other length is data.
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                sent.add(Arrays.copyOf(buffer, length));
            } else if (length == 13) {
                // Three 4-byte little-endian fields come first, so the status lands at byte 12.
                ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).putInt(0x53425355).putInt(10).putInt(0).put(status);
            } else if (length == 64) {
                buffer[0] = 3;
                buffer[6] = status;
            } else if (data == null) {
                // Returning -1 fails the data-in phase; this is how a lost payload is simulated.
                return -1;
            } else {
                System.arraycopy(data, 0, buffer, 0, Math.min(length, data.length));
            }
            // Every other path reports the full requested length as moved.
            return length;
        }
    }

    private static CommandResult inquiry(int status, byte[] data) {
        // An INQUIRY CDB that asks for 48 bytes, read from the device into a 512-byte buffer.
        return new BaseProtocol(null).sendBulkOnlyCommand(new Connection(status, data), ENDPOINTS,
                ByteBuffer.allocate(512), ByteBuffer.wrap(new byte[]{0x12, 0, 0, 0, 48, 0}), false, 100);
    }

    @Test
    public void failedOrPhaseErrorStatusOrLostPayloadIsNotSuccess() {
        // Status 2 gives ABORT and status 1 gives ERROR. Status 0 gives SUCCESS only when the data
        // phase also delivered.
        assertEquals(CommandResult.ABORT, inquiry(2, new byte[48]));
        assertEquals(CommandResult.ERROR, inquiry(1, new byte[48]));
        assertEquals(CommandResult.ERROR, inquiry(0, null));
        assertEquals(CommandResult.SUCCESS, inquiry(0, new byte[48]));
    }

    @Test
    public void senseIuWithCheckConditionIsNotSuccess() {
        // Status 2 in the Sense IU, with no data to deliver, gives ERROR.
        CommandResult result = new BaseProtocol(null).sendUasCommand(new Connection(2, null), ENDPOINTS, 1, false,
                ByteBuffer.allocate(512), ByteBuffer.allocate(16), false, 100);

        assertEquals(CommandResult.ERROR, result);
    }
}
