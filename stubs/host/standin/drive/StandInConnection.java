// Stands in for the UsbDeviceConnection that Android's UsbManager opens to the stand-in drive: a
// Robolectric shadow (listed in src/test/resources/robolectric.properties) that hands each control
// and bulk transfer to StandInDrive, and fails them once the drive is detached.
package standin.drive;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class StandInConnection {
    @RealObject
    private UsbDeviceConnection real;

    private StandInDrive drive() {
        return StandInDrive.serving(ReflectionHelpers.<UsbDevice>getField(real, "mDevice"));
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return drive() != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return drive() != null;
    }

    @Implementation
    protected boolean setInterface(UsbInterface intf) {
        return drive() != null;
    }

    /**
     * Gives a fixed value while the drive is attached, unlike Android, which returns the open
     * connection's native file descriptor.
     */
    @Implementation
    protected int getFileDescriptor() {
        return drive() != null ? 3 : -1;
    }

    /**
     * Does nothing, unlike Android, which releases the connection.
     */
    @Implementation
    protected void close() {
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return controlTransfer(requestType, request, value, index, buffer, 0, length, timeout);
    }

    /**
     * Ignores the timeout, which Android honours.
     */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int offset, int length, int timeout) {
        StandInDrive drive = drive();
        return drive == null ? -1 : drive.control(requestType, request, value, buffer, offset, length);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        StandInDrive drive = drive();
        return drive == null ? -1 : drive.bulk(endpoint, buffer, offset, length);
    }
}
