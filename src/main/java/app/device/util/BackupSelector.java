package app.device.util;

import app.core.FileCategory;

import android.os.Environment;

import com.facebook.react.bridge.ReadableArray;

import model.AutoBackupFolder;
import model.FolderSizeInfo;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The file types chosen for a backup (FileCategory ordinals from JS or the preferences) and the
 * count and size of what a backup with them copies, taken from the scanned folder sizes.
 */
public class BackupSelector {
    private static final BackupSelector instance = new BackupSelector();

    public static BackupSelector getInstance() {
        return instance;
    }

    public Set<FileCategory> toMimeSetFromArray(ReadableArray array) {
        Set<FileCategory> set = new HashSet<>();
        for (int i = 0; i < array.size(); i++) {
            set.add(FileCategory.values()[array.getInt(i)]);
        }
        return set;
    }

    public Set<FileCategory> toMimeSetFromJson(JSONArray array) throws JSONException {
        Set<FileCategory> set = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            set.add(FileCategory.values()[array.getInt(i)]);
        }
        return set;
    }

    private long sum(FolderSizeInfo info, Set<FileCategory> types, boolean size) {
        if (info == null) {
            return 0;
        }
        if (types.contains(FileCategory.ALL)) {
            return size ? info.getSize(FileCategory.ALL) : info.getCount(FileCategory.ALL);
        }
        long total = 0;
        for (FileCategory type : types) {
            total += size ? info.getSize(type) : info.getCount(type);
        }
        return total;
    }

    /**
     * selected holds stored folder paths ("Internal storage/DCIM"); the map is keyed by the phone
     * folder they name.
     */
    private long sumSelected(Map<String, FolderSizeInfo> sizes, String[] selected, Set<FileCategory> types, boolean size) {
        long total = 0;
        for (String folder : selected) {
            if (folder != null) {
                String path = new File(Environment.getExternalStorageDirectory(), folder.substring(17)).toString();
                total += sum(sizes.get(path), types, size);
            }
        }
        return total;
    }

    public int countSelected(Map<String, FolderSizeInfo> sizes, String[] selected, Set<FileCategory> types) {
        return (int) sumSelected(sizes, selected, types, false);
    }

    public long sizeSelected(Map<String, FolderSizeInfo> sizes, String[] selected, Set<FileCategory> types) {
        return sumSelected(sizes, selected, types, true);
    }

    private long sumFolders(List<AutoBackupFolder> folders, boolean size) {
        long total = 0;
        for (AutoBackupFolder folder : folders) {
            for (FolderSizeInfo info : folder.getFolderSizes()) {
                total += sum(info, folder.getFileTypes(), size);
            }
        }
        return total;
    }

    public int countFiles(List<AutoBackupFolder> folders) {
        return (int) sumFolders(folders, false);
    }

    public long totalSize(List<AutoBackupFolder> folders) {
        return sumFolders(folders, true);
    }
}
