/*
 * Keeps backup settings for each serial number in one JSON object, which is passed through
 * CryptoUtil.encrypt and Base64 and stored as a single file under the first external files
 * directory. Each public method rereads and parses the whole file with readPrefsFile, edits the
 * entry for one serial number, and saves the whole object with writePrefsFile, so instances share
 * no cached state. The constructor fields are read only by initPrefs, createDefaultPrefs and
 * saveBackupSources. loadPrefsForTarget picks between updateTargetVolume, removeMissingFolders and
 * fallbackTargetVolume according to whether the stored target volume is mounted. Most failures are
 * printed and become a default return value; resetForTarget rethrows instead.
 */
package app.storage;

import app.backup.PathRelation;
import app.core.FileCategory;
import model.BackupFrequency;
import model.BackupMethod;
import model.TargetInfo;
import app.device.util.CryptoUtil;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Base64;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Backup preferences for each drive serial number are kept in one encoded JSON file named BackupPref in
 * the first external files directory. Each entry holds CURRENT_TARGET_VOLUME, FREQUENCY, METHOD,
 * LAST_BACKUP_TIME and VOLUMES, which maps a target URI to BACKUP_INFO and RESTORE_INFO. Every
 * update reads the whole file, changes it and rewrites the whole file.
 */
public class BackupPrefStore {
    private final Context context;
    /**
     * Raw set whose elements are cast to FileCategory wherever they are read, and only their
     * ordinals are stored in MIME_TYPES, so an element of any other type ends the calling method
     * with a ClassCastException.
     */
    private final Set selectedMimeTypes;
    /**
     * The three target fields come from TargetInfo and become the VOLUMES key and the
     * CURRENT_TARGET_VOLUME fields written by createDefaultPrefs and saveBackupSources.
     */
    private final String targetUri;
    private final String targetDesc;
    private final String targetUuid;
    private final BackupMethod backupMethod;
    private final BackupFrequency backupFrequency;
    /**
     * Gives an empty target, BackupMethod.NONE and EVERY_CONNECTION; this is enough for the
     * methods that take their inputs as arguments, because only initPrefs, createDefaultPrefs and
     * saveBackupSources read these fields.
     */
    public BackupPrefStore(Context context) {
        this.context = context;
        this.selectedMimeTypes = new HashSet<FileCategory>();
        this.targetUri = "";
        this.targetDesc = "";
        this.targetUuid = "";
        this.backupMethod = BackupMethod.NONE;
        this.backupFrequency = BackupFrequency.EVERY_CONNECTION;
    }
    /**
     * targetInfo must be non-null because its uri, desc and uuid are read at once; the
     * selectedMimeTypes reference is kept as given, so later changes to that set show up in what
     * is written.
     */
    public BackupPrefStore(Context context, Set selectedMimeTypes, TargetInfo targetInfo
            , BackupMethod backupMethod, BackupFrequency backupFrequency) {
        this.context = context;
        this.selectedMimeTypes = selectedMimeTypes;
        this.targetUri = targetInfo.uri;
        this.targetDesc = targetInfo.desc;
        this.targetUuid = targetInfo.uuid;
        this.backupMethod = backupMethod;
        this.backupFrequency = backupFrequency;
    }

    /**
     * This writes defaults only when the file does not yet exist. An existing file is left
     * unchanged even when it has no entry for serialNumber. Failures are only logged.
     */
    public void initPrefs(String serialNumber) {
        // Each method rebuilds this same path from entry 0 of getExternalFilesDirs, so every
        // method reads and writes the same file.
        String appDir = String.valueOf(this.context.getExternalFilesDirs(null)[0]);
        String prefFilePath = appDir + File.separator + "BackupPref";
        File appDirFile = new File(appDir);
        File prefFile = new File(prefFilePath);
        try {
            // mkdir creates only the last directory level and its result is ignored; a failure
            // shows up later as an exception from createNewFile, which is printed.
            if (!appDirFile.exists()) {
                appDirFile.mkdir();
            }
            // Defaults are written only for a new file, so a serial number added to an existing
            // file needs saveSettings or saveBackupSources to add its own entry.
            if (!prefFile.exists()) {
                prefFile.createNewFile();
                JSONObject defaultPrefs = createDefaultPrefs();
                JSONObject fullPrefs = new JSONObject();
                fullPrefs.put(serialNumber, defaultPrefs);
                writePrefsFile(fullPrefs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds one serial-number entry from the constructor fields: a CURRENT_TARGET_VOLUME copied
     * from the target fields, VOLUMES holding one entry keyed by targetUri with empty folder lists
     * and an empty RESTORE_LIST, and LAST_BACKUP_TIME set to now. If a put fails, the partly
     * filled object is still returned.
     */
    private JSONObject createDefaultPrefs() {
        JSONObject prefContent = new JSONObject();
        JSONArray mimeTypes = new JSONArray();
        for (Object mimeType : selectedMimeTypes) {
            // An ordinal depends on the declaration order of FileCategory, so reordering that enum
            // changes what stored MIME_TYPES numbers mean.
            mimeTypes.put(((FileCategory) mimeType).ordinal());
        }
        JSONArray backupSrcFolders = new JSONArray();
        JSONArray selectedSrcFolders = new JSONArray();
        JSONObject backupInfo = new JSONObject();
        JSONObject restoreInfo = new JSONObject();
        try {
            backupInfo.put("MIME_TYPES", mimeTypes);
            backupInfo.put("BACKUP_SRC_FOLDERS", backupSrcFolders);
            backupInfo.put("SELECTED_SRC_FOLDERS", selectedSrcFolders);
            restoreInfo.put("RESTORE_LIST", new JSONArray());
            JSONObject currentTargetVolume = new JSONObject();
            currentTargetVolume.put("BACKUP_INFO", backupInfo);
            currentTargetVolume.put("RESTORE_INFO", restoreInfo);
            JSONObject emptyVolumes = new JSONObject();
            emptyVolumes.put(this.targetUri, currentTargetVolume);
            JSONObject targetVolume = new JSONObject();
            targetVolume.put("TARGET_UUID", targetUuid);
            targetVolume.put("TARGET_URI", targetUri);
            targetVolume.put("TARGET_DESC", targetDesc);
            prefContent.put("CURRENT_TARGET_VOLUME", targetVolume);
            prefContent.put("FREQUENCY", backupFrequency.getValue());
            prefContent.put("METHOD", backupMethod.getValue());
            prefContent.put("LAST_BACKUP_TIME", System.currentTimeMillis());
            prefContent.put("VOLUMES", emptyVolumes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return prefContent;
    }

    /**
     * Merges a new folder selection into the entry for the volume named in targetInfo. Folders
     * already in BACKUP_SRC_FOLDERS stay there only if they are still selected, and selected
     * folders not yet backed up go to SELECTED_SRC_FOLDERS. For example, a stored [A, B] with a
     * new selection [B, C] gives BACKUP_SRC_FOLDERS [B] and SELECTED_SRC_FOLDERS [C]. The method
     * returns false on any exception, including an unreadable file, because new JSONObject("")
     * throws.
     */
    public boolean saveSettings(ReadableArray sourceFolders, Set selectedMimeTypes
            , int backupMethod, int backupFrequency, ReadableArray targetInfo, String serialNumber) {
        try {
            String existingData = readPrefsFile();
            JSONObject existingPrefs = new JSONObject(existingData);
            // With no stored entry the merge starts from an empty object, so every selected folder
            // ends up in SELECTED_SRC_FOLDERS.
            JSONObject prefForSerialNumber = new JSONObject();
            if (existingPrefs.has(serialNumber)) {
                prefForSerialNumber = existingPrefs.getJSONObject(serialNumber);
            }
            ArrayList<String> newSourceFolders = new ArrayList();
            // Items that are not strings are dropped. Duplicate strings are kept, so they can
            // appear more than once in SELECTED_SRC_FOLDERS.
            for (int i = 0; i < sourceFolders.size(); i++) {
                if (sourceFolders.getType(i) == ReadableType.String) {
                    String folder = sourceFolders.getString(i);
                    newSourceFolders.add(folder);
                }
            }
            JSONArray mimeTypeArr = new JSONArray();
            for (Object s : selectedMimeTypes) {
                mimeTypeArr.put(((FileCategory) s).ordinal());
            }
            JSONObject currentTargetVolume = new JSONObject();
            // targetInfo is read as uuid, description, uri. With fewer than three items the
            // TARGET_URI lookup just below throws, so the method returns false and writes nothing.
            if (targetInfo.size() >= 3) {
                currentTargetVolume.put("TARGET_UUID", targetInfo.getString(0));
                currentTargetVolume.put("TARGET_DESC", targetInfo.getString(1));
                currentTargetVolume.put("TARGET_URI", targetInfo.getString(2));
            }
            String targetUri = currentTargetVolume.getString("TARGET_URI");
            JSONObject volumes;
            if (prefForSerialNumber.has("VOLUMES")) {
                volumes = prefForSerialNumber.getJSONObject("VOLUMES");
            } else {
                volumes = new JSONObject();
            }
            JSONObject volume;
            if (volumes.has(targetUri)) {
                volume = volumes.getJSONObject(targetUri);
            } else {
                volume = new JSONObject();
            }
            JSONObject backupInfo;
            if (volume.has("BACKUP_INFO")) {
                backupInfo = volume.getJSONObject("BACKUP_INFO");
            } else {
                backupInfo = new JSONObject();
            }
            // Putting the stored folders in a HashSet drops duplicates, but the kept folders are
            // then written in hash iteration order, not in their stored order.
            Set<String> originBackupSrcFolders = new HashSet<String>();
            if (backupInfo.has("BACKUP_SRC_FOLDERS")) {
                JSONArray originBackSrcFolders = backupInfo.getJSONArray("BACKUP_SRC_FOLDERS");
                for (int i = 0; i < originBackSrcFolders.length(); i++) {
                    try {
                        // An element that getString rejects is skipped rather than failing the
                        // whole save.
                        originBackupSrcFolders.add(originBackSrcFolders.getString(i));
                    } catch (Exception ignored) {
                    }
                }
            }
            JSONArray newBackupSrcFolders = new JSONArray();
            Iterator iterator = originBackupSrcFolders.iterator();
            while (iterator.hasNext()) {
                String originBackupSrcFolder = (String) iterator.next();
                if (newSourceFolders.contains(originBackupSrcFolder)) {
                    newBackupSrcFolders.put(originBackupSrcFolder);
                }
            }
            // A set of the kept folders lets the next loop decide in constant time which selected
            // folders are new.
            Set<String> originBackupSrcFoldersSet = new HashSet<String>();
            for (int i = 0; i < newBackupSrcFolders.length(); i++) {
                originBackupSrcFoldersSet.add(newBackupSrcFolders.getString(i));
            }
            JSONArray selectedSrcFolders = new JSONArray();
            Iterator it = newSourceFolders.iterator();
            while (it.hasNext()) {
                String newSrcFolder = (String) it.next();
                if (!originBackupSrcFoldersSet.contains(newSrcFolder)) {
                    selectedSrcFolders.put(newSrcFolder);
                }
            }
            // MIME_TYPES is replaced outright by the new selection and is not merged with the
            // stored list.
            backupInfo.put("MIME_TYPES", mimeTypeArr);
            backupInfo.put("BACKUP_SRC_FOLDERS", newBackupSrcFolders);
            backupInfo.put("SELECTED_SRC_FOLDERS", selectedSrcFolders);
            volume.put("BACKUP_INFO", backupInfo);
            if (volume.has("RESTORE_INFO")) {
                JSONObject restoreInfo = volume.getJSONObject("RESTORE_INFO");
                volume.put("RESTORE_INFO", restoreInfo);
            }
            // Only this volume's entry is replaced; other volumes stored under the serial number
            // keep their data, while CURRENT_TARGET_VOLUME, METHOD and FREQUENCY are overwritten
            // with the given values without checks.
            volumes.put(targetUri, volume);
            prefForSerialNumber.put("VOLUMES", volumes);
            prefForSerialNumber.put("CURRENT_TARGET_VOLUME", currentTargetVolume);
            prefForSerialNumber.put("METHOD", backupMethod);
            prefForSerialNumber.put("FREQUENCY", backupFrequency);
            existingPrefs.put(serialNumber, prefForSerialNumber);
            // writePrefsFile reports nothing back, so true means only that no exception was thrown
            // in this method.
            writePrefsFile(existingPrefs);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns the first removable mounted volume whose UUID occurs anywhere in the URI, described
     * as USB storage, or null when none matches. fallbackTargetVolume relies on that null to skip
     * a stored volume.
     */
    private JSONObject buildUsbTarget(String targetVolumeUri) {
        StorageManager storageManager = (StorageManager) this.context
                .getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
        for (StorageVolume sv : storageVolumes) {
            if (sv.isRemovable() && targetVolumeUri.contains(sv.getUuid())) {
                try {
                    JSONObject targetVolume = new JSONObject();
                    targetVolume.put("TARGET_UUID", sv.getUuid());
                    targetVolume.put("TARGET_URI", targetVolumeUri);
                    targetVolume.put("TARGET_DESC", "USB Storage (" + sv.getUuid() + ")");
                    return targetVolume;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Unlike buildUsbTarget, this keeps scanning, so the last matching volume wins. With no match
     * it returns an empty object, which updateTargetVolume stores as the current target.
     */
    private JSONObject buildTargetVolume(String targetVolumeUri) {
        JSONObject targetVolume = new JSONObject();
        StorageManager storageManager = (StorageManager) this.context
                .getSystemService(Context.STORAGE_SERVICE);
        List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
        try {
            for (StorageVolume sv : storageVolumes) {
                if (sv.isRemovable() && targetVolumeUri.contains(sv.getUuid())) {
                    targetVolume.put("TARGET_UUID", sv.getUuid());
                    targetVolume.put("TARGET_DESC", "USB Storage (" + sv.getUuid() + ")");
                    targetVolume.put("TARGET_URI", targetVolumeUri);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return targetVolume;
    }

    /**
     * Replaces the whole file. When encrypt returns null nothing is written and the previous file
     * stays. FileWriter's default charset does not matter here because Base64 output is plain
     * ASCII.
     */
    public void writePrefsFile(JSONObject jsonObject) {
        String prefFilePath = this.context.getExternalFilesDirs(null)[0] + File.separator +
                "BackupPref";
        byte[] transJsonObjectStrBytes = CryptoUtil.encrypt(jsonObject.toString());
        if (transJsonObjectStrBytes != null) {
            // The file holds the result of encrypt followed by encode. readPrefsFile must undo
            // these in reverse order, decode then decrypt, so a change to one side needs the
            // matching change on the other.
            String encodeTransJsonObjectStr = new String(Base64.encode(transJsonObjectStrBytes, Base64.NO_WRAP), StandardCharsets.UTF_8);
            try (Writer writer = new FileWriter(prefFilePath)) {
                writer.write(encodeTransJsonObjectStr);
                writer.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the decrypted JSON text, or an empty string on any failure, including a missing
     * file. Callers then pass that string to new JSONObject, which throws, so each of them falls
     * into its own catch block.
     */
    public String readPrefsFile() {
        String prefFilePath = this.context.getExternalFilesDirs(null)[0] + File.separator +
                "BackupPref";
        StringBuilder encodedText = new StringBuilder();
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(prefFilePath), StandardCharsets.UTF_8));
            String line;
            // Lines are joined without separators; NO_WRAP output has no line breaks, so the
            // joined text is exactly what was written.
            while ((line = reader.readLine()) != null) {
                encodedText.append(line);
            }
            // Reverse the encoding applied in writePrefsFile
            String encodeTransJsonObjectStr = encodedText.toString();
            byte[] decryptedBytes = CryptoUtil.decrypt(Base64.decode(
                    encodeTransJsonObjectStr.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT));
            return new String(decryptedBytes, StandardCharsets.UTF_8);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return "";
    }

    /**
     * Returns true in every case, even when the entry is missing or the file cannot be read. The
     * file is rewritten only when the serial number has an entry.
     */
    public boolean updateLastBackupTime(String serialNumber) {
        try {
            String existingData = readPrefsFile();
            JSONObject existingPrefs = new JSONObject(existingData);
            if (existingPrefs.has(serialNumber)) {
                JSONObject existingPref = existingPrefs.getJSONObject(serialNumber);
                existingPref.put("LAST_BACKUP_TIME", System.currentTimeMillis());
                writePrefsFile(existingPrefs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Falls back to the EVERY_CONNECTION value when the file cannot be read, the serial number has
     * no entry, or FREQUENCY is missing or not an int.
     */
    public int getFrequency(String serialNumber) {
        try {
            String existingData = readPrefsFile();
            JSONObject existingPrefs = new JSONObject(existingData);
            if (existingPrefs.has(serialNumber)) {
                JSONObject existingPref = existingPrefs.getJSONObject(serialNumber);
                return existingPref.getInt("FREQUENCY");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return BackupFrequency.EVERY_CONNECTION.getValue();
    }

    /**
     * For every volume of the serial number, RESTORE_LIST is replaced by removeNestedPaths' sorted
     * list without nested or duplicate paths. The write comes after the loop, so a volume without
     * RESTORE_INFO or RESTORE_LIST throws and leaves the file unchanged.
     */
    public void sortRestoreLists(String serialNumber) {
        try {
            String existingData = readPrefsFile();
            JSONObject existingPrefs = new JSONObject(existingData);
            if (existingPrefs.has(serialNumber)) {
                JSONObject existingPref = existingPrefs.getJSONObject(serialNumber);
                JSONObject volumes = existingPref.getJSONObject("VOLUMES");
                Iterator<String> volumeKeys = volumes.keys();
                while (volumeKeys.hasNext()) {
                    String volumeUri = volumeKeys.next();
                    JSONObject volume = volumes.getJSONObject(volumeUri);
                    JSONObject restoreInfo = volume.getJSONObject("RESTORE_INFO");
                    JSONArray restoreListArray = restoreInfo.getJSONArray("RESTORE_LIST");
                    List<String> restoreList = new ArrayList<>();
                    for (int i = 0; i < restoreListArray.length(); i++) {
                        restoreList.add(restoreListArray.getString(i));
                    }
                    List<String> sortedRestoreList = removeNestedPaths(restoreList);
                    JSONArray sortedRestoreListArray = new JSONArray(sortedRestoreList);
                    restoreInfo.put("RESTORE_LIST", sortedRestoreListArray);
                }
            }
            // The file is rewritten even when serialNumber has no entry.
            writePrefsFile(existingPrefs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sorting first puts a parent before its children, because a prefix sorts before every longer
     * string that starts with it. For example, ["/a/b", "/a", "/ab", "/a"] sorts to ["/a", "/a",
     * "/a/b", "/ab"]. That keeps "/a", drops the second "/a" and "/a/b" as sub-paths, and keeps
     * "/ab", which gives ["/a", "/ab"].
     */
    private static List<String> removeNestedPaths(List<String> paths) {
        List<String> result = new ArrayList<>(paths);
        result.sort(String::compareTo);
        List<String> finalResult = new ArrayList<>();
        outerLoop:
        for (String path : result) {
            for (String existing : finalResult) {
                // A path equal to one already kept counts as a sub-path, so duplicates are dropped
                // here.
                if (isSubPath(path, existing)) {
                    continue outerLoop;
                }
            }
            finalResult.removeIf(existing -> isSubPath(existing, path));
            finalResult.add(path);
        }
        return finalResult;
    }

    /**
     * True when path equals parent, or when the rest of path after parent starts with "/". So
     * "/data/x" is under "/data" but "/database" is not, and a parent ending in "/" never matches
     * a longer path, because the rest has no leading slash.
     */
    private static boolean isSubPath(String path, String parent) {
        if (!path.startsWith(parent)) {
            return false;
        }
        String remaining = path.substring(parent.length());
        return remaining.isEmpty() || remaining.startsWith("/");
    }

    /**
     * Blocks the calling thread for 500 ms and then, while the system lists exactly one storage
     * volume, for up to 60 more one-second polls, which is about 60.5 seconds at most. It returns
     * true only when a removable volume's UUID occurs in targetUri. An interrupt or other
     * exception returns false.
     */
    private boolean waitForUsbVolume(String targetUri) {
        try {
            Thread.sleep(500);
            StorageManager sm = (StorageManager) this.context
                    .getSystemService(Context.STORAGE_SERVICE);
            List<StorageVolume> volumes = sm.getStorageVolumes();
            // Only one volume means the USB device is not mounted yet; poll for up to a minute
            if (volumes.size() == 1) {
                for (int i = 0; i < 60; i++) {
                    Thread.sleep(1000);
                    volumes = sm.getStorageVolumes();
                    if (volumes.size() != 1) {
                        break;
                    }
                }
            }
            // Volumes are checked even after the polling times out, so a target that is still
            // missing gives false rather than an exception.
            for (StorageVolume sv : volumes) {
                if (sv.isRemovable() && targetUri.contains(sv.getUuid())) {
                    return true;
                }
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * This points CURRENT_TARGET_VOLUME at the first other stored volume that buildUsbTarget can
     * match to a mounted removable volume. With no such volume the stored target stays, so later
     * loads still read it.
     * It returns the whole prefs, or null on any failure.
     */
    private JSONObject fallbackTargetVolume(JSONObject prefs, String serialNumber) {
        try {
            JSONObject uuidPrefs = prefs.getJSONObject(serialNumber);
            JSONObject currentVolume = uuidPrefs.getJSONObject("CURRENT_TARGET_VOLUME");
            JSONObject volumes = uuidPrefs.getJSONObject("VOLUMES");
            String currentUri = currentVolume.getString("TARGET_URI");
            JSONObject newVolume = currentVolume;
            Iterator<String> keys = volumes.keys();
            while (keys.hasNext()) {
                String uri = keys.next();
                // The current URI is skipped because loadPrefsForTarget calls this only after
                // waitForUsbVolume found that target missing.
                if (uri.equals(currentUri)) {
                    continue;
                }
                JSONObject usbTarget = buildUsbTarget(uri);
                if (usbTarget != null) {
                    newVolume = usbTarget;
                    break;
                }
            }
            // The file is rewritten even when no other volume matched and newVolume is still the
            // current one.
            uuidPrefs.put("CURRENT_TARGET_VOLUME", newVolume);
            writePrefsFile(prefs);
            return prefs;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Makes targetVolumeUri the current target when the stored CURRENT_TARGET_VOLUME is empty or
     * names another URI, using buildTargetVolume, so an unmounted URI is stored as an empty
     * object. It returns the parsed prefs, or an empty object when the file cannot be parsed, and
     * does no write when the serial number is absent.
     */
    private JSONObject updateTargetVolume(String serialNumber, String targetVolumeUri) {
        JSONObject newPrefs = new JSONObject();
        String existingData = readPrefsFile();
        try {
            newPrefs = new JSONObject(existingData);
            if (!newPrefs.has(serialNumber)) {
                return newPrefs;
            }
            JSONObject uuidPrefs = (JSONObject) newPrefs.get(serialNumber);
            JSONObject currentVolume = uuidPrefs.getJSONObject("CURRENT_TARGET_VOLUME");
            if (currentVolume.length() == 0 || !currentVolume.getString("TARGET_URI")
                    .equals(targetVolumeUri)) {
                JSONObject newTargetVolume = buildTargetVolume(targetVolumeUri);
                uuidPrefs.put("CURRENT_TARGET_VOLUME", newTargetVolume);
            }
            // The file is rewritten here even when the stored URI already matched and nothing
            // changed.
            writePrefsFile(newPrefs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newPrefs;
    }

    /**
     * Returns null when the file cannot be read or parsed, because result is created only after
     * parsing succeeds. If METHOD, FREQUENCY or LAST_BACKUP_TIME is missing, the object is
     * returned with IS_PREF_EXIST true and only the fields set before the failure.
     */
    public JSONObject getBackupStatus(String serialNumber) {
        JSONObject result = null;
        try {
            String prefFileContentStr = readPrefsFile();
            JSONObject prefsJsonObject = new JSONObject(prefFileContentStr);
            result = new JSONObject();
            if (prefsJsonObject.has(serialNumber)) {
                JSONObject prefsForSerialNumberJsonObject = prefsJsonObject.getJSONObject(serialNumber);
                result.put("IS_PREF_EXIST", true);
                result.put("METHOD", prefsForSerialNumberJsonObject.getInt("METHOD"));
                result.put("FREQUENCY", prefsForSerialNumberJsonObject.getInt("FREQUENCY"));
                result.put("RECENT_BKP_TIME", prefsForSerialNumberJsonObject.getLong("LAST_BACKUP_TIME"));
            } else {
                result.put("IS_PREF_EXIST", false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes from the volume's RESTORE_LIST every entry that filterChildPaths reports for any of
     * its BACKUP_SRC_FOLDERS. The remaining entries keep their order. Nothing is written when the
     * serial number or the volume has no entry.
     */
    public void removeRestoreEntries(String targetVolumeUri, String serialNumber) {
        try {
            List<String> pathsToRemove = new ArrayList<>();
            String prefFileContentStr = readPrefsFile();
            JSONObject prefsJsonObject = new JSONObject(prefFileContentStr);
            if (prefsJsonObject.has(serialNumber)) {
                JSONObject prefsForSerialNumberJsonObject = prefsJsonObject.getJSONObject(serialNumber);
                JSONObject volumeJsonObject = prefsForSerialNumberJsonObject.getJSONObject("VOLUMES");
                if (volumeJsonObject.has(targetVolumeUri)) {
                    JSONObject myVolumeJsonObject = volumeJsonObject.getJSONObject(targetVolumeUri);
                    JSONObject backupInfoJsonObject = myVolumeJsonObject.getJSONObject("BACKUP_INFO");
                    JSONObject restoreInfoJsonObject = myVolumeJsonObject.getJSONObject("RESTORE_INFO");
                    List<String> backupSrcFolderStrList = new ArrayList<>();
                    JSONArray backupSrcFolderJsonArray = backupInfoJsonObject.getJSONArray("BACKUP_SRC_FOLDERS");
                    for (int j = 0; j < backupSrcFolderJsonArray.length(); j++) {
                        backupSrcFolderStrList.add(backupSrcFolderJsonArray.getString(j));
                    }
                    List<String> restorePathStrList = new ArrayList<>();
                    JSONArray restorePathJsonArray = restoreInfoJsonObject.getJSONArray("RESTORE_LIST");
                    for (int j = 0; j < restorePathJsonArray.length(); j++) {
                        restorePathStrList.add(restorePathJsonArray.getString(j));
                    }
                    for (String backupSrcFolder : backupSrcFolderStrList) {
                        pathsToRemove.addAll(filterChildPaths(restorePathStrList, backupSrcFolder));
                    }
                    List<String> newRestoreListFull = new ArrayList<>();
                    for (int i = 0; i < restorePathJsonArray.length(); i++) {
                        String restorePathStr = restorePathJsonArray.getString(i);
                        // Matching is by exact string, so every copy of a removed path is dropped.
                        if (!pathsToRemove.contains(restorePathStr)) {
                            newRestoreListFull.add(restorePathStr);
                        }
                    }
                    restoreInfoJsonObject.put("RESTORE_LIST", new JSONArray(newRestoreListFull));
                    writePrefsFile(prefsJsonObject);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps, in input order, each path for which PathRelation.relation(parentStr, path) is PARENT.
     * Every element of the raw list must be a String, or the cast throws.
     */
    public List filterChildPaths(List pathStrList, String parentStr) {
        List<String> filteredPathStrList = new ArrayList<>();
        for (Object pathStrObject : pathStrList) {
            String pathStr = (String) pathStrObject;
            PathRelation.Relation relation = PathRelation.relation(parentStr, pathStr);
            switch (relation) {
                case PARENT:
                    filteredPathStrList.add(pathStr);
                    continue;
                default:
                    continue;
            }
        }
        return filteredPathStrList;
    }

    /**
     * Changes the given prefs object in place and then writes it. For every volume, entries in
     * BACKUP_SRC_FOLDERS and SELECTED_SRC_FOLDERS are dropped when the path rebuilt under external
     * storage does not exist. An entry shorter than 17 characters makes substring throw, so
     * nothing is written, but earlier volumes in the caller's object may already have been
     * changed.
     */
    public void removeMissingFolders(JSONObject prefsJsonObject, String serialNumber) {
        try {
            List<String> removeSrcPaths = new ArrayList<>();
            JSONObject prefsForSerialNumberJsonObject = prefsJsonObject.getJSONObject(serialNumber);
            JSONObject volumesJsonObject = prefsForSerialNumberJsonObject.getJSONObject("VOLUMES");
            Iterator<String> volumeUriIterator = volumesJsonObject.keys();
            while (volumeUriIterator.hasNext()) {
                String volumeUri = volumeUriIterator.next();
                JSONObject volumeJsonObject = volumesJsonObject.getJSONObject(volumeUri);
                JSONObject backupInfoJsonObject = volumeJsonObject.getJSONObject("BACKUP_INFO");
                JSONArray backupSrcFoldersJsonArray = backupInfoJsonObject.getJSONArray("BACKUP_SRC_FOLDERS");
                JSONArray selectedSrcFoldersJsonArray = backupInfoJsonObject.getJSONArray("SELECTED_SRC_FOLDERS");
                // Stored folders carry a 17-character prefix before the path relative to external storage
                for (int i = 0; i < backupSrcFoldersJsonArray.length(); i++) {
                    String srcFolder = backupSrcFoldersJsonArray.getString(i);
                    File externalDir = Environment.getExternalStorageDirectory();
                    // The path is rebuilt from the current external storage directory plus the
                    // stored text after the prefix, so only a live filesystem check decides which
                    // entries stay.
                    File srcFolderFile = new File(externalDir, srcFolder.substring(17));
                    String srcFolderFullPathStr = srcFolderFile.toString();
                    if (!new File(srcFolderFullPathStr).exists()) {
                        removeSrcPaths.add(backupSrcFoldersJsonArray.getString(i));
                    }
                }
                for (int i = 0; i < selectedSrcFoldersJsonArray.length(); i++) {
                    String selectedSrcFolder = selectedSrcFoldersJsonArray.getString(i);
                    File externalDir = Environment.getExternalStorageDirectory();
                    File selectedSrcFolderFile = new File(externalDir, selectedSrcFolder.substring(17));
                    String selectedSrcFolderFullPathStr = selectedSrcFolderFile.toString();
                    if (!new File(selectedSrcFolderFullPathStr).exists()) {
                        removeSrcPaths.add(selectedSrcFoldersJsonArray.getString(i));
                    }
                }
                List<String> oldBackupSrcFolders = new ArrayList<>();
                List<String> oldSelectedSrcFolders = new ArrayList<>();
                for (int i = 0; i < backupSrcFoldersJsonArray.length(); i++) {
                    oldBackupSrcFolders.add(backupSrcFoldersJsonArray.getString(i));
                }
                for (int i = 0; i < selectedSrcFoldersJsonArray.length(); i++) {
                    oldSelectedSrcFolders.add(selectedSrcFoldersJsonArray.getString(i));
                }
                // Entries are compared as whole strings against the collected missing paths, and
                // the order of the remaining entries is kept.
                List<String> newBackupSrcFolders = new ArrayList<>();
                for (String srcFolder : oldBackupSrcFolders) {
                    if (!removeSrcPaths.contains(srcFolder)) {
                        newBackupSrcFolders.add(srcFolder);
                    }
                }
                JSONArray newBackupJsonArray = new JSONArray(newBackupSrcFolders);
                backupInfoJsonObject.put("BACKUP_SRC_FOLDERS", newBackupJsonArray);
                // The same list is cleared and reused to build the filtered SELECTED_SRC_FOLDERS.
                newBackupSrcFolders.clear();
                for (String removeSelectedPath : oldSelectedSrcFolders) {
                    if (!removeSrcPaths.contains(removeSelectedPath)) {
                        newBackupSrcFolders.add(removeSelectedPath);
                    }
                }
                JSONArray newSelectedSrcFoldersJsonArray = new JSONArray(newBackupSrcFolders);
                backupInfoJsonObject.put("SELECTED_SRC_FOLDERS", newSelectedSrcFoldersJsonArray);
            }
            writePrefsFile(prefsJsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks only that the file exists, not that it can be decoded or holds an entry for any
     * serial number.
     */
    public boolean hasPrefFile() {
        String sbackPrefFilePathStr = this.context.getExternalFilesDirs(null)[0] + File.separator +
                "BackupPref";
        File backPrefFile = new File(sbackPrefFilePathStr);
        return (backPrefFile.exists()) ? true : false;
    }

    /**
     * Returns null when the file is missing or on any exception. A non-empty targetUri goes
     * straight to updateTargetVolume without waiting for a volume. Otherwise it waits for the
     * stored current target: if that target is present, missing folders are pruned and the same
     * object is returned after removeMissingFolders has changed it; if not, fallbackTargetVolume
     * picks another mounted volume.
     */
    public JSONObject loadPrefsForTarget(String serialNumber, String targetUri) {
        String backupPrefFilePathStr = this.context.getExternalFilesDirs(null)[0] + File.separator
                + "BackupPref";
        File backupPrefFile = new File(backupPrefFilePathStr);
        try {
            if (backupPrefFile.exists()) {
                if (!targetUri.isEmpty()) {
                    return updateTargetVolume(serialNumber, targetUri);
                }
                String str = readPrefsFile();
                JSONObject prefsJsonObject = new JSONObject(str);
                // This throws when serialNumber has no entry, and the method then returns null.
                JSONObject prefs = prefsJsonObject.getJSONObject(serialNumber);
                JSONObject currentTargetVolume = prefs.getJSONObject("CURRENT_TARGET_VOLUME");
                String currentTargetVolumeUri = currentTargetVolume.getString("TARGET_URI");
                boolean targetPresent = waitForUsbVolume(currentTargetVolumeUri);
                if (targetPresent) {
                    if (prefsJsonObject.has(serialNumber)) {
                        removeMissingFolders(prefsJsonObject, serialNumber);
                    }
                    return prefsJsonObject;
                } else {
                    return fallbackTargetVolume(prefsJsonObject, serialNumber);
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Returns an empty list when the file, the serial number or the volume is missing. optString
     * turns a missing or null element into an empty string, so the list length always matches the
     * stored array.
     */
    public List getBackupSourceFolders(String targetUri, String serialNumber) {
        List backupSrcFolderStrList = new ArrayList();
        String str = readPrefsFile();
        try {
            JSONObject prefsJsonObject = new JSONObject(str);
            if (prefsJsonObject.has(serialNumber)) {
                JSONObject prefsForSerialNumberJsonObject = (JSONObject) prefsJsonObject.get(serialNumber);
                JSONObject volumes = prefsForSerialNumberJsonObject.getJSONObject("VOLUMES");
                if (volumes.has(targetUri)) {
                    JSONObject volume = volumes.getJSONObject(targetUri);
                    JSONArray backupFolderJsonArray = volume.getJSONObject("BACKUP_INFO").
                            getJSONArray("BACKUP_SRC_FOLDERS");
                    for (int i = 0; i < backupFolderJsonArray.length(); i++) {
                        backupSrcFolderStrList.add(backupFolderJsonArray.optString(i, ""));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return backupSrcFolderStrList;
    }

    /**
     * Keeps the current target and that volume's RESTORE_LIST, drops every other volume, empties
     * the folder and MIME_TYPES lists, sets METHOD to NONE, FREQUENCY to 2 and LAST_BACKUP_TIME to
     * now. It returns true when the file or the entry is missing. Any JSON failure, such as a
     * current target URI absent from VOLUMES, is rethrown as a RuntimeException.
     */
    public boolean resetForTarget(String serialNumber) {
        String path = this.context.getExternalFilesDirs(null)[0] + File.separator
                + "BackupPref";
        File backupPrefFile = new File(path);
        try {
            if (backupPrefFile.exists()) {
                String str = readPrefsFile();
                JSONObject existingPrefs = new JSONObject(str);
                if (existingPrefs.has(serialNumber)) {
                    JSONObject uuidPref = existingPrefs.getJSONObject(serialNumber);
                    JSONObject volumes = uuidPref.getJSONObject("VOLUMES");
                    JSONObject currentVol = uuidPref.getJSONObject("CURRENT_TARGET_VOLUME");
                    String targetUri = currentVol.getString("TARGET_URI");
                    JSONObject volume = volumes.getJSONObject(targetUri);
                    JSONArray restoreList = volume.getJSONObject("RESTORE_INFO")
                            .getJSONArray("RESTORE_LIST");
                    JSONObject freshPref = new JSONObject();
                    freshPref.put("CURRENT_TARGET_VOLUME", uuidPref.get("CURRENT_TARGET_VOLUME"));
                    freshPref.put("FREQUENCY", 2);
                    freshPref.put("METHOD", BackupMethod.NONE.getValue());
                    freshPref.put("LAST_BACKUP_TIME", System.currentTimeMillis());
                    JSONObject freshVolumes = new JSONObject();
                    JSONObject freshVolume = new JSONObject();
                    JSONObject backupInfo = new JSONObject();
                    JSONArray mime = new JSONArray();
                    mime.put(FileCategory.ALL.ordinal());
                    backupInfo.put("MIME_TYPES", new JSONArray());
                    backupInfo.put("BACKUP_SRC_FOLDERS", new JSONArray());
                    backupInfo.put("SELECTED_SRC_FOLDERS", new JSONArray());
                    freshVolume.put("BACKUP_INFO", backupInfo);
                    JSONObject restorePart = new JSONObject();
                    restorePart.put("RESTORE_LIST", restoreList);
                    freshVolume.put("RESTORE_INFO", restorePart);
                    freshVolumes.put(targetUri, freshVolume);
                    freshPref.put("VOLUMES", freshVolumes);
                    existingPrefs.put(serialNumber, freshPref);
                    writePrefsFile(existingPrefs);
                }
            }
            return true;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes this instance's target, method, frequency and MIME types for the serial number,
     * making its target the current one and replacing the volume's BACKUP_SRC_FOLDERS with
     * selectedSrcFolders and clearing its SELECTED_SRC_FOLDERS. A new volume gets the same folders
     * as its RESTORE_LIST; an existing volume's list is merged, as shown below.
     */
    public void saveBackupSources(String serialNumber, String[] selectedSrcFolders) {
        // This ensures the file exists. An existing file without this serialNumber is handled by the
        // check below.
        initPrefs(serialNumber);
        // If the file cannot be read, the empty string makes new JSONObject throw, so nothing is
        // written.
        String existingData = readPrefsFile();
        try {
            JSONObject existingPrefs = new JSONObject(existingData);
            if (!existingPrefs.has(serialNumber)) {
                existingPrefs.put(serialNumber, createDefaultPrefs());
            }
            JSONObject prefForSerialNumber = (JSONObject) existingPrefs.get(serialNumber);
            if (!prefForSerialNumber.has("CURRENT_TARGET_VOLUME")) {
                JSONObject targetVolume = new JSONObject();
                targetVolume.put("TARGET_UUID", targetUuid);
                targetVolume.put("TARGET_URI", targetUri);
                targetVolume.put("TARGET_DESC", targetDesc);
                prefForSerialNumber.put("CURRENT_TARGET_VOLUME", targetVolume);
            } else {
                JSONObject existingCurrentTargetVolume = prefForSerialNumber.getJSONObject("CURRENT_TARGET_VOLUME");
                // The existing target is kept unless its URI differs, so a stored UUID and
                // description for the same URI are not overwritten.
                if (!existingCurrentTargetVolume.getString("TARGET_URI").equals(targetUri)) {
                    JSONObject newTargetVolume = new JSONObject();
                    newTargetVolume.put("TARGET_UUID", targetUuid);
                    newTargetVolume.put("TARGET_URI", targetUri);
                    newTargetVolume.put("TARGET_DESC", targetDesc);
                    prefForSerialNumber.put("CURRENT_TARGET_VOLUME", newTargetVolume);
                }
            }
            prefForSerialNumber.put("LAST_BACKUP_TIME", System.currentTimeMillis());
            prefForSerialNumber.put("METHOD", backupMethod.getValue());
            prefForSerialNumber.put("FREQUENCY", backupFrequency.getValue());
            // An entry without VOLUMES throws here, so nothing is written for it.
            JSONObject volumes = prefForSerialNumber.getJSONObject("VOLUMES");
            if (!volumes.has(targetUri)) {
                JSONArray backupSrcFolders = new JSONArray();
                for (String selectedSrcFolder : selectedSrcFolders) {
                    backupSrcFolders.put(selectedSrcFolder);
                }
                JSONArray restoreList = new JSONArray();
                for (String selectedSrcFolder : selectedSrcFolders) {
                    restoreList.put(selectedSrcFolder);
                }
                JSONArray mimeTypes = new JSONArray();
                for (Object mimeType : selectedMimeTypes) {
                    mimeTypes.put(((FileCategory) mimeType).ordinal());
                }
                JSONObject backupInfo = new JSONObject();
                backupInfo.put("MIME_TYPES", mimeTypes);
                backupInfo.put("BACKUP_SRC_FOLDERS", backupSrcFolders);
                backupInfo.put("SELECTED_SRC_FOLDERS", new JSONArray());
                JSONObject restoreInfo = new JSONObject();
                restoreInfo.put("RESTORE_LIST", restoreList);
                JSONObject volume = new JSONObject();
                volume.put("BACKUP_INFO", backupInfo);
                volume.put("RESTORE_INFO", restoreInfo);
                volumes.put(targetUri, volume);
            } else {
                JSONObject volume = volumes.getJSONObject(targetUri);
                JSONObject backupInfo = volume.getJSONObject("BACKUP_INFO");
                JSONArray backupSrcFolders = new JSONArray();
                for (String selectedSrcFolder : selectedSrcFolders) {
                    backupSrcFolders.put(selectedSrcFolder);
                }
                backupInfo.put("BACKUP_SRC_FOLDERS", backupSrcFolders);
                backupInfo.put("SELECTED_SRC_FOLDERS", new JSONArray());
                JSONArray mimeTypes = new JSONArray();
                for (Object mimeType : selectedMimeTypes) {
                    mimeTypes.put(((FileCategory) mimeType).ordinal());
                }
                backupInfo.put("MIME_TYPES", mimeTypes);
                List<String> existingRestoreList = new ArrayList<>();
                JSONObject restoreInfo = volume.getJSONObject("RESTORE_INFO");
                JSONArray restoreListJsonArray = restoreInfo.getJSONArray("RESTORE_LIST");
                // An empty RESTORE_LIST is simply filled with the selection, and duplicates in the
                // selection are kept.
                if (restoreListJsonArray.length() == 0) {
                    for (String selectedSrcFolder : selectedSrcFolders) {
                        restoreListJsonArray.put(selectedSrcFolder);
                    }
                    restoreInfo.put("RESTORE_LIST", restoreListJsonArray);
                } else {
                    for (int i = 0; i < restoreListJsonArray.length(); i++) {
                        existingRestoreList.add(restoreListJsonArray.getString(i));
                    }
                    // Despite its name, this list collects the restore entries for which
                    // PathRelation reports PARENT against any selected folder; those entries are
                    // left out of the merged list.
                    List<String> newBackupSrcFolders = new ArrayList<>();
                    for (int i = 0; i < backupSrcFolders.length(); i++) {
                        List<String> result = filterChildPaths(existingRestoreList,
                                backupSrcFolders.getString(i));
                        newBackupSrcFolders.addAll(result);
                    }
                    // The merged list keeps the other restore entries in order without duplicates
                    // and then appends each selected folder not already present. For example, [X,
                    // Y, X] with selection [S], where only Y relates to S as PARENT, becomes [X,
                    // S].
                    List<String> newRestoreList = new ArrayList<>();
                    for (int i = 0; i < restoreListJsonArray.length(); i++) {
                        String tobeRemoveRestoreListStr = restoreListJsonArray.getString(i);
                        if (!newBackupSrcFolders.contains(tobeRemoveRestoreListStr)) {
                            if (!newRestoreList.contains(tobeRemoveRestoreListStr)) {
                                newRestoreList.add(tobeRemoveRestoreListStr);
                            }
                        }
                    }
                    for (int i = 0; i < backupSrcFolders.length(); i++) {
                        if (!newRestoreList.contains(backupSrcFolders.getString(i))) {
                            newRestoreList.add(backupSrcFolders.getString(i));
                        }
                    }
                    JSONArray newRestoreListJsonArray = new JSONArray(newRestoreList);
                    restoreInfo.put("RESTORE_LIST", newRestoreListJsonArray);
                }
            }
            writePrefsFile(existingPrefs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
