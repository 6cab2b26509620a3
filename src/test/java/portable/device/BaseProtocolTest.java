package portable.device;

import static org.junit.Assert.assertEquals;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import protocol.CommandResult;

@RunWith(RobolectricTestRunner.class)
public class BaseProtocolTest {
    @Test
    public void failedStatusInCommandStatusWrapperIsNotSuccess() {
        UsbEndpoint[] endpoints = new UsbEndpoint[7];
        endpoints[5] = new UsbEndpoint(0x81, 2, 512, 0);
        endpoints[6] = new UsbEndpoint(0x02, 2, 512, 0);
        UsbDeviceConnection connection = new UsbDeviceConnection(null) {
            @Override
            public int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
                if (length == 13) {
                    // CSW: "USBS", tag 10, residue 0, status 2 (phase error) at byte 12
                    ByteBuffer csw = ByteBuffer.wrap(buffer).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                    csw.putInt(0x53425355).putInt(10).putInt(0).put((byte) 2);
                }
                return length;
            }
        };

        CommandResult result = new BaseProtocol(null).sendBulkOnlyCommand(connection, endpoints,
                ByteBuffer.allocate(512), ByteBuffer.wrap(new byte[]{0x12, 0, 0, 0, 48, 0}), false, 100);

        assertEquals(CommandResult.ABORT, result);
    }
}
