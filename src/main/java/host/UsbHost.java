package host;

import android.app.PendingIntent;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import java.util.HashMap;

import usb.UsbDeviceInfo;

/** The USB host the drives are reached through. */
public interface UsbHost {
    /** Attached devices by name, or null when there are none. */
    HashMap getDevices();

    int getStatus(int id);

    int allocateStreams(int fd, int interfaceId, byte[] endpoints);

    int freeStreams(int fd, int interfaceId, byte[] endpoints);

    UsbDeviceConnection openDevice(UsbDeviceInfo device);

    boolean hasPermission(UsbDeviceInfo device);

    void requestPermission(UsbDeviceInfo device, PendingIntent intent);

    UsbInterface[] getInterfaces(UsbDeviceInfo device);

    int resetDevice(int id);
}
