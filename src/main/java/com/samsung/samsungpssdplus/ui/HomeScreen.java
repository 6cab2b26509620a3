/*
 * Runs the home activity that links the USB device session kept by DeviceManager to the screens
 * shown through updateFragment. After onResume, handleUsbPermission asks for USB access and then
 * shows the exclusive-access dialog or runs the exclusive access task. The scan result arrives in
 * onDeviceScanned, which refreshes the stored FIT usage record and sends a software update
 * request; the reply comes back in onServerResponse or onNoUpdate. Both replies end in
 * onFirmwareChecked, which re-checks authentication, shows progress and lets onResumeMode pick the
 * fragment from the device mode and the genuine flag. The steps share state through
 * PreferenceStore keys such as IsConnectedDeviceGenuine, IsAuthRequired and IsFWUpdateAvailable,
 * and through the checkInProgress flag, which stops the no-update fallback from re-entering while
 * a check is pending.
 */
package com.samsung.samsungpssdplus.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.samsung.samsungpssdplus.R;

import app.backup.sync.UpdateCheckTask;
import app.device.DeviceInfo;
import app.device.util.CommonUtils;
import app.storage.PreferenceStore;
import app.storage.UpdateChecker;

import util.RootDetector;

import util.FitInfoStore;

import listener.ActionListener;
import listener.DeviceScanListener;
import listener.ServerMessageListener;

import g2.NotificationManager2;
import g2.NotifyMode;
import device.DeviceEvent;
import g2.DeviceManager;

import r2.ReportBuilder;
import logging.Logger;
import mode.SfdMode;
import task.ExclusiveAccessTask;
import task.FitInfoUploadTask;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Implements the three listener interfaces so that scan results, server replies and broadcast
 * actions all return to callbacks of this activity.
 */
public class HomeScreen extends BaseActivity implements DeviceScanListener, ServerMessageListener, ActionListener {

    /**
     * Static, so its value is shared across instances. onCreate resets it, and onCreate and
     * onResume read it alongside IsSetupCompleted to decide whether the home flow runs.
     */
    private static boolean simScreenRequested;

    private static final String[] storagePermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The value is 604,800,000 ms. The product is computed in int arithmetic before it is widened
     * to long, so a longer period must stay below Integer.MAX_VALUE or use a long literal.
     */
    private static long fitTransmitInterval = 7 * 24 * 3600 * 1000; // 1week time interval

    /**
     * Holds the mode last read from DeviceManager in onResumeMode. The switch there maps 1, 2 to
     * 3, 4 and any other value to different fragments.
     */
    private int deviceMode;
    private long startTime = 0;
    private ImageView moreMenuButton;
    /**
     * Only the more-menu click clears this flag. Leaving for ViewScreen then skips the onStop
     * teardown of notifications, the exclusive dialog and the active device. onStop sets it back
     * to true afterwards.
     */
    private boolean dismissOnStop = true;
    private ExclusiveAccessTask exclusiveAccessTask;

    /**
     * Set by onCheckStarted and cleared by onDeviceScanned and onCreate. While it is true, the
     * fallback calls to onNoUpdate and the exclusive-access prompt in handleUsbPermission are
     * skipped.
     */
    private boolean checkInProgress = false;
    /**
     * Set once the user answers the USB permission prompt. Without a saved state, onResume then
     * stops before handleUsbPermission. handleUsbPermission clears it once the session is active.
     */
    private boolean permissionAnswered = false;
    /**
     * Keeps handleUsbPermission from attaching the permission listener a second time while a
     * request is pending. onUsbPermissionResult clears it when the answer arrives.
     */
    private boolean usbPermissionRequested = false;
    /**
     * Holds the bundle passed to onCreate. When it is non-null, onResume restores the genuine flag
     * from it and goes on to the permission check only after onNewIntent.
     */
    private Bundle savedState = null;
    /**
     * Set in onNewIntent and not cleared by this class. It lets a recreated activity reach
     * handleUsbPermission from onResume.
     */
    private boolean newIntentReceived = false;
    /**
     * Set when the exclusive-access dialog is shown, and cleared by the dialog's OK button or by
     * onPause. Together with the isShowing check it prevents a second dialog from opening.
     */
    private boolean exclusiveDialogShowing = false;
    private ExclusiveAccessDialog exclusiveAccessDialog;
    static {
        // Lets AppCompat inflate vector drawables from resources on older API levels. It runs once
        // when the class loads, before any instance inflates layouts.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private final View.OnClickListener moreMenuClickListener  = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //disable listener to prevent multiple click
            moreMenuButton .setOnClickListener(null);
            // Keeps onStop from tearing down notifications and the device session while ViewScreen
            // is in front. The click listener removed above is restored in onResume.
            dismissOnStop = false;
            Intent viewScreenIntent = new Intent(HomeScreen.this, ViewScreen.class);
            // Passes fragment id 320 under the same extra key that onActionIntent reads for
            // fragment updates.
            viewScreenIntent.putExtra("KEY_UPDATE_FRAGMENT_ID", 320);
            launchActivity(viewScreenIntent);
        }
    };

    /**
     * Returns true at once when the device is already marked genuine. Otherwise it reads
     * IsAuthRequired. With 0 the device fails without any check. With any other value it passes
     * when isAuthRequired says no authentication is needed, or when authentication is needed and
     * DeviceManager.authenticate succeeds. The result is written back to IsConnectedDeviceGenuine,
     * which onResumeMode reads next.
     */
    private boolean checkDeviceAuthentication() {
        Boolean isConnectedDeviceGenuine = PreferenceStore.getPreference(this, "IsConnectedDeviceGenuine", Boolean.class, "false");
        if (isConnectedDeviceGenuine) {
            return true;
        } else {
            int nAuthReq = PreferenceStore.getPreference(this, "IsAuthRequired", Integer.class, "-1");
            if (nAuthReq != 0) {
                // Example: IsAuthRequired -1 defers to DeviceManager.requiresAuth(). If that
                // returns false, the second operand passes without authenticating. isAuthRequired
                // may be evaluated twice here, and it reads the preference each time.
                if ((isAuthRequired() && DeviceManager.getInstance().authenticate()) || !isAuthRequired()) {
                    Logger.getInstance().info("HomeScreenActivity", "Authentication passed");
                    PreferenceStore.setPreference(this, "IsConnectedDeviceGenuine", true);
                    return true;
                } else
                    Logger.getInstance().info("HomeScreenActivity", "Authentication failed");
            }
            PreferenceStore.setPreference(this, "IsConnectedDeviceGenuine", false);
            return false;
        }
    }

    /**
     * Keeps the FIT usage record under the app's first external files directory, and only while
     * the approval preference is true, which is its default. The first run creates FIT/FITInfo and
     * saves a fresh record without sending it. Later runs upload the saved record when more than
     * fitTransmitInterval has passed since LastFITTransmittedTime. Exceptions such as I/O failures
     * are printed and ignored.
     */
    private void checkFitInfo() {
        // Index 0 is the primary external storage, and String.valueOf turns that File into its
        // path for concatenation.
        String extStorage = String.valueOf(ContextCompat.getExternalFilesDirs(this, null)[0]);
        File fitFolder = new File(extStorage + File.separator + "FIT");
        File fitFileInfo = new File(extStorage + File.separator + "FIT" + "/FITInfo");

        Boolean isUserApprovalForFIT = PreferenceStore.getPreference(this, "IsUserApprovalForFIT", Boolean.class, "true");

        if (isUserApprovalForFIT) {
            try {
                if (!fitFolder.exists()) {
                    fitFolder.mkdir();
                }

                if (!fitFileInfo.exists()) {
                    fitFileInfo.createNewFile();
                    JSONObject fitInfo = buildFitInfo();
                    FitInfoStore.getInstance().save(this, fitInfo);
                } else {
                    //send updated fitinfo if one week elapsed from last fit info transmitted
                    long lastFitTransmitted = PreferenceStore.getPreference(this, "LastFITTransmittedTime", Long.class, "0");
                    long currentTime = new Date().getTime();
                    // With the default of 0, the first check after the file exists always sends. A
                    // send 8 days ago gives about 691,200,000 ms, which is more than 604,800,000
                    // and so triggers another upload.
                    if ((currentTime - lastFitTransmitted) > fitTransmitInterval) {
                        String fitInfo = FitInfoStore.getInstance().load(this);
                        sendFitInfo(fitInfo);
                        // The timestamp is stored even when sendFitInfo skips an empty payload, so
                        // the next attempt waits a full interval.
                        PreferenceStore.setPreference(this, "LastFITTransmittedTime", currentTime);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @brief sends a software update check request for the connected device
     */
    private void checkSoftwareUpdate() {
        // If package info cannot be read, the version name stays empty and the request is still
        // built with it.
        String appVersionName= "";
        try {
            //get application version
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionName = pInfo.versionName;
        } catch (Exception e) {
            Log.d("Update", "Package info unavailable" + e.getMessage());
            Logger.getInstance().error("HomeScreenActivity", "Package info unavailable  " + e);
        }
        try {
            DeviceInfo deviceSession = DeviceManager.getInstance().getSession();

            if (deviceSession == null) {
                //retry to get active module, session might have got destroyed while in background
                if (DeviceManager.getInstance().canRestoreSession()) {
                    deviceSession = DeviceManager.getInstance().getSession();
                }
            }
            // With no session the no-device screen shows. With no model or firmware version there
            // is nothing to query, so onNoUpdate continues the screen flow without a server call,
            // unless the FIT update of this scan already did.
            if (deviceSession == null) {
                handleNoDevice();
            } else if (deviceSession.getModelName() != null && deviceSession.getFirmwareVersion() != null) {
                // ReportBuilder builds the request JSON from the model, firmware, serial number,
                // app version and the session's getRb value. Its string form is handed to
                // UpdateCheckTask.
                JSONObject jsonObject = ReportBuilder.build(deviceSession.getModelName(),
                        deviceSession.getFirmwareVersion(), deviceSession.getSerialNumber(), appVersionName, deviceSession.getRb());
                String requestContent = jsonObject.toString();
                sendSoftwareUpdateRequest(requestContent);
            } else if (!checkInProgress) {
                onNoUpdate(null);
            }
        } catch (Exception e) {
            Logger.getInstance().error("HomeScreenActivity", "checkSoftwareUpdate() mWebService.execute() Exception " + e);
        }
    }

    /**
     * @brief builds fit info
     */
    private JSONObject buildFitInfo(){
        // Builds a new record with the application name, a build number, feature usage, system
        // information and an empty smart attribute array that updateFitInfo later fills per
        // device. If any step throws, for example on a version name with fewer than three numeric
        // parts, the partly filled object is returned.
        JSONObject fitInfo = new JSONObject();
        JSONArray smartAttrArray = new JSONArray();

        try {
            fitInfo.put("application", "Drive Assistant");

            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String[] fullBuild = pInfo.versionName.split("\\.");
            Integer majorVersion = Integer.parseInt(fullBuild[0]);
            Integer minorVersion = Integer.parseInt(fullBuild[1]);
            Integer patchVersion = Integer.parseInt(fullBuild[2]);
            Integer appVersionCode = pInfo.versionCode;
            String appVersion = pInfo.versionName;
            // Strips the major, minor and patch parts from versionCode to leave the build counter.
            // Example: versionName 1.2.3 with versionCode 1020345 gives 1020300, so buildNumber
            // becomes 1.2.3.45. This holds only while minor, patch and the build counter each stay
            // below 100.
            Integer buildNumber = (majorVersion * 1000000) + (minorVersion * 10000) + (patchVersion * 100);
            String applicationBuildNumber = appVersion + "." + (appVersionCode - buildNumber);
            fitInfo.put("buildNumber", applicationBuildNumber);
            fitInfo.put("featureUsage", getFeatureUsage());
            fitInfo.put("systemInformation", getSystemInformation());
            fitInfo.put("smartAttributeInformation", smartAttrArray);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return fitInfo;
    }

    /**
     * @brief updates stored fit info with the latest smart attributes of the connected device
     */
    private JSONObject updateFitInfo(){
        // Loads the saved record and replaces this device's entry in smartAttributeInformation
        // with a fresh one from getSmartAttributeInfo. The fresh entry carries over the old
        // entry's SmartInfo array. If the saved text cannot be parsed, the method starts from an
        // empty object and array, so the result holds only systemInformation and the new entry.
        JSONObject savedFitInfo = new JSONObject();
        String fitInfo = "";
        JSONArray smartAttribArray;
        smartAttribArray = new JSONArray();

        fitInfo = FitInfoStore.getInstance().load(this);
        try {
            JSONTokener jtk = new JSONTokener(fitInfo);
            savedFitInfo = new JSONObject(jtk);
            smartAttribArray = savedFitInfo.getJSONArray("smartAttributeInformation");
        } catch (Exception e) {
            e.printStackTrace();
        }

        JSONObject newSmartAttrInfo;
        JSONArray latestSmartAttribArray;
        JSONArray smartInfoArray = new JSONArray();
        latestSmartAttribArray = new JSONArray();

        // Get previous smart info of this device from the stored fit info
        int deviceIndex = findDeviceIndex(smartAttribArray);

        // Rebuilds the array without the matched entry and keeps that entry's SmartInfo history.
        // Example: with entries for serials X and Y and current serial Y, the array becomes [X]
        // and smartInfoArray holds Y's SmartInfo. An entry that fails to read is dropped from the
        // rebuilt array.
        if (deviceIndex != -1) {
            for (int i = 0; i < smartAttribArray.length(); i++) {
                try {
                    if (i != deviceIndex)
                        latestSmartAttribArray.put(smartAttribArray.getJSONObject(i));
                    else
                        smartInfoArray = smartAttribArray.getJSONObject(i).getJSONArray("SmartInfo");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            smartAttribArray = latestSmartAttribArray;
        }

        // Get latest smart info and add it to the fit info
        newSmartAttrInfo = getSmartAttributeInfo();
        // The new entry is appended last. When no earlier entry matched, smartInfoArray is empty
        // and all old entries remain. JSONArray.put and JSONObject.put return their receiver,
        // which lets the entry and the array be updated in one expression.
        try {
            savedFitInfo.put("systemInformation", getSystemInformation());
            savedFitInfo.put("smartAttributeInformation", smartAttribArray.put(newSmartAttrInfo.put("SmartInfo", smartInfoArray)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return savedFitInfo;
    }

    /**
     * Returns the index of the first entry whose SerialNumber equals the current device serial, or
     * -1. getString throws for an entry without SerialNumber, which ends the search at that entry
     * with -1. With no session the serial is empty, so only an entry with an empty serial can
     * match.
     */
    private int findDeviceIndex(JSONArray smartAttribArray) {
        try {
            //get serial number
            String serialPrevious = getSerialNumber();

            //find the given serial number in the smartAttribArray
            for (int i = 0; i < smartAttribArray.length(); i++) {
                if (smartAttribArray.getJSONObject(i).getString("SerialNumber").equals(serialPrevious))
                    return i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private String getSerialNumber() {
        // Restores the session if possible and returns its serial only when both model name and
        // firmware version are known. Otherwise it returns an empty string.
        String serial = "";

        try {
            DeviceInfo deviceSession = DeviceManager.getInstance().getSession();

            if (deviceSession == null){
                //retry to get active module, session might have got destroyed while in background
                if (DeviceManager.getInstance().canRestoreSession()){
                    deviceSession = DeviceManager.getInstance().getSession();
                }
            }

            if (deviceSession != null && deviceSession.getModelName() != null && deviceSession.getFirmwareVersion() != null) {
                serial = deviceSession.getSerialNumber();
            } else if (!checkInProgress) {
                // This calls into the firmware-checked flow as a side effect, which shows the
                // progress dialog and updates the fragment, once per scan: onCheckStarted sets
                // checkInProgress and onDeviceScanned clears it.
                onNoUpdate(null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return serial;
    }

    private JSONObject getFeatureUsage() {
        return CommonUtils.buildClickInfoJson();
    }

    private JSONObject getSmartAttributeInfo() {
        // Returns the disk information JSON from CommonUtils for a session with a model and
        // firmware, and an empty object otherwise. updateFitInfo still appends that empty object
        // as an entry.
        JSONObject smartAttrInfo = new JSONObject();

        try {
            DeviceInfo deviceSession = DeviceManager.getInstance().getSession();

            if (deviceSession == null){
                //retry to get active module, session might have got destroyed while in background
                if (DeviceManager.getInstance().canRestoreSession()){
                    deviceSession = DeviceManager.getInstance().getSession();
                }
            }

            if (deviceSession != null && deviceSession.getModelName() != null && deviceSession.getFirmwareVersion() != null) {
                smartAttrInfo = CommonUtils.buildDiskInfoJson(deviceSession);
            } else if (!checkInProgress) {
                // Same side effect as in getSerialNumber: a missing session starts the no-update
                // flow, unless it already ran for this scan.
                onNoUpdate(null);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return smartAttrInfo;
    }

    private JSONObject getSystemInformation() {
        return CommonUtils.buildSystemInfoJson();
    }

    /**
     * @brief creates ExclusiveAccess dialog
     */
    public void showExclusiveAccessDialog() {
        // The dialog is not cancelable, so the user must choose OK or exit. Its width is set after
        // show(), once the window exists: the screen width minus 24 dp on each side. Example: 1080
        // px minus 2 × 72 px gives 936 px, if dpToPx(24) returns 72.
        exclusiveAccessDialog = new ExclusiveAccessDialog(this);
        exclusiveAccessDialog.setCancelable(false);
        exclusiveAccessDialog.show();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        float pixelWidth = displaymetrics.widthPixels;
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.copyFrom(exclusiveAccessDialog.getWindow().getAttributes());
        windowParams.width = (int) pixelWidth;
        float dialogWidth = pixelWidth - (ReportBuilder.dpToPx(24) * 2.0F);
        windowParams.width = (int) (dialogWidth);
        exclusiveAccessDialog.getWindow().setAttributes(windowParams);
    }

    /**
     * @brief handles the result of the firmware check
     */
    private void onFirmwareChecked() {
        // Runs after every update reply. It refreshes the genuine flag, then onCheckStarted marks
        // the check in progress so the fallback onNoUpdate calls cannot re-enter before the next
        // scan result. If the device is no longer connected, fragment 304 is shown, or fragment
        // 320 with an invalid-firmware toast when the mode or the invalidFwHandled flag calls for
        // it. That flag is cleared so the toast appears once. onResumeMode then runs in every case
        // and picks the final fragment.
        checkDeviceAuthentication();
        onCheckStarted();
        if (!DeviceManager.getInstance().isConnected()) {
            int nextFragmentID = 304;
            if (DeviceManager.getInstance().getMode() == SfdMode.SFD_MODE_INVALID_FW.getCode() ||
                    PreferenceStore.invalidFwHandled) {
                Toast.makeText(this, getResources().getString(R.string.string_invalid_FW), Toast.LENGTH_LONG).show();
                PreferenceStore.invalidFwHandled = false;
                nextFragmentID = 320;
            }
            updateFragment(nextFragmentID, null, false, false);
        }
        onResumeMode();
    }

    private void onResumeMode(){
        // Marks the device as connected and maps the device mode to a fragment, but only for a
        // genuine device. A device that is not genuine gets fragment 368. For a genuine device,
        // mode 1 gives 336, mode 4 gives 352, and modes outside 1 to 4 give 304. Modes 2 and 3
        // break out of the switch, so after the OS warning they also end at 368.
        PreferenceStore.setPreference(getApplicationContext(), "IsDeviceConnected", true);
        // Check the mode of the device
        deviceMode = DeviceManager.getInstance().getMode();

        boolean isDeviceGenuine = PreferenceStore.getPreference(this, "IsConnectedDeviceGenuine", Boolean.class, "false");

        if (isDeviceGenuine) {
            switch (deviceMode) {
                case 1:
                    Logger.getInstance().info("HomeScreenActivity", "onResume : pssd mode is factory reset");
                    updateFragment(336, null, false, false);
                    return;
                case 2:
                case 3:
                    Logger.getInstance().info("HomeScreenActivity", "onResume : pssd mode is Device unlock with enabled pwd");
                    // IsExclusiveWarningShown makes the warning toast appear once per stored flag.
                    // Modes 2, 3 and 4 share the same flag.
                    if (!PreferenceStore.getPreference(this, "IsExclusiveWarningShown", Boolean.class,
                            String.valueOf(false))) {
                        PreferenceStore.setPreference(getApplicationContext(), "IsExclusiveWarningShown", true);
                        showMessage(getResources().getString(R.string.os_warning_msg), Toast.LENGTH_SHORT);
                    }
                    break;
                case 4:
                    Logger.getInstance().info("HomeScreenActivity", "onResume : pssd mode is Device Lock");
                    if (!PreferenceStore.getPreference(this, "IsExclusiveWarningShown",Boolean.class,
                            String.valueOf(false))) {
                        PreferenceStore.setPreference(getApplicationContext(), "IsExclusiveWarningShown", true);
                        showMessage(getResources().getString(R.string.os_warning_msg), Toast.LENGTH_SHORT);
                    }
                    updateFragment(352, null, false, false);
                    return;
                default:
                    updateFragment(304, null, false, false);
                    return;
            }
        }
        updateFragment(368, null, false, false);
    }

    /**
     * @brief sends updated fit info JSON payload to the server
     */
    private void sendFitInfo(String fitInfo) {
        // Creates the upload task with this activity as listener, so its replies reach this
        // activity's ServerMessageListener callbacks. An empty payload leaves the task unexecuted.
        String url = FitInfoStore.getInstance().getUploadUrl();
        FitInfoUploadTask uploadTask =  new FitInfoUploadTask(url);
        uploadTask.setPayload(fitInfo);
        uploadTask.setListener(this);
        if (!fitInfo.equalsIgnoreCase("")) {
            uploadTask.execute();
        }
    }

    /**
     * @brief sends software update request
     */
    private void sendSoftwareUpdateRequest(String requestContent) {
        // Takes the endpoint from UpdateChecker.getPolicy. This activity listens for the reply,
        // and whether it arrives through onServerResponse or onNoUpdate, the flow continues in
        // onFirmwareChecked.
        String url = new UpdateChecker(this).getPolicy();

        UpdateCheckTask updateTask = new UpdateCheckTask(url, this);

        updateTask.setRequestJson(requestContent);
        updateTask.setListener(this);
        if (!requestContent.equalsIgnoreCase("")) {
            updateTask.execute();
        }
    }

    /**
     * @brief checks if authentication is needed
     */
    private boolean isAuthRequired() {
        // Maps the stored IsAuthRequired value, which onServerResponse sets from the server's
        // GENUINE field. 1 means authentication is required and 2 means it is not. Any other
        // value, including the -1 set in onCreate, defers to DeviceManager.requiresAuth().
        Boolean status = false;
        int nAuthRequired = PreferenceStore.getPreference(this, "IsAuthRequired", Integer.class, "-1");
        if (nAuthRequired == 1) {
            status = true;
        } else if (nAuthRequired == 2) {
            status = false;
        } else {
            status = DeviceManager.getInstance().requiresAuth();
        }
        return status;
    }

    /**
     * @brief resets the stored registration name and force close flag
     */
    private void clearSession() {

        // Called from onDestroy. It clears the registration name and the force-close flag so a
        // later launch starts without them.
        PreferenceStore.setPreference(getBaseContext(), "RegName", "");
        PreferenceStore.setPreference(this, "IsForceCloseApp", false);
    }

    /**
     * @brief creates log file
     */
    private void createLogFile() {
        // Requests write permission with request code 11 if it is missing. The request is
        // asynchronous, and the log file under the first external files directory is opened right
        // away. An IOException is only printed.
        String extStorage = String.valueOf(ContextCompat.getExternalFilesDirs(this, null)[0]);
        String logFile = extStorage + File.separator + "PssdLogFile.txt";
        // check for the permission
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, storagePermissions, 11);

        try {
            Logger.getInstance().writeToFile(new File(logFile), true);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * @brief back press to exit
     */
    @Override
    public void onBackPressed() {
        // Shows a confirmation dialog instead of finishing, so only the dialog's OK button ends
        // the activity. The width is computed the same way as for the exclusive-access dialog.
        ExitConfirmDialog exitConfirmDialog = new ExitConfirmDialog(this);
        exitConfirmDialog.setCancelable(false);
        exitConfirmDialog.show();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        float pixelWidth = displaymetrics.widthPixels;
        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
        windowParams.copyFrom(exitConfirmDialog.getWindow().getAttributes());
        float dialogWidth = pixelWidth - (ReportBuilder.dpToPx(24) * 2.0F);
        windowParams.width = (int) (dialogWidth);
        exitConfirmDialog.getWindow().setAttributes(windowParams);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and status bar colour are applied before super.onCreate and setContentView so
        // that inflated views pick them up. Dark mode is the default. The light-status-bar flag
        // keeps the status icons readable on the light background.
        if (PreferenceStore.getPreference(this, "IsDarkMode", Boolean.class, "true")) {
            setTheme(R.style.AppDarkTheme);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this,
                        R.color.color_primary_dark_background));
            }
        } else {
            setTheme(R.style.AppLightTheme);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(ContextCompat.getColor(this,
                        R.color.color_primary_light_background));
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }

        }
        super.onCreate(savedInstanceState);
        // Kept for onResume, which uses it to tell a recreated activity from a fresh one.
        savedState = savedInstanceState;
        setContentView(R.layout.home_screen);

        // If the device is rooted, application is not supported
        if (RootDetector.isRooted()) {
            Toast.makeText(this.getApplicationContext(), "The device is rooted, Application is not supported", Toast.LENGTH_SHORT).show();
            finish();
        }
        // Each creation starts disconnected, not genuine and with authentication undecided (-1).
        // checkDeviceAuthentication and isAuthRequired therefore decide again after the next
        // server reply.
        PreferenceStore.setPreference(getApplicationContext(), "IsDeviceConnected", false);
        PreferenceStore.setPreference(getApplicationContext(), "IsConnectedDeviceGenuine", false);
        PreferenceStore.setPreference(getApplicationContext(), "IsAuthRequired", -1);

        toolbar = findViewById(R.id.Toolbar_Default);
        setSupportActionBar(toolbar);
        // The task gets this activity through attach. handleUsbPermission executes this instance
        // when exclusive access is already enabled.
        exclusiveAccessTask = new ExclusiveAccessTask();
        exclusiveAccessTask.attach(this);
        titleText = findViewById(R.id.header_titleText);
        moreMenuButton = findViewById(R.id.moreMenu);
        moreMenuButton.setOnClickListener(moreMenuClickListener);

        // This registration, together with the one in handleUsbPermission when the manager has no
        // scan listener, lets onDeviceScanned receive scan results.
        DeviceManager.getInstance().registerScanListener(this);
        // register to NotificationManager
        NotificationManager2.getInstance().register(this);

        checkInProgress = false;
        simScreenRequested = false;
        PreferenceStore.setPreference(this, "IsForceCloseApp", false);

        createLogFile();
        // Chooses the first fragment: 272 before setup is completed, and 304 when setup is done
        // but no session can be restored. When a session exists, no fragment is set here and the
        // screen is left to the permission and scan flow started from onResume.
        int activeFragmentID = 304;

        Boolean setupCompleted = PreferenceStore.getPreference(this, "IsSetupCompleted", Boolean.class,
                String.valueOf(false));
        if (setupCompleted || simScreenRequested) {
            if (simScreenRequested) {
                if (!PreferenceStore.getPreference(this, "IsSimDeviceConfigured", Boolean.class,
                        String.valueOf(false))) {
                    Intent simScreenIntent = new Intent();
                    simScreenIntent.setAction("com.samsung.samsungportablessd.SIMSCREEN");
                    startActivity(simScreenIntent);
                }
                return;
            }
            DeviceInfo deviceSession = DeviceManager.getInstance().getSession();

            if (deviceSession == null){
                //retry to get active module, session might have got destroyed while in background
                if (DeviceManager.getInstance().canRestoreSession()){
                    deviceSession = DeviceManager.getInstance().getSession();
                }
            }
            if (deviceSession == null) {
                activeFragmentID = 304;
            } else {
                return;
            }
        } else {
            activeFragmentID = 272;
        }
        updateFragment(activeFragmentID, null, false, false);
    }

    @Override
    protected void onDestroy() {
        // activityCounter is set to -1 by onResume and onStop and reset to 0 here on destruction.
        super.onDestroy();
        // Reset the activity counter
        activityCounter = 0;
        clearSession();
        unregisterReceivers();

        // Called after unregistering receivers and clearing session prefs.
        DeviceManager.getInstance().release();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume reads this flag so that a recreated activity proceeds to handleUsbPermission
        // after a new intent. IsRelinkCalled is only reset to false when it is set.
        newIntentReceived = true;

        if (PreferenceStore.getPreference(getApplicationContext(), "IsRelinkCalled", Boolean.class,
                String.valueOf(false))) {
            PreferenceStore.setPreference(getApplicationContext(), "IsRelinkCalled", false);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Lets handleUsbPermission show the exclusive-access dialog again after the activity
        // returns. The isShowing check still prevents a duplicate dialog.
        exclusiveDialogShowing = false;
    }

    /**
     * @brief onResume of the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // IsOnResumeStartedForHomeScreen stays true from here until onStop sets it back to false.
        PreferenceStore.setPreference(this, "IsOnResumeStartedForHomeScreen", true);

        activityCounter = -1;
        // Restores the click listener that the more-menu click removed.
        moreMenuButton.setOnClickListener(moreMenuClickListener);

        // Before setup is completed, nothing below runs unless the SIM screen was requested.
        if (!simScreenRequested && !PreferenceStore.getPreference(this, "IsSetupCompleted", Boolean.class,
                String.valueOf(false))) {
            return;
        }
        // If the device was removed suddenly show the no device screen
        Boolean suddenRemoval = PreferenceStore.getPreference(getBaseContext(), "DeviceSuddenRemoval",Boolean.class,
                String.valueOf(false));
        // A sudden removal shows fragment 304 once and clears the flag, but the checks below still
        // run.
        if (suddenRemoval) {
            PreferenceStore.setPreference(getBaseContext(), "DeviceSuddenRemoval", false);
            updateFragment(304, null, false, false);
        }

        // If state is not null the activity is being recreated
        if ((savedState != null) || permissionAnswered) {
            if (savedState == null)
                return;
            if (DeviceManager.getInstance().getSession() != null) {
                PreferenceStore.setPreference(getApplicationContext(), "IsDeviceConnected",true);
                PreferenceStore.setPreference(getApplicationContext(), "IsConnectedDeviceGenuine",savedState.
                        getBoolean("IS_DEVICE_GENUINE"));
            }


            if (!newIntentReceived)
                return;
        }
        handleUsbPermission();
    }

    /**
     * Steps through the permission chain. With no session it shows fragment 304. A session without
     * USB permission attaches the permission listener once. An active session clears
     * permissionAnswered and makes sure this activity receives scan results. Then, if no check is
     * running and no dialog is up, it either asks for exclusive access or runs the exclusive
     * access task directly. Called from onResume, from the permission result and from the
     * REQUEST_USB_DEVICE_PERMISSION action.
     */
    private void handleUsbPermission() {
        // Check that device permission
        DeviceInfo deviceSession = DeviceManager.getInstance().getSession();

        if (deviceSession == null){
            //retry to get active module, session might have got destroyed while in background
            if (DeviceManager.getInstance().canRestoreSession()){
                deviceSession = DeviceManager.getInstance().getSession();
            }
        }
        if (deviceSession == null) {
            // Display no device screen
            updateFragment(304, null, false, false);
        } else {
            PreferenceStore.setPreference(getApplicationContext(), "IsDeviceConnected", true);
            // Check if device permission is active
            if (!DeviceManager.getInstance().isSessionActive()){
                if (!usbPermissionRequested) {
                    // Request permission
                    DeviceManager.getInstance().attachListener(usbPermissionListener);
                    // onUsbPermissionResult clears this flag. Until then, repeated calls do not
                    // attach the listener again.
                    usbPermissionRequested = true;
                }
            } else {
                permissionAnswered = false;
                // Register scan listener if needed
                if (DeviceManager.getInstance().getScanListener() == null) {
                    DeviceManager.getInstance().registerScanListener(this);
                }

                if (!checkInProgress && !exclusiveDialogShowing) {
                    if (!PreferenceStore.getPreference(this, "IsExclusiveAccessEnabled", Boolean.class,
                            String.valueOf(false))) {
                        // Exclusive access not yet enabled, ask the user to confirm
                        if (exclusiveAccessDialog != null && exclusiveAccessDialog.isShowing()) {
                            // A dialog that is already on screen is left as it is, for example
                            // when onPause has cleared exclusiveDialogShowing.
                            return;
                        }
                        showExclusiveAccessDialog();
                        exclusiveDialogShowing = true;
                    } else {
                        // Exclusive access already enabled
                        exclusiveAccessTask.execute();
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the genuine flag so onResume can put it back into preferences after recreation,
        // because onCreate resets IsConnectedDeviceGenuine to false.
        savedInstanceState.putBoolean("IS_DEVICE_GENUINE",
                PreferenceStore.getPreference(this, "IsConnectedDeviceGenuine", Boolean.class,
                        "false"));
    }

    /**
     * @brief onStart of the ui, register the receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Receivers are registered here and unregistered in onDestroy. checkFitInfo runs on every
        // start, so the weekly upload check happens each time the activity becomes visible.
        registerReceivers();
        checkFitInfo();

        // A set IsForceCloseApp flag makes the activity finish at its next start. The flag is
        // cleared first so that it fires once.
        Boolean isFinishApp = PreferenceStore.getPreference(this, "IsForceCloseApp", Boolean.class,
                String.valueOf(false));
        if (isFinishApp) {
            PreferenceStore.setPreference(this, "IsForceCloseApp", false);
            finish();
        }
    }

    @Override
    protected void onStop() {
        // When dismissOnStop is true, this unregisters notifications if a session exists,
        // dismisses the exclusive-access dialog and marks a connected device inactive. Launching
        // ViewScreen from the more menu skips all of this.
        activityCounter = -1;
        PreferenceStore.setPreference(this, "IsOnResumeStartedForHomeScreen", false);
        if (dismissOnStop) {
            DeviceInfo deviceSession = DeviceManager.getInstance().getSession();

            if (deviceSession != null) {
                // Unregister services
                NotificationManager2.getInstance().unregister(this);
            }

            if(exclusiveAccessDialog != null) {
                exclusiveAccessDialog.dismiss();
            }

            if (DeviceManager.getInstance().isConnected()) {
                // Set device inactive
                DeviceManager.getInstance().setActive(false);
            }
        }
        super.onStop();
        // Reset after super.onStop, so only the one stop that follows the more-menu click is
        // exempt.
        dismissOnStop = true;
    }

    /**
     * @brief does nothing.
     */
    @Override
    public void onEmptyReply(String reply) {
        // Do nothing
    }

    /**
     * @brief call when check started.
     */
    @Override
    public void onCheckStarted() {
        // Mark that check is in progress
        checkInProgress = true;
        // Besides serving as a listener callback, this is called from onFirmwareChecked on every
        // check result, so the progress dialog shows each time.
        showProgressDialog();
    }

    /**
     * @brief Update the view from intent.
     */
    @Override
    public void onActionIntent(Intent intent) {
        // Both fragment-update actions read the fragment id (default 0), the animation flag
        // (default true) and optional arguments. They differ only in the last updateFragment
        // argument: true for SCREEN and false for POPUP. Other actions fall through without
        // effect.
        super.onActionIntent(intent);
        switch (intent.getAction()) {
            case "com.samsung.samsungportablessd.INTENT_UPDATE_FRAGMENT_SCREEN":
                int updateID = intent.getIntExtra("KEY_UPDATE_FRAGMENT_ID", 0);
                boolean isTransAnimReq = intent.getBooleanExtra("KEY_REQ_TRANS_ANIM", true);
                updateFragment(updateID, intent.getBundleExtra("EXTRA_FRAGMENT_ARGS"), isTransAnimReq, true);
                break;
            case "com.samsung.samsungportablessd.INTENT_UPDATE_FRAGMENT_POPUP":
                updateID = intent.getIntExtra("KEY_UPDATE_FRAGMENT_ID", 0);
                isTransAnimReq = intent.getBooleanExtra("KEY_REQ_TRANS_ANIM", true);
                updateFragment(updateID, intent.getBundleExtra("EXTRA_FRAGMENT_ARGS"), isTransAnimReq, false);
                break;
            case "com.samsung.samsungportablessd.REQUEST_USB_DEVICE_PERMISSION":
                handleUsbPermission();
                break;
        }
    }

    /**
     * @brief check the received UI device detach intent
     */
    @Override
    public void onUsbDetached(Intent intent) {
        // Only the detach action is handled. The device is marked inactive if it is still
        // connected, notifications are reset to the unknown mode and cleared, and the activity
        // finishes without an exit animation.
        if(intent.getAction().equals("com.samsung.samsungportablessd.INTENT_ACTION_USB_DEVICE_DETACHED")) {
            if (DeviceManager.getInstance().isConnected()) {
                // Set device inactive
                DeviceManager.getInstance().setActive(false);
            }
            // Reset notification mode
            NotificationManager2.getInstance().setMode(NotifyMode.NOTIFY_MODE_UNKNOWN);
            NotificationManager2.getInstance().clear();
            finish();
            overridePendingTransition(0,0); //Disable HomeScreen exit animation
        }
    }

    @Override
    public void onDeviceScanned(DeviceEvent event) {
        // Clears checkInProgress so the next onNoUpdate fallback can run. Only DEVICE_FOUND
        // refreshes the saved FIT record. Every event goes on to checkSoftwareUpdate, which takes
        // the no-device path when no session exists.
        checkInProgress = false;
        if (event == DeviceEvent.DEVICE_FOUND) {
            Boolean isUserApprovalForFIT = PreferenceStore.getPreference(this, "IsUserApprovalForFIT", Boolean.class, "true");
            if (isUserApprovalForFIT) {
                JSONObject fitInfo = updateFitInfo();
                FitInfoStore.getInstance().save(this, fitInfo);
            }
        }
        checkSoftwareUpdate();
    }

    @Override
    public void onUsbPermissionResult(Intent intent) {
        // Both answers set permissionAnswered and clear usbPermissionRequested inside a block
        // synchronized on the activity. A grant re-enters handleUsbPermission. A denial
        // deactivates the device and finishes the activity.
        if ("com.samsung.samsungportablessd.USB_PERMISSION".equals(intent.getAction())) {
            synchronized (this) {
                //User has given permission
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    permissionAnswered = true;
                    usbPermissionRequested = false;
                    handleUsbPermission();

                } else {
                    //User rejected device permission access
                    permissionAnswered = true;
                    usbPermissionRequested = false;
                    DeviceManager.getInstance().setActive(false);
                    finish();
                }
            }
        }
    }

    @Override
    public void onNoUpdate(String response) {
        // Records that no firmware update is available and continues through onFirmwareChecked,
        // just as a server reply would. checkSoftwareUpdate, getSerialNumber and
        // getSmartAttributeInfo also call it with null when the session lacks details.
        PreferenceStore.setPreference(this, "IsFWUpdateAvailable", false);
        onFirmwareChecked();
    }

    /**
     * @brief update Fw Details
     */
    @Override
    public void onServerResponse(String response) {
        // Parses the update reply, stores IsFWUpdateAvailable and then continues with
        // onFirmwareChecked in every case. Only a reply whose MSG is R2, in any letter case, can
        // report an update, and only its first SSDLIST entry is read. That entry's GENUINE value
        // becomes IsAuthRequired, which isAuthRequired and checkDeviceAuthentication read. Any
        // parse error or missing key stores false.
        try {
            DeviceInfo deviceSession = DeviceManager.getInstance().getSession();

            if (deviceSession == null) {
                // No active session
                handleNoDevice();

                //Update details after creating new session
                deviceSession = DeviceManager.getInstance().getSession();
            }

            boolean updateAvailable;
            int updateCount = 0;
            JSONObject jsonObject = new JSONObject(response);

            //Check the message id
            if (jsonObject.getString("MSG").equalsIgnoreCase("R2")) {
                //Get the SSD list
                JSONArray ssdList = jsonObject.getJSONArray("SSDLIST");

                //Check if the list is available
                if (ssdList.length() != 0) {
                    //Use first item if list contains multiple entries
                    jsonObject = ssdList.getJSONObject(0);

                    //Update SSD genuine flag
                    PreferenceStore.setPreference(this, "IsAuthRequired", jsonObject.getInt("GENUINE"));

                    JSONArray funcList = jsonObject.getJSONArray("SSDFUNCLIST");

                    if (funcList.length() > 0) {
                        // Get current firmware details
                        String fwVersion = deviceSession.getFirmwareVersion();
                        String bbVersion = deviceSession.getBbVersionString();
                        long   storedTimeStamp = deviceSession.getSareaVersion();

                        for (int i = 0; i < funcList.length(); i++) {
                            JSONObject function = funcList.getJSONObject(i);

                            String name = function.getString("FUNCNAME");

                            //Check if the FW update is available
                            if (name.equals("FWUP")) {
                                // Only the text before the first space is compared. Any difference
                                // from the device firmware version, older or newer, counts as an
                                // update.
                                String version = function.getString("VER").split(" ")[0];

                                if (version.compareTo(fwVersion) != 0) {
                                    updateCount++;
                                }
                            } else if (name.equals("BB")) {
                                String version = function.getString("VER").split(" ")[0];
                                //Fetch BB version
                                String serverBbVersion = null, localBbVersion = null;
                                // The length checks keep substring in range: a 13-character server
                                // version contributes its last four characters, and so does a
                                // 12-character local version. If either version is too short, the
                                // BB function is not counted.
                                if (version.length() >= 13) {
                                    serverBbVersion = version.substring(9, 13);
                                }

                                if (bbVersion.length() >= 12) {
                                    localBbVersion = bbVersion.substring(8, 12);
                                }

                                if (serverBbVersion != null && localBbVersion != null) {
                                    //Compare if the BBVersion is same
                                    if (serverBbVersion.compareTo(localBbVersion) != 0) {
                                        updateCount++;
                                    }
                                }
                            } else if (name.equals("SAREA")) {
                                String version = function.getString("VER");
                                // The part after the first underscore is read as hexadecimal and
                                // counted when it is greater than the session's stored value. For
                                // VER S_FF the value is 255. A VER with no underscore throws, and
                                // the whole reply is then treated as no update.
                                String[] verarray = version.split("_");

                                // convert hex string to long value
                                long   value = Long.parseLong(verarray[1], 16);
                                if (value > storedTimeStamp)
                                {
                                    updateCount++;
                                }
                            }
                        }
                    }
                }

                // One or more differing functions mark an update. The count itself is not stored.
                if (updateCount > 0) {
                    updateAvailable = true;
                } else {
                    updateAvailable = false;
                }
            } else {
                updateAvailable = false;
            }

            //store if update is available to show in firmware screen
            PreferenceStore.setPreference(this, "IsFWUpdateAvailable", updateAvailable);

        } catch (Exception e) {
            //When any exception occurs mark no update as any of the function
            //is not completed.
            PreferenceStore.setPreference(this, "IsFWUpdateAvailable", false);
        }
        onFirmwareChecked();
    }

    /**
     * @brief does nothing.
     */
    @Override
    public void onStatusMessage(String msg) {

    }

    /**
     * @brief Dialoge for exit confirmation
     */
    public class ExitConfirmDialog extends Dialog {

        public ExitConfirmDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reuses the warning popup layout. The title is made visible but keeps its layout
            // text, while the message and the OK label are set here.
            setContentView(R.layout.custom_warning_popup);
            TextView titleText, msgText, cancelText, okText;

            titleText = findViewById(R.id.popup_title);
            msgText = findViewById(R.id.popup_msg);
            titleText.setVisibility(View.VISIBLE);
            msgText.setText(R.string.string_exit_confirmation);

            cancelText = findViewById(R.id.popup_cancel);
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            okText = findViewById(R.id.popup_ok);
            okText.setText(R.string.str_ok);
            okText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // finish resolves to the enclosing activity, which this non-static inner class
                    // can reach, so confirming closes the home screen.
                    finish();
                }
            });
        }
    }

    /**
     * @brief exclusive access warning dialog
     */
    public class ExclusiveAccessDialog extends Dialog {

        public ExclusiveAccessDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // requestWindowFeature has to be called before setContentView, and this order keeps
            // that.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setContentView(R.layout.custom_warning_popup);

            // Configure the objects
            TextView titleText, msgText, cancelText, okText;

            titleText = findViewById(R.id.popup_title);
            msgText = findViewById(R.id.popup_msg);
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(R.string.string_exclusive_access_title);
            msgText.setText(R.string.exclusive_msg);

            cancelText = findViewById(R.id.popup_cancel);

            cancelText.setVisibility(View.VISIBLE);
            // The cancel button is relabelled as exit and finishes the activity, so declining
            // exclusive access leaves the home screen.
            cancelText.setText(R.string.exit);
            cancelText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                    finish();
                }
            });

            okText = findViewById(R.id.popup_ok);
            okText.setText(R.string.str_ok);
            okText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    // Clears the flag so handleUsbPermission may prompt again, and stores the
                    // consent so later calls run the task directly. A new task attached to this
                    // activity is executed here, not the one created in onCreate.
                    exclusiveDialogShowing = false;
                    PreferenceStore.setPreference(getApplicationContext(),
                            "IsExclusiveAccessEnabled", true);
                    ExclusiveAccessTask exclusiveAccessTask = new ExclusiveAccessTask();
                    exclusiveAccessTask.attach(HomeScreen.this);
                    exclusiveAccessTask.execute();
                }
            });
        }
    }

}
