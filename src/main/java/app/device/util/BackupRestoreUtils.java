/*
 * Helpers for backing up phone folders to an external volume and restoring from it. Path lists
 * come from BackupComparer results, meaning files to copy and empty directories. They are filtered
 * by each target's FileCategory set through FileTypeMapper, and FileCategory.ALL lets every file
 * through. Other methods read /proc/mounts to find or check removable volumes, query free space on
 * a target, and scan the backup folder on a volume to report per-folder restore status, which
 * toJsonArray turns into JSON. The only state is the Context, used for preferences, the content
 * resolver and the Android ID.
 */
package app.device.util;

import app.backup.BackupComparer;
import app.storage.BackupPrefStore;
import app.storage.FileTypeMapper;

import app.core.FileCategory;
import app.core.RestoreVolumeStatus;
import model.AutoBackupFolder;
import model.BackupFolderInfo;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.ReadableArray;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupRestoreUtils {
  private final Context context;

  public BackupRestoreUtils(Context context) {
    this.context = context;
  }

  /**
   * Each target string has its first 17 characters dropped, and the rest is resolved under
   * external storage. A changed file is kept when its path starts with that folder and its
   * category is selected. Results follow target order, then comparer order, and a file under two
   * overlapping targets is added once per target. A target shorter than 17 characters makes
   * substring throw.
   */
  private List<String> collectMatchingPaths(
      List<String> pssdTargets, List<BackupComparer.ChangedFile> diffs, Set<FileCategory> categories) {

    List<String> result = new ArrayList<>();

    for (String target : pssdTargets) {
      File externalStorage = Environment.getExternalStorageDirectory();
      String onlyTarget = String.valueOf(new File(externalStorage, target.substring(17)));

      for (BackupComparer.ChangedFile diff : diffs) {
        String filePath = diff.filePath;

        if (filePath.startsWith(onlyTarget)) {
          FileCategory category = FileTypeMapper.getInstance().getFileCategory(filePath);

          if (categories.contains(FileCategory.ALL) || categories.contains(category)) {
            result.add(diff.filePath);
          }
        }
      }
    }

    return result;
  }

  /**
   * Keeps the order of allCopyPaths and drops any path exactly equal to an entry of listPaths.
   * Duplicates within allCopyPaths survive unless they are excluded.
   */
  private List<String> excludeListedPaths(List<String> allCopyPaths, List<String> listPaths) {

    Set<String> excludeSet = new HashSet<>(listPaths);
    List<String> filtered = new ArrayList<>();

    for (String path : allCopyPaths) {
      if (!excludeSet.contains(path)) {
        filtered.add(path);
      }
    }

    return filtered;
  }

  /**
   * Keyed by each target's URI tree, so if two targets share a tree the later one's list replaces
   * the earlier. Each target's comparer must be non-null.
   */
  public Map<String, List<String>> buildEmptyDirMap(List<AutoBackupFolder> selectedTargets) {
    Map<String, List<String>> emptyDirMap = new HashMap<>();
    for (AutoBackupFolder target : selectedTargets) {
      List<String> emptyDir = new ArrayList<>();
      String uriTree = target.getUriTree();
      for (BackupComparer.EmptyDirEntry changedFile : target.getComparer().getEmptyDirs()) {
        emptyDir.add(changedFile.path);
      }
      emptyDirMap.put(uriTree, emptyDir);
    }
    return emptyDirMap;
  }

  /**
   * Same keying as buildEmptyDirMap. Only files whose category is selected for that target, or
   * all files when ALL is selected, go into its copy list.
   */
  public Map<String, List<String>> buildCopyPathMap(List<AutoBackupFolder> selectedTargets) {

    Map<String, List<String>> volumeMap = new HashMap<>();
    for (AutoBackupFolder target : selectedTargets) {
      List<String> copyPath = new ArrayList<>();
      String uriTree = target.getUriTree();
      Set<FileCategory> fileTypes = target.getFileTypes();
      for (BackupComparer.ChangedFile changedFile : target.getComparer().getToCopy()) {
        FileCategory category =
            FileTypeMapper.getInstance().getFileCategory(changedFile.filePath);
        // Files whose category is not selected are skipped, so the copy list keeps the comparer's
        // order minus those files.
        if (fileTypes.contains(FileCategory.ALL) || fileTypes.contains(category)) {
          copyPath.add(changedFile.filePath);
        }
      }
      volumeMap.put(uriTree, copyPath);
    }
    return volumeMap;
  }

  /**
   * A null comparer or an empty copy list gives an empty list. Otherwise the matching is delegated
   * to collectMatchingPaths.
   */
  public List<String> getMatchingPaths(
      BackupComparer comparer, String[] pssdTargets, Set<FileCategory> categories) {

    List<String> matchedPaths = new ArrayList<>();
    if (comparer == null || comparer.getToCopy().isEmpty()) {
      return matchedPaths;
    }

    List<BackupComparer.ChangedFile> changedFiles = comparer.getToCopy();
    List<String> pssdTargetList = Arrays.asList(pssdTargets);

    matchedPaths = collectMatchingPaths(pssdTargetList, changedFiles, categories);
    return matchedPaths;
  }

  /**
   * Returns the targets not already recorded as backup source folders for this URI tree and root.
   * Example: targets [A, B, C] with stored [B] give [A, C].
   */
  public List<String> filterNewPaths(String uriTree, String rootUri, String[] pssdTargets) {

    List<String> listPaths = new ArrayList<>();
    BackupPrefStore backupPrefStore = new BackupPrefStore(context);

    if (backupPrefStore.hasPrefFile()) {
      listPaths = backupPrefStore.getBackupSourceFolders(uriTree, rootUri);
    }

    List<String> pssdTargetList = Arrays.asList(pssdTargets);
    List<String> filterPaths = excludeListedPaths(pssdTargetList, listPaths);

    // Without a preference file, listPaths stayed empty, and the result is replaced by a fresh
    // modifiable copy of the whole array.
    if (!backupPrefStore.hasPrefFile()) {
      filterPaths = new ArrayList<>(Arrays.asList(pssdTargets));
    }

    return filterPaths;
  }

  /**
   * A LinkedHashSet keeps first-seen order and drops repeats, so existing [a, b] and filtered [b,
   * c] give [a, b, c]. newTargets is filled only after both reads finish. If any getString throws,
   * the error is printed and an empty array is returned.
   */
  public JSONArray mergeJsonArrays(JSONArray existingArray, JSONArray filteredArray) {

    JSONArray newTargets = new JSONArray();

    try {
      Set<String> mergedSet = new LinkedHashSet<>();

      for (int i = 0; i < existingArray.length(); i++) {
        mergedSet.add(existingArray.getString(i));
      }

      for (int j = 0; j < filteredArray.length(); j++) {
        mergedSet.add(filteredArray.getString(j));
      }

      for (String value : mergedSet) {
        newTargets.put(value);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return newTargets;
  }

  /**
   * Exact, case-sensitive comparison of each element in turn. An empty array gives false.
   */
  public boolean containsString(ReadableArray array, String value) {

    for (int i = 0; i < array.size(); i++) {
      if (array.getString(i).equals(value)) {
        return true;
      }
    }
    return false;
  }

  public String getBackupFolderPath() {

    // The model as it is, the name FileBackupTask writes under. Example: "Phone 7" gives
    // "Backup_Phone 7_<android id>".
    String deviceModel = android.os.Build.MODEL;

    // ANDROID_ID is per device, so each phone gets its own folder under the common root.
    String androidId = Settings.Secure.getString(
        this.context.getContentResolver(),
        Settings.Secure.ANDROID_ID
    );

    String backupFolderName = "Backup_" + deviceModel + "_" + androidId;

    // The result is relative. scanBackupTargets resolves it under the volume path.
    return "Contoso_Toolkit_Backup" + File.separator + backupFolderName;
  }

  public List<String> getEmptyDirPaths(BackupComparer comparer) {

    List<String> emptyDirList = new ArrayList<>();

    if (comparer == null || comparer.getEmptyDirs().isEmpty()) {
      return emptyDirList;
    }

    List<BackupComparer.EmptyDirEntry> emptyDirs = comparer.getEmptyDirs();
    for (BackupComparer.EmptyDirEntry emptyDir : emptyDirs) {
      emptyDirList.add(emptyDir.path);
    }
    return emptyDirList;
  }

  /**
   * Collects the mount directory name from each /proc/mounts line containing both
   * /dev/block/vold/public:179 and media_rw. A read error is printed, and whatever was collected
   * so far is returned.
   */
  public List<String> findMountedVolumes() {
    List<String> volumes = new ArrayList<>();
    try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
      String line;
      while ((line = reader.readLine()) != null) {
        if (line.contains("/dev/block/vold/public:179") && line.contains("media_rw")) {
          // Captures up to the next whitespace. A line with "/mnt/media_rw/ABCD-1234 vfat" adds
          // "ABCD-1234".
          Matcher matcher = Pattern.compile("/mnt/media_rw/([^\\s]+)").matcher(line);
          if (matcher.find()) {
            volumes.add(matcher.group(1));
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return volumes;
  }

  /**
   * Reads result[mountedUUID].CURRENT_TARGET_VOLUME.TARGET_URI as a file path and reports its
   * sizes in bytes. A missing key, a wrong type or an interrupted sleep is printed and yields an
   * empty object, as does a path that does not exist.
   */
  public JSONObject getVolumeSpaceInfo(String mountedUUID, JSONObject result) {

    JSONObject jsonObject = new JSONObject();
    try {
      // Blocks the calling thread for one second before every lookup.
      Thread.sleep(1 * 1000);
      JSONObject jsonMount = (JSONObject) result.get(mountedUUID);
      JSONObject targetVolume = jsonMount.getJSONObject("CURRENT_TARGET_VOLUME");
      String externalDrivePath = targetVolume.getString("TARGET_URI");
      File externalDrive = new File(externalDrivePath);

      if (externalDrive.exists()) {
        jsonObject.put("TOTAL_SPACE", externalDrive.getTotalSpace());
        jsonObject.put("FREE_SPACE", externalDrive.getFreeSpace());
        jsonObject.put("USABLE_SPACE", externalDrive.getUsableSpace());
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return jsonObject;
  }

  /**
   * True once a /proc/mounts line has a vold public:8 device, one of the sdfat, vfat or exfat
   * types, the UUID as a substring, and an /mnt/media_rw/ path. Read errors are swallowed and
   * leave the result false.
   */
  public boolean isVolumeMounted(String volumeUUID) {

    boolean isMounted = false;
    try (BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"))) {
      String line;
      while ((line = reader.readLine()) != null) {

        if (line.contains("/dev/block/vold/public:8") &&
            (line.contains("sdfat") || line.contains("vfat") || line.contains("exfat")) &&
            line.contains(volumeUUID)) {

          Matcher matcher = Pattern.compile("/mnt/media_rw/([^\\s]+)").matcher(line);
          if (matcher.find()) {
            isMounted = true;
            break;
          }
        }
      }
    } catch (Exception e) {
    }
    return isMounted;
  }

  /**
   * The backup folder must exist as a directory under the volume, or the method logs and returns
   * an empty list. Otherwise it returns one entry per target, in order.
   */
  public List<BackupFolderInfo> scanBackupTargets(String volumePath,
      List<String> pssdTargets) {

    List<BackupFolderInfo> folderInfoList = new ArrayList<>();

    try {
      String backupFolder = getBackupFolderPath();

      File targetVolume = new File(volumePath);
      boolean accessible = targetVolume.exists();

      File backupFolderFile = new File(targetVolume, backupFolder);
      if (!backupFolderFile.exists() || !backupFolderFile.isDirectory()) {
        Log.w("BackupRestoreUtils", "BackupDir inaccessible: "
            + backupFolderFile.getAbsolutePath()
            + ", exists: " + backupFolderFile.exists()
            + ", canRead: " + backupFolderFile.canRead());
        return folderInfoList;
      }

      for (String pssdTarget : pssdTargets) {
        BackupFolderInfo folderInfo = new BackupFolderInfo(pssdTarget);
        String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // Re-roots the target under the backup folder. For example, <external storage>/DCIM/Camera
        // becomes <backup folder>/DCIM/Camera.
        String cleanPssdTarget = pssdTarget.replace(externalPath, "");
        File targetFolder = new File(backupFolderFile, cleanPssdTarget);
        if (!accessible) {
          folderInfo.setRestoreVolumeStatus(RestoreVolumeStatus.TARGET_NOT_EXISTS.ordinal());
          folderInfo.setPssdFolderPath(pssdTarget);
        } else {
          if (!targetFolder.exists()) {
            // Statuses are stored as enum ordinals, so reordering RestoreVolumeStatus changes the
            // numbers that toJsonArray emits.
            folderInfo.setRestoreVolumeStatus(RestoreVolumeStatus.TARGET_INACCESSIBLE.ordinal());
            folderInfo.setPssdFolderPath(pssdTarget);
          } else {
            // Rebuilt from the backup copy's path so the folder path points into the volume, while
            // setPssdFolderPath keeps the phone-side target.
            folderInfo = new BackupFolderInfo(targetFolder.getAbsolutePath());
            folderInfo.setPssdFolderPath(pssdTarget);
            folderInfo.setRestoreVolumeStatus(RestoreVolumeStatus.AVAILABLE.ordinal());
            folderInfo.setVolumeUuid(volumePath);
            folderInfo.setLastModified(targetFolder.lastModified());
          }
        }
        folderInfoList.add(folderInfo);
      }

    } catch (Exception e) {
      // An exception mid-loop returns only the entries added before it.
      Log.e("BackupRestoreUtils", "Error scanning volume " + volumePath + ": " + e.getMessage());
    }

    return folderInfoList;
  }

  /**
   * An entry that fails to serialize is printed and skipped, so the array can be shorter than the
   * list.
   */
  public JSONArray toJsonArray(List<BackupFolderInfo> folderInfoList) {
    JSONArray array = new JSONArray();
    for (BackupFolderInfo folderInfo : folderInfoList) {
      try {
        JSONObject obj = new JSONObject();
        obj.put("FOLDER_PATH", folderInfo.getFolderPath());
        obj.put("PSSD_FOLDER_PATH", folderInfo.getOriginalPath());
        obj.put("TOTAL_SIZE", folderInfo.getTotalSize());
        obj.put("TOTAL_COUNT", folderInfo.getTotalCount());
        obj.put("RESTORE_VOLUME_STATUS", folderInfo.getRestoreVolumeStatus());
        obj.put("VOLUME_UUID", folderInfo.getVolumeUuid());
        array.put(obj);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return array;
  }
}
