/*
 * Hosts one fragment at a time inside a themed toolbar screen. The fragment id comes from the
 * launching intent or from later update broadcasts, and that id and the toolbar title are saved
 * across recreation. On resume it keeps an existing device session and registers the scan listener
 * once; otherwise it shows the sudden-removal screen if flagged, attaches to DeviceManager and
 * starts scanning. stopCleanupEnabled is cleared by back navigation and reset after each onStop,
 * and it decides together with isFinishing whether onStop unregisters notifications and stops
 * scanning. A detach broadcast or a denied USB permission finishes this activity and those below
 * it with the same affinity.
 */
package com.samsung.samsungpssdplus.ui;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.samsung.samsungpssdplus.R;

import app.device.DeviceInfo;
import app.storage.PreferenceStore;

import f2.BackPressFragment;

import g2.DeviceManager;
import g2.NotificationManager2;

import r2.ReportBuilder;

import logging.Logger;

public class ViewScreen extends BaseActivity {
    static {
        // Runs once when the class loads, before any instance inflates vector resources through
        // compat widgets.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private ImageView backIcon;

    private boolean stopCleanupEnabled = true;
    /**
     * 0 means not yet set; when the launching intent lacks the extra, onCreate stores -1.
     */
    private int lastFragmentId = 0;
    /**
     * Guards registerScanListener so each instance registers its listener only once.
     */
    private boolean listenerRegistered      = false;

    @Override
    public void onBackPressed()
    {
        // Leaving through back is intended, so the onStop of the finishing screen skips its
        // cleanup.
        stopCleanupEnabled = false;
        Fragment frag = getSupportFragmentManager().findFragmentById(R.id.PSSDFragmentContainer);

        if(frag instanceof BackPressFragment)
        {
            // A false return means the fragment did not consume the back press, so the screen
            // navigates back itself.
            if (!((BackPressFragment)frag).handleBackPress())
                navigateBack();
        }
        else
        {
            navigateBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The theme must be set before super.onCreate and setContentView to take effect; the
        // "true" default gives the dark theme when nothing is stored.
        if(PreferenceStore.getPreference(this, "IsDarkMode", Boolean.class, "true"))
        {
            setTheme(R.style.AppDarkTheme);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.color_primary_dark_background));
            }
        }
        else
        {
            setTheme(R.style.AppLightTheme);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                this.getWindow().setStatusBarColor(ContextCompat.getColor(this, R.color.color_primary_light_background));
                // Dark status bar icons for the light theme need API 23, the level checked here.
                this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_screen);

        toolbar = this.findViewById(R.id.Toolbar_Default);
        setSupportActionBar(toolbar);

        titleText = findViewById(R.id.header_titleText);

        this.backIcon = findViewById(R.id.toolbarBackIcon);
        backIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // A fresh instance always has 0 here, so the intent extra is read; on recreation the saved
        // value below replaces it.
        if(lastFragmentId == 0)
        {
            lastFragmentId = getIntent().getIntExtra("KEY_UPDATE_FRAGMENT_ID", -1);
        }

        // On recreation the saved id and title are restored, and the fragment manager restores the
        // shown fragment itself, so updateFragment is not called again.
        if(savedInstanceState != null)
        {
            lastFragmentId = savedInstanceState.getInt("LAST_FRAGMENT_VISITED");
            titleText.setText(savedInstanceState.getString("TOOLBAR_TITLE"));
        }
        else
        {
            // A fresh start shows the fragment with no arguments, no transition animation and
            // false as the last flag, the same last flag the POPUP action uses.
            updateFragment(lastFragmentId, null, false, false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Logger.getInstance().log("EditUpdateScreenActivity", "Edit - Item: " + item.getItemId());

        switch (item.getItemId())
        {
            case android.R.id.home: {
                stopCleanupEnabled = false;
                // Hides the keyboard before leaving; onBackPressed clears stopCleanupEnabled as
                // well.
                ReportBuilder.hideKeyboard(this, getCurrentFocus());
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        DeviceInfo session = DeviceManager.getInstance().getSession();

        // The session is read again only after canRestoreSession returns true.
        if(session == null && DeviceManager.getInstance().canRestoreSession())
            session = DeviceManager.getInstance().getSession();

        //We are already attached, can safely return
        if(session != null && !DeviceManager.getInstance().isScanning())
        {
            // Kept across resumes, so returning to this screen does not add a second listener.
            if(!listenerRegistered)
            {
                listenerRegistered = true;
                DeviceManager.getInstance().registerScanListener(scanListener);
            }
            return;
        }
        else
        {
            if (PreferenceStore.getPreference(getBaseContext(), "DeviceSuddenRemoval", Boolean.class, "false"))
            {
                // Clearing the flag before showing fragment 304 means the removal screen appears
                // once per detach.
                PreferenceStore.setPreference(getBaseContext(), "DeviceSuddenRemoval", false);
                updateFragment(304, null, false, false);
            }

            // Attaches only when no activity is attached, so an activity that is already attached
            // keeps its place.
            if (DeviceManager.getInstance().getAttachedActivity() == null)
                DeviceManager.getInstance().attach(this);

            // Start scanning if not already scanning
            if(!DeviceManager.getInstance().isScanning())
                startDeviceScan();

            // Runs only on the scanning path, not when an existing session returns early above.
            NotificationManager2.getInstance().clear();
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("LAST_FRAGMENT_VISITED", lastFragmentId);
        savedInstanceState.putString("TOOLBAR_TITLE", (String) titleText.getText());
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Skipped for stops that follow in-app back navigation out of this screen, because those
        // set the flag to false first; a back the fragment or the back stack took leaves it here.
        if(stopCleanupEnabled || !isFinishing())
        {
            // Backgrounding, which is not finishing, always cleans up, even after a back press
            // cleared the flag; only a finishing stop with the flag false skips cleanup. Scanning
            // is stopped only while IsOnResumeStartedForHomeScreen is false.
            NotificationManager2.getInstance().unregister(this);
            if (!PreferenceStore.getPreference(this, "IsOnResumeStartedForHomeScreen", Boolean.class, "false")
            && DeviceManager.getInstance().isScanning())
            {
                DeviceManager.getInstance().setScanning(false);
            }
        }

        super.onStop();

        // Re-enable cleanup for the next stop
        stopCleanupEnabled = true;
    }

    @Override
    public void onActionIntent(Intent intent)
    {
        // The SCREEN and POPUP branches below read the same extras and differ only in the last
        // flag they pass.
        super.onActionIntent(intent);
        // The SCREEN and POPUP actions differ only in the last argument passed to updateFragment.
        if (intent.getAction().equals("com.samsung.samsungportablessd.INTENT_UPDATE_FRAGMENT_SCREEN"))
        {
            // A missing id defaults to 0 here rather than the -1 used in onCreate, and a missing
            // animation flag defaults to true.
            lastFragmentId = intent.getIntExtra("KEY_UPDATE_FRAGMENT_ID", 0);
            updateFragment(lastFragmentId, intent.getBundleExtra("EXTRA_FRAGMENT_ARGS"), intent.getBooleanExtra("KEY_REQ_TRANS_ANIM", true), true);
        }
        else if(intent.getAction().equals("com.samsung.samsungportablessd.INTENT_UPDATE_FRAGMENT_POPUP"))
        {
            lastFragmentId = intent.getIntExtra("KEY_UPDATE_FRAGMENT_ID", 0);
            updateFragment(lastFragmentId, intent.getBundleExtra("EXTRA_FRAGMENT_ARGS"), intent.getBooleanExtra("KEY_REQ_TRANS_ANIM", true), false);
        }
    }

    @Override
    public void onUsbDetached(Intent intent) {
        if (intent.getAction().equals("com.samsung.samsungportablessd.INTENT_ACTION_USB_DEVICE_DETACHED"))
        {
            if (DeviceManager.getInstance().isScanning())
                DeviceManager.getInstance().setScanning(false);

            // IsForceCloseApp is stored before finishAffinity closes this activity and those below
            // it with the same affinity; the zero transitions drop the exit animation.
            PreferenceStore.setPreference(this, "IsForceCloseApp", true);
            this.finishAffinity();
            this.overridePendingTransition(0, 0);
        }
    }

    // Handles the result of the USB permission request
    @Override
    protected void onUsbPermissionResult(Intent intent) {
        String action = intent.getAction();
        if ("com.samsung.samsungportablessd.USB_PERMISSION".equals(action)) {
            // Locks on the activity, so the permission result is handled under the same lock as
            // any other code synchronized on this instance.
            synchronized (this) {
                if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    // Permission denied: stop scanning and close
                    DeviceManager.getInstance().setScanning(false);
                    this.finishAffinity();
                } else {
                    // A granted permission leaves the current screen through onBackPressed, which
                    // also clears stopCleanupEnabled.
                    this.onBackPressed();
                }
            }
        }
    }
}
