/*
 * Read-only view of one attached USB device: whether it is valid, its ids and its interfaces.
 */
package usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

/** One attached USB device. */
public interface UsbDeviceInfo {
    boolean isInvalid();

    UsbDevice getDevice();

    int getVendorId();

    int getProductId();

    int getInterfaceCount();

    UsbInterface getInterface(int index);
}
