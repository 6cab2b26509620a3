/*
 * Copies chosen files and folders into a per-device backup folder under a target root, and records
 * each copied file through BackupWriter. The map constructor drives the first branch of
 * doInBackground, one target root at a time. The list constructor drives the second branch, which
 * applies the media-type filter in copyFile. copyFile adds each copied file to pendingFiles. A
 * background thread writes that queue in chunks of 500 every second, and flushPending writes what
 * is left and closes the writer. pendingFiles and dbHelper are shared under this object's monitor,
 * and the cancelled flag ends the flush loop.
 */
package app.backup.sync;

import app.backup.DirSnapshot;
import app.backup.BackupComparer;
import app.backup.db.BackupWriter;
import app.core.FileCategory;
import app.listener.BackupListener;
import app.listener.ProgressListener;
import model.BackupFrequency;
import model.BackupMethod;
import model.TargetInfo;
import logging.Logger;
import app.storage.BackupPrefStore;
import app.storage.BaseTask;
import app.storage.FileCopier;
import app.storage.FileTypeMapper;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each FileCopier.copy call receives this object as its ProgressListener, so byte counts and stop
 * checks come back through onBytesCopied and shouldStop.
 */
public class FileBackupTask extends BaseTask implements ProgressListener{
    private final Context context;
    private final BackupMethod backupMode;
    private final BackupFrequency backupFrequency;
    private final String serialNumber;
    private BackupListener listener;
    /**
     * Used as the file total in every listener progress callback.
     */
    private final int totalFileCount;
    private boolean result;
    private TargetInfo targetInfo;
    /**
     * Divisor for the byte-based percentage in onBytesCopied.
     */
    private final long totalBytes;
    private BackupWriter dbHelper = null;
    private BackupPrefStore prefStore;
    private String[] sourcePaths;
    private ArrayList dirPaths;
    private ArrayList filePaths;
    private ArrayList emptyDirPaths;
    private Set mediaTypes;
    private File backupDir;
    /**
     * Keys are target root paths and values are lists of source file paths. Only the first
     * constructor sets it.
     */
    private Map filesByTarget;
    /**
     * Same key layout as filesByTarget, but the values are source directories to recreate empty.
     */
    private Map emptyDirsByTarget;
    private long bytesCopied = 0;
    private int progressPercent = 0;
    /**
     * lastReportedBytes and lastReportTime hold the byte count and time of the last progress
     * report sent from onBytesCopied.
     */
    private long lastReportedBytes = 0;
    private long lastReportTime = 0;
    private int copiedCount;
    /**
     * Queue of copied-file records waiting to be written. Every add, batch removal and final write
     * happens while holding this object's monitor.
     */
    List pendingFiles =  new ArrayList();
    /**
     * Set when a stop request is seen during copying; doInBackground checks it before its final
     * flush in the list branch.
     */
    private volatile boolean stopped = false;
    private Thread worker;
    /**
     * Keeps one batch write in progress at a time inside runDbFlush.
     */
    private final AtomicBoolean flushing = new AtomicBoolean(false);
    /**
     * Ends the flush loop at its next check, and turns flushPending into a no-op until it is
     * reset.
     */
    private volatile boolean cancelled = false;
    private final boolean onlyPeriod;
    /**
     * Sets the time on baseDir and, recursively, on every subdirectory, but not on files. A
     * failure is printed and the walk continues; listFiles returns null for a non-directory, which
     * ends that branch.
     */
    public static void applyTimestamp(File baseDir, long timestamp) {
        // 기준 디렉토리에 타임스탬프 적용
        boolean success = baseDir.setLastModified(timestamp);
        if (!success) {
            System.err.println("Failed to set timestamp for: " + baseDir.getAbsolutePath());
        }

        // 하위 디렉토리에 대해 재귀적으로 적용
        File[] subDirs = baseDir.listFiles(File::isDirectory);
        if (subDirs != null) {
            for (File subDir : subDirs) {
                applyTimestamp(subDir, timestamp);
            }
        }
    }

    /**
     * Always uses PERIOD mode, so copyFile skips its media filter and mediaTypes may stay null.
     * backupFreq indexes BackupFrequency.values(); an index outside the range throws.
     */
    public FileBackupTask(Context context, Map filesByTarget, Map emptyDirsByTarget, int totalFileCount, long totalBytes, String serialNumber, int backupFreq, boolean onlyPeriod) {
        this.context = context;
        this.filesByTarget = filesByTarget;
        this.emptyDirsByTarget = emptyDirsByTarget;
        this.totalFileCount = totalFileCount;
        this.totalBytes = totalBytes;
        this.serialNumber = serialNumber;
        this.backupMode = BackupMethod.PERIOD;
        this.backupFrequency = BackupFrequency.values()[backupFreq];
        this.onlyPeriod = onlyPeriod;
    }

    /**
     * Each call starts a new thread and overwrites worker, so cancel only interrupts the thread
     * started most recently.
     */
    private void startFlushThread() {
        // 별도 스레드에서 1초마다 쌓인 파일 정보를 DB에 기록해 부하를 줄임.
        worker = new Thread(() -> runDbFlush());

        worker.start();
    }

    /**
     * Writes everything still queued, then closes the writer. Setting cancelled first ends the
     * flush loop and makes later calls do nothing. Always returns true. It holds this object's
     * monitor, so no batch write, close or added entry runs in between.
     */
    private synchronized boolean flushPending() {
        // With an empty queue nothing is written: cancelled is not set here and the writer stays
        // open.
        if (!cancelled && !pendingFiles.isEmpty()) {
            cancelled = true;
            if (!dbHelper.isOpen())
                dbHelper = new BackupWriter(context, backupDir);

            boolean success = dbHelper.writeFiles(pendingFiles);
            // On failure the entries stay in pendingFiles, but cancelled is already true, so a
            // later call here skips them.
            if (success) pendingFiles.clear();
            else
                Logger.getInstance().warn("DBFlush", "Failed to write final files to DB");
            dbHelper.close();
        }
        return true;
    }

    /**
     * Loops once a second until cancelled or interrupted. Example: 1,230 queued entries are
     * written as 500, then 500, and the last 230 wait for flushPending.
     */
    private void runDbFlush() {
        try {
            while (!cancelled && !Thread.currentThread().isInterrupted()) {
                Thread.sleep(1000);
                if (!pendingFiles.isEmpty() && !flushing.get() && flushing.compareAndSet(false, true)) {
                    List batch = new ArrayList<>();
                    // The batch is taken, written and removed under the same monitor copyFile and
                    // flushPending use, so neither sees the list or the writer mid-batch.
                    synchronized (this) {
                        // A batch is built only at 500 or more entries; below that, batch stays
                        // empty and nothing is written on this tick.
                        if (pendingFiles.size() >= 500)
                            batch = new ArrayList<>(pendingFiles.subList(0, 500));
                        if (!batch.isEmpty()) {
                            if (!dbHelper.isOpen()) {
                                dbHelper = new BackupWriter(context, backupDir);
                            }
                            boolean success = dbHelper.writeFiles(batch);
                            if (!success) Logger.getInstance().warn("DBFlush", "Failed to write batch to DB");
                            else pendingFiles.removeAll(batch);
                        }
                    }
                    flushing.set(false);
                }
            }
        } catch (Exception e) {
            Thread.currentThread().interrupt();
            Logger.getInstance().warn("DBFlush", "DB Flush thread error" + e.getMessage());
        } finally {
            try {
                synchronized (this) {
                    if(dbHelper != null) dbHelper.close();
                }
            } catch (Exception e) {
                Logger.getInstance().warn("DBFlush", "Failed to close DB in finally" + e.getMessage());
            }
        }
    }

    /**
     * Ignores message. listener must be set through setListener before the first copy reports
     * progress.
     */
    public void notifyProgress(Object message) {
        listener.onProgress(copiedCount, totalFileCount, progressPercent);

    }

    public void setListener(BackupListener listener) {
        this.listener = listener;
    }

    /**
     * With mayInterruptIfRunning, the queue is written first. The thread is then stopped and
     * joined for up to one second, and the writer is closed. Returns true in every case.
     */
    public boolean cancel(boolean mayInterruptIfRunning){
        if (mayInterruptIfRunning) {
            this.flushPending();
        }
        cancelled = true;
        if (worker != null) {
            worker.interrupt();
            try {
                worker.join(1000);
            } catch (InterruptedException ignored) {Thread.currentThread().interrupt();
            }
            worker = null;
        }
        synchronized (this) {
            if(dbHelper != null) {
                dbHelper.close();
            }
        }
        return true;
    }

    @Override
    public void onBytesCopied(long bytesAdded) {
        bytesCopied += bytesAdded;
        long now = System.currentTimeMillis();

        // 너무 자주 불릴 수 있으니 UI 업데이트 횟수 제한 가능
        if (bytesCopied - lastReportedBytes > 512 * 1024 || now - lastReportTime >= 100) {
            lastReportedBytes = bytesCopied;
            lastReportTime = now;

            // Example: 3,000,000 of 10,000,000 bytes gives 30. The value is capped at 100, and 100
            // itself is left for onPostExecute to send.
            progressPercent = Math.min((int) (bytesCopied * 100 / totalBytes), 100);
            if (progressPercent < 100)
                notifyProgress(null);

        }
    }

    @Override
    public boolean shouldStop() {
        return isStopRequested();

    }

    @Override
    public void onCancelled() {
        stopped = true;
        shutdown();
        listener.onCancelled();

    }

    @Override
    protected Object doInBackground(Object params) {
        copiedCount = 0;
        result = true;
        if (backupMode == BackupMethod.PERIOD && !onlyPeriod) {
            if (this.isStopRequested()) {
                cancelled = true;
                stopped = true;
                return false;
            } else {
                for (Map.Entry entry : (Set<Map.Entry>) filesByTarget.entrySet()) {
                    String paths = (String) entry.getKey();
                    // Names the target by its last path segment, for example "/x/y/Photos" gives
                    // "Photos".
                    targetInfo = new TargetInfo(paths.split("/")[paths.split("/").length - 1], "", paths);
                    this.createBackupDirectory();
                    // Each source root gets its own backup directory, so the writer and flush
                    // thread are created per root. The previous root's final flush set
                    // cancelled, which is cleared so this root's thread and final flush run.
                    cancelled = false;
                    dbHelper = new BackupWriter(context, backupDir);
                    startFlushThread();

                    filePaths = (ArrayList) entry.getValue();
                    for (String p : (ArrayList<String>) filePaths) {
                        File path = new File(p);
                        if (this.isStopRequested()) {
                            cancelled = true;
                            stopped = true;
                            return false;
                        }
                        this.copyFile(backupDir, path);
                    }
                    // Writes this root's remaining entries and closes its writer before the next
                    // root opens a new one.
                    flushPending();
                }

                // This loop copies no files, so it opens no writer and starts no flush thread.
                for (Map.Entry entry : (Set<Map.Entry>) this.emptyDirsByTarget.entrySet()) {
                    String paths = (String) entry.getKey();
                    targetInfo = new TargetInfo(paths.split("/")[paths.split("/").length - 1], "", paths);
                    this.createBackupDirectory();

                    emptyDirPaths = (ArrayList) entry.getValue();
                    for (String p : (ArrayList<String>) emptyDirPaths) {
                        File path = new File(p);
                        // emptyDirsByTarget entries only recreate directories with their times; no file
                        // contents are copied.
                        File targetFile = new File(this.backupDir, p.substring(20));
                        if (!targetFile.mkdirs()) {
                            System.out.println("Failed to create parent directories: " + targetFile.getAbsolutePath());
                        } else {
                            // The recreated directory and its subdirectories take the source
                            // directory's modification time.
                            applyTimestamp(targetFile, path.lastModified());
                        }
                    }
                }

                prefStore = new BackupPrefStore(context);
                prefStore.updateLastBackupTime(this.serialNumber);
                // targetInfo here is the one left by the last loop iteration.
                prefStore.removeRestoreEntries(targetInfo.uri, serialNumber);
            }
        } else {
            if (this.isStopRequested()) {
                cancelled = true;
                stopped = true;
                return false;
            }

            // backupDir is assigned only in createBackupDirectory, so this branch needs that
            // method to have run first.
            boolean dirCreate = this.backupDir.exists();
            if (!dirCreate) {
                dirCreate = this.backupDir.mkdir();
            }

            if (dirCreate) {
                File path = Environment.getExternalStorageDirectory();
                String p;
                Iterator iterator = dirPaths.iterator();

                while(iterator.hasNext()) {
                    p = (String)iterator.next();
                    // Directory entries drop their first 17 characters and resolve against
                    // external storage, whereas file entries below keep their full path.
                    File dir = new File(path, p.substring(17));
                    if (this.isStopRequested()) {
                        stopped = true;
                        return false;
                    }

                    this.copyDirectory(backupDir, dir);
                }

                iterator = filePaths.iterator();

                while(iterator.hasNext()) {
                    p = (String)iterator.next();

                    File file = new File(p);
                    if (this.isStopRequested()) {
                        cancelled = true;
                        stopped = true;
                        return false;
                    }

                    this.copyFile(backupDir, file);
                }

                iterator = emptyDirPaths.iterator();

                while(iterator.hasNext()) {
                    p = (String)iterator.next();
                    File file = new File(p);
                    File targetFile = new File(backupDir, p.substring(20));
                    if (!targetFile.mkdirs()) {
                        System.out.println("Failed to create parent directories: " + targetFile.getAbsolutePath());
                    } else {
                        applyTimestamp(targetFile, file.lastModified());
                    }
                }

                // Saves the mode, frequency, media types and source paths used for this run.
                prefStore = new BackupPrefStore(context, mediaTypes, targetInfo, backupMode, backupFrequency);
                prefStore.saveBackupSources(this.serialNumber, this.sourcePaths);
                // Skipped once any copy call has set stopped.
                if (!stopped)
                    flushPending();
            }
        }
        // result is false once any copy failed. It stays true when no file needed copying.
        return result;
    }

    @Override
    protected void onPostExecute(Object result2) {
        boolean result = (boolean) result2;
        if (result) {
            progressPercent = 100;
            copiedCount = totalFileCount;
            notifyProgress(null);
        }
        cancelled = true;
        shutdown();
        listener.onFinished(result);
    }

    @Override
    protected void onPreExecute() {
        bytesCopied = 0;
        progressPercent = 0;
        lastReportedBytes = 0;
        lastReportTime = 0;
        cancelled = false;
        if (onlyPeriod) {
            createBackupDirectory();
            dbHelper = new BackupWriter(context, backupDir);
            startFlushThread();
        }
    }
    /**
     * Holds the monitor so no batch write overlaps the close. dbHelper must already exist.
     */
    public synchronized void closeDb() {
        this.cancelled = true;
        dbHelper.close();
    }

    /**
     * Walks the tree depth-first, so each folder is created before its children. This matters
     * because createDirectory uses mkdir, not mkdirs.
     */
    public void copyDirectory(File backupDir, File directory) {
        if (isStopRequested()) {
            stopped = true;
            return;
        }
        if (directory.exists() && directory.isDirectory()) {
            // 폴더 만들기
            this.createDirectory(directory.getAbsolutePath().substring(20), backupDir, directory.lastModified());
            // 디렉토리 내의 파일 목록 가져오기
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (this.isStopRequested()) {
                        stopped = true;
                        return;
                    }
                    if (file.isDirectory()) {
                        // 하위 디렉토리에 대해 재귀적으로 복사
                        copyDirectory(backupDir, file);
                    } else {
                        if (stopped) return;
                        // 파일 복사
                        copyFile(backupDir, file);
                    }
                }
            }
        }
    }

    /**
     * Copies only when the target is missing or older than the source. Example: source 5,000 ms
     * against target 4,000 ms copies; equal times skip.
     */
    public void copyFile(File baseDir, File sourceFile) {
        if (isStopRequested()) {
            stopped = true;
            return;
        }
        FileCopier copier = new FileCopier(this.context);
        String path = sourceFile.getAbsolutePath();
        File targetFile = new File(baseDir, path.substring(20));
        if (!targetFile.exists() || sourceFile.lastModified() > targetFile.lastModified()) {
            // 상위 디렉토리가 없으면 생성
            File parentDir = targetFile.getParentFile();
            if(parentDir != null && !parentDir.exists()) {
                if (!parentDir.mkdirs()) {
                    System.out.println("Failed to create parent directories: " + parentDir.getAbsolutePath());
                } else {
                    // Only the newly made parent folder and its subfolders take the file's time;
                    // intermediate folders created by mkdirs keep theirs.
                    applyTimestamp(parentDir, sourceFile.lastModified());
                }
            }

            FileCategory category = FileTypeMapper.getInstance().getFileCategory(String.valueOf(sourceFile));
            // Outside PERIOD, a file is kept when mediaTypes has ALL or contains its category.
            // Example: mediaTypes {IMAGE} and a VIDEO file make every clause true, so it returns
            // without copying or counting.
            if (backupMode != BackupMethod.PERIOD) {
                if (!mediaTypes.contains(FileCategory.ALL)){
                    if ((!mediaTypes.contains(FileCategory.IMAGE) || category != FileCategory.IMAGE) &&
                    ((!mediaTypes.contains(FileCategory.VIDEO) || category != FileCategory.VIDEO)) &&
                    ((!mediaTypes.contains(FileCategory.AUDIO) || category != FileCategory.AUDIO)) &&
                    ((!mediaTypes.contains(FileCategory.DOCUMENT) || category != FileCategory.DOCUMENT)) &&
                    ((!mediaTypes.contains(FileCategory.ETC) || category != FileCategory.ETC))) return;
                }
            }
            boolean copied = copier.copy(sourceFile, targetFile, this);
            // One failed copy makes the whole run report false.
            if (!copied) result = false;

            if (copied) {
                // 파일의 사이즈와 lastModified값(초 단위)을 저장해줌.
                DirSnapshot.FileStat fileStat = new DirSnapshot.FileStat(sourceFile.length(), sourceFile.lastModified()/1000L);
                // 복사 성공하면 DB 기록 대기 목록에 해당 파일정보를 추가
                BackupComparer.ChangedFile changedFile = new BackupComparer.ChangedFile("", path, fileStat);
                // Same monitor as the flush thread, so an add cannot land in the middle of a batch
                // removal.
                synchronized (this) {
                    pendingFiles.add(changedFile);
                }
                // UI 표시를 위해 copiedCount를 1 증가
                copiedCount+=1;
                notifyProgress(null);
            }
        }
    }

    // 디렉토리가 존재하지 않으면 생성하고 수정 시간을 설정하는 함수
    public void createDirectory(String dirPath, File rootDir, long modifiedTime) {
        // Sets the time only when the directory is new; a failed mkdir is not checked.
        File directory = new File(rootDir, dirPath);
        if (!directory.exists()) {
            directory.mkdir();
            directory.setLastModified(modifiedTime);
        }
    }
    /**
     * The device folder is named from Build.MODEL and ANDROID_ID. If the fixed top folder cannot
     * be made, backupDir keeps its previous value.
     */
    public void createBackupDirectory() {
        // 소스 경로 아래에 기기별 백업 디렉토리 생성
        File targetRoot = new File(targetInfo.uri);
        File backupDirFile = new File(targetRoot, "Contoso_Toolkit_Backup");
        boolean directoryCreated = backupDirFile.exists();
        if (!directoryCreated) {
            directoryCreated = backupDirFile.mkdir();
        }
        if (directoryCreated) {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            String deviceInfo = Build.MODEL;
            this.backupDir = new File(backupDirFile, "Backup_" + deviceInfo + "_" + androidId);
            backupDir.mkdirs();

        }
    }

    /**
     * mediaBackupMode indexes BackupMethod.values(), so this constructor may also choose PERIOD.
     */
    public FileBackupTask(Context context, String[] sourcePaths, ArrayList dirPathList, ArrayList filePathList, ArrayList emptyDirPathList, int mediaBackupMode, int backupFreq, TargetInfo targetInfo, Set mediaTypes, int totalFileCount, long totalBytes, String serialNumber, boolean onlyPeriod) {
        this.context = context;
        this.sourcePaths = sourcePaths;
        dirPaths = dirPathList;
        filePaths = filePathList;
        emptyDirPaths = emptyDirPathList;
        backupMode = BackupMethod.values()[mediaBackupMode];
        backupFrequency = BackupFrequency.values()[backupFreq];
        this.targetInfo = targetInfo;
        this.mediaTypes = mediaTypes;
        this.totalFileCount = totalFileCount;
        this.totalBytes = totalBytes;
        this.serialNumber = serialNumber;
        this.onlyPeriod = onlyPeriod;
    }
}
