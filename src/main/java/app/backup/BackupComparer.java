/*
 * Compares directory trees built by DirScanner and sorts their files into added, modified and
 * unchanged lists, plus a list of empty directories. compareDirs drives the walk through
 * compareFiles, collectAdded and collectEmptyDirs, and each walk appends to the same shared lists,
 * which only clearResults empties. compareBackups runs source-against-backup walks and then uses
 * stored file stats from BackupWriter to fill toCopy. selectRestorable runs
 * backup-against-original walks for each scanned backup and folds the surviving results into maps
 * keyed by original path. updateCounts then totals those map entries into each BackupFolderInfo.
 */
package app.backup;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import app.backup.db.BackupWriter;
import model.BackupFolderInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackupComparer {
    /**
     * These five lists hold results of the current walks; clearResults empties them, and getters
     * hand out these same list objects, so callers see later changes.
     */
    private final List<ChangedFile> added;
    private final List<ChangedFile> modified;
    private final List<ChangedFile> unchanged;
    private final List<ChangedFile> toCopy;
    private final List<EmptyDirEntry> emptyDirs;
    /**
     * The three per-path maps are keyed by a backup's original path and are never cleared here, so
     * they keep growing across selectRestorable calls.
     */
    private final Map<String, List<ChangedFile>> filesByPath;
    private final Map<String, List<ChangedFile>> modifiedByPath;
    private final Map<String, List<EmptyDirEntry>> keptByPath;
    private final Context context;
    private boolean firstRun = true;

    public BackupComparer(Context context) {
        this.added = new ArrayList();
        this.modified = new ArrayList();
        this.unchanged = new ArrayList();
        this.toCopy = new ArrayList();
        this.emptyDirs = new ArrayList();
        this.filesByPath = new HashMap();
        this.modifiedByPath = new HashMap();
        this.keptByPath = new HashMap();
        this.context = context;
    }

    /**
     * Reached when a subdirectory exists only on the driving side, so every file under it counts
     * as added, recursively.
     */
    private void collectAdded(DirScanner current, String relPath, String modPath) {
        Iterator iterator = current.getTree().getFiles().entrySet().iterator();

        String filePath;
        Entry entry;
        while(iterator.hasNext()) {
            entry = (Entry)iterator.next();
            filePath = (String)entry.getKey();
            DirSnapshot.FileStat info = (DirSnapshot.FileStat)entry.getValue();
            // With an empty relPath, the separator is inserted, so modPath "/sdcard/A" and file
            // "x.txt" give "/sdcard/A/x.txt"; deeper calls pass a modPath that already ends in the
            // separator, such as "/sdcard/A/sub/", giving "/sdcard/A/sub/x.txt".
            String finalPath = relPath.isEmpty() ? modPath + File.separator + filePath : modPath + filePath;
            this.added.add(new ChangedFile(modPath, finalPath, info));
        }

        iterator = current.getSubdirs().entrySet().iterator();

        while(iterator.hasNext()) {
            entry = (Entry)iterator.next();
            filePath = (String)entry.getKey();
            DirScanner.SubdirNode node = (DirScanner.SubdirNode)entry.getValue();
            DirScanner subCurrent = node.dir;
            // The recursive call gets a non-empty relPath and a modPath ending in the separator,
            // so its files take the second branch above.
            this.collectAdded(subCurrent, relPath + node + File.separator, modPath + filePath + File.separator);
        }

    }

    /**
     * Records modPath for every directory in this subtree that holds neither files nor
     * subdirectories, checking the given directory first and then each child.
     */
    private void collectEmptyDirs(DirScanner current, String relPath, String modPath) {
        DirSnapshot tree = current.getTree();
        Map<String, DirScanner.SubdirNode> subdirs = current.getSubdirs();
        if (tree.getFiles().isEmpty() && subdirs.isEmpty()) {
            this.emptyDirs.add(new EmptyDirEntry(modPath));
        }

        Iterator iterator = subdirs.entrySet().iterator();

        while(iterator.hasNext()) {
            Entry<String, DirScanner.SubdirNode> entry = (Entry)iterator.next();
            String filePath = (String)entry.getKey();
            DirScanner.SubdirNode node = (DirScanner.SubdirNode)entry.getValue();
            DirScanner subCurrent = node.dir;
            this.collectEmptyDirs(subCurrent, relPath + node + File.separator, modPath + filePath + File.separator);
        }

    }

    /**
     * Matches files by bare name within one directory level, so files with the same name in
     * different directories are never compared with each other.
     */
    private void compareFiles(DirSnapshot current, DirSnapshot older, String relPath, String modPath) {
        Iterator iterator = current.getFiles().entrySet().iterator();

        while(iterator.hasNext()) {
            Entry<String, DirSnapshot.FileStat> entry = (Entry)iterator.next();
            String filePath = (String)entry.getKey();
            DirSnapshot.FileStat newInfo = (DirSnapshot.FileStat)entry.getValue();
            String finalPath = relPath.isEmpty() ? modPath + File.separator + filePath : modPath + filePath;
            // A null result means older has no file of this name, and the file is reported as
            // added.
            DirSnapshot.FileStat oldInfo = older.getFile(filePath);
            if (oldInfo == null) {
                this.added.add(new ChangedFile(modPath, finalPath, newInfo));
            } else if (newInfo.modifiedTime - oldInfo.modifiedTime > 2L) {
                // times are in seconds; up to 2 s newer still counts as unchanged
                this.modified.add(new ChangedFile(modPath, finalPath, newInfo));
            } else {
                // This branch also covers a current file that is older than its counterpart,
                // because a negative time difference never exceeds 2.
                this.unchanged.add(new ChangedFile(modPath, finalPath, newInfo));
            }
        }

    }

    // Drops everything up to and including the folder that follows the backup marker
    private String toRelativePath(String path) {
        String marker = "/Contoso_Toolkit_Backup/";
        int index = path.indexOf(marker);
        if (index == -1) {
            throw new IllegalArgumentException("Path does not contain the expected prefix: " + marker);
        } else {
            int startSubfolder = path.indexOf("/", index + marker.length());
            if (startSubfolder == -1) {
                throw new IllegalArgumentException("Path structure not recognized after backup folder.");
            } else {
                // For "/x/Contoso_Toolkit_Backup/set1/DCIM/a.jpg", the marker ends just before
                // "set1", the next "/" follows "set1", and the result is "/DCIM/a.jpg"; that is
                // the same form isSameAsBackup builds from a storage path.
                String relative = path.substring(startSubfolder + 1);
                return File.separator + relative;
            }
        }
    }

    private boolean matchesRelativePath(String relativePath, ChangedFile f) {
        return this.toRelativePath(f.filePath).equals(relativePath);
    }

    /**
     * Cuts the path the same way toRelativePath does but roots the remainder at the external
     * storage directory, so the example path becomes "<external storage>/DCIM/a.jpg".
     * selectRestorable uses it to look up a backup file's original location. It throws
     * IllegalArgumentException when the marker or the folder after it is missing.
     */
    public static String toStoragePath(String path) {
        String marker = "/Contoso_Toolkit_Backup/";
        int index = path.indexOf(marker);
        if (index == -1) {
            throw new IllegalArgumentException("Path does not contain the expected prefix: " + marker);
        } else {
            int startSubfolder = path.indexOf("/", index + marker.length());
            if (startSubfolder == -1) {
                throw new IllegalArgumentException("Path structure not recognized after backup folder.");
            } else {
                String relative = path.substring(startSubfolder + 1);
                return Environment.getExternalStorageDirectory().getPath() + "/" + relative;
            }
        }
    }

    /**
     * Sets the file count and total byte size to the sums over both the added list and the
     * modified list stored for the backup's original path.
     */
    public void updateCounts(BackupFolderInfo backup) {
        long totalSize = 0L;
        int totalCount = 0;

        ChangedFile b;
        Iterator<ChangedFile> iterator;
        // The loop's update step adds one to totalCount for each element. Both maps must already
        // hold a list for this path; selectRestorable creates both lists just before it calls this
        // method.
        for(iterator = this.filesByPath.get(backup.getOriginalPath()).iterator(); iterator.hasNext(); ++totalCount) {
            b = (ChangedFile)iterator.next();
            totalSize += b.info.size;
        }

        for(iterator = this.modifiedByPath.get(backup.getOriginalPath()).iterator(); iterator.hasNext(); ++totalCount) {
            b = (ChangedFile)iterator.next();
            totalSize += b.info.size;
        }

        backup.setFileCount(totalCount);
        backup.setTotalSize(totalSize);
    }

    /**
     * The per-path maps are left untouched, so results folded in by earlier selectRestorable calls
     * survive.
     */
    public void clearResults() {
        this.added.clear();
        this.modified.clear();
        this.unchanged.clear();
        this.toCopy.clear();
        this.emptyDirs.clear();
    }

    /**
     * The new comparer gets its own lists holding the same ChangedFile objects. Its per-path maps
     * start empty.
     */
    public BackupComparer copy() {
        BackupComparer copy = new BackupComparer(this.context);
        copy.added.addAll(new ArrayList(this.added));
        copy.modified.addAll(new ArrayList(this.modified));
        copy.unchanged.addAll(new ArrayList(this.unchanged));
        copy.toCopy.addAll(new ArrayList(this.toCopy));
        copy.emptyDirs.addAll(new ArrayList(this.emptyDirs));
        return copy;
    }

    /**
     * sourcePaths and backupPaths are parallel: entry x of one is compared with entry x of the
     * other, so backupPaths must be at least as long. Results from all entries accumulate, since
     * clearing happens only once, here.
     */
    public void compareBackups(File backupFolder, List<String> sourcePaths, List<String> backupPaths) {
        this.clearResults();

        for(int x = 0; x < sourcePaths.size(); ++x) {
            try {
                DirScanner source = new DirScanner();
                // A missing path or one that is not a directory gives an empty scanner, so every
                // source file then lands in added.
                source.scan(new File(sourcePaths.get(x)));
                DirScanner backup = new DirScanner();
                File backupDir = new File(backupPaths.get(x));
                backup.scan(backupDir);
                Thread.sleep(500L);
                this.firstRun = true;
                // The sourcePaths tree drives the walk, so its files missing from the backupPaths
                // tree count as added.
                this.compareDirs(source, backup, "", sourcePaths.get(x));
                // ChangedFile does not override equals or hashCode in the code shown, so this set
                // and the toCopy.contains checks match the same object, not an equal path.
                Set<ChangedFile> prev = new HashSet(this.toCopy);
                // When the backupPaths directory is missing, every added file so far goes to toCopy
                // once.
                if (!backupDir.exists()) {
                    Iterator addedIterator = this.added.iterator();

                    while(addedIterator.hasNext()) {
                        ChangedFile b = (ChangedFile)addedIterator.next();
                        if (!prev.contains(b)) {
                            this.toCopy.add(b);
                            prev.add(b);
                        }
                    }
                }
            } catch (Exception e) {
                // A failure on one pair is only printed; results from earlier pairs stay, and the
                // loop goes on to the next index.
                e.printStackTrace();
            }
        }

        BackupWriter writer = new BackupWriter(this.context, backupFolder);
        // Every modified file is always copied, and none of them are checked against stored stats.
        this.toCopy.addAll(this.modified);
        Map<String, DirSnapshot.FileStat> backupStats = writer.readFileStats(this.added, false);
        Iterator iterator = this.added.iterator();

        while(iterator.hasNext()) {
            ChangedFile b = (ChangedFile)iterator.next();
            // Looks up the stats by the full filePath built during the walk; a missing entry means
            // there is no stored record, so the file is copied.
            DirSnapshot.FileStat s = (DirSnapshot.FileStat)backupStats.get(b.filePath);
            if (s == null) {
                if (!this.toCopy.contains(b)) {
                    this.toCopy.add(b);
                }
            } else {
                // The comparison is strict: stored time 1000 with current 1000 does not count as
                // newer, but a size of 12 against a stored size of 10 still queues the file.
                boolean newerAdded = b.info.modifiedTime > s.modifiedTime;
                boolean sizeChanged = b.info.size != s.size;
                if ((newerAdded || sizeChanged) && !this.toCopy.contains(b)) {
                    this.toCopy.add(b);
                }
            }
        }

    }

    /**
     * For each scanned backup, walks the backup folder against its original path and keeps only
     * the backups whose results reach the per-path maps. Each iteration calls clearResults first,
     * so the lists reflect that backup alone, while the maps accumulate across iterations.
     */
    public List<BackupFolderInfo> selectRestorable(String backupRoot, String backupFolderName, List<BackupFolderInfo> scanned) {
        List<BackupFolderInfo> recentBackups = new ArrayList();
        Iterator iterator = scanned.iterator();

        while(iterator.hasNext()) {
            BackupFolderInfo r = (BackupFolderInfo)iterator.next();

            try {
                this.clearResults();
                String backupDirPath = r.getFolderPath();
                DirScanner old = new DirScanner();
                DirScanner cur = new DirScanner();
                File backup = new File(backupDirPath);
                File current = new File(r.getOriginalPath());
                old.scan(backup);
                cur.scan(current);
                Thread.sleep(100L);
                this.firstRun = true;
                // Here the backup tree drives the walk. As a result, added holds files that are in
                // the backup but missing from the original location, modified holds backup files
                // more than 2 s newer than the original, and every filePath lies under
                // backupDirPath.
                this.compareDirs(old, cur, "", backupDirPath);
            } catch (Exception ex) {
                // A backup whose walk failed is neither recorded nor returned.
                ex.printStackTrace();
                continue;
            }

            List<ChangedFile> addedBackup = new ArrayList();
            List<ChangedFile> modifiedBackup = new ArrayList();
            List<EmptyDirEntry> empty = new ArrayList();
            empty.addAll(this.emptyDirs);
            // Without the database file, the lists built here are never stored, and this backup is
            // not added to the returned list; only the else branch updates the maps and adds r.
            if (!this.hasBackupDb(backupFolderName)) {
                addedBackup.addAll(this.added);
                modifiedBackup.addAll(this.modified);
            } else {
                BackupWriter writer = new BackupWriter(this.context, new File(backupFolderName));
                Map<String, DirSnapshot.FileStat> backupMap = writer.readFileStats(this.added, true);
                Map<String, List<ChangedFile>> phoneMapAdded = null;
                List<ChangedFile> phoneList;
                // Copies each stored list so that isSameAsBackup can consume matches from
                // phoneList without removing them from filesByPath. phoneList stays null the first
                // time an original path is seen, and every isSameAsBackup check then returns
                // false.
                if (!this.filesByPath.isEmpty()) {
                    phoneMapAdded = new HashMap();
                    Iterator entryIterator = this.filesByPath.entrySet().iterator();

                    while(entryIterator.hasNext()) {
                        Entry<String, List<ChangedFile>> e = (Entry)entryIterator.next();
                        phoneMapAdded.put((String)e.getKey(), new ArrayList((Collection)e.getValue()));
                    }

                    phoneList = (List)phoneMapAdded.get(r.getOriginalPath());
                } else {
                    phoneList = null;
                }

                if (!backupMap.isEmpty()) {
                    Iterator addedIterator = this.added.iterator();

                    while(addedIterator.hasNext()) {
                        ChangedFile b = (ChangedFile)addedIterator.next();
                        // Maps the backup file back to the storage location it was taken from,
                        // which is the key form expected in backupMap.
                        String backupPath = toStoragePath(b.filePath);
                        // An added file is kept only when the stats map knows its storage path and
                        // it is not already covered by an equal-or-newer, equal-or-larger entry
                        // stored for this path.
                        if (backupMap.containsKey(backupPath) && !this.isSameAsBackup(b, backupPath, phoneList, (List)this.filesByPath.get(r.getOriginalPath()))) {
                            addedBackup.add(b);
                        }
                    }
                } else {
                    // With no stored stats at all, every added file is kept without any check.
                    addedBackup.addAll(this.added);
                }

                // The same filtering is repeated for modified files against fresh copies of the
                // modifiedByPath lists.
                backupMap = writer.readFileStats(this.modified, true);
                Map<String, List<ChangedFile>> phoneMap = null;
                if (!this.modifiedByPath.isEmpty()) {
                    phoneMap = new HashMap();
                    Iterator entryIterator = this.modifiedByPath.entrySet().iterator();

                    while(entryIterator.hasNext()) {
                        Entry<String, List<ChangedFile>> e = (Entry)entryIterator.next();
                        phoneMap.put((String)e.getKey(), new ArrayList((Collection)e.getValue()));
                    }

                    phoneList = (List)phoneMap.get(r.getOriginalPath());
                } else {
                    phoneList = null;
                }

                if (!backupMap.isEmpty()) {
                    Iterator modifiedIterator = this.modified.iterator();

                    while(modifiedIterator.hasNext()) {
                        ChangedFile b = (ChangedFile)modifiedIterator.next();
                        String backupPath = toStoragePath(b.filePath);
                        if (backupMap.containsKey(backupPath) && !this.isSameAsBackup(b, backupPath, phoneList, (List)this.modifiedByPath.get(r.getOriginalPath()))) {
                            modifiedBackup.add(b);
                        }
                    }
                } else {
                    modifiedBackup.addAll(this.modified);
                }

                ((List)this.modifiedByPath.computeIfAbsent(r.getOriginalPath(), (k) -> {
                    return new ArrayList();
                })).addAll(modifiedBackup);
                ((List)this.filesByPath.computeIfAbsent(r.getOriginalPath(), (k) -> {
                    return new ArrayList();
                })).addAll(addedBackup);
                ((List)this.keptByPath.computeIfAbsent(r.getOriginalPath(), (k) -> {
                    return new ArrayList();
                })).addAll(empty);
                // The computeIfAbsent calls above guarantee that both maps hold a list for this
                // path, which updateCounts requires.
                this.updateCounts(r);
                recentBackups.add(r);
            }
        }

        return recentBackups;
    }

    /**
     * The first scanner drives the walk. Its subdirectories missing from older have all their
     * files reported as added and their empty directories recorded. Subdirectories found only in
     * older are never visited.
     */
    public void compareDirs(DirScanner current, DirScanner older, String relPath, String modPath) {
        if (this.firstRun) {
            this.firstRun = false;
        }

        // Files at this level are compared first; then each subdirectory is either compared
        // recursively with its namesake in older or collected wholesale.
        this.compareFiles(current.getTree(), older.getTree(), relPath, modPath);
        Iterator iterator = current.getSubdirs().entrySet().iterator();

        while(iterator.hasNext()) {
            Entry<String, DirScanner.SubdirNode> entry = (Entry)iterator.next();
            String filePath = (String)entry.getKey();
            DirScanner.SubdirNode nodeCurrent = entry.getValue();
            DirScanner.SubdirNode nodeOlder = older.getSubdirs().get(filePath);
            String newRel = relPath + filePath + File.separator;
            // At the top level, modPath "/sdcard/A" and subdirectory "B" give "/sdcard/A/B/";
            // deeper levels only append "B/".
            String newMod = relPath.isEmpty() ? modPath + File.separator + filePath + File.separator : modPath + filePath + File.separator;
            if (nodeOlder != null) {
                this.compareDirs(nodeCurrent.dir, nodeOlder.dir, newRel, newMod);
            } else {
                this.collectAdded(nodeCurrent.dir, newRel, newMod);
                this.collectEmptyDirs(nodeCurrent.dir, newRel, newMod);
            }
        }

        // An empty directory on the driving side is recorded by its own modPath; at the top level
        // that path has no trailing separator.
        if (current.getSubdirs().isEmpty() && current.getTree().getFiles().isEmpty()) {
            this.emptyDirs.add(new EmptyDirEntry(modPath));
        }

    }

    public List<EmptyDirEntry> getEmptyDirs() {
        return this.emptyDirs;
    }

    public Map<String, List<EmptyDirEntry>> getKeptByPath() {
        return this.keptByPath;
    }

    public List<ChangedFile> getUnchanged() {
        return this.unchanged;
    }

    public List<ChangedFile> getToCopy() {
        return this.toCopy;
    }

    public Map<String, List<ChangedFile>> getModifiedByPath() {
        return this.modifiedByPath;
    }

    /**
     * Serialises only modifiedByPath: one object per original path, holding its file entries with
     * path, skip flag, size and time. filesByPath and keptByPath are not included.
     */
    public JSONArray toJson() {
        JSONArray jsonArray = new JSONArray();

        try {
            Iterator iterator = this.modifiedByPath.entrySet().iterator();

            while(iterator.hasNext()) {
                Entry<String, List<ChangedFile>> entry = (Entry)iterator.next();
                JSONObject modEntry = new JSONObject();
                JSONArray fileInfoArray = new JSONArray();
                modEntry.put("MOD_FILE_PATH", entry.getKey());
                Iterator fileIterator = ((List)entry.getValue()).iterator();

                while(fileIterator.hasNext()) {
                    ChangedFile fileStat = (ChangedFile)fileIterator.next();
                    JSONObject fileInfoEntry = new JSONObject();
                    fileInfoEntry.put("FILE_PATH", fileStat.filePath);
                    fileInfoEntry.put("IS_SKIP", fileStat.skipped);
                    JSONObject fileInfo = new JSONObject();
                    fileInfo.put("SIZE", fileStat.info.size);
                    fileInfo.put("MODIFIED_TIME", fileStat.info.modifiedTime);
                    fileInfoEntry.put("FILE_INFO", fileInfo);
                    fileInfoArray.put(fileInfoEntry);
                }

                modEntry.put("MOD_FILE_INFO", fileInfoArray);
                jsonArray.put(modEntry);
            }
        } catch (Exception e) {
            // A JSON error is only printed, so the caller receives whatever entries were added
            // before it.
            e.printStackTrace();
        }

        return jsonArray;
    }

    public List<ChangedFile> getAdded() {
        return this.added;
    }

    public Map<String, List<ChangedFile>> getFilesByPath() {
        return this.filesByPath;
    }

    /**
     * Reports whether a file named MagBRDB exists directly inside the given folder.
     */
    public boolean hasBackupDb(String backupPath) {
        String dbPath = backupPath + File.separator + "MagBRDB";
        File dbFile = new File(dbPath);
        return dbFile.exists();
    }

    // True when the backed-up copy is at least as new and as large; the match is then consumed
    public boolean isSameAsBackup(ChangedFile b, String backupPath, List<ChangedFile> phoneList, List<ChangedFile> phoneMap) {
        if (phoneList != null && !phoneList.isEmpty()) {
            // Strips the external storage prefix, turning "<external storage>/DCIM/a.jpg" into
            // "/DCIM/a.jpg", which is the form toRelativePath gives for stored entries.
            String relativePath = backupPath.substring(Environment.getExternalStorageDirectory().toString().length());
            ChangedFile match = null;
            Iterator iterator = phoneList.iterator();

            while(iterator.hasNext()) {
                ChangedFile x = (ChangedFile)iterator.next();
                // Takes only the first stored entry with the same relative path.
                if (this.toRelativePath(x.filePath).equals(relativePath)) {
                    match = x;
                    break;
                }
            }

            if (match != null) {
                // For example, with b at time 500 and size 10 against a match at 600 and 10, the
                // backup already holds a copy at least as new and as large, so b is dropped and
                // the match is consumed.
                if (b.info.modifiedTime <= match.info.modifiedTime && b.info.size <= match.info.size) {
                    phoneList.remove(match);
                    return true;
                }

                // Otherwise b is newer or larger, so every entry for this path is removed from the
                // stored list, and the caller then appends b in their place.
                phoneMap.removeIf((k) -> {
                    return this.matchesRelativePath(relativePath, k);
                });
                phoneList.remove(match);
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Holds the modPath of a directory found empty during a walk.
     */
    public static class EmptyDirEntry {
        public String path;

        public EmptyDirEntry(String path) {
            this.path = path;
        }
    }

    /**
     * Describes one compared file: modPath is the walk path it was found under, filePath is its
     * full path, and info holds its size and time in seconds.
     */
    public static class ChangedFile implements Parcelable {
        public String modPath;
        public String filePath;
        public DirSnapshot.FileStat info;
        /**
         * Only toJson reads this flag in the code shown. It is not written to the parcel, so a
         * restored object always has false.
         */
        public boolean skipped = false;

        public ChangedFile(String modPath, String filePath, DirSnapshot.FileStat info) {
            this.modPath = modPath;
            this.filePath = filePath;
            this.info = info;
        }

        /**
         * Reads fields in the same order writeToParcel writes them: modPath, filePath, then info.
         */
        protected ChangedFile(Parcel in) {
            this.modPath = in.readString();
            this.filePath = in.readString();
            this.info = (DirSnapshot.FileStat)in.readParcelable(DirSnapshot.FileStat.class.getClassLoader());
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.modPath);
            dest.writeString(this.filePath);
            dest.writeParcelable(this.info, flags);
        }

        /**
         * Lets Android rebuild ChangedFile objects, and arrays of them, from a Parcel.
         */
        public static final Creator<ChangedFile> CREATOR = new Creator() {
            public ChangedFile createFromParcel(Parcel in) {
                return new ChangedFile(in);
            }

            public ChangedFile[] newArray(int size) {
                return new ChangedFile[size];
            }
        };
    }
}
