/*
 * Listens for USB detach broadcasts after it is started with the register action. A detach that
 * happens while a device is marked connected and no relink is in progress resets the stored device
 * flags, rebroadcasts an app-level detach intent, clears notifications and stops the service. On
 * API 26 and later each start enters the foreground with a minimal notification and leaves it
 * again before returning. onStartCommand, the receiver and onDestroy all share receiverRegistered,
 * so the receiver is registered at most once and is unregistered only while it is registered.
 */
package com.samsung.samsungpssdplus.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.samsung.samsungpssdplus.R;

import app.storage.PreferenceStore;

import g2.NotificationManager2;
import g2.NotifyMode;

public class UsbDeviceDetachListenerService extends Service {
    private IntentFilter detachFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException, so every
     * unregister call checks this flag first.
     */
    private boolean receiverRegistered         = false;



    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        if(receiverRegistered == true)
            unregisterReceiver(detachReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second channel, so
            // repeated starts are harmless here.
            NotificationChannel channel = new NotificationChannel("pssd_chanle_id", "pssd_app",NotificationManager.IMPORTANCE_DEFAULT);
            notifyManager.createNotificationChannel(channel);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channel.getId());
            builder.setContentTitle(getString(R.string.app_name));
            Notification notification = builder.build();
            // This foreground period lasts only until the stopForeground call at the end of this
            // same method.
            startForeground(291, notification);
        }

        // Registration needs the exact register action and happens only once; a null intent, which
        // a sticky restart delivers, skips it.
        if( intent != null
        && intent.getAction() != null
        && (intent.getAction().equals("com.samsung.samsungportablessd.INTENT_ACTION_REGISTER_USB_DETACH_RECEIVER"))
        && receiverRegistered == false)
        {
                registerReceiver(detachReceiver, detachFilter);
                receiverRegistered = true;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Passing true also removes the notification posted above.
            stopForeground(true);
        }
        // The default return value asks the system to restart the service after it is killed, with
        // a null intent that the check above handles.
        return super.onStartCommand(intent, flags, startId);
    }

    public final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
                if(UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()))
                {
                    // A detach counts as a sudden removal only when IsDeviceConnected is true and
                    // IsRelinkCalled is false; any other detach is ignored and the receiver stays
                    // registered.
                    if (PreferenceStore.getPreference(getApplicationContext(), "IsDeviceConnected", Boolean.class, "false")
                    && !PreferenceStore.getPreference(getApplicationContext(), "IsRelinkCalled", Boolean.class, "false"))
                    {
                        // Marks the sudden removal, which ViewScreen.onResume later consumes, and
                        // resets the genuineness, auth (-1), firmware-check and exclusive-warning
                        // flags.
                        PreferenceStore.setPreference(getApplicationContext(), "DeviceSuddenRemoval", true);
                        PreferenceStore.setPreference(getApplicationContext(), "IsConnectedDeviceGenuine", false);
                        PreferenceStore.setPreference(getApplicationContext(), "IsAuthRequired", -1);
                        PreferenceStore.setPreference(getApplicationContext(), "IsFwUpdateChecked", false);
                        PreferenceStore.setPreference(getApplicationContext(), "IsExclusiveWarningShown", false);

                        // ViewScreen.onUsbDetached checks for this app-specific action and closes
                        // its screens.
                        UsbDeviceDetachListenerService.this.sendBroadcast(new Intent("com.samsung.samsungportablessd.INTENT_ACTION_USB_DEVICE_DETACHED"));

                        // Unregistering here and clearing the flag keeps onDestroy, which runs
                        // after stopSelf, from unregistering a second time.
                        if (receiverRegistered == true) {
                            unregisterReceiver(detachReceiver);
                        }
                        receiverRegistered = false;

                        // init runs before setMode and clear so the manager has a context even if
                        // no screen initialized it earlier.
                        NotificationManager2.getInstance().init(getApplicationContext());
                        NotificationManager2.getInstance().setMode(NotifyMode.NOTIFY_MODE_UNKNOWN);
                        NotificationManager2.getInstance().clear();

                        stopSelf();
                    }
                }
        }
    };
}
