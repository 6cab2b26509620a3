/*
 * Checks what a USB detach does once the detach listener service has been started with its
 * register action: the stored connection flags are rewritten, the service stops itself and both
 * open screens finish. The screens and flags are set up first. Then the service is started, the
 * broadcast sent and the main looper idled, so the receiver has run before anything is asserted.
 */
package com.samsung.samsungpssdplus.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;

import app.storage.PreferenceStore;

import com.samsung.samsungpssdplus.PSSDApplication;
import com.samsung.samsungpssdplus.ui.HomeScreen;
import com.samsung.samsungpssdplus.ui.ViewScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PSSDApplication.class)
public class UsbDeviceDetachListenerServiceTest {
    @Test
    public void detachOfTheConnectedDriveResetsTheStoredFlagsAndClosesTheScreens() {
        Context context = RuntimeEnvironment.getApplication();
        // Both screens are built before the detach so that isFinishing can show afterwards that
        // the broadcast closed them.
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        ViewScreen view = Robolectric.buildActivity(ViewScreen.class).setup().get();
        PreferenceStore.setPreference(context, "IsDeviceConnected", true);
        PreferenceStore.setPreference(context, "IsConnectedDeviceGenuine", true);
        PreferenceStore.setPreference(context, "IsAuthRequired", 1);
        PreferenceStore.setPreference(context, "IsExclusiveWarningShown", true);
        Intent register = new Intent("com.samsung.samsungportablessd.INTENT_ACTION_REGISTER_USB_DETACH_RECEIVER");
        // The service is started with the register action before the broadcast, so the detach
        // arrives after the service has handled that start.
        UsbDeviceDetachListenerService service = Robolectric.buildService(UsbDeviceDetachListenerService.class, register)
                .create().startCommand(0, 1).get();

        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        // Robolectric delivers the broadcast on the main looper, so without this idle the asserts
        // would still see the flags as first set.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        // Each default is the opposite of the expected value, so a key the service never wrote
        // fails its assert. IsAuthRequired, for example, must go from 1 to -1 and not fall back to
        // the default 0.
        assertTrue(PreferenceStore.getPreference(context, "DeviceSuddenRemoval", Boolean.class, "false"));
        assertFalse(PreferenceStore.getPreference(context, "IsConnectedDeviceGenuine", Boolean.class, "true"));
        assertEquals(Integer.valueOf(-1), PreferenceStore.getPreference(context, "IsAuthRequired", Integer.class, "0"));
        assertFalse(PreferenceStore.getPreference(context, "IsExclusiveWarningShown", Boolean.class, "true"));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(home.isFinishing());
        assertTrue(view.isFinishing());
    }
}
