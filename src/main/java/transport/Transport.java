package transport;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.nio.ByteBuffer;

import protocol.CommandResult;

/** Sends a command block to the drive over USB and moves its data. */
public interface Transport {
    CommandResult sendBulkOnlyCommand(UsbDeviceConnection connection, UsbEndpoint[] endpoints, ByteBuffer data,
                                      ByteBuffer cdb, boolean writeTransfer, int timeout);

    CommandResult sendUasCommand(UsbDeviceConnection connection, UsbEndpoint[] endpoints, int fd, boolean isUAS,
                                 ByteBuffer data, ByteBuffer cdb, boolean writeTransfer, int timeout);

    /** Reads the drive's identify data into the buffer. */
    boolean readDeviceData(ByteBuffer buffer);

    /** Sends cmd (protocol-specific command bytes) with the buffer as its data. */
    CommandResult executeCommand(ByteBuffer buffer, byte[] cmd, int param);
}
