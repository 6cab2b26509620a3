/*
 * One callback, onDeviceScanned, which receives a DeviceEvent.
 */
package listener;

import device.DeviceEvent;

public interface DeviceScanListener {
    void onDeviceScanned(DeviceEvent event);
}
