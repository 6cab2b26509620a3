/*
 * Wraps each older screen's lifecycle around three broadcast receivers and one fragment container.
 * onCreate builds the USB permission PendingIntent and registers the receivers, and onDestroy
 * unregisters them; receiversRegistered makes both calls harmless to repeat. Subclasses override
 * the three empty hooks to act on broadcasts. updateFragment swaps screens and closes any dialog
 * from showProgressDialog, and both scanListener and startDeviceScan go through DeviceManager's
 * canRestoreSession to either report a found drive or show the no-device screen.
 */
package com.samsung.samsungpssdplus.ui;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.samsung.samsungpssdplus.R;

import device.DeviceEvent;

import g2.DeviceManager;

import listener.DeviceScanListener;

/**
 * The older screens' base: their toolbar and title, the receivers that route the app's own
 * broadcasts to onActionIntent, onUsbPermissionResult and onUsbDetached, and the fragment
 * container. The fragment classes these screens name by id are not part of this program, so each
 * id shows a placeholder naming it.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Static, so it counts launchActivity calls across every BaseActivity instance for the life of
     * the process.
     */
    protected static int activityCounter = 0;

    protected Toolbar toolbar;
    protected TextView titleText;
    protected PendingIntent usbPermissionListener;
    private ProgressDialog progressDialog;
    /**
     * Keeps register and unregister from running twice; unregistering a receiver that isn't
     * registered throws IllegalArgumentException.
     */
    private boolean receiversRegistered = false;

    protected final DeviceScanListener scanListener = new DeviceScanListener() {
        @Override
        public void onDeviceScanned(DeviceEvent event) {
            // Any event other than DEVICE_FOUND goes to handleNoDevice, which checks
            // canRestoreSession once more before showing the no-device screen.
            if (event != DeviceEvent.DEVICE_FOUND) {
                handleNoDevice();
            }
        }
    };

    private final BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onActionIntent(intent);
        }
    };

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onUsbPermissionResult(intent);
        }
    };

    private final BroadcastReceiver detachReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onUsbDetached(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setPackage makes the broadcast explicit to this app, so it still reaches
        // permissionReceiver, which is registered as not exported on newer systems; FLAG_MUTABLE
        // lets whoever fires the PendingIntent add extras to the intent.
        usbPermissionListener = PendingIntent.getBroadcast(this, 0,
                new Intent("com.samsung.samsungportablessd.USB_PERMISSION").setPackage(getPackageName()),
                PendingIntent.FLAG_MUTABLE);
        registerReceivers();
    }

    @Override
    protected void onDestroy() {
        // Done before super.onDestroy; the flag makes it a no-op when nothing was registered.
        unregisterReceivers();
        super.onDestroy();
    }

    public void onActionIntent(Intent intent) {
    }

    protected void onUsbPermissionResult(Intent intent) {
    }

    public void onUsbDetached(Intent intent) {
    }

    protected void registerReceivers() {
        if (receiversRegistered) {
            return;
        }
        IntentFilter actions = new IntentFilter();
        actions.addAction("com.samsung.samsungportablessd.INTENT_UPDATE_FRAGMENT_SCREEN");
        actions.addAction("com.samsung.samsungportablessd.INTENT_UPDATE_FRAGMENT_POPUP");
        actions.addAction("com.samsung.samsungportablessd.REQUEST_USB_DEVICE_PERMISSION");
        register(actionReceiver, actions);
        register(permissionReceiver, new IntentFilter("com.samsung.samsungportablessd.USB_PERMISSION"));
        register(detachReceiver, new IntentFilter("com.samsung.samsungportablessd.INTENT_ACTION_USB_DEVICE_DETACHED"));
        receiversRegistered = true;
    }

    private void register(BroadcastReceiver receiver, IntentFilter filter) {
        // From API 33 the flagged overload is used, so these receivers get no broadcasts from
        // other apps; older versions lack that overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    protected void unregisterReceivers() {
        if (receiversRegistered) {
            unregisterReceiver(actionReceiver);
            unregisterReceiver(permissionReceiver);
            unregisterReceiver(detachReceiver);
            receiversRegistered = false;
        }
    }

    public void launchActivity(Intent intent) {
        activityCounter++;
        startActivity(intent);
    }

    /**
     * Shows the screen for fragmentId in the container; addToBackStack keeps the one before it
     * for back. Ends a progress dialog that waited for it.
     */
    public void updateFragment(int fragmentId, Bundle args, boolean transAnim, boolean addToBackStack) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        // Copies args so adding the id key leaves the caller's Bundle unchanged; a null args gives
        // a Bundle holding only the id, which PlaceholderFragment reads back.
        Bundle fragmentArgs = args == null ? new Bundle() : new Bundle(args);
        fragmentArgs.putInt("KEY_UPDATE_FRAGMENT_ID", fragmentId);
        Fragment fragment = new PlaceholderFragment();
        fragment.setArguments(fragmentArgs);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (transAnim) {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        transaction.replace(R.id.PSSDFragmentContainer, fragment);
        if (addToBackStack) {
            transaction.addToBackStack(null);
        }
        // Unlike commit, this doesn't throw when called after the activity's state is saved, but
        // the change can then be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    public void showProgressDialog() {
        // Made once and reused; not cancelable, so the user can't close it with back, and
        // updateFragment dismisses it.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    public void showMessage(String message, int duration) {
        Toast.makeText(this, message, duration).show();
    }

    /** Looks for the drive again, and shows the no-device screen when it isn't there. */
    public void handleNoDevice() {
        if (!DeviceManager.getInstance().canRestoreSession()) {
            // No back-stack entry is added, so navigateBack from this screen pops an earlier entry
            // if any remain, else finishes the activity.
            updateFragment(304, null, false, false);
        }
    }

    public void navigateBack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    /** Scans until the drive is found: a found drive is told to the scan listener. */
    public void startDeviceScan() {
        // Scanning stays true when no session can be restored; it is cleared only when the drive
        // is found, and the listener is told only if one is set.
        DeviceManager.getInstance().setScanning(true);
        if (DeviceManager.getInstance().canRestoreSession()) {
            DeviceManager.getInstance().setScanning(false);
            if (DeviceManager.getInstance().getScanListener() != null) {
                DeviceManager.getInstance().getScanListener().onDeviceScanned(DeviceEvent.DEVICE_FOUND);
            }
        }
    }

    /** Stands in the container for a screen whose class isn't in this program: it names the id. */
    public static class PlaceholderFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(inflater.getContext());
            // requireArguments throws IllegalStateException when there are no arguments;
            // updateFragment always sets them with the id.
            text.setText("Screen " + requireArguments().getInt("KEY_UPDATE_FRAGMENT_ID"));
            return text;
        }
    }
}
