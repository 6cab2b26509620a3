/*
 * Copies backed-up files back to their original places on external storage in the background and
 * reports progress to a RestoreListener. doInBackground gathers each BackupFolderInfo's added
 * files, modified files and empty directories from three maps keyed by the folder's original path,
 * and totals their sizes. It then copies every added file before every modified one, and finally
 * recreates the empty directories. FileCopier calls back onBytesCopied and shouldStop on this
 * task, which throttles percentage updates and lets cancellation stop a copy. setListener must be
 * called before running.
 */
package app.backup.sync;

import app.listener.ProgressListener;
import app.listener.RestoreListener;

import model.BackupFolderInfo;

import app.backup.BackupComparer;

import app.storage.BaseTask;
import app.storage.FileCopier;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RestoreTask extends BaseTask implements ProgressListener {

    private final Context context;
    /**
     * totalBytes and fileCount are summed in doInBackground; bytesDone, doneCount and percent
     * change as copying proceeds.
     */
    private long totalBytes = 0;
    private RestoreListener listener;
    private List files;
    private Map addedFilesByPath;
    private Map modifiedFilesByPath;
    private Map emptyDirsByPath;
    private int fileCount;
    private int doneCount;
    private long bytesDone;
    private int percent;

    private long lastReportedBytes = 0;
    private long lastReportTime = 0;


    public RestoreTask(Context context, List files, Map addedFilesByPath, Map modifiedFilesByPath, Map emptyDirsByPath) {
        this.context = context;
        this.files = files;
        this.addedFilesByPath = addedFilesByPath;
        this.modifiedFilesByPath = modifiedFilesByPath;
        this.emptyDirsByPath = emptyDirsByPath;
    }

    /**
     * Maps the backup path to its local target, creates missing parent directories and copies with
     * this task as the progress callback. Returns false without copying if the task is cancelled,
     * and doneCount rises only when a copy succeeds.
     */
    private boolean restoreFile(BackupComparer.ChangedFile file) {

        FileCopier fileCopier = new FileCopier(context);
        if (isCancelled()) return false;
        String filePath = file.filePath;
        String localPath = toLocalPath(filePath);

        File localFile = new File(localPath);
        File parentDir = localFile.getParentFile();

        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }

        boolean result = fileCopier.copy(new File(filePath), localFile, this);
        if (result) {
            doneCount++;
            updateUi(null);
        }
        return result;
    }

    /**
     * Drops everything up to and including the first segment after the backup folder name, then
     * puts the rest under external storage. ".../<backup folder>/set1/DCIM/a.jpg" becomes
     * "<external>/DCIM/a.jpg". Throws IllegalArgumentException when the folder name or the segment
     * after it is missing.
     */
    public static String toLocalPath(String path) {
        String backupFolderName = "/Contoso_Toolkit_Backup/";
        int backupIndex = path.indexOf(backupFolderName);

        if (backupIndex == -1) {
            throw new IllegalArgumentException("Path does not contain the expected prefix: " + backupFolderName);
        }

        int afterBackupFolderIndex = backupIndex + backupFolderName.length();

        int secondSlashIndex = path.indexOf("/", afterBackupFolderIndex);

        if (secondSlashIndex == -1) {
            throw new IllegalArgumentException("Path structure not recognized after backup folder.");
        }

        String relativePath = path.substring(secondSlashIndex + 1);

        return Environment.getExternalStorageDirectory().getPath() + "/" + relativePath;
    }

    @Override
    public void onBytesCopied(long bytesDelta) {
        bytesDone += bytesDelta;

        long now = System.currentTimeMillis();
        boolean bytesThresholdPassed = (bytesDone - lastReportedBytes) > 512 * 1024; // 512 KB
        boolean timeThresholdPassed = (now - lastReportTime) >= 100; // 100 ms

        if (!bytesThresholdPassed && !timeThresholdPassed) {
            return; // Don't update too frequently
        }

        lastReportedBytes = bytesDone;
        lastReportTime = now;

        // 3 MB copied out of 12 MB gives 25. The clamp covers copied bytes exceeding the sizes
        // recorded in the backup info.
        percent = (int) ((bytesDone * 100) / totalBytes);
        if (percent > 100) percent = 100;

        updateUi(null);
    }

    @Override
    public boolean shouldStop() {
        return isCancelled();
    }

    @Override
    public void onCancelled() {
        // A cancelled run reports onCancelled to the listener instead of onFinished.
        shutdown();
        listener.onCancelled();
    }

    @Override
    protected Object doInBackground(Object paramObject) {

        try {
            List<BackupComparer.ChangedFile> addedFiles = new ArrayList<>();
            List<BackupComparer.ChangedFile> modifiedFiles = new ArrayList<>();
            List<BackupComparer.EmptyDirEntry> emptyDirectories = new ArrayList<>();

            // Gather all the changes for each folder
            for (BackupFolderInfo folder : (List<BackupFolderInfo>) files) {

                // Lists from addedFilesByPath are restored before those from modifiedFilesByPath,
                // across all folders.
                List<BackupComparer.ChangedFile> folderAddedFiles = (List<BackupComparer.ChangedFile>) addedFilesByPath.get(folder.getOriginalPath());
                List<BackupComparer.ChangedFile> folderModifiedFiles = (List<BackupComparer.ChangedFile>) modifiedFilesByPath.get(folder.getOriginalPath());
                List<BackupComparer.EmptyDirEntry> folderEmptyDirs = (List<BackupComparer.EmptyDirEntry>) emptyDirsByPath.get(folder.getOriginalPath());

                if (folderAddedFiles != null) {
                    for (BackupComparer.ChangedFile file : folderAddedFiles) {
                        addedFiles.add(file);
                        totalBytes += file.info.size;
                        fileCount++;
                    }
                }

                if (folderModifiedFiles != null) {
                    for (BackupComparer.ChangedFile file : folderModifiedFiles) {
                        modifiedFiles.add(file);
                        totalBytes += file.info.size;
                        fileCount++;
                    }
                }

                if (folderEmptyDirs != null) {
                    emptyDirectories.addAll(folderEmptyDirs);
                }
            }

            // Combine addedFiles and modifiedFiles into one list
            List<BackupComparer.ChangedFile> allFiles = new ArrayList<>();
            allFiles.addAll(addedFiles);
            allFiles.addAll(modifiedFiles);

            // Stops at the first cancelled or failed file; files already copied stay in place.
            for (BackupComparer.ChangedFile file : allFiles) {
                if (isCancelled()) return false;
                if (!restoreFile(file)) return false;
            }

            for (BackupComparer.EmptyDirEntry dirEntry : emptyDirectories) {
                String localPath = toLocalPath(dirEntry.path);
                File parentDir = new File(localPath);

                // mkdirs also returns false when the directory already exists, and either way the
                // failure is only logged.
                if (!parentDir.mkdirs()) {
                    Log.e("RestoreTask", "Failed to create parent directories: " + parentDir.getAbsolutePath());
                }

            }
        } catch (Exception e) {
            // Any exception ends the restore as failed.
            Log.e("RestoreTask", "Restore failed: " + e.getMessage(), e);
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Object paramObject) {
        boolean result = (boolean) paramObject;
        if (result) {
            // Forces the counters to complete so the final report shows every file done, even if
            // throttling skipped the last update.
            percent = 100;
            doneCount = fileCount;
            updateUi(null);
        }
        shutdown();
        listener.onFinished(result);
    }

    @Override
    protected void onPreExecute() {
        // Reset before each run because doInBackground and onBytesCopied accumulate into
        // these fields.
        doneCount = 0;
        bytesDone = 0;
        percent = 0;
        lastReportedBytes = 0;
        lastReportTime = 0;
        totalBytes = 0;
        fileCount = 0;
    }

    /**
     * The argument is ignored; the counters come from this task's fields.
     */
    public void updateUi(Object paramObject) {
        listener.onProgress(doneCount, fileCount, percent);
    }

    public void setListener(RestoreListener listener) {
        this.listener = listener;
    }
}
