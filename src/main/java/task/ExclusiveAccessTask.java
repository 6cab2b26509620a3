package task;

import app.manager.AuthManager;
import app.storage.BaseTask;

import device.DeviceEvent;

import listener.DeviceScanListener;

/**
 * Takes the drive for this app alone (claims it and reads its information again) off the main
 * thread, and tells the attached listener whether the drive was found.
 */
public class ExclusiveAccessTask extends BaseTask {
    private DeviceScanListener listener;

    public void attach(DeviceScanListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object param) {
        boolean found = AuthManager.getInstance().acquireOwnership() && AuthManager.getInstance().refreshDeviceInfo();
        return found ? DeviceEvent.DEVICE_FOUND : DeviceEvent.DEVICE_NOT_FOUND;
    }

    @Override
    protected void onPostExecute(Object result) {
        listener.onDeviceScanned((DeviceEvent) result);
    }
}
