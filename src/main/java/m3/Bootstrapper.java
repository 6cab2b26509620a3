/*
 * Starts the drive layer and the USB detach listener through one shared instance: start has the
 * auth manager set up the device first, then launches the listener service with the register
 * action on its Intent.
 */
package m3;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import app.manager.AuthManager;

import com.samsung.samsungpssdplus.service.UsbDeviceDetachListenerService;

/** What the program needs started: the drive layer, and the USB detach listener service. */
public class Bootstrapper {
    public static final String ACTION_REGISTER_USB_DETACH_RECEIVER =
            "com.samsung.samsungportablessd.INTENT_ACTION_REGISTER_USB_DETACH_RECEIVER";
    private static final Bootstrapper INSTANCE = new Bootstrapper();

    public static Bootstrapper getInstance() {
        return INSTANCE;
    }

    public void start(Context context) {
        AuthManager.getInstance().initDevice(context);

        Intent register = new Intent(context, UsbDeviceDetachListenerService.class);
        register.setAction(ACTION_REGISTER_USB_DETACH_RECEIVER);
        // ContextCompat calls startForegroundService on API 26 and later and plain startService
        // before that.
        ContextCompat.startForegroundService(context, register);
    }
}
