/*
 * Connects a React Native front end to an attached portable USB drive and to the phone's storage.
 * Most bridge methods take a Promise, drive the AuthManager singleton (scan, password,
 * fingerprint, SMART, rename) and answer with a small JSON string whose ERROR or ERR_TYPE code
 * gives the outcome. Longer work runs elsewhere: update checks in UpdateCheckTask or
 * UpdateChecker, security changes in FingerprintTask, folder sizing in FolderSizeTask, and
 * firmware update, backup and restore in foreground services. Their results return through the
 * listener callbacks here, which settle a promise stored in a field by the starting method. Backup
 * and restore need a scan first (getLastBackupData or scanForRestore) to fill the comparer, size
 * map and restore list that the start methods consume.
 */
package com.braleno;

import app.backup.BackupComparer;
import app.backup.sync.FingerprintTask;
import app.backup.sync.FolderSizeTask;
import app.backup.sync.UpdateCheckTask;
import app.device.util.AuthUtils;
import app.device.util.BackupRestoreUtils;
import app.device.util.BackupSelector;
import app.device.util.CommonUtils;
import app.device.util.CryptoUtil;
import app.smart.SmartAttributeParser;
import app.storage.BackupPrefStore;
import app.storage.FileScanner;
import app.storage.FitHelper;
import app.storage.ListCache;
import app.storage.PreferenceStore;
import app.storage.UpdateChecker;

import app.backup.db.BackupWriter;

import app.listener.FingerprintListener;
import app.listener.FolderSizeListener;
import app.listener.TaskCallback;
import app.listener.UpdateCheckListener;

import model.AutoBackupFolder;
import app.manager.AuthManager;
import model.BackupFolderInfo;
import model.BackupFrequency;
import model.BackupMethod;
import model.BackupResponseType;
import model.ErrorType;
import model.EventType;
import model.DeviceScanResult;
import model.FeatureType;
import model.FolderSizeInfo;
import model.FpState;
import model.FpTask;
import model.FpTaskType;
import model.TargetInfo;
import model.UpdateData;
import model.UpdateInfo;

import logging.Logger;
import mode.PssdMode;
import app.device.DeviceInfo;
import fingerprint.FpResponse;
import nvme.smart.SmartLog;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.braleno.service.BackupService;
import com.braleno.service.FirmwareUpdateService;
import com.braleno.service.RestoreService;

import java.io.File;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one module's state across bridge calls: parsed update results, backup comparison results
 * and the promises waiting on asynchronous callbacks. The instance and context are also kept in
 * static fields, so the static entry points used by the services act on the most recently
 * constructed module.
 */
public class AndroidWrapperModule extends NativeWrapperModuleSpec 
                                  implements LifecycleEventListener, TaskCallback, 
                                  FingerprintListener, FolderSizeListener,
                                  UpdateCheckListener, ActivityEventListener {

    /**
     * Used as the tag of every log entry here, and equal to the name getName returns to the
     * bridge.
     */
    private static final String TAG = "MagicianWrapperModule";
    /**
     * Static so that static methods called from services (sendEvent, resetFwUpdateFlag,
     * sendFinishEventFromService) can reach a context. Each constructor call overwrites it, so the
     * last module built wins.
     */
    private static ReactApplicationContext reactContext = null;
    /**
     * Set in the constructor. sendEvent emits through getInstance(), so events from services rely
     * on a module having been constructed.
     */
    private static AndroidWrapperModule instance = null;
    /**
     * Rows of the update list sent to JS, filled by the software and firmware availability checks.
     * parseResponse clears it and zeroes totalUpdates before each parse, so rows from an earlier
     * check never carry over.
     */
    private final List<UpdateInfo> updateDataList = new ArrayList<>();
    /**
     * Update check started by checkUpdates. A new call cancels the running task before replacing
     * it, so only the latest request reports back.
     */
    private UpdateCheckTask mUpdateAvailabilityCheckExecutorTask;
    /**
     * Update check started by checkForSoftwareUpdates. It reports to the same onTaskDone as the
     * task above, which tells the two apart only by swCheckInSplash.
     */
    private UpdateCheckTask mUpdateAvailabilitySWCheckTask;

    /**
     * healthStatus, temperature and bytesWritten hold the last successful SMART parse from
     * fillDashBoardDataFromSMART, and getPSSDInfo copies them into its reply.
     */
    private int healthStatus;
    private int temperature;
    private long bytesWritten;
    /**
     * Localized version lines for the update dialog. checkForSoftwareUpdate sets them before
     * showAppUpdateAvailableDialog, and AppUpdateDialog.onCreate reads them.
     */
    private String curVersion;
    private String newVersion;
    private AppUpdateDialog dialog;

    /**
     * Shared comparer. getBackupFolderSizeForHomeAndDoFileCompare and scanForRestore replace it,
     * the all-volumes pass clears and reuses it, and startBackup and startRestore read its
     * results. It is null until one of the first two has run.
     */
    private BackupComparer folderComparison;
    /**
     * Number of entries added to updateDataList in the current parse. parseResponse chooses
     * between the update list and "NO_UPDATES" by whether it is above zero.
     */
    private int totalUpdates;
    /**
     * Slot chosen by startEnroll. completeRegistration reads it later, when getEnrollState sees
     * enrollment complete, to enable and name that slot.
     */
    private int indexToEnrol;
    /**
     * Update server address from UpdateChecker's policy. It is refreshed by
     * initUpdateAvailabilityCheckExecutor and updateFirmware and handed to the firmware service as
     * an intent extra.
     */
    private String SERVER_URL;
    /**
     * Replaced with a fresh object by each checkUpdates call. checkForFirmwareUpdatesAvailability
     * then sets its change flags and versions, and initFirmwareUpdateExecutor passes it whole to
     * the firmware service.
     */
    private UpdateData updateData;
    /**
     * Size info per source folder, keyed by path. getBackupFolderSizeInfo rebuilds it and
     * onCalculationComplete adds single entries. startBackup counts and sizes files from it and
     * then clears it; an empty map makes startBackup run the comparison again.
     */
    private final Map<String, FolderSizeInfo> folderSizeInfoMap = new HashMap<>();
    /**
     * One entry per configured target volume that is mounted, rebuilt by
     * getBackupFolderSizeObjectsForAllVolumes and read by startAutoBackup.
     */
    private final List<AutoBackupFolder> autoBackupFolderList = new ArrayList<>();
    /**
     * The running services register themselves through setBackupService and setRestoreService. The
     * detach handler and stopBackup/stopRestore use these references to cancel the work; the stop
     * methods also null them.
     */
    private static BackupService backupService = null;
    private static RestoreService restoreService = null;


    /**
     * Built in registerUsbReceiver and handed to requestUsbPermission, so requestPermission relies
     * on registerUsbReceiver having run first.
     */
    protected PendingIntent mUsbHostPermissionIntent = null;
    /**
     * Non-null once consent was stored before construction, setPersonalDataConsent(true) ran, or
     * incrementFeatureUsage created it. Each SMART and dashboard step skips it while it is null.
     */
    FitHelper fitHelper = null;
    /**
     * These lists hold startBackup's split of the selection into folders, files and empty
     * directories. They are copied into the service intent, after which the folder and file lists
     * are cleared.
     */
    List<String> foldersToBackup = new ArrayList<>();
    List<String> filesToBackup = new ArrayList<>();
    List<String> emptyDirsToBackup = new ArrayList<>();
    /**
     * Fingerprint names last read by getPSSDInfo.
     */
    private String[] fpNames = null;
    private boolean isDeviceConnected = false;

    /**
     * Each promise field is stored by the method that starts asynchronous work and settled by the
     * matching callback. handleCheckUpdatesCB is resolved by onTaskDone or onError outside splash
     * mode.
     */
    private Promise handleCheckUpdatesCB = null;
    /**
     * Static because the static sendFinishEventFromService resolves it when the firmware service
     * finishes; updateFirmware stores it.
     */
    private static Promise handleUpdateFirmwareCB = null;
    /**
     * Stored by disablePassword and resolved by onFPTaskStopped when the FingerprintTask ends.
     */
    private Promise handleDisableSecurityCB = null;
    /**
     * Set by checkUpdateAndGetPSSDInfo when toForeground is true. getPSSDInfo settles it ahead of
     * handleUpdateDiskInfoCB and then nulls it.
     */
    private Promise handleForegroundEventCB = null;
    private static Promise handleUpdateDiskInfoCB = null;
    private static Promise handleBackupRestoreCB = null;
    /**
     * True from checkForSoftwareUpdates until onError resolves handleSwUpdateCB, or until a device
     * detaches while the interface is open. While true, onTaskDone and onError take the splash
     * path instead of the checkUpdates path.
     */
    private boolean swCheckInSplash = false;
    /**
     * Set by checkForSoftwareUpdate when the server version is newer. It is cleared only by the
     * parse-failure branch of onTaskDone.
     */
    private boolean isAppUpdateAvailable = false;
    private Promise handleSwUpdateCB = null;
    /**
     * Promise of the latest getFolderSizeInfo call. Only one is held, so a second call before the
     * first finishes replaces it.
     */
    private Promise storageCalculatorPromise = null;
    /**
     * Passed in by JS. When true, onTaskDone skips the dialog and hands the raw server response to
     * onError.
     */
    private boolean isSplashActivityDone = false;

    /**
     * Every restorable folder found by scanForRestore across all volumes. startRestore selects
     * from it.
     */
    private List<BackupFolderInfo> restoreListInfo = null;
    /**
     * onActivityResult reacts only to results that carry this request code.
     */
    private int PERMISSION_REQ_CODE = 1000;


    /**
     * Registers for activity results so onActivityResult reaches this module. Usage reporting is
     * set up only when the consent preference is already true; otherwise fitHelper stays null.
     */
    public AndroidWrapperModule(ReactApplicationContext r_context) {
        super(r_context);
        reactContext = r_context;
        instance = this;
        reactContext.addActivityEventListener(this);

        if (PreferenceStore.getPreference(r_context, "IsUserApprovalForFITEnabled",  Boolean.class,
                "false")) {
            fitHelper = new FitHelper(r_context);
            fitHelper.initialize();
        }
    }

    /**
     * Returns the last constructed module, or null before any has been built.
     */
    public static AndroidWrapperModule getInstance() {
        return instance;
    }

    /**
     * Stops at the first permission not granted. An empty array returns true, so nothing is
     * requested.
     */
    private boolean checkAllPermission(String[] permissions) {
        boolean granted = true;
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(getReactApplicationContext(), p)
                    != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        return granted;
    }


    /**
     * Reads only the first SSDLIST entry and walks its function list. Each FWUP, BB or SAREA entry
     * is compared with the connected drive and sets a change flag on updateData; the first
     * matching entry's notes are collected. One firmware UpdateInfo is added when updateData
     * reports any change. An empty SSDLIST adds nothing.
     */
    private void checkForFirmwareUpdatesAvailability(JSONObject response) {
        try {
            List<String> notes = new ArrayList<>();

            JSONArray ssdlist = response.getJSONArray("SSDLIST");

            if (ssdlist.length() != 0) {
                JSONObject ssd = ssdlist.getJSONObject(0);
                JSONArray ssdfunlist = ssd.getJSONArray("SSDFUNCLIST");

                String FWVersion = "";
                String BBVersionNew = "";
                String SAREAVersionNew = "";

                String BBVersion = "";
                String SAREAVersion = "";


                // With an empty function list the version strings stay "", no comparison runs, and
                // only flags already on updateData can add an entry.
                if (ssdfunlist.length() > 0) {
                    FWVersion = getPortableDevice().getFirmwareVersion();
                    String BBVersionStr = getPortableDevice().getBbVersionString();

                    long SAREAVersionRaw = getPortableDevice().getSareaVersion();
                    if (BBVersionStr.length() > 8) {
                        // Takes the four characters at indices 8 to 11 of the device's
                        // bridge-board string. It is compared with the server's BB value and
                        // checked against the table in isOldBBFW.
                        BBVersion = BBVersionStr.substring(8, 12);
                    } else {
                        BBVersion = "INVALID";
                    }
                    BBVersionNew = BBVersion;
                    SAREAVersionNew = String.format("%08X", SAREAVersionRaw);

                    // A raw SAREA version of 0 is shown as "INVALID" in the current-version string
                    // built below.
                    SAREAVersion = (SAREAVersionRaw == 0) ? "INVALID" : String.format("%08X", SAREAVersionRaw);
                    // When the drive's BB value appears in isOldBBFW's table, the method returns
                    // before any comparison, so no firmware entry is added for that drive.
                    if(isOldBBFW(getPortableDevice(), BBVersion))
                        return;

                    for (int i = 0; i < ssdfunlist.length(); i++) {
                        JSONObject currS = ssdfunlist.getJSONObject(i);
                        String curr = currS.getString("FUNCNAME");
                        if (curr.equals("FWUP")) {
                            String versionNew = currS.getString("VER");
                            // VER is cut at the first space: "2.1.0 beta" compares as "2.1.0". The
                            // test is plain string inequality, so a server version that is older
                            // also sets the firmware flag.
                            String[] versionSplit = versionNew.split(" ");
                            versionNew = versionSplit[0];
                            if (versionNew.compareTo(FWVersion) != 0) {
                                updateData.setFirmwareChanged(true);
                            }

                            String note = currS.getString("NOTICE");
                            if (!note.isEmpty()) {
                                notes.add(note);
                            }
                        } else if (curr.equals("BB")) {
                            // The BB comparison uses BBVersionNew. When the server token is 8
                            // characters or shorter, BBVersionNew keeps the device's value and no
                            // change is flagged.
                            String versionNew = currS.getString("VER");
                            String[] versionSplit = versionNew.split(" ");
                            versionNew = versionSplit[0];
                            if (versionNew.length() > 8) {
                                // The server string is read one position later (indices 9 to 12)
                                // than the device string. This yields the four-character
                                // value compared with BBVersion. The BB version is recorded only
                                // when the token is longer than 8 characters.
                                BBVersionNew = versionNew.substring(9, 13);
                                updateData.setBbVersion(versionNew);
                            }

                            if (BBVersionNew.compareTo(BBVersion) != 0) {
                                updateData.setBbChanged(true);
                            }

                            String note = currS.getString("NOTICE");
                            if (!note.isEmpty()) {
                                notes.add(note);
                            }

                        } else if (curr.equals("SAREA")) {
                            // VER must hold "_" with a hex part after it. For "X_0000002A" the hex
                            // is 42, BBVersionNew is unchanged, and SAREAVersionNew becomes
                            // "0000002A". The full VER string, not just the hex, is stored in
                            // updateData.
                            String versionNew = currS.getString("VER");
                            String[] nameVersionSplit = versionNew.split("_");
                            long SAREAVersionNewLong = Long.parseLong(nameVersionSplit[1], 16);
                            SAREAVersionNew = String.format("%08X", SAREAVersionNewLong);

                            updateData.setSareaVersion(versionNew);

                            // SAREA counts as changed only when the server value is numerically
                            // greater. The FWUP check flags any difference, in either
                            // direction.
                            if (SAREAVersionNewLong > SAREAVersionRaw) {
                                updateData.setSareaChanged(true);
                            }

                            String note = currS.getString("NOTICE");
                            if (!note.isEmpty()) {
                                notes.add(note);
                            }
                        }
                    }
                }


                // The server's LATESTFW becomes the firmware part of the new-version string, not
                // the FWUP VER read above.
                if (updateData.hasUpdate()) {
                    updateData.setLatestFw(ssd.getString("LATESTFW"));
                    String currentVer = "";
                    String newVer = "";
                    // Current and new versions are three parts joined by "_". For firmware "F1",
                    // BB "1234" and a raw SAREA of 0, the current string is "F1_1234_INVALID".
                    currentVer = FWVersion + "_" + BBVersion + "_" + SAREAVersion;
                    newVer = updateData.getLatestFw() + "_" + BBVersionNew +
                            "_" + SAREAVersionNew;

                    String name = getPortableDevice().getModelName();
                    UpdateInfo updateInfo = new UpdateInfo(name, currentVer, newVer, notes, true);
                    updateDataList.add(updateInfo);
                    // Counting here lets parseResponse include the firmware row in the update
                    // list.
                    totalUpdates++;
                }
            }
        } catch (RuntimeException e) {
            // Runtime exceptions are rethrown to the caller. Examples are a SAREA version without
            // "_", a bad hex token, or a BB version too short for its four characters. Only
            // checked JSON errors are logged and swallowed here.
            throw e;
        } catch (Exception e) {
            Logger.getInstance().error(TAG, "Parse failed! R2 FW update data " + e);
        }
    }


    /**
     * Used on the splash path. Only the INSTALLER entry's VER is used; if several exist, the last
     * one wins. Without one, versionLatest stays "" and parses as 0, so no update is reported. The
     * dialog strings are filled only for a newer version.
     */
    private void checkForSoftwareUpdate(JSONObject response) {
        try {
            String versionLatest = "";
            JSONArray common = response.getJSONArray("COMMON");

            for (int i = 0; i < common.length(); i++) {
                JSONObject currSw = common.getJSONObject(i);
                String curr = currSw.getString("FUNCNAME");

                if (curr.equals("INSTALLER")) {
                    versionLatest = currSw.getString("VER");
                }
            }


            // Get current version
            String versionCurrent = null;
            try {
                versionCurrent = getReactApplicationContext().getPackageManager()
                        .getPackageInfo(getReactApplicationContext().getPackageName(), 0).versionName;
            } catch (Exception e) {
                Logger.getInstance().error(TAG, "Package info unavailable" + " " + " " + e);
                return;
            }

            // Compared part by part as numbers, so "1.10.0" is newer than "1.9.0". Equal versions
            // report nothing.
            if (compareVersions(versionLatest, versionCurrent) > 0) {

                // Needs a current Activity for its resources; without one, the call throws and the
                // catch below only prints it.
                Resources resource = reactContext.getCurrentActivity().getResources();
                curVersion = resource.getString(R.string.string_cur_version, versionCurrent);
                newVersion = resource.getString(R.string.string_new_version, versionLatest);

                isAppUpdateAvailable = true;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Used by parseResponse for the JS update list. VER and NOTICE come from the last INSTALLER
     * entry. A newer version adds one non-firmware UpdateInfo titled with the app's label, and an
     * empty notice adds no note.
     */
    private void checkForSoftwareUpdateAvailability(JSONObject response) {
        try {
            List<String> notes = new ArrayList<>();
            JSONArray common = response.getJSONArray("COMMON");

            String versionLatest = "";
            String note = "";
            for (int i = 0; i < common.length(); i++) {
                JSONObject currSw = common.getJSONObject(i);
                String curr = currSw.getString("FUNCNAME");

                if (curr.equals("INSTALLER")) {
                    versionLatest = currSw.getString("VER");
                    note = currSw.getString("NOTICE");
                }
            }

            // Get current version
            String versionCurrent = null;
            try {
                versionCurrent = getReactApplicationContext().getPackageManager()
                        .getPackageInfo(getReactApplicationContext().getPackageName(), 0).versionName;
            } catch (Exception e) {
                Logger.getInstance().error(TAG, "Package info unavailable" + " " + " " + e);
                return;
            }

            // Same numeric comparison as the splash check, so an equal or older server version
            // adds no row.
            if (compareVersions(versionLatest, versionCurrent) > 0) {
                String app_name = getReactApplicationContext().getApplicationInfo().loadLabel(getReactApplicationContext()
                        .getPackageManager()).toString();
                if (!note.isEmpty()) {
                    notes.add(note);
                }
                UpdateInfo updateInfo = new UpdateInfo(app_name, versionCurrent, versionLatest, notes, false);
                updateDataList.add(updateInfo);
                totalUpdates++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares dotted versions part by part as numbers; a missing or empty part counts as 0.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Long.compare(i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0,
                    i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    /**
     * Only a slot whose stored name is empty is enabled and then given a default name, e.g. index
     * 0 becomes "Fingerprint1". A slot that already has a name returns false without any device
     * call. getEnrollState ignores the result.
     */
    private boolean completeRegistration() {
        String defaultName = "Fingerprint" + (indexToEnrol + 1);
        boolean ret;

        // An enableFp result of true is logged as a failure and stops the naming step.
        if (AuthManager.getInstance().getFpName(indexToEnrol).length() == 0) {
            if (AuthManager.getInstance().enableFp(indexToEnrol)) {
                Logger.getInstance().error(TAG, "Unable to enable fingerprint at " + indexToEnrol);
                return false;
            }
            ret = setFPName(indexToEnrol, defaultName);
        } else {
            ret = false;
        }

        return ret;
    }



    /**
     * Returns {"ERROR":3}, the reply for a failed check in checkUpdates mode. The ERROR 0 fallback
     * is reached only if the first put throws.
     */
    private String errJSONString() {
        JSONObject errRes = new JSONObject();
        try {
            errRes.put("ERROR", 3);
            return errRes.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            errRes.put("ERROR", 0);
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }
        return errRes.toString();
    }


    /**
     * Reads a 512-byte SMART page and, for SATA, a second page of thresholds. It stores health,
     * temperature and bytes written in the module fields. The two interfaces are parsed by
     * different classes and only the parsed numbers are kept; the parsed JSON also goes to
     * fitHelper when one exists.
     */
    private void fillDashBoardDataFromSMART() {
        ByteBuffer smartData = ByteBuffer.allocate(512);
        boolean isNvme = AuthManager.getInstance().isNvme();
        // Both branches use a 512-byte buffer. On any read failure the method returns early, so
        // healthStatus, temperature and bytesWritten keep the values from the previous
        // successful read.
        if (isNvme) {
            if (!AuthManager.getInstance().readSmartData(smartData)) {
                Logger.getInstance().error(TAG, "Unable to fetch S.M.A.R.T data for NVMe Device");
                return;
            }

            SmartLog smartLog = new SmartLog(smartData, getReactApplicationContext());
            healthStatus = smartLog.getHealthStatus().getValue();
            temperature = smartLog.getTemperatureCelsius();
            // Normal and high data-unit counts are summed and scaled by 512000: 1000 units in
            // total gives 512,000,000.
            bytesWritten = (smartLog.getDataUnitsWritten() + smartLog.getDataUnitsWrittenHigh())
                    * 512000L;

            if (fitHelper != null) {
                fitHelper.sendSmartData(smartLog.toJson());
            }
        } else {
            if (!AuthManager.getInstance().readSmartData(smartData)) {
                Logger.getInstance().error(TAG, "Unable to fetch S.M.A.R.T data for SATA Device");
                return;
            }

            ByteBuffer thresholdData = ByteBuffer.allocate(512);
            boolean success = AuthManager.getInstance().readSmartThresholds(thresholdData);
            if (!success) {
                Logger.getInstance().error(TAG, "Unable to fetch S.M.A.R.T Threshold data for SATA Device");
                return;
            }

            SmartAttributeParser attributeParser = new SmartAttributeParser(smartData, thresholdData, getReactApplicationContext());
            healthStatus = attributeParser.getHealthStatus().getValue();
            temperature = attributeParser.getAirflowTemperature();
            bytesWritten = attributeParser.getTotalBytesWritten();

            if (fitHelper != null) {
                fitHelper.sendSmartData(attributeParser.toJson());
            }
        }
    }


    /**
     * Starts a fresh comparer for this call. It reads the current target from
     * CURRENT_TARGET_VOLUME.TARGET_URI and that volume's BACKUP_INFO, and compares only if the
     * volume is mounted as removable storage. A missing key or an unmounted volume returns an
     * empty array.
     */
    private JSONArray getBackupFolderSizeForHomeAndDoFileCompare(String serialNo, JSONObject srcObject) {
        List<FolderSizeInfo> folderSizeInfoList = new ArrayList<>();
        folderComparison = new BackupComparer(reactContext);
        folderComparison.clearResults();
        JSONArray folderinfoArray = new JSONArray();

        try {
            JSONObject backupData = srcObject.getJSONObject(serialNo);
            JSONObject selected = backupData.getJSONObject("CURRENT_TARGET_VOLUME");
            String TARGET_URI = selected.getString("TARGET_URI");
            JSONObject backupInfo = backupData.getJSONObject("VOLUMES").getJSONObject(TARGET_URI)
                    .getJSONObject("BACKUP_INFO");
            if (isVolumeAvailable(TARGET_URI)) {
                folderSizeInfoList = getBackupFolderSizeInfo(TARGET_URI, backupInfo);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        for (FolderSizeInfo file : folderSizeInfoList) {
            folderinfoArray.put(file.toJson());
        }

        return folderinfoArray;
    }




    /**
     * Walks every configured volume of this serial. For each mounted one it returns a JSON entry
     * with its folder sizes and keeps an AutoBackupFolder with that volume's MIME filter for
     * startAutoBackup. Unmounted volumes are skipped. An exception stops the walk and leaves the
     * list with the volumes done so far.
     */
    private JSONArray getBackupFolderSizeObjectsForAllVolumes(String serialNo, JSONObject srcObject) {

        this.autoBackupFolderList.clear();

        JSONArray autoBackupPrefInfoArray = new JSONArray();

        try {
            JSONObject backupData = srcObject.getJSONObject(serialNo);
            JSONObject volume = backupData.getJSONObject("VOLUMES");
            Iterator<String> keys = volume.keys();
            while (keys.hasNext()) {
                // The shared comparer is cleared for each volume. Each AutoBackupFolder therefore
                // gets a copy of its own results rather than the live object. This relies on
                // folderComparison already existing.
                this.folderComparison.clearResults();
                String TARGET_URI = keys.next();

                if (!isVolumeAvailable(TARGET_URI)) {
                    continue;
                }

                JSONObject backupInfo = volume.getJSONObject(TARGET_URI).getJSONObject("BACKUP_INFO");
                List<FolderSizeInfo> folderSizeInfoList = getBackupFolderSizeInfo(TARGET_URI, backupInfo);

                JSONObject autoBackupInfoJSON = new JSONObject();
                autoBackupInfoJSON.put("FOLDER_INFO_VOL_DRIVE_LETTER", TARGET_URI);

                JSONArray folderinfoArrayHomeOnly = new JSONArray();
                for (FolderSizeInfo file : folderSizeInfoList) {
                    folderinfoArrayHomeOnly.put(file.toJson());
                }

                autoBackupInfoJSON.put("FOLDER_INFO_FOR_HOME", folderinfoArrayHomeOnly);
                autoBackupPrefInfoArray.put(autoBackupInfoJSON);

                // Without MIME_TYPES the folder keeps an empty set.
                Set mimeList = new HashSet<>();
                if (backupInfo.has("MIME_TYPES")) {
                    JSONArray mimeArray = backupInfo.getJSONArray("MIME_TYPES");
                    mimeList = BackupSelector.getInstance().toMimeSetFromJson(mimeArray);
                }

                AutoBackupFolder autoBackupFolder = new AutoBackupFolder(TARGET_URI, this.folderComparison.copy(),
                        mimeList, folderSizeInfoList);
                this.autoBackupFolderList.add(autoBackupFolder);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return autoBackupPrefInfoArray;
    }

    /**
     * Builds the drive summary that JS shows: SMART values, capacity, versions, fingerprint data,
     * mode and a genuineness flag. It settles the pending foreground or disk-info promise with it.
     * isInternetAvailable and the update-available flag are added only when foreground is true.
     * Any exception leaves the reply as a rejection.
     */
    private void getPSSDInfo(boolean isInternetAvailable, boolean foreground) {
        JSONObject responseJObjS = new JSONObject();
        String JSONResponse = "Error happened in getPSSDInfo";
        boolean error = true;
        // Clears the flag before the genuineness checks below, so RETRY_VALUE below reflects only
        // this call.
        PreferenceStore.setPreference(getReactApplicationContext(), "FailedAuthenticate", false);
        try {
            // Without device info, whichever promise is pending is rejected and nulled.
            if (AuthManager.getInstance().getDeviceInfo() == null) {
                if (handleForegroundEventCB != null) {
                    handleForegroundEventCB.reject(JSONResponse);
                    handleForegroundEventCB = null;
                    return;
                } else if (handleUpdateDiskInfoCB != null) {
                    handleUpdateDiskInfoCB.reject(JSONResponse);
                    handleUpdateDiskInfoCB = null;
                    return;
                }
                return;
            }

            responseJObjS.put("DEVICE_COUNT", 1);
            if (fitHelper != null) {
                fitHelper.refreshDashboard();
            }
            fillDashBoardDataFromSMART();
            responseJObjS.put("HEALTH_STATUS", healthStatus);
            responseJObjS.put("TEMPERATURE", Integer.toString(temperature));
            responseJObjS.put("TBW", Long.toString(bytesWritten));
            responseJObjS.put("MASTER_USER_NAME", AuthManager.getInstance().getMasterUserName());
            // Sectors times 512 gives bytes, and shifting right by 30 gives whole GiB, rounded
            // down: 1,953,525,168 sectors is 1,000,204,886,016 bytes, reported as 931.
            responseJObjS.put("TOTAL_SPACE", (AuthManager.getInstance().getDeviceInfo().getTotalSectors() * 512L) >> 30);
            String serialNo = AuthManager.getInstance().getDeviceInfo().getSerialNumber();
            responseJObjS.put("SERIAL_NUMBER", serialNo);
            String firmwareVersion = AuthManager.getInstance().getDeviceInfo().getFirmwareVersion();
            responseJObjS.put("FIRMWARE", firmwareVersion);

            long areaVersionLong = AuthManager.getInstance().getDeviceInfo().getSareaVersion();
            responseJObjS.put("SAREA_VERSION",String.format("%08X", areaVersionLong));

            // A zero SAREA version is reported as needing an update. Below, the same zero also
            // forces PSSD_MODE to UNKNOWN, whatever mode the device reports.
            boolean isSareaUpdateRequired = areaVersionLong == 0;
            responseJObjS.put("IS_SAREA_UPDATE_REQUIRED", isSareaUpdateRequired);
            responseJObjS.put("MODEL_NAME", AuthManager.getInstance().getDeviceInfo().getModelName());
            // BB_VERSION is the six characters at indices 6 to 11. This differs from the
            // four-character slice used for update checks.
            responseJObjS.put("BB_VERSION", AuthManager.getInstance().getDeviceInfo().getBbVersionString().substring(6, 12));
            boolean isFpSupported = AuthManager.getInstance().isFpSupported();
            responseJObjS.put("IS_FP_SUPPORTED", isFpSupported);

            // IS_FP_AVAILABLE becomes true for any count of one or more.
            int fingerCount = AuthManager.getInstance().getFpCount();
            responseJObjS.put("FP_COUNT", fingerCount);
            boolean isFingerPrintRegistered = false;
            if (fingerCount >= 1) {
                isFingerPrintRegistered = true;
            }

            boolean isNvme = AuthManager.getInstance().isNvme();
            responseJObjS.put("IS_NVME", isNvme);
            responseJObjS.put("IS_FP_AVAILABLE", isFingerPrintRegistered);

            fpNames = AuthManager.getInstance().getFpNames();
            JSONArray FpNamesArr = new JSONArray();
            for (String fpName : fpNames) {
                FpNamesArr.put(fpName);
            }
            responseJObjS.put("FP_NAMES", FpNamesArr);
            int pssdMode = AuthManager.getInstance().getDeviceInfo().getPssdMode().getValue();

            if (areaVersionLong == 0) {
                responseJObjS.put("PSSD_MODE", PssdMode.UNKNOWN.getValue());

            } else {
                responseJObjS.put("PSSD_MODE", pssdMode);
            }
            if (foreground) {
                boolean update = PreferenceStore.getPreference(getReactApplicationContext(), "IsFWUpdateAvailable", Boolean.class, "false");
                responseJObjS.put("IS_FW_UPDATE_AVAILABLE", update);
                responseJObjS.put("IS_INTERNET_AVAILABLE", isInternetAvailable);
            }

            // A serial and firmware pair already stored by onCheckUpdateDone counts as genuine
            // without running verifyDeviceGenuine again.
            if ( AuthUtils.isSnfwPairAuthenticated(getReactContext(), serialNo, firmwareVersion)) {
                responseJObjS.put("IS_SAMSUNG_GENUINE", true);
            } else {
                boolean isGenuine = AuthUtils.verifyDeviceGenuine(getReactContext(), getPortableDevice());
                responseJObjS.put("IS_SAMSUNG_GENUINE", isGenuine);
            }
            responseJObjS.put("RETRY_VALUE", PreferenceStore.getPreference(getReactApplicationContext(), "FailedAuthenticate", Boolean.class, "false"));
            JSONResponse = responseJObjS.toString();
            // Turns fitHelper off after a complete summary; setPersonalDataConsent turns it back
            // on.
            if (fitHelper != null) {
                fitHelper.setActive(false);
            }
            error = false;
        } catch (Exception e) {
            // No need to handle
        }

        // The foreground promise is settled if one is pending, else handleUpdateDiskInfoCB; the
        // foreground flag only adds the update fields above. Each promise is nulled after settling
        // so it cannot be settled twice. Any exception above leaves error true and rejects with
        // the placeholder text.
        if (handleForegroundEventCB != null) {
            if (!error) {
                handleForegroundEventCB.resolve(JSONResponse);
            } else {
                handleForegroundEventCB.reject(JSONResponse);
            }

            handleForegroundEventCB = null;
        } else if (handleUpdateDiskInfoCB != null) {
            if (!error) {
                handleUpdateDiskInfoCB.resolve(JSONResponse);
            } else {
                handleUpdateDiskInfoCB.reject(JSONResponse);
            }
            handleUpdateDiskInfoCB = null;
        }
    }

    /**
     * A shorter name for the AuthManager's current device info, which is null when no drive has
     * been read.
     */
    private DeviceInfo getPortableDevice() {
        return AuthManager.getInstance().getDeviceInfo();
    }

    /**
     * The static getters and setters let services register themselves and let the static detach
     * handler reach them without a module reference.
     */
    static BackupService getBackupService() {
        return backupService;
    }

    static ReactApplicationContext getReactContext() {
        return reactContext;
    }


    /**
     * Starts the firmware update service with the server URL, the updateData from the last
     * checkUpdates, and the app version. FwUpdatAbtToStart is set first, so closeInterface leaves
     * the interface open while the update is starting. resetFwUpdateFlag clears it. API 26 and
     * later need a foreground start.
     */
    private void initFirmwareUpdateExecutor(DeviceInfo portableDevice, String appVersion) {
        Intent intent = new Intent(getReactApplicationContext(), FirmwareUpdateService.class);
        intent.putExtra("EXTRA_FIRMWARE_UPDATE_SERVER_URL", SERVER_URL);
        intent.putExtra("EXTRA_FIRMWARE_UPDATE_DATA", updateData);
        intent.putExtra("EXTRA_FIRMWARE_UPDATE_VERSION_CODE", appVersion);
        PreferenceStore.setPreference(getReactApplicationContext(), "FwUpdatAbtToStart", true);

        if (getReactApplicationContext() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getReactApplicationContext().startForegroundService(intent);
            } else {
                getReactApplicationContext().startService(intent);
            }
        }
    }


    /**
     * Cancels any earlier check, refreshes SERVER_URL from the policy, and starts a task that
     * reports back to this module. An empty request still creates and wires the task but does not
     * execute it.
     */
    private void initUpdateAvailabilityCheckExecutor(String httpRequest) {
        if (mUpdateAvailabilityCheckExecutorTask != null) {
            mUpdateAvailabilityCheckExecutorTask.cancel();
        }

        String server_url = new UpdateChecker(getReactApplicationContext()).getPolicy();
        SERVER_URL = server_url;
        mUpdateAvailabilityCheckExecutorTask = new UpdateCheckTask(server_url, getReactApplicationContext());
        mUpdateAvailabilityCheckExecutorTask.setRequestJson(httpRequest);
        mUpdateAvailabilityCheckExecutorTask.setListener(this);
        if (!httpRequest.equalsIgnoreCase("")) {
            mUpdateAvailabilityCheckExecutorTask.execute();
        }
    }


    /**
     * Same as the method above for the splash check, except that SERVER_URL is not updated.
     */
    private void initUpdateExecutor(String httpRequest) {

        String server_url = new UpdateChecker(getReactApplicationContext()).getPolicy();

        if (mUpdateAvailabilitySWCheckTask != null) {
            mUpdateAvailabilitySWCheckTask.cancel();
        }

        mUpdateAvailabilitySWCheckTask = new UpdateCheckTask(server_url, getReactApplicationContext());
        mUpdateAvailabilitySWCheckTask.setRequestJson(httpRequest);

        mUpdateAvailabilitySWCheckTask.setListener(this);
        if (!httpRequest.equalsIgnoreCase("")) {
            mUpdateAvailabilitySWCheckTask.execute();
        }
    }




    /**
     * Compares the BB value against a fixed table per model name. The first two model cases list
     * four values each and the third lists three. Any other model or value returns false. A match
     * makes checkForFirmwareUpdatesAvailability skip the drive.
     */
    private boolean isOldBBFW(DeviceInfo diskInfo, String bbVer) {
        boolean isOldVersion = false;
        switch(diskInfo.getModelName()) {

            case "Samsung Portable SSD T7":
                switch(bbVer) {
                    case "2000":
                    case "2001":
                    case "2002":
                    case "2003":
                        isOldVersion = true;
                        break;

                    default:
                        break;
                }

                break;

            case "Samsung Portable SSD T7 Touch":
                switch(bbVer) {
                    case "0104":
                    case "0105":
                    case "0106":
                    case "0107":
                        isOldVersion = true;
                        break;

                    default:
                        break;
                }

                break;
            case "Samsung Portable SSD T7 Shield":
                switch(bbVer) {
                    case "3600":
                    case "3601":
                    case "3602":
                        isOldVersion = true;
                        break;

                    default:
                        break;
                }

                break;

            default:
                break;
        }
        return isOldVersion;
    }

    /**
     * A target matches when it is on a removable volume whose UUID appears anywhere in the target
     * string. The internal volume is not removable, so && keeps its UUID out of the contains
     * check.
     */
    private boolean isVolumeAvailable(String targetUri) {
        boolean enabled = false;
        StorageManager storageManager = (StorageManager)reactContext.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> volumeList = storageManager.getStorageVolumes();

        for (StorageVolume volume : volumeList) {
            if (volume.isRemovable() && targetUri.contains(volume.getUuid())) {
                enabled = true;
                break;
            }
        }
        return enabled;
    }

    static RestoreService getRestoreService() {
        return restoreService;
    }

    /**
     * Parses an update-server reply for checkUpdates. A reply whose MSG is "R2" (any case) yields
     * ERROR 1 with either the update rows or "NO_UPDATES"; any other MSG or any failure yields
     * ERROR 0. A RuntimeException rethrown by the firmware check lands in this catch, so the reply
     * is ERROR 0 even if a software row was already added.
     */
    private String parseResponse(String response) {
        JSONObject responseJObjS = new JSONObject();
        totalUpdates = 0;
        updateDataList.clear();
        try {
            JSONObject responseJObj = new JSONObject(response);
            if (responseJObj.getString("MSG").equalsIgnoreCase("R2")) {
                // Software runs first, so the app row comes before the firmware row in the list.
                checkForSoftwareUpdateAvailability(responseJObj);
                checkForFirmwareUpdatesAvailability(responseJObj);

                if (totalUpdates > 0) {
                    JSONArray jsonArray = new JSONArray();
                    for (UpdateInfo updateData : updateDataList) {
                        JSONObject updateDataObj = new JSONObject();
                        updateDataObj.put("title", updateData.title);
                        updateDataObj.put("currentVersion", updateData.currentVersion);
                        updateDataObj.put("newVersion", updateData.newVersion);
                        updateDataObj.put("updateNotes", updateData.updateNotes);
                        updateDataObj.put("isFirmwareUpdate", updateData.isFirmwareUpdate);
                        jsonArray.put(updateDataObj);
                    }
                    responseJObjS.put("Updates", jsonArray);
                    responseJObjS.put("ERROR", 1);
                } else {
                    responseJObjS.put("Updates", "NO_UPDATES");
                    responseJObjS.put("ERROR", 1);
                }
                return responseJObjS.toString();
            }
        } catch (Exception e) {
            Logger.getInstance().error(TAG, "Parsing R2 data from server failed! " + e);
        }
        try {
            responseJObjS.put("ERROR", 0);
        } catch (JSONException jsone) {
            jsone.printStackTrace();
        }
        return responseJObjS.toString();
    }

    /**
     * Called from outside the module to clear the flag set by initFirmwareUpdateExecutor, so
     * closeInterface may disconnect again.
     */
    public static void resetFwUpdateFlag() {
        PreferenceStore.setPreference(reactContext, "FwUpdatAbtToStart", false);
    }

    /**
     * Reports ERROR 1 for success and 2 for failure.
     */
    public static void sendBackupRestoreEventFinish(boolean success) {

        JSONObject jsonObject = new JSONObject();
        try {
            if (success) {
                jsonObject.put("ERROR", 1);
            } else {
                jsonObject.put("ERROR", 2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // startRestore has already resolved its promise, so the outcome goes out as a restore
        // event.
        sendProgressEventFromService(EventType.RESTORE, jsonObject);

    }

    /**
     * FIRMWARE_UPDATE and GENERIC_CALLBACK events go to the callback emitter, and BACKUP and
     * RESTORE events to the progress emitter. Any other type is dropped. The body may be null, as
     * the USB events send it.
     */
    private static void sendEvent(String eventName, String body, EventType eventType) {

        WritableMap payload = Arguments.createMap();

        payload.putString("name", eventName);
        payload.putString("body", body);
        if (eventType == EventType.GENERIC_CALLBACK || eventType == EventType.FIRMWARE_UPDATE) {
            getInstance().emitOnCallbackInvoked(payload);
        } else if (eventType == EventType.BACKUP || eventType == EventType.RESTORE) {
            getInstance().emitOnBRProgressInvoked(payload);
        }
    }

    /**
     * Called when the firmware service ends. It first deletes every entry in the temp file's
     * folder and then the folder. Code 2 resolves PARTIAL and relinks, 0 resolves FAILED, and any
     * other code resolves FULL, clears IsFWUpdateAvailable and relinks.
     */
    public static void sendFinishEventFromService(int code, String tempFile) {
        JSONObject jsonObject = new JSONObject();

        File temp = new File(tempFile);
        // Cleanup runs only when the temp file still exists, and the folder is deleted only if it
        // can be listed.
        if (temp.exists()) {
            File tempFolder = temp.getParentFile();
            if (tempFolder != null) {
                File[] files = tempFolder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file != null) {
                            deleteRecursive(file);
                        }
                    }
                    tempFolder.delete();
                }
            }
        }

        if (code == 2) {
            try {
                jsonObject.put("ERROR", UpdateChecker.CheckStatus.PARTIAL);
            } catch (Exception e) {
                e.printStackTrace();
            }
            handleUpdateFirmwareCB.resolve(jsonObject.toString());
            AuthManager.getInstance().sendRelinkCommand();
        } else {
            if (code == 0) {
                try {
                    jsonObject.put("ERROR", UpdateChecker.CheckStatus.FAILED);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handleUpdateFirmwareCB.resolve(jsonObject.toString());
            } else {
                try {
                    jsonObject.put("ERROR", UpdateChecker.CheckStatus.FULL);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                handleUpdateFirmwareCB.resolve(jsonObject.toString());
                PreferenceStore.setPreference(reactContext, "IsFWUpdateAvailable", false);
                AuthManager.getInstance().sendRelinkCommand();
            }
        }
    }


    /**
     * FIRMWARE_UPDATE events are named "FirmwareUpdateProgress" and BACKUP or RESTORE events
     * "BRProgress"; other types are not sent.
     */
    public static void sendProgressEventFromService(EventType eventType, JSONObject jsonObject) {
        if (eventType == EventType.FIRMWARE_UPDATE) {
            sendEvent("FirmwareUpdateProgress", jsonObject.toString(), eventType);
        } else if (eventType == EventType.BACKUP || eventType == EventType.RESTORE) {
            sendEvent("BRProgress", jsonObject.toString(), eventType);
        }

    }

    public static void setBackupService(BackupService aBService) {
        backupService = aBService;
    }

    /**
     * Renaming needs a fingerprint session around it and a refresh afterwards, so the new name
     * shows in later getFpNames reads. Each step runs only if the one before succeeded, and the
     * first failure returns false.
     */
    private boolean setFPName(int index, String name) {
        if (!AuthManager.getInstance().startFingerprintSession()) {
            Logger.getInstance().error(TAG, "Unable to start fingerprint management session");
            return false;
        }

        if (!AuthManager.getInstance().renameFingerprint(index, name)) {
            Logger.getInstance().error(TAG, "Unable to set fingerprint name");
            return false;
        }

        if (!AuthManager.getInstance().endFingerprintSession()) {
            Logger.getInstance().error(TAG, "Unable to start fingerprint management session");
            return false;
        }

        if (!AuthManager.getInstance().refreshFpInfo()) {
            Logger.getInstance().error(TAG, "Unable to update fingerprint info");
            return false;
        }

        return true;
    }

    public static void setRestoreService(RestoreService aRService) {
        restoreService = aRService;
    }



    /**
     * Shows the update dialog on the current Activity. Because it is not cancelable, only its two
     * buttons dismiss it. show() triggers onCreate, which fills in the version lines, so
     * curVersion and newVersion must already be set.
     */
    private void showAppUpdateAvailableDialog() {

        dialog = new AppUpdateDialog(reactContext.getCurrentActivity());

        dialog.setCancelable(false);

        dialog.show();

        DisplayMetrics displayMetrics = new DisplayMetrics();

        reactContext.getCurrentActivity().getWindowManager().getDefaultDisplay()
                .getMetrics(displayMetrics);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        // The window's own attributes are copied and only the gravity is changed, so the dialog
        // keeps its size and is centered.
        layoutParams.copyFrom(dialog.getWindow().getAttributes());
        layoutParams.gravity = Gravity.CENTER;

        dialog.getWindow().setAttributes(layoutParams);
    }

    /**
     * An inner class, so onCreate reads the module's version strings and the buttons call the
     * module's onError directly.
     */
    public class AppUpdateDialog extends Dialog {

        public AppUpdateDialog(Context context) {
            super(context);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.update_available_popup);

            TextView currentVersion = findViewById(R.id.splash_popup_update_current_version);
            TextView newVersion = findViewById(R.id.splash_popup_update_new_version);

            currentVersion.setText(curVersion);
            newVersion.setText(AndroidWrapperModule.this.newVersion);

            // Both buttons go through onError with fixed strings that its splash branch checks
            // for.
            findViewById(R.id.splash_popup_later).setOnClickListener(v -> onLaterClicked(v));
            findViewById(R.id.splash_popup_update).setOnClickListener(v -> onLaunchPlayStoreClicked(v));
        }

        private void onLaterClicked(View v) {
            AndroidWrapperModule.this.onError("LATER_OPTION");
        }

        /**
         * Reports the choice, then opens the store. getPackageInfo throws if the store package is
         * missing, so the catch switches to the web URL. NEW_TASK is needed because the activity
         * is started from the application context.
         */
        private void onLaunchPlayStoreClicked(View v) {
            AndroidWrapperModule.this.onError("LAUNCH_PLAYSTORE_OPTION");
            String pkgName = AndroidWrapperModule.this.getReactApplicationContext().getPackageName();
            String strURL;
            String strMarketWebURL = "https://play.google.com/store/apps/details?id=";
            String strMarketURL = "market://details?id=";
            try {
                PackageManager pm = AndroidWrapperModule.this.getReactApplicationContext().getPackageManager();
                pm.getPackageInfo("com.android.vending", 0);
                strURL = strMarketURL + pkgName;
            } catch (Exception e) {
                strURL = strMarketWebURL + pkgName;
            }
            Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
            rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

            ContextCompat.startActivity(AndroidWrapperModule.this.getReactApplicationContext(), rateIntent, null);
        }

    }



    /**
     * Deletes children first, because File.delete removes only empty directories.
     */
    static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }




    /**
     * Called by the detach handler when a firmware update was in progress.
     */
    private void stopFirmwareUpdateExecutor() {
        Intent intent = new Intent(getReactApplicationContext(), FirmwareUpdateService.class);
        reactContext.stopService(intent);
    }


    /**
     * Handles the USB permission reply. The action string must match the PendingIntent and
     * the filter of registerUsbReceiver.
     */
    private final BroadcastReceiver mUsbHostReceiver = new BroadcastReceiver() {
        // Runs when UsbManager answers a permission request made through mUsbHostPermissionIntent.
        // A denial closes the connection; a grant leaves the state as it is.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.samsung.samsungportablessd.USB_PERMISSION".equals(action)) {
                synchronized (this) {
                    if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        AuthManager.getInstance().disconnect(false);
                        JSONObject object = new JSONObject();
                        try {
                            object.put("PERMISSION_DENIED", true);
                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }

            }
        }
    };


    /**
     * Attach and detach share one receiver registered twice. One unregisterReceiver call in
     * unRegisterUsbReceiver removes both registrations.
     */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The flag stays set until applyPreferences, resetDeviceArrivalFlag or another writer
            // clears it, so isDeviceArrivalFlagEnabled can report an arrival after the event.
            if (action.equals(UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
                PreferenceStore.setPreference(getReactContext(),"DeviceArrivalFlag", true);
                sendEvent("DeviceArrived", null, EventType.GENERIC_CALLBACK);

            } else if (action.equals(UsbManager.ACTION_USB_DEVICE_DETACHED)) {
                // Cleanup runs only for a drive that was linked. It stops a running firmware
                // update and cancels backup, or stops restore when no backup service is
                // registered, before telling JS.
                if (AuthManager.getInstance().isDeviceLinked()) {
                    AuthManager.getInstance().setRelinkPending(false);
                    if (PreferenceStore.getPreference(getReactContext(), "FwUpdateInProgress", Boolean.class, "false")) {
                        PreferenceStore.setPreference(context, "FwUpdateInProgress", false);
                        stopFirmwareUpdateExecutor();
                    }

                    if(getBackupService() != null) {
                        getBackupService().cancelBackup(true);
                    } else if(getRestoreService() != null) {
                        getRestoreService().stopRestore();
                    }

                    sendEvent("DeviceLeft", null, EventType.GENERIC_CALLBACK);
                }

                // Closing the interface on detach also drops splash mode, so a later update reply
                // takes the checkUpdates path.
                if (AuthManager.getInstance().isInterfaceOpen()) {
                    swCheckInSplash = false;
                    AuthManager.getInstance().disconnect(false);
                }

            }
        }
    };

    /**
     * A new password equal to the master user name is refused with ERROR 2. After a change, the
     * drive is rescanned so the cached info reflects the new security state.
     */
    @Override
    public void addPassword(String newPassword, Promise promise){
        JSONObject responseJObjS = new JSONObject();

        try {
            if (newPassword.equals(AuthManager.getInstance().getMasterUserName())) {
                responseJObjS.put("ERROR", 2);
                promise.resolve(responseJObjS.toString());
                return;
            }

            if (!AuthManager.getInstance().setNewPassword(newPassword)) {
                responseJObjS.put("ERROR", 2);
                promise.resolve(responseJObjS.toString());
                return;
            }

            Logger.getInstance().info(TAG, "Set Password Return type True");

            reqScanPortableDevice();
            responseJObjS.put("ERROR", 1);

            promise.resolve(responseJObjS.toString());
        }
        catch(JSONException err){
            promise.reject("Error happened in adding password");
        }
    }

    /**
     * The doubles from JS are cast to int before storing. Saving settings also clears the
     * device-arrival flag. ERR_TYPE is 0 when the store saved and 2 otherwise.
     */
    @Override
    public void applyPreferences(ReadableArray backupSrcFolders, ReadableArray mimeArray,
                                 double backupMethod, double backupFreq, ReadableArray targetVolumeInfo,
                                 String serialNum, Promise promise) {

        JSONObject responseJObjS = new JSONObject();
        BackupPrefStore store = new BackupPrefStore(reactContext);
        boolean ret = store.saveSettings(backupSrcFolders,
                BackupSelector.getInstance().toMimeSetFromArray(mimeArray),
                (int)backupMethod, (int)backupFreq, targetVolumeInfo, serialNum);
        PreferenceStore.setPreference(reactContext, "DeviceArrivalFlag", false);

        try {
            if (ret) {
                responseJObjS.put("ERR_TYPE", 0);
            } else {
                responseJObjS.put("ERR_TYPE", 2);
            }
        } catch (JSONException e) {
            promise.reject("JSON exception: ", e.toString());
        }
        promise.resolve(responseJObjS.toString());
    }

    /**
     * Records a new last-backup time for the serial; no running service is touched.
     */
    @Override
    public void cancelAutoBackup(String serialNum, Promise promise) {
        BackupPrefStore store = new BackupPrefStore(reactContext);
        boolean updated = store.updateLastBackupTime(serialNum);
        JSONObject responseJObjS = new JSONObject();
        try {
            if (updated) {
                responseJObjS.put("ERR_TYPE", 0);
            } else {
                responseJObjS.put("ERR_TYPE", 2);
            }
        } catch (JSONException e) {
            promise.reject("JSON exception: ", e.toString());
        }
        promise.resolve(responseJObjS.toString());
    }

    /**
     * Scans first when there is no device handle. ERROR is the negated cancel result, so false
     * means the cancel succeeded.
     */
    @Override
    public void cancelEnroll(Promise promise){
        JSONObject responseJObjS = new JSONObject();
        if (AuthManager.getInstance().getDeviceHandle() == null) {
            reqScanPortableDevice();
        }
        try{
        responseJObjS.put("ERROR", !AuthManager.getInstance().cancelFingerprint());
        }

        catch(JSONException err){
            promise.reject("JSON exception: ", err.toString());
        }
        promise.resolve(responseJObjS.toString());
    }

    /**
     * ERROR is 1 on success and 2 when the drive refuses the change.
     */
    @Override
    public void changePassword(String currentPassword, String newPassword, Promise promise) {
        JSONObject responseJObjS = new JSONObject();
        try {
            if (!AuthManager.getInstance().changePassword(currentPassword, newPassword)) {
                responseJObjS.put("ERROR", 2);
                promise.resolve(responseJObjS.toString());
                return;
            }

            Logger.getInstance().info(TAG, "Change Password Return type True");
            responseJObjS.put("ERROR", 1);
            promise.resolve(responseJObjS.toString());
        } catch (JSONException err) {
            promise.reject("Error happened in changing password");
        }
    }

    /**
     * initDevice runs on each call before the info is read. The resolved value is a boolean, not
     * JSON.
     */
    @Override
    public void checkDevice(Promise promise) {
        try {
            AuthManager.getInstance().initDevice(getReactApplicationContext());
            DeviceInfo deviceInfo = AuthManager.getInstance().getDeviceInfo();

            // isDeviceConnected follows whether the drive is present now, whether or not another
            // call has already read its info.
            if (deviceInfo == null) {
                if (AuthManager.getInstance().isDevicePresent()) {
                    deviceInfo = AuthManager.getInstance().getDeviceInfo();
                    isDeviceConnected = true;
                } else {
                    isDeviceConnected = false;
                }
            } else {
                isDeviceConnected = AuthManager.getInstance().isDevicePresent();
            }

            promise.resolve(isDeviceConnected);
        } catch (Exception e) {
            promise.reject("Error happened");
        }
    }

    /**
     * Wraps the stored backup status for the serial under BACKUP_PREF.
     */
    @Override
    public void checkForAutoBackupConfiguration(String serial, Promise promise) {
        BackupPrefStore store = new BackupPrefStore(reactContext);
        JSONObject statusJSON = new JSONObject();
        JSONObject backupPref = store.getBackupStatus(serial);
        try {
            statusJSON.put("BACKUP_PREF", backupPref);

        } catch (JSONException e) {
            promise.reject("JSON exception: ", e.toString());
        }
        promise.resolve(statusJSON.toString());
    }

    /**
     * Starts the splash update check. The request is built without a device, so it describes only
     * the app. The reply reaches onTaskDone's splash branch, and handleSwUpdateCB is resolved from
     * onError. If the package lookup fails, the version sent is "".
     */
    @Override
    public void checkForSoftwareUpdates(boolean isSplashActivityDone, Promise promise) {
        System.out.println("CheckUpdates in androidWrapper");
        this.isSplashActivityDone = isSplashActivityDone;
        handleSwUpdateCB = promise;
        swCheckInSplash = true;
        String version = "";
        try {
            version = getReactApplicationContext().getPackageManager().
                    getPackageInfo(getReactApplicationContext().getPackageName(), 0).
                    versionName;
        } catch (Exception e) {
            Logger.getInstance().error(TAG, "Package info unavailable" + " " + " " + e);
        }
        String requestJson = CommonUtils.buildDiskReportJson(null, version).toString();
        initUpdateExecutor(requestJson);
    }

    /**
     * Refreshes the drive summary, with an update check first when asked. DEVICE_FOUND with a
     * check goes through UpdateChecker to onCheckUpdateDone and then getPSSDInfo. Without a check
     * it calls getPSSDInfo directly, and a relink request calls it with no internet flag.
     * DEVICE_PERMISSION_REQUESTED matches no branch, so the promise stays in its field until a
     * later getPSSDInfo settles it.
     */
    @Override
    public void checkUpdateAndGetPSSDInfo(boolean isCheckUpdateNeeded, boolean toForeground, Promise promise) {

        // Only one of the two promise fields is set per call. getPSSDInfo later settles whichever
        // is set, the foreground one first.
        if (toForeground) {
            handleForegroundEventCB = promise;
        } else {
            handleUpdateDiskInfoCB = promise;
        }

        JSONObject responseJObjS = new JSONObject();
                AuthManager.getInstance().initDevice(getReactApplicationContext());

                DeviceInfo diskInfo = AuthManager.getInstance().getDeviceInfo();
                if (diskInfo == null && AuthManager.getInstance().isDevicePresent()) {
                    diskInfo = AuthManager.getInstance().getDeviceInfo();
                }

                if (diskInfo == null) {
                    // With no drive, this call's own promise is settled here and leaves its field.
                    if (toForeground) {
                        handleForegroundEventCB = null;
                    } else {
                        handleUpdateDiskInfoCB = null;
                    }
                    try {
                        responseJObjS.put("DEVICE_COUNT", 0);
                        promise.resolve(responseJObjS.toString());
                        return;
                    }
                    catch(JSONException err) {
                        promise.reject("Error happened in checkUpdateAndGetPSSDInfo");
                        return;
                    }
                }

                // The scan claims ownership and refreshes device info before any summary is built.
                DeviceScanResult result = reqScanPortableDevice();
                if (result == DeviceScanResult.DEVICE_FOUND) {
                    if (isCheckUpdateNeeded) {

                        UpdateChecker updateChecker = new UpdateChecker(getReactApplicationContext());
                        updateChecker.setListener(this);
                        updateChecker.checkForUpdate();

                    } else {

                        getPSSDInfo(true, false);
                    }
                } else if (result == DeviceScanResult.DEVICE_ISSUE_REQUEST_RELINK) {

                    getPSSDInfo(false, false);

                } else if (result == DeviceScanResult.NO_DEVICE_FOUND) {
                    // Handled like a missing drive: the field is cleared and DEVICE_COUNT 0 is
                    // resolved.
                    if (toForeground) {
                        handleForegroundEventCB = null;
                    } else {
                        handleUpdateDiskInfoCB = null;
                    }
                    try {
                        responseJObjS.put("DEVICE_COUNT", 0);
                        promise.resolve(responseJObjS.toString());
                    } catch(JSONException err) {
                        promise.reject("Error happened in checkUpdateAndGetPSSDInfo");
                    }
                }
    }

    /**
     * Each call starts from a fresh UpdateData, so change flags from an earlier check do not carry
     * over. Without a drive after a rescan, the request describes only the app. The reply arrives
     * in onTaskDone. If the package lookup throws, it is logged and no request is sent.
     */
    @Override
    public void checkUpdates(Promise promise) {
        updateData = new UpdateData();
        handleCheckUpdatesCB = promise;
        String version;
        try {
            version = getReactApplicationContext().getPackageManager().
                    getPackageInfo(getReactApplicationContext().getPackageName(), 0).
                    versionName;

            if (getPortableDevice() == null) {
                Logger.getInstance().error(TAG, "No device connected on Refresh btn the web service");
                DeviceScanResult result = reqScanPortableDevice();
                if (result != DeviceScanResult.DEVICE_FOUND) {
                    String requestJson = CommonUtils.buildDiskReportJson(null, version).toString();
                    initUpdateAvailabilityCheckExecutor(requestJson);
                    return;
                }
            }

            JSONObject requestJson = CommonUtils.buildDiskReportJson(getPortableDevice(), version);
            initUpdateAvailabilityCheckExecutor(requestJson.toString());
        } catch (Exception e) {
            Logger.getInstance().error(TAG, "checkUpdates() mWebService.execute() Exception " + e);
        }
    }

    /**
     * ERR_TYPE is 0 when settings for the serial were cleared and 2 otherwise.
     */
    @Override
    public void clearBackupSettings(String serialNum, Promise promise) {
        BackupPrefStore store = new BackupPrefStore(reactContext);
        boolean cleared = store.resetForTarget(serialNum);
        JSONObject responseJObjS = new JSONObject();
        try {
            if (cleared) {
                responseJObjS.put("ERR_TYPE", 0);
            } else {
                responseJObjS.put("ERR_TYPE", 2);
            }
        } catch (JSONException e) {
            promise.reject("JSON exception: ", e.toString());
        }
        promise.resolve(responseJObjS.toString());
    }

    /**
     * While a firmware update is about to start, nothing is reset or disconnected and the promise
     * resolves true. Otherwise the genuineness and auth preferences are reset and an open
     * interface is closed; the result is the disconnect outcome.
     */
    @Override
    public void closeInterface(Promise promise) {
        boolean value = true;
        if(!PreferenceStore.getPreference(getReactApplicationContext(), "FwUpdatAbtToStart", Boolean.class, "false")) {
            PreferenceStore.setPreference(getReactApplicationContext(), "IsConnectedDeviceGenuine", false);
            PreferenceStore.setPreference(getReactApplicationContext(),"IsAuthRequired", -1);
            if (AuthManager.getInstance().isInterfaceOpen()) {
                value = AuthManager.getInstance().disconnect(false);
            }
        }
        promise.resolve(value);
    }


    @Override
    public void createWrapperEvent(String eventName, String eventBodyData) {
        Log.d(TAG, "Create event called with name: " + eventName + " and location: " + eventBodyData);
    }

    /**
     * With a correct password, a FingerprintTask turns security off. On drives with fingerprint
     * capability it also deletes every fingerprint. onFPTaskStopped resolves the stored promise. A
     * wrong password, or no drive after a rescan, resolves ERROR 2 at once.
     */
    @Override
    public void disablePassword(String pwd, Promise promise) {
        handleDisableSecurityCB = promise;
        JSONObject result = new JSONObject();
        DeviceInfo diskInfo = getPortableDevice();
        if (diskInfo == null) {
            DeviceScanResult scanResult = reqScanPortableDevice();
            if (scanResult != DeviceScanResult.DEVICE_FOUND) {
                try {
                    result.put("ERROR", 2);
                    handleDisableSecurityCB.resolve(result.toString());
                } catch (JSONException err) {
                    handleDisableSecurityCB.reject("Error happened in disablePassword");
                }
                return;
            }
        }

        if (!AuthManager.getInstance().verifyPassword(pwd)) {
            try {
                result.put("ERROR", 2);
                handleDisableSecurityCB.resolve(result.toString());
            } catch (JSONException err) {
                handleDisableSecurityCB.reject("Error happened in disablePassword");
            }
        } else {
            try {
                FpTask task = getPortableDevice().getFpCapability() != 0 ?
                        new FpTask(FpTaskType.FP_TASK_DELETE_ALL_AND_SECURITY_OFF, pwd) :
                        new FpTask(FpTaskType.SECURITY_OFF, pwd);
                FingerprintTask fingerprintTask = new FingerprintTask(task);
                fingerprintTask.setListener(this);
                fingerprintTask.execute();
            } catch (Exception er) {
                er.printStackTrace();
            }
        }

    }

    /**
     * Finishes the current task's activities; the promise is not settled.
     */
    @Override
    public void exitApp(Promise promise) {
        Activity activity = reactContext.getCurrentActivity();
        activity.finishAffinity();
    }

    /**
     * Lists removable volumes that are mounted and not in findMountedVolumes' list. The retry loop
     * lists at most twice, so it waits at most 4 seconds. Space fields are added only on API 31
     * and later.
     */
    @Override
    public void getAllVolInfo(Promise promise) {
        try{
            BackupRestoreUtils utils = new BackupRestoreUtils(reactContext);
            List mountedExceptNvme = utils.findMountedVolumes();
            StorageManager storageManager = (StorageManager)reactContext.getSystemService(Context.STORAGE_SERVICE);
            List<StorageVolume> volumeList;

            int retryCount = 0;

            // While only the internal volume is listed, wait for removable volumes to appear
            do {
                volumeList = storageManager.getStorageVolumes();
                if (volumeList.size() != 1) {
                    break;
                }
                Thread.sleep(2000L);
            } while (++retryCount < 2);

            JSONArray mountedVolumeList = new JSONArray();

            for (StorageVolume volume : volumeList) {
                boolean mounted = utils.isVolumeMounted(volume.getUuid());
                if (volume.isRemovable() && !mountedExceptNvme.contains(volume.getUuid())  && mounted) {
                    JSONObject volumeObj = new JSONObject();
                    volumeObj.put("UUID", volume.getUuid());
                    volumeObj.put("DESC","USB Storage" + " (" + volume.getUuid() + ")");
                    volumeObj.put("STATE",volume.getState());
                    volumeObj.put("URI",volume.getDirectory().getAbsolutePath());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        volumeObj.put("TOTAL_SPACE", volume.getDirectory().getTotalSpace());
                        volumeObj.put("FREE_SPACE", volume.getDirectory().getFreeSpace());
                        volumeObj.put("USABLE_SPACE", volume.getDirectory().getUsableSpace());
                    }

                    mountedVolumeList.put(volumeObj);
                }

            }

            promise.resolve(mountedVolumeList.toString());
        } catch (Exception e) {
            promise.reject("ERROR", e);
        }
    }

    /**
     * Compares the selected source folders with the backup on the volume, rebuilds
     * folderSizeInfoMap from the files still to copy, and writes a backup database from the
     * unchanged entries when none exists. folderComparison must already exist. Any failure returns
     * the list built so far, often empty.
     */
    public List<FolderSizeInfo> getBackupFolderSizeInfo(String TARGET_URI, JSONObject backupPrefObj) {
        List<FolderSizeInfo> folderSizeInfoList = new ArrayList<>();
        try {

            File targetVolume = new File(TARGET_URI);
            // The fixed root folder is created when missing, and nothing is compared if that
            // fails.
            File parentTarget = new File(targetVolume, "Contoso_Toolkit_Backup");
            boolean exists = parentTarget.exists();
            if (!exists)
                exists = parentTarget.mkdir();

            if (exists) {
                String androidId = Settings.Secure.getString(reactContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                String brand = Build.MODEL;
                BackupRestoreUtils util = new BackupRestoreUtils(reactContext);
                // Backups live under "<volume>/Contoso_Toolkit_Backup/Backup_<model>_<android
                // id>". Each phone therefore gets its own folder on a shared drive.
                File backupFolder = new File(parentTarget, "Backup_"
                        + brand + "_" + androidId);

                JSONArray backupScrFoldersArray = util.mergeJsonArrays(backupPrefObj.getJSONArray(
                                "BACKUP_SRC_FOLDERS"), backupPrefObj.getJSONArray("SELECTED_SRC_FOLDERS")
                );
                List<String> sourceList = new ArrayList<>();
                List<String> destinationList = new ArrayList<>();
                for (int i = 0; i < backupScrFoldersArray.length(); i++) {
                    String srcPath = backupScrFoldersArray.getString(i);
                    // The first 17 characters of each stored path are dropped, and the rest is
                    // resolved under external storage.
                    File srcFile = new File(Environment.getExternalStorageDirectory(), srcPath.substring(17));
                    sourceList.add(String.valueOf(srcFile));

                    // The destination keeps the character at index 16 as well. That character sits
                    // between the backup folder and the rest of the path, since no separator is
                    // added here.
                    String targetPath = backupFolder.toString() + backupScrFoldersArray.getString(i).substring(16);
                    destinationList.add(targetPath);
                }
                this.folderComparison.compareBackups(backupFolder, sourceList, destinationList);
                Thread.sleep(100L);
                folderSizeInfoList = FileScanner.getInstance().findFilesInFolders(sourceList, folderComparison.getToCopy());
                this.folderSizeInfoMap.clear();
                for (FolderSizeInfo info : folderSizeInfoList) {
                    this.folderSizeInfoMap.put(info.path, info);
                }
                if (!this.folderComparison.hasBackupDb(String.valueOf(backupFolder))) {
                    BackupWriter backupWriter = new BackupWriter(reactContext, backupFolder);
                    backupWriter.setEntries(this.folderComparison.getUnchanged());
                    backupWriter.write();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return folderSizeInfoList;

    }

    /**
     * Only folders present under external storage are returned, in the order listed.
     */
    @Override
    public void getDefaultFolders(Promise promise) {

        String[] folderNames = {"DCIM", "Documents",
                "Download", "Pictures"};
        WritableNativeArray defaultFolderNames = new WritableNativeArray();

        for (String folder : folderNames) {
            File targetPath = new File(Environment.getExternalStorageDirectory() + File.separator + folder);
            if (targetPath.exists()) {
                defaultFolderNames.pushString(folder);
            }

        }
        promise.resolve(defaultFolderNames);
    }


    /**
     * Maps the enrollment response to an FP_STATE value, and completion also runs
     * completeRegistration. ERROR false is added only when a state was read. Any non-JSON
     * exception yields the CANCEL state without an ERROR key.
     */
    @Override
    public void getEnrollState(Promise promise){

            JSONObject responseJObjS = new JSONObject();
                try {
                        FpResponse fpResp = AuthManager.getInstance().getEnrollState();
                        switch(fpResp) {
                            case FP_RESP_E_NotFP:
                            case FP_RESP_E_Partial:
                                responseJObjS.put("FP_STATE", FpState.BAD.getValue());
                                break;
                            case FP_RESP_E_Good:
                                responseJObjS.put("FP_STATE", FpState.GOOD.getValue());
                                break;
                            case FP_RESP_E_Complete:
                                completeRegistration();
                                responseJObjS.put("FP_STATE", FpState.COMPLETED.getValue());
                                break;
                            case FP_RESP_G_Cancelled:
                            case FP_RESP_G_Fail:
                            case FP_RESP_G_Busy:
                            case FP_RESP_G_InvalidState:
                            case FP_RESP_G_InvalidResp:
                            case FP_RESP_G_Err_CRC:
                                responseJObjS.put("FP_STATE", FpState.FAIL_TO_GET_STATE.getValue());
                                break;
                            case FP_RESP_G_TimeOut:
                                responseJObjS.put("FP_STATE", FpState.TIMEOUT.getValue());
                                break;
                            default:
                                responseJObjS.put("FP_STATE", FpState.NORMAL.getValue());
                        }
                        responseJObjS.put("ERROR", false);
                }
                catch (JSONException err) {
                    promise.reject("JSON exception: ", err.toString());
                }
                catch (Exception e) {
                        try {
                            responseJObjS.put("FP_STATE", FpState.CANCEL.getValue());
                        }
                        catch (JSONException err) {
                            promise.reject("JSON exception: ", err.toString());
                        }
                    }
                promise.resolve(responseJObjS.toString());
    }

    /**
     * Sizing runs in a FolderSizeTask, and onCalculationComplete resolves the stored promise.
     */
    @Override
    public void getFolderSizeInfo(String folderPath, String volume, String name, Promise promise) {
        System.out.println(folderPath);
        storageCalculatorPromise = promise;
        FolderSizeTask folderSizeTask = new FolderSizeTask(getReactContext(), folderPath, volume, name);
        folderSizeTask.setListener(this);
        folderSizeTask.execute();
    }

    /**
     * Used space is capacity minus available blocks: with 4096-byte blocks, 1,000,000 total and
     * 250,000 available, CAPACITY is 4,096,000,000 and USED 3,072,000,000.
     */
    @Override
    public void getInternalStorageInfo(Promise promise) {
        try {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long totalBlocks = stat.getBlockCountLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            long totalStorage = totalBlocks * blockSize;
            long usedStorage = totalStorage - (availableBlocks * blockSize);

            JSONObject storageInfo = new JSONObject();
            storageInfo.put("CAPACITY", totalStorage);
            storageInfo.put("USED", usedStorage);

            promise.resolve(storageInfo.toString());
        } catch (Exception e) {
            Log.e(TAG, "Error getting storage info: " + e.getMessage());
            promise.reject("STORAGE_ERROR", "Failed to get storage info: " + e.getMessage());
        }
    }

    /**
     * ERROR 1 means the stored flag is true, 2 means false; getIsFWUpdateInProgress below follows
     * the same rule.
     */
    @Override
    public void getIsFWUpdateAvailable(Promise promise) {
        JSONObject responseJObjS = new JSONObject();
        try {
            if (PreferenceStore.getPreference(reactContext, "IsFWUpdateAvailable", Boolean.class, "false")) {
                responseJObjS.put("ERROR", 1);
            } else {
                responseJObjS.put("ERROR", 2);
            }
        } catch (JSONException e) {
            promise.reject("JSON exception: ", e.toString());
        }
        promise.resolve(responseJObjS.toString());
    }

    @Override
    public void getIsFWUpdateInProgress(Promise promise) {
        JSONObject responseJObjS = new JSONObject();
        try {
            if (PreferenceStore.getPreference(reactContext, "FwUpdateInProgress", Boolean.class, "false")) {
                responseJObjS.put("ERROR", 1);
            } else {
                responseJObjS.put("ERROR", 2);
            }
        } catch (JSONException e) {
            promise.reject("JSON exception: ", e.toString());
        }
        promise.resolve(responseJObjS.toString());
    }

    /**
     * Waits 500 ms, then returns the stored preferences, volume space, and new sizes for the
     * current target. With allVolumes, it adds one entry per mounted volume for the auto-backup
     * path. PREF_EXISTS false means no preferences were stored for this serial and target.
     */
    @Override
    public void getLastBackupData(String serialNum, String uuid, boolean allVolumes, Promise promise) {
        JSONObject responseJObjS = new JSONObject();
        BackupRestoreUtils util = new BackupRestoreUtils(reactContext);
        JSONObject backupData = new BackupPrefStore(reactContext).loadPrefsForTarget(serialNum, uuid);
        try {
            Thread.sleep(500L);
            if (backupData == null) {
                responseJObjS.put("PREF_EXISTS", false);
            } else {
                responseJObjS.put("PREF_EXISTS", true);
                responseJObjS.put("RESULT", backupData);
                responseJObjS.put("CURRENT_VOLUME_SIZES", util.getVolumeSpaceInfo(serialNum, backupData));
                // Must come before FOLDER_INFO_ALL_VOLUMES. This call creates folderComparison,
                // and the all-volumes pass clears and reuses it.
                responseJObjS.put("NEW_SIZES", getBackupFolderSizeForHomeAndDoFileCompare(serialNum, backupData));
                if (allVolumes) {
                    responseJObjS.put("FOLDER_INFO_ALL_VOLUMES", getBackupFolderSizeObjectsForAllVolumes(serialNum, backupData));
                }
            }
        } catch (Exception e) {
            promise.reject("JSON exception: ", e.toString());
        }
        promise.resolve(responseJObjS.toString());
    }

    /**
     * React Native finds the module under this name.
     */
    @Override
    public String getName() {
        return "MagicianWrapperModule";
    }

    /**
     * Reports any volume, removable or not, whose directory path equals path exactly. The check
     * runs only above API 29, so older devices resolve an empty array.
     */
    @Override
    public void getVolInfo(String path, Promise promise) {
        StorageManager storageManager = (StorageManager)reactContext.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> volumeList = storageManager.getStorageVolumes();
        JSONArray volumeListInfo = new JSONArray();

        try {
            for (StorageVolume volume : volumeList) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    String vPath = volume.getDirectory().getAbsolutePath();
                    if (vPath.equals(path)) {
                        JSONObject volumeObj = new JSONObject();
                        volumeObj.put("UUID", volume.getUuid());
                        volumeObj.put("DESC", "USB Storage" + " (" + volume.getUuid() + ")");
                        volumeObj.put("STATE", volume.getState());

                        volumeObj.put("TOTAL_SPACE", volume.getDirectory().getTotalSpace());
                        volumeObj.put("FREE_SPACE", volume.getDirectory().getFreeSpace());
                        volumeObj.put("USABLE_SPACE", volume.getDirectory().getUsableSpace());

                        volumeListInfo.put(volumeObj);
                    }
                }
            }
        } catch (Exception err) {
            throw new RuntimeException(err);
        }

        promise.resolve(volumeListInfo.toString());
    }

    /**
     * Resolves the directory of the removable volume with this UUID. Below API 31 nothing is
     * resolved in the loop, so the call falls through to the reject.
     */
    @Override
    public void getVolPermission(String uuid, Promise promise) {
        StorageManager storageManager = (StorageManager)reactContext.getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> volumeList = storageManager.getStorageVolumes();
        for (StorageVolume volume : volumeList) {
            if (volume.isRemovable() && volume.getUuid().equals(uuid)) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    String path = volume.getDirectory().getAbsolutePath();
                    promise.resolve(path);
                    return;
                }

            }
        }
        promise.reject("NO_VOLUME", "No removable volume path for " + uuid);
    }

    /**
     * Waits 200 ms before checking, then reports ERROR 1 if USB permission is held and 2 if not.
     */
    @Override
    public void hasPermission(Promise promise) {
        JSONObject responseJSON = new JSONObject();
        try {
            Thread.sleep(200);

            if (AuthManager.getInstance().hasUsbPermission()) {
                responseJSON.put("ERROR", 1);
            } else {
                responseJSON.put("ERROR", 2);
            }
        } catch (Exception e) {
            promise.reject("Exception: ", e.toString());
        }

        promise.resolve(responseJSON.toString());
    }

    /**
     * Below API 31 no key is added, so the reply is "{}".
     */
    @Override
    public void hasStoragePermission(Promise promise) {
        JSONObject response = new JSONObject();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                boolean isAllPermissionAllowed = Environment.isExternalStorageManager();
                response.put("STORAGE_PERMISSION", isAllPermissionAllowed);
            }
        } catch (JSONException e) {
            promise.reject("JSON exception: ", e.toString());
        }
        promise.resolve(response.toString());
    }

    @Override
    public void hasUserMovedToSettings(Promise promise) {
        promise.resolve(PreferenceStore.getPreference(reactContext, "OpenSettingsForPermission", Boolean.class, "false"));
    }

    /**
     * Creates fitHelper when missing without checking consent or calling initialize.
     */
    @Override
    public void incrementFeatureUsage(double code) {
        if (fitHelper == null) {
            fitHelper = new FitHelper(getReactApplicationContext());
        }
        fitHelper.recordFeature(FeatureType.fromCode((int) code));
    }

    /**
     * Registers a user without a password. A rescan is done only when no device info is cached,
     * and then the drive must be in factory-reset mode. An empty name falls back to the device
     * name. Missing USB permission or ownership is only logged; the outcome comes from setUserName
     * and a final rescan.
     */
    @Override
    public void initScreen_disableSecurity(String UserName, Promise promise) {

        JSONObject responseJObjS = new JSONObject();
        DeviceInfo diskInfo = getPortableDevice();

        try{
        if (diskInfo == null) {
                    Logger.getInstance().error(TAG, "No device connected on skipping welcome screen");
                    DeviceScanResult result = reqScanPortableDevice();

                    if (result != DeviceScanResult.DEVICE_FOUND) {
                        responseJObjS.put("ERROR", 2);
                        promise.resolve(responseJObjS.toString());
                        return;
                    }

                    diskInfo = getPortableDevice();
                    if (diskInfo.getPssdMode().getValue() != PssdMode.FACTORY_RESET.getValue()) {
                        Logger.getInstance().error(TAG, "Something wrong on user registration");
                        responseJObjS.put("ERROR", 2);
                        promise.resolve(responseJObjS.toString());
                        return;
                    }
        }

        String username;
        if (UserName.isEmpty()) {
            username = diskInfo.getDeviceName();
        } else {
            username = UserName;
        }

        Logger.getInstance().info(TAG, "mWelcome_SkipBtn_welcome Name " + username);

        if (!AuthManager.getInstance().hasUsbPermission()) {
            Logger.getInstance().info(TAG, ":Request USB Permission");
        }

        if (!AuthManager.getInstance().acquireOwnership()) {
            Logger.getInstance().error(TAG, "Failed to get ownership for registration");
        }

        if (!AuthManager.getInstance().setUserName(username)) {
            Logger.getInstance().error(TAG, "Failed to set user info - Skip");
            responseJObjS.put("ERROR", 2);
            promise.resolve(responseJObjS.toString());
            return;
        }

        Logger.getInstance().info(TAG, "OnSkipBtnClicked : Curmode " + AuthManager.getInstance().getCurrentMode());

        DeviceScanResult scanResult = reqScanPortableDevice();
        if (scanResult == DeviceScanResult.DEVICE_FOUND) {
            responseJObjS.put("ERROR", 1);
            promise.resolve(responseJObjS.toString());
        } else {
            Logger.getInstance().error(TAG, "Something wrong on user registration");
            responseJObjS.put("ERROR", 2);
            promise.resolve(responseJObjS.toString());
        }
        }
        catch(JSONException err){
            promise.reject("Error happened in disabling security");
        }
    }




    /**
     * Like initScreen_disableSecurity, but it sets both user name and password through
     * setUserInfo, with no ownership step. A final successful rescan gives ERROR 1.
     */
    @Override
    public void initScreen_securityEnabledWithPassword(String Password, String UserName, Promise promise) {
        JSONObject responseJObjS = new JSONObject();
        DeviceInfo diskInfo = getPortableDevice();
        try {

        if (diskInfo == null) {
                    Logger.getInstance().error(TAG, "Disappeared device during validating the password");
                    DeviceScanResult result = reqScanPortableDevice();
                    if (result != DeviceScanResult.DEVICE_FOUND) {
                        responseJObjS.put("ERROR", 2);
                        promise.resolve(responseJObjS.toString());
                        return;
                    }
                    diskInfo = getPortableDevice();
                    if (diskInfo.getPssdMode().getValue() != PssdMode.FACTORY_RESET.getValue()) {
                        Logger.getInstance().error(TAG, "Something wrong on user registration");
                        responseJObjS.put("ERROR", 2);
                        promise.resolve(responseJObjS.toString());
                        return;
                    }
        }

        if (!AuthManager.getInstance().setUserInfo(UserName, Password)) {
            Logger.getInstance().error(TAG, "Failed to set user info - Set");
            responseJObjS.put("ERROR", 2);
            promise.resolve(responseJObjS.toString());
            return;
        }

        Logger.getInstance().info(TAG, "OnFinishBtnClicked : Curmode " + AuthManager.getInstance().getCurrentMode());
        DeviceScanResult result = reqScanPortableDevice();
        if (result == DeviceScanResult.DEVICE_FOUND) {
            responseJObjS.put("ERROR", 1);
            promise.resolve(responseJObjS.toString());
        } else {
            responseJObjS.put("ERROR", 2);
            promise.resolve(responseJObjS.toString());
        }

        }
        catch(JSONException err) {
           promise.reject("Error happened in adding password");
        }
    }


    @Override
    public void isDeviceArrivalFlagEnabled(Promise promise) {
        promise.resolve(PreferenceStore.getPreference(reactContext, "DeviceArrivalFlag", Boolean.class,
                "false"));
    }


    /**
     * initDevice runs only when no USB device is known yet. ERROR is 1 when the drive is present
     * and 2 otherwise.
     */
    @Override
    public void isDeviceFound(Promise promise) {
        JSONObject responseJObjS = new JSONObject();

                if (AuthManager.getInstance().getUsbDevice() == null) {
                    AuthManager.getInstance().initDevice(getReactApplicationContext());
                }

                    try {
                        if (AuthManager.getInstance().isDevicePresent()) {
                            responseJObjS.put("ERROR", 1);
                        } else {
                            responseJObjS.put("ERROR", 2);
                        }
                    }

                   catch(JSONException err) {

                            promise.reject("JSON exception: ", err.toString());
                    }
                promise.resolve(responseJObjS.toString());
    }


   /**
    * True only when the interface is closed and no device info is cached.
    */
   @Override
    public void isInterfaceClosed(Promise promise) {
        boolean interfaceOpen = AuthManager.getInstance().isInterfaceOpen();
        DeviceInfo deviceInfo = AuthManager.getInstance().getDeviceInfo();

        boolean result = true;
        if (interfaceOpen || deviceInfo != null) {
            result = false;
        }
        promise.resolve(result);
    }

    /**
     * A rescan runs only for PERMISSION_REQ_CODE results on API 31 and later, and only when
     * all-files access is still missing.
     */
    @Override
     public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == PERMISSION_REQ_CODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (!Environment.isExternalStorageManager()) {
                    reqScanPortableDevice();
                }
            }
        }
    }

    /**
     * The map entry lets startBackup count this folder without a new comparison.
     */
    @Override
    public void onCalculationComplete(FolderSizeInfo folderSizeInfo) {
        this.folderSizeInfoMap.put(folderSizeInfo.path, folderSizeInfo);
        storageCalculatorPromise.resolve(folderSizeInfo.toJson().toString());
    }

    /**
     * Called by UpdateChecker after checkUpdateAndGetPSSDInfo. When a genuine drive's serial and
     * firmware pair is not stored yet, the pair is added to an encrypted JSON map of serial to
     * firmware. The map is kept as NO_WRAP Base64 in preferences. The summary then goes to
     * getPSSDInfo with the foreground fields.
     */
    @Override
    public void onCheckUpdateDone(boolean isInternetAvailable) {

        String serialNumber = AuthManager.getInstance().getDeviceInfo().getSerialNumber();
        String firmwareVersion = AuthManager.getInstance().getDeviceInfo().getFirmwareVersion();

        if (AuthUtils.verifyDeviceGenuine(reactContext, getPortableDevice()) &&
                !AuthUtils.isSnfwPairAuthenticated(reactContext, serialNumber, firmwareVersion)) {
            String existingData = PreferenceStore.getPreference( getReactApplicationContext(),
                    "SNFWPairAuthenticated", String.class, null);

            // An undecryptable or non-JSON stored value starts a new map, so earlier pairs are
            // replaced by this one.
            String decryptedData = "";
            if (existingData != null) {
                byte[] decrypted = CryptoUtil.decrypt(Base64.decode(existingData.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
                if (decrypted != null) {
                    decryptedData = new String(decrypted, StandardCharsets.UTF_8);
                }
            }

            JSONObject json;
            if(!decryptedData.isEmpty()) {
                try {
                    json = new JSONObject(decryptedData);
                } catch (JSONException e) {
                    json = new JSONObject();
                }
            } else {
                json = new JSONObject();
            }
            try {
                json.put(serialNumber, firmwareVersion);

                byte[] encryptedData = CryptoUtil.encrypt(json.toString());
                if(encryptedData != null) {
                    String encryptedDataStr = new String(Base64.encode(encryptedData, Base64.NO_WRAP), StandardCharsets.UTF_8);
                    PreferenceStore.setPreference( getReactApplicationContext(),
                            "SNFWPairAuthenticated", encryptedDataStr);
                }

            } catch (JSONException e) {
                Log.e(TAG, "Error in storing auth data: " + e.getMessage());
            }
        }

        getPSSDInfo(isInternetAvailable, true);
    }

    /**
     * In splash mode, the store choice returns without resolving and stays in splash mode. "Later"
     * dismisses the dialog, and any other value, including a raw server reply, resolves
     * handleSwUpdateCB with that string and leaves splash mode. Outside splash mode, it resolves
     * the checkUpdates promise with {"ERROR":3}.
     */
    @Override
    public void onError(String error) {
            if (swCheckInSplash) {

            if (error.equals("LAUNCH_PLAYSTORE_OPTION")) {
                // DO NOT NEED TO HANDLE
                return;
            } else if (error.equals("LATER_OPTION")) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
            swCheckInSplash = false;
            handleSwUpdateCB.resolve(error);
            return;
        }
        totalUpdates = 0;
        String response = errJSONString();
        handleCheckUpdatesCB.resolve(response);
    }

    @Override
    public void onFPTaskStarted() {
    }

    /**
     * ERROR 1 when the FingerprintTask succeeded and 2 when it failed.
     */
    @Override
    public void onFPTaskStopped(boolean result) {
        JSONObject responseJObjS = new JSONObject();
        try {
            if (result) {
                responseJObjS.put("ERROR", 1);
                handleDisableSecurityCB.resolve(responseJObjS.toString());
            } else {
                responseJObjS.put("ERROR", 2);
                handleDisableSecurityCB.resolve(responseJObjS.toString());
            }
        } catch (JSONException err) {
            handleDisableSecurityCB.reject("Disable Security has failed");
        }
    }


    /**
     * Outside splash mode, the reply is parsed into the update list for checkUpdates. In splash
     * mode, an R2 reply with a newer version shows the dialog while the splash is still up;
     * otherwise the reply goes to onError, which resolves the splash promise with it. A non-R2
     * reply in splash mode settles nothing.
     */
    @Override
    public void onTaskDone(String response) {
        if (!swCheckInSplash) {
            totalUpdates = 0;
            try {
                String respString = parseResponse(response);
                handleCheckUpdatesCB.resolve(respString);
                return;
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        try {
            JSONObject responseJObj = new JSONObject(response);
            if (responseJObj.getString("MSG").equalsIgnoreCase("R2")) {
                checkForSoftwareUpdate(responseJObj);
                if (isAppUpdateAvailable && !isSplashActivityDone) {
                    showAppUpdateAvailableDialog();
                } else {
                    onError(response);
                }
            }
        } catch (Exception e) {

            Logger.getInstance().error(TAG, "Parsing R2 data from server failed! " + e);
            isAppUpdateAvailable = false;

        }
    }

    /**
     * Registers the attach/detach receiver and the USB-permission receiver, builds the permission
     * PendingIntent, and asks for storage and notification permissions when any is missing.
     * Calling it twice without unRegisterUsbReceiver registers the receivers again.
     */
    @Override
    public void registerUsbReceiver() {
        IntentFilter attachedFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        getReactApplicationContext().registerReceiver(usbReceiver, attachedFilter);
        IntentFilter detachedFilter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED);
        getReactApplicationContext().registerReceiver(usbReceiver, detachedFilter);

        // Request code 0 with the same action each time, so repeated calls yield an equivalent
        // PendingIntent. It is mutable, so UsbManager can add EXTRA_PERMISSION_GRANTED, and
        // explicit (this package), as API 34+ requires of a mutable one.
        mUsbHostPermissionIntent = PendingIntent.getBroadcast(getReactApplicationContext(), 0, new Intent("com.samsung.samsungportablessd.USB_PERMISSION").setPackage(getReactApplicationContext().getPackageName()), PendingIntent.FLAG_MUTABLE);


        // This receiver is registered only on API 26 and later, matching the unregister check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            IntentFilter filter = new IntentFilter("com.samsung.samsungportablessd.USB_PERMISSION");
            getReactApplicationContext().registerReceiver(mUsbHostReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }


        String[] permissions = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS
        };

        if (!checkAllPermission(permissions)) {
            ActivityCompat.requestPermissions(reactContext.getCurrentActivity(), permissions, 100);
        }
    }

    /**
     * ERROR carries the delete result as returned, unlike cancelEnroll and startEnroll, which
     * negate theirs.
     */
    @Override
    public void removeFP(double FPIndex, Promise promise) {
        JSONObject responseJObjS = new JSONObject();
        try{
        // Index 127 removes every enrolled fingerprint
        if (FPIndex == 127.0) {
            responseJObjS.put("ERROR", AuthManager.getInstance().deleteAllFingerprints());
        } else {
            responseJObjS.put("ERROR", AuthManager.getInstance().deleteFingerprint((int) FPIndex));
        }
        }
        catch(JSONException err){
            promise.reject("JSON exception: ", err.toString());
        }
        promise.resolve(responseJObjS.toString());
    }


    /**
     * The rescan after a rename refreshes the cached device name.
     */
    @Override
    public void renameDevice(String newName, String serNum, Promise promise) {
        JSONObject responseJObjS = new JSONObject();
        try {
            if (!AuthManager.getInstance().renameDevice(serNum, newName)) {
                responseJObjS.put("ERROR", 2);
                promise.resolve(responseJObjS.toString());
                return;
            }

            Logger.getInstance().info(TAG, "ChangeName Return type True");
            reqScanPortableDevice();
            responseJObjS.put("ERROR", 1);
            promise.resolve(responseJObjS.toString());

        } catch (JSONException err) {
            promise.reject("Error happened in changing device name");
        }
    }



    /**
     * ERROR is setFPName's result, true on success.
     */
    @Override
    public void renameFP(double FPIndex, String FPName, Promise promise){
        JSONObject responseJObjS = new JSONObject();

        try{
        responseJObjS.put("ERROR", setFPName((int) FPIndex, FPName));
        }

        catch(JSONException err){
            promise.reject("JSON exception: ", err.toString());
        }
        promise.resolve(responseJObjS.toString());
    }


    /**
     * Checks presence, USB permission, ownership and info refresh in that order, and returns at
     * the first failure. No permission returns DEVICE_PERMISSION_REQUESTED without requesting it.
     * An ownership or refresh failure asks the caller to relink, and only a full pass returns
     * DEVICE_FOUND.
     */
    protected DeviceScanResult reqScanPortableDevice() {

            if (!AuthManager.getInstance().isDevicePresent()) {
                return DeviceScanResult.NO_DEVICE_FOUND;
            }

            if (!AuthManager.getInstance().hasUsbPermission()) {
                return DeviceScanResult.DEVICE_PERMISSION_REQUESTED;
            }

            if (!AuthManager.getInstance().acquireOwnership()) {
                Logger.getInstance().error(TAG, "Failed to acquire the ownership");
                return DeviceScanResult.DEVICE_ISSUE_REQUEST_RELINK;
            }

            if (!AuthManager.getInstance().refreshDeviceInfo()) {
                Logger.getInstance().error(TAG, "Failed to update the information");
                return DeviceScanResult.DEVICE_ISSUE_REQUEST_RELINK;
            }
            Logger.getInstance().debug(TAG, Thread.currentThread().
                    getStackTrace()[0].getMethodName() + ":Gathering information success");

            return DeviceScanResult.DEVICE_FOUND;
    }


    /**
     * Asks UsbManager for permission through the PendingIntent from registerUsbReceiver;
     * mUsbHostReceiver delivers the answer. The promise is not settled here.
     */
    @Override
    public void requestPermission(Promise promise) {

                if (AuthManager.getInstance().getUsbDevice() == null) {
                            AuthManager.getInstance().initDevice(getReactApplicationContext());
                }

                if (AuthManager.getInstance().isDevicePresent()) {
                            AuthManager.getInstance().requestUsbPermission(mUsbHostPermissionIntent);
                }
    }


    @Override
    public void resetDeviceArrivalFlag() {
        PreferenceStore.setPreference(reactContext, "DeviceArrivalFlag", false);
    }

    @Override
    public void resetUserSettingsMovement() {
        PreferenceStore.setPreference(reactContext, "OpenSettingsForPermission", false);
    }

    /**
     * Sorts the stored restore lists, waits a second, then scans every volume of the serial for
     * backups of its RESTORE_LIST folders. A new comparer collects results across all volumes.
     * restoreListInfo and the comparer are kept for startRestore. Missing preferences or serial
     * reject at once.
     */
    @Override
    public void scanForRestore(String serialNum, Promise promise) {
        this.folderComparison = new BackupComparer(reactContext);
        this.folderComparison.clearResults();
        JSONObject responseJSON = new JSONObject();
        List<String> sourceList = new ArrayList<>();
        this.restoreListInfo = new ArrayList<>();
        List folderSizeInfoList = new ArrayList<>();
        BackupRestoreUtils util = new BackupRestoreUtils(reactContext);
        BackupPrefStore store = new BackupPrefStore(reactContext);
        store.sortRestoreLists(serialNum);
        String prefs = store.readPrefsFile();
        if(prefs == null || prefs.isEmpty()) {
            Log.e(TAG, "No preference data found");
            promise.reject("NO_PREFS", "No preference data found");
            return;
        }
        try {
            Thread.sleep(1000L);
            JSONObject retrievedData = new JSONObject(prefs);
            if(!retrievedData.has(serialNum)) {
                Log.e(TAG, "Serial number not found: " + serialNum);
                promise.reject("SERIAL_NOT_FOUND", "Serial number not found");
                return;
            }

            JSONObject backupData = (JSONObject)retrievedData.get(serialNum);
            JSONObject volume = backupData.getJSONObject("VOLUMES");
            Iterator<String> keys = volume.keys();

            while(keys.hasNext()) {
                folderSizeInfoList.clear();
                sourceList.clear();

                String TARGET_URI = keys.next();

                JSONObject backupInfo = volume.getJSONObject(TARGET_URI).getJSONObject("RESTORE_INFO");
                JSONArray restoreArray = backupInfo.getJSONArray("RESTORE_LIST");

                for (int i = 0; i < restoreArray.length(); ++i) {
                    String path = restoreArray.getString(i);
                    // Stored paths drop their first 17 characters and are resolved under external
                    // storage, as in getBackupFolderSizeInfo.
                    File srcFile = new File(Environment.getExternalStorageDirectory(),
                            path.substring(17));
                    sourceList.add(String.valueOf(srcFile));
                }

                List backupTargetsFound = util.scanBackupTargets(TARGET_URI,sourceList);
                String backupFolder = TARGET_URI + File.separator + util.getBackupFolderPath();
                // The comparer is not cleared between volumes. Modified-file info reported as
                // RESTORE_MOD_FILE_INFO therefore covers every volume, while restoreListInfo grows
                // by each volume's results.
                folderSizeInfoList = this.folderComparison.selectRestorable(TARGET_URI, backupFolder,
                        backupTargetsFound);
                this.restoreListInfo.addAll(folderSizeInfoList);

            }

            responseJSON.put("RESTORE_MOD_FILE_INFO", this.folderComparison.toJson());
            responseJSON.put("RESTORE_INFO", util.toJsonArray(this.restoreListInfo));
        } catch (Exception e) {
            promise.reject("JSON exception: ", e.toString());
        }


        promise.resolve(responseJSON.toString());
    }

    /**
     * Starts a fresh launch of the app and then kills the current process. The promise is not
     * settled.
     */
    @Override
    public void sendAppRestart(Promise promise) {

        Intent intent = reactContext.getPackageManager().getLaunchIntentForPackage(reactContext.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        reactContext.startActivity(intent);

        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * false only stores the preference and leaves fitHelper as it is. true creates a new helper,
     * and it refreshes the dashboard, reads SMART and activates the helper only when a drive is
     * known and USB permission is held.
     */
    @Override
    public void setPersonalDataConsent(boolean consent) {
        PreferenceStore.setPreference(getReactApplicationContext(), "IsUserApprovalForFITEnabled", consent);
        if (consent) {
            fitHelper = new FitHelper(reactContext);
            if (!fitHelper.isReady()) {
                fitHelper.initialize();
            }
            if (AuthManager.getInstance().getDeviceInfo() == null) {
                    return;
            }
            if (!AuthManager.getInstance().hasUsbPermission()) {
                    return;
            }
            fitHelper.refreshDashboard();
            fillDashBoardDataFromSMART();
            fitHelper.setActive(true);
        }
    }

    /**
     * Scans first when device info or handle is missing, then returns the parsed SMART page as
     * JSON. SATA drives also need the threshold page. Unlike fillDashBoardDataFromSMART, the
     * parsers get the current Activity as context and no module fields change.
     */
    @Override
    public void smart(Promise promise) {
        ByteBuffer smartData = ByteBuffer.allocate(512);
        if (AuthManager.getInstance().getDeviceInfo() == null || AuthManager.getInstance().getDeviceHandle() == null) {
            reqScanPortableDevice();
        }
        boolean isNvme = AuthManager.getInstance().isNvme();
        String jsonString = "";
        if (isNvme) {
            if (!AuthManager.getInstance().readSmartData(smartData)) {
                Logger.getInstance().error(TAG, "Unable to fetch S.M.A.R.T data for NVMe Device");
                promise.reject("Unable to fetch S.M.A.R.T data");
                return;
            }
            SmartLog smartLog = new SmartLog(smartData, reactContext.getCurrentActivity());
            jsonString = smartLog.toJson().toString();
        } else {
            if (!AuthManager.getInstance().readSmartData(smartData)) {
                Logger.getInstance().error(TAG, "Unable to fetch S.M.A.R.T data for SATA Device");
                promise.reject("Unable to fetch S.M.A.R.T data");
                return;
            }

            ByteBuffer smartThresholds = ByteBuffer.allocate(512);
            boolean success = AuthManager.getInstance().readSmartThresholds(smartThresholds);
            if (!success) {
                Logger.getInstance().error(TAG, "Unable to fetch S.M.A.R.T Threshold data for SATA Device");
                promise.reject("Unable to fetch S.M.A.R.T data");
                return;
            }

            SmartAttributeParser attributeParser = new SmartAttributeParser(smartData, smartThresholds, reactContext.getCurrentActivity());
            jsonString = attributeParser.toJson().toString();
        }
        promise.resolve(jsonString);
    }

    /**
     * Relies on autoBackupFolderList from the all-volumes pass of getLastBackupData. Copy paths
     * and empty directories go to the service as maps keyed per volume. The method is always
     * PERIOD with the stored frequency, and the service gets FROM_START false.
     */
    @Override
    public void startAutoBackup(String serialNum, Promise promise) {

        BackupRestoreUtils util = new BackupRestoreUtils(reactContext);
        BackupPrefStore store = new BackupPrefStore(reactContext);

        Map filesToBackup = util.buildCopyPathMap(autoBackupFolderList);
        Map emptyFolderNames = util.buildEmptyDirMap(autoBackupFolderList);
        Intent intent = new Intent(getReactApplicationContext(), BackupService.class);
        intent.putExtra("EXTRA_FILES_TO_BACKUP", (Serializable) filesToBackup);
        intent.putExtra("EXTRA_EMPTY_DIRS_TO_BACKUP", (Serializable) emptyFolderNames);
        intent.putExtra("EXTRA_BACKUP_BACKUP_METHOD", BackupMethod.PERIOD.getValue());
        intent.putExtra("EXTRA_BACKUP_BACKUP_FREQUENCY", store.getFrequency(serialNum));
        intent.putExtra("EXTRA_BACKUP_FILE_COUNT", BackupSelector.getInstance().countFiles(autoBackupFolderList));
        intent.putExtra("EXTRA_BACKUP_FILE_SIZE", BackupSelector.getInstance().totalSize(autoBackupFolderList));
        intent.putExtra("EXTRA_PSSD_SERIAL_NUMBER", serialNum);
        intent.putExtra("EXTRA_BACKUP_FROM_START", false);

        if (getReactApplicationContext() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getReactApplicationContext().startForegroundService(intent);
            } else {
                getReactApplicationContext().startService(intent);
            }
        }

        JSONObject object = new JSONObject();
        try {
            object.put("RESP_TYPE", BackupResponseType.BACKUP_STARTED.getValue());
            object.put("ERR_TYPE", ErrorType.SUCCESS.getValue());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        promise.resolve(object.toString());
    }

    /**
     * Splits the selection into folders the target lacks and single paths to copy, then starts the
     * backup service. When folderSizeInfoMap is empty, the comparison runs first for the chosen
     * target. No matching files gives ONETIME_BACKUP_FAILED and no service start.
     */
    @Override
    public void startBackup(ReadableArray selectedBackupFolders, ReadableArray mimeArray,
                            double backupMethodIndex, double backupFrequencyIndex,
                            ReadableArray targetInfo, String serialNum, Promise promise) {
        String[] selected = new String[selectedBackupFolders.size()];
        Set mimeList = BackupSelector.getInstance().toMimeSetFromArray(mimeArray);

        // The target info is read from the array's first three entries, and the third is also the
        // target passed to filterNewPaths.
        TargetInfo selectedVolumeInfo = new TargetInfo(targetInfo.getString(0), targetInfo.getString(1),
                targetInfo.getString(2));
        for(int i = 0; i < selectedBackupFolders.size(); ++i) {
            // Entries that are not strings stay null in selected.
            if(selectedBackupFolders.getType(i).equals(ReadableType.String)) {
                selected[i] = selectedBackupFolders.getString(i);
            }
        }

        if(this.folderSizeInfoMap.isEmpty()) {
            BackupPrefStore store = new BackupPrefStore(reactContext);
            JSONObject backupData = store.loadPrefsForTarget(serialNum, selectedVolumeInfo.uri);
            if(backupData != null) {
                getBackupFolderSizeForHomeAndDoFileCompare(serialNum, backupData);
            }
        }

        JSONObject object = new JSONObject();
        int fileCount = BackupSelector.getInstance().countSelected(this.folderSizeInfoMap, selected, mimeList);
        if(fileCount == 0) {
            try {
                object.put("RESP_TYPE", BackupResponseType.BACKUP_STARTED.getValue());
                object.put("ERR_TYPE", ErrorType.ONETIME_BACKUP_FAILED.getValue());
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            this.foldersToBackup.clear();
            this.filesToBackup.clear();
            this.folderSizeInfoMap.clear();
            promise.resolve(object.toString());
            return;
        }

        // The JS numbers are enum positions, not values. Frequency applies only to PERIOD and is 0
        // otherwise.
        int backupMethod = BackupMethod.values()[(int) backupMethodIndex].getValue();
        int backupFrequency = (backupMethod == BackupMethod.PERIOD.getValue()) ?
                BackupFrequency.values()[(int) backupFrequencyIndex].getValue() : 0;
        BackupRestoreUtils util = new BackupRestoreUtils(getReactApplicationContext());
        this.foldersToBackup = util.filterNewPaths(targetInfo.getString(2), serialNum, selected);
        Set<String> foldersSet = new HashSet<>(this.foldersToBackup);

        // Whatever filterNewPaths did not return is treated as file paths: with selected [A, B, C]
        // and foldersToBackup [A], filesOnly is [B, C].
        String[] filesOnly = Arrays.stream(selected)
                .filter(s -> !foldersSet.contains(s))
                .toArray(String[]::new);
        this.filesToBackup = util.getMatchingPaths(this.folderComparison, filesOnly, mimeList);
        this.emptyDirsToBackup = util.getEmptyDirPaths(this.folderComparison);
        Intent intent = new Intent(getReactApplicationContext(), BackupService.class);
        intent.putExtra("EXTRA_BACKUP_LIST", selected);
        intent.putStringArrayListExtra("EXTRA_FOLDERS_TO_BACKUP", new ArrayList<>(this.foldersToBackup));
        intent.putStringArrayListExtra("EXTRA_FILES_TO_BACKUP", new ArrayList<>(this.filesToBackup));
        intent.putStringArrayListExtra("EXTRA_EMPTY_DIRS_TO_BACKUP", new ArrayList<>(this.emptyDirsToBackup));
        intent.putExtra("EXTRA_BACKUP_BACKUP_METHOD", backupMethod);
        intent.putExtra("EXTRA_BACKUP_BACKUP_FREQUENCY", backupFrequency);
        intent.putExtra("EXTRA_PSSD_SELECTED_VOLUME_INFO", selectedVolumeInfo);
        intent.putExtra("EXTRA_MIME_LIST", (Serializable) mimeList);
        intent.putExtra("EXTRA_BACKUP_FILE_COUNT", fileCount);
        // The size must be computed before the map is cleared below.
        intent.putExtra("EXTRA_BACKUP_FILE_SIZE", BackupSelector.getInstance().sizeSelected(
                this.folderSizeInfoMap, selected, mimeList
                )
        );
        intent.putExtra("EXTRA_PSSD_SERIAL_NUMBER", serialNum);
        intent.putExtra("EXTRA_BACKUP_FROM_START", true);

        // The extras hold copies made above, so clearing these fields does not empty
        // them. The cleared map forces the next startBackup to rescan.
        this.foldersToBackup.clear();
        this.filesToBackup.clear();
        this.folderSizeInfoMap.clear();

        if (getReactApplicationContext() != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getReactApplicationContext().startForegroundService(intent);
            } else {
                getReactApplicationContext().startService(intent);
            }
        }

        JSONObject object1 = new JSONObject();
        try {
            object1.put("RESP_TYPE", BackupResponseType.BACKUP_STARTED.getValue());
            object1.put("ERR_TYPE", ErrorType.SUCCESS.getValue());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        promise.resolve(object1.toString());
    }

    /**
     * Remembers the slot for completeRegistration. ERROR is the negated start result, so false
     * means enrollment started.
     */
    @Override
    public void startEnroll(double FPIndex, Promise promise){
        JSONObject resObj = new JSONObject();

        indexToEnrol = (int) FPIndex;
        try {
            boolean responseOfStartEnroll = AuthManager.getInstance().startEnrollment(indexToEnrol);
            resObj.put("ERROR", !responseOfStartEnroll);
        }

        catch(JSONException err){
            promise.reject("JSON exception: ", err.toString());
        }
        promise.resolve(resObj.toString());
    }

    /**
     * Keeps only scanned folders that JS selected, with one entry per path: if two volumes both
     * hold "DCIM", the first scanned is used. The lists go to the restore service through
     * ListCache rather than intent extras. scanForRestore must have run on this instance first.
     */
    @Override
    public void startRestore(ReadableArray selectedRestoreFolders, ReadableArray mimeArray, Promise promise) {
        handleBackupRestoreCB = promise;
        BackupRestoreUtils util = new BackupRestoreUtils(getReactApplicationContext());

        List<BackupFolderInfo> restoreListInfo = new ArrayList<>();
        for(BackupFolderInfo info: this.restoreListInfo){
            if(util.containsString(selectedRestoreFolders, info.getFolderPath())
                && restoreListInfo.stream().noneMatch(item->item.getFolderPath().equals(info.getFolderPath()))) {
                restoreListInfo.add(info);
            }
        }
        List<BackupFolderInfo> foldersToCopy = new ArrayList<>(restoreListInfo);
        Map filesToRestore = this.folderComparison.getFilesByPath();
        Map emptyFolderNamesToCopy = this.folderComparison.getKeptByPath();
        Map modifiedFileInfo = this.folderComparison.getModifiedByPath();
        ListCache.getInstance().storeDefault(foldersToCopy, filesToRestore, modifiedFileInfo, emptyFolderNamesToCopy);
        Intent intent = new Intent(reactContext, RestoreService.class);
        if (reactContext != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                reactContext.startForegroundService(intent);
            } else {
                reactContext.startService(intent);
            }
        }
        JSONObject object = new JSONObject();
        try {
            object.put("RESP_TYPE", BackupResponseType.RESTORE_STARTED.getValue());
            object.put("ERR_TYPE", ErrorType.SUCCESS.getValue());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Resolved once the service is started. sendBackupRestoreEventFinish later sends the
        // outcome as a restore event.
        handleBackupRestoreCB.resolve(object.toString());
    }


    /**
     * Resolves before cancelling, and drops the service reference so a later detach does not
     * cancel it again; stopRestore below does the same.
     */
    @Override
    public void stopBackup(Promise promise) {
        JSONObject object = new JSONObject();
        try {
            object.put("ERR_TYPE", ErrorType.SUCCESS.getValue());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        promise.resolve(object.toString());
            if(backupService != null) {
           backupService.cancelBackup(true);
            backupService = null;
        }
    }

    @Override
    public void stopRestore(Promise promise) {
        JSONObject object = new JSONObject();
        try {
            object.put("ERR_TYPE", ErrorType.SUCCESS.getValue());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        promise.resolve(object.toString());
        if(restoreService != null) {
            restoreService.stopRestore();
            restoreService = null;
        }
    }

    /**
     * Must follow registerUsbReceiver, since unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered.
     */
    @Override
    public void unRegisterUsbReceiver() {
        getReactApplicationContext().unregisterReceiver(usbReceiver);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getReactApplicationContext().unregisterReceiver(mUsbHostReceiver);
        }
    }


    /**
     * With no drive the reply is "{}" with no ERROR key. After a successful unlock it relinks,
     * disconnects, claims ownership and rereads the info. Failures in those steps are only logged,
     * so ERROR stays 1.
     */
    @Override
    public void unlockPssd(String password, Promise promise) {
        JSONObject responseJObjS = new JSONObject();
        try {
            AuthManager.getInstance().initDevice(getReactApplicationContext());
            DeviceInfo diskInfo = AuthManager.getInstance().getDeviceInfo();
            if (diskInfo == null && AuthManager.getInstance().isDevicePresent()) {
                diskInfo = AuthManager.getInstance().getDeviceInfo();
            }

            if (diskInfo != null) {
                if (!AuthManager.getInstance().unlockWithPassword(password)) {
                    responseJObjS.put("ERROR", 2);
                } else {
                    responseJObjS.put("ERROR", 1);

                    boolean ret = AuthManager.getInstance().sendRelinkCommand();
                    AuthManager.getInstance().disconnect(true);

                    if (!ret) {
                        Logger.getInstance().error(TAG, "Failed to send relink command");
                    }

                    if (!AuthManager.getInstance().acquireOwnership()) {
                        Logger.getInstance().error(TAG, "Failed to acquire the ownership");
                    }

                    if (!AuthManager.getInstance().refreshDeviceInfo()) {
                        Logger.getInstance().error(TAG, "Failed to update the information");
                    }
                }
             }
             promise.resolve(responseJObjS.toString());
        } catch (JSONException e) {
            promise.reject("Error happened in unlockPssd");
        }
    }

    /**
     * Starts the firmware update service and leaves the promise to sendFinishEventFromService. On
     * API 33+ the connected-device service permission is requested, but the service starts without
     * waiting for the answer. Without a drive after a rescan, ERROR 2 is resolved at once.
     */
    @Override
    public void updateFirmware(Promise promise) {
        handleUpdateFirmwareCB = promise;
        String version;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            String[] permissions = {
                    "android.permission.FOREGROUND_SERVICE_CONNECTED_DEVICE"
            };
            if (ContextCompat.checkSelfPermission(getReactApplicationContext(),
                    permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(reactContext.getCurrentActivity(),
                        permissions, 100);
            }
        }

        SERVER_URL = new UpdateChecker(getReactApplicationContext()).getPolicy();

        try {
            version = getReactApplicationContext().getPackageManager().getPackageInfo(getReactApplicationContext().
                    getPackageName(), 0).versionName;
        } catch (Exception e) {
            Log.d("Update", "Package info unavailable" + e.getMessage());
            Logger.getInstance().error(TAG, "Package info unavailable" + " " + " " + e);
            version = "";
        }

        if (AuthManager.getInstance().getDeviceInfo() == null) {
            Logger.getInstance().error(TAG, "No device connected on Refresh btn the web service");
            DeviceScanResult result = reqScanPortableDevice();
            if (result != DeviceScanResult.DEVICE_FOUND) {

                JSONObject result_obj = new JSONObject();
                try {
                    result_obj.put("ERROR", 2);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                handleUpdateFirmwareCB.resolve(result_obj.toString());
                return;
            }
        }

        initFirmwareUpdateExecutor(AuthManager.getInstance().getDeviceInfo(), version);
    }

    /**
     * Opens the store page for this package without a promise.
     */
    @Override
    public void updateSoftware() {
        String strURL;
        String strMarketWebURL = "https://play.google.com/store/apps/details?id=";
        String strMarketURL = "market://details?id=";
        String pkgName = getReactApplicationContext().getPackageName();
        // Same store-link choice as AppUpdateDialog's Update button: a market URI if the store
        // app is installed, otherwise the web page.
        try {
            Context context = getReactApplicationContext();
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo("com.android.vending", 0);
            strURL = strMarketURL + pkgName;
        } catch (Exception e) {
            strURL = strMarketWebURL + pkgName;
        }
        Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
        rateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);

        Context context = getReactApplicationContext();
        context.startActivity(rateIntent);
    }

    /**
     * ERROR 1 for a correct password and 2 otherwise.
     */
    @Override
    public void validatePassword(String password, Promise promise) {
        JSONObject responseJObjS = new JSONObject();
        try{
        if (AuthManager.getInstance().verifyPassword(password)) {
            responseJObjS.put("ERROR", 1);
        } else {
            responseJObjS.put("ERROR", 2);
        }
        }
        catch(JSONException err) {
            promise.reject("JSON exception: ", err.toString());

        }
        promise.resolve(responseJObjS.toString());
    }

    @Override
    public void checkNotificationPermissions() {}

    @Override
    public void getModelNameForBR(Promise promise) {}

    @Override
    public void getStoragePermission() {}

    @Override
    public void getUUID(String path, Promise promise) {}

    @Override
    public void getUri(String path, Promise promise) {}

    @Override
    public void getUriStatus(String uri, boolean checkExists, boolean checkWritable, Promise promise) {}

    @Override
    public void giveNetworkState(Promise promise) {}

    @Override
    public void givePolicy(Promise promise) {}

    @Override
    public void giveUpdates(Promise promise) {}

    @Override
    public void isDriverGuideRequired(Promise promise) {}

    @Override
    public void onHostDestroy() {}

    @Override
    public void onHostPause() {}

    @Override
    public void onHostResume() {}

    /**
     * Required by ActivityEventListener alongside onActivityResult; new intents are ignored.
     */
    @Override
    public void onNewIntent(Intent intent) {}

    @Override
    public void openAppNotificationSettings() {}

    @Override
    public void promptPhotosPermission() {}

    @Override
    public void refresh(Promise promise) {}

    @Override
    public void requestPhotosPermission(Promise promise) {}

    @Override
    public void rescan(Promise promise) {}

    @Override
    public void sendFeatCmd(String command, String argument, Promise promise) {}

    @Override
    public void setIsIdleTimerDisabled(boolean disabled, Promise promise) {}

    @Override
    public void startAccessingResource(String path, Promise promise) {}

    @Override
    public void startScan(Promise promise) {}

    @Override
    public void stopAccessingResource(String path, Promise promise) {}

    @Override
    public void updatePSSD(Promise promise) {}

    @Override
    public void validateBookmark(String bookmark, Promise promise) {}

}
