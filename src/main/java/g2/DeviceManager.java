package g2;

import android.app.Activity;
import android.app.PendingIntent;

import app.device.DeviceInfo;
import app.manager.AuthManager;

import listener.DeviceScanListener;

/**
 * The older screens' door to the drive: a thin layer over AuthManager, plus the scan listener,
 * attached activity and scanning flag that only these screens use.
 */
public class DeviceManager {
    private static final DeviceManager INSTANCE = new DeviceManager();
    private DeviceScanListener scanListener;
    private Activity attachedActivity;
    private boolean scanning = false;

    public static DeviceManager getInstance() {
        return INSTANCE;
    }

    public DeviceInfo getSession() {
        return AuthManager.getInstance().getDeviceInfo();
    }

    /** Looks for the drive again; a found drive becomes the session. */
    public boolean canRestoreSession() {
        return AuthManager.getInstance().isDevicePresent();
    }

    public boolean isConnected() {
        return AuthManager.getInstance().isInterfaceOpen();
    }

    public int getMode() {
        return AuthManager.getInstance().getCurrentMode().getValue();
    }

    public boolean authenticate() {
        return AuthManager.getInstance().authenticate();
    }

    public boolean requiresAuth() {
        return AuthManager.getInstance().isAuthRequired();
    }

    /** Whether the app may use the drive (USB permission granted). */
    public boolean isSessionActive() {
        return AuthManager.getInstance().hasUsbPermission();
    }

    /** Asks for USB permission; the answer is broadcast through the given intent. */
    public void attachListener(PendingIntent permissionIntent) {
        AuthManager.getInstance().requestUsbPermission(permissionIntent);
    }

    /** Claims the drive, or lets it go. */
    public void setActive(boolean active) {
        if (active) {
            AuthManager.getInstance().acquireOwnership();
        } else {
            AuthManager.getInstance().disconnect(false);
        }
    }

    public void release() {
        attachedActivity = null;
        scanListener = null;
        AuthManager.getInstance().disconnect(false);
    }

    public void registerScanListener(DeviceScanListener listener) {
        scanListener = listener;
    }

    public DeviceScanListener getScanListener() {
        return scanListener;
    }

    public void attach(Activity activity) {
        attachedActivity = activity;
    }

    public Activity getAttachedActivity() {
        return attachedActivity;
    }

    public boolean isScanning() {
        return scanning;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }
}
