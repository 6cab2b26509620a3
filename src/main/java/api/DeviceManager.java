package api;

import android.app.PendingIntent;

import java.util.List;

import app.device.DeviceInfo;

/** Finds the portable drives and opens and closes them. */
public interface DeviceManager {
    boolean isPermitted(DeviceInfo device);

    void requestPermission(DeviceInfo device, PendingIntent permissionIntent);

    boolean open(DeviceInfo device);

    boolean close(DeviceInfo device, boolean willRelink);

    List listPortableSsds();
}
