/*
 * Implements the UsbHost operations over Android's UsbManager, which is taken from the context at
 * construction. It lists attached devices wrapped as UsbDeviceAdapter, opens them, checks and
 * requests permission, and lists their interfaces. Stream allocation, freeing, status and reset
 * are passed to the UasStreamController singleton, whose shown methods each return -1.
 */
package portable.device;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Map;

import host.UsbHost;
import uas.UasStreamController;
import usb.UsbDeviceAdapter;
import usb.UsbDeviceInfo;

public class AndroidUsbHost implements UsbHost {
    private UsbManager usbManager = null;

    public AndroidUsbHost(Context context) {
        this.usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
    }

    @Override
    public HashMap getDevices() {
        // Returns null rather than an empty map when nothing is attached, so callers must
        // null-check; the keys are the manager's device names.
        HashMap<String, UsbDevice> deviceList = this.usbManager.getDeviceList();
        if (deviceList != null && deviceList.size() != 0) {
            HashMap map = new HashMap();

            for(Map.Entry<String, UsbDevice> stringUsbDeviceEntry : deviceList.entrySet()) {
                map.put(stringUsbDeviceEntry.getKey(), new UsbDeviceAdapter(stringUsbDeviceEntry.getValue()));
            }

            return map;
        } else {
            return null;
        }
    }

    @Override
    public int getStatus(int id) {
        return UasStreamController.getInstance().getStatus(id);
    }

    @Override
    public int allocateStreams(int fd, int interfaceId, byte[] endpoints) {
        // Per UasStreamController, its write sets up streams and its read frees them; a -1 result
        // means there are no streams, and callers take their bulk or BOT path.
        return UasStreamController.getInstance().write(fd, interfaceId, endpoints);
    }

    @Override
    public int freeStreams(int fd, int interfaceId, byte[] endpoints) {
        return UasStreamController.getInstance().read(fd, interfaceId, endpoints);
    }

    @Override
    public int resetDevice(int id) {
        return UasStreamController.getInstance().reset(id);
    }

    @Override
    public UsbDeviceConnection openDevice(UsbDeviceInfo device) {
        return device.isInvalid() ? null : this.usbManager.openDevice(device.getDevice());
    }

    @Override
    public boolean hasPermission(UsbDeviceInfo device) {
        // A wrapper with no UsbDevice reports permission as granted, and requestPermission skips
        // it, so no permission request is raised for it.
        return device.isInvalid() ? true : this.usbManager.hasPermission(device.getDevice());
    }

    @Override
    public void requestPermission(UsbDeviceInfo device, PendingIntent intent) {
        if (!device.isInvalid()) {
            this.usbManager.requestPermission(device.getDevice(), intent);
        }

    }

    @Override
    public UsbInterface[] getInterfaces(UsbDeviceInfo device) {
        // Returns null when the device has no interfaces; otherwise the array follows the device's
        // interface index order.
        if (device.getInterfaceCount() > 0) {
            UsbInterface[] interfaces = new UsbInterface[device.getInterfaceCount()];

            for(int i = 0; i < device.getInterfaceCount(); ++i) {
                interfaces[i] = device.getInterface(i);
            }

            return interfaces;
        } else {
            return null;
        }
    }
}
