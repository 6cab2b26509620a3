/*
 * Wraps one UsbDevice for the UsbDeviceInfo interface and passes each query straight through.
 */
package usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

/** UsbDeviceInfo over Android's UsbDevice. */
public class UsbDeviceAdapter implements UsbDeviceInfo {
    private final UsbDevice device;

    public UsbDeviceAdapter(UsbDevice device) {
        this.device = device;
    }

    @Override
    public boolean isInvalid() {
        // A null device marks the adapter invalid; the getters other than getDevice then throw
        // NullPointerException, so callers check isInvalid first.
        return device == null;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public int getVendorId() {
        return device.getVendorId();
    }

    @Override
    public int getProductId() {
        return device.getProductId();
    }

    @Override
    public int getInterfaceCount() {
        return device.getInterfaceCount();
    }

    @Override
    public UsbInterface getInterface(int index) {
        return device.getInterface(index);
    }
}
