/*
 * Runs a file backup as a foreground service. onStartCommand shows an ongoing notification under
 * id 1, reads the backup options from intent extras and starts a FileBackupTask with this service
 * as its listener. The task reports back through onProgress and onFinished. onProgress rebuilds a
 * throttled progress notification and forwards JSON events to AndroidWrapperModule, and onFinished
 * releases the task and stops the service. The running flag is set in onCreate and cleared when
 * the service stops itself, so late progress callbacks after a stop are ignored. cancelBackup,
 * also reached through onTaskRemoved, ends a backup early and emits a STOPPED event.
 */
package com.braleno.service;

import app.backup.sync.FileBackupTask;

import app.listener.BackupListener;

import model.BackupFrequency;
import model.BackupMethod;
import model.BackupResponseType;
import model.ErrorType;
import model.EventType;
import model.TargetInfo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.braleno.AndroidWrapperModule;
import com.braleno.MagicianActivity;
import com.braleno.R;

import logging.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class BackupService extends Service implements BackupListener
{
    /**
     * Current backup task. It is released before each start command replaces it, and set to null
     * once a cancel succeeds.
     */
    private FileBackupTask executorTask;

    /**
     * Highest progress value already handled. It is reset to 0 on each start command, so
     * onProgress acts only on strictly larger values.
     */
    private int lastProgress;

    /**
     * True from onCreate until the service stops itself. Progress handling and the delayed
     * notification post check it, so nothing is shown once stopping has begun.
     */
    private boolean running = false;

    private NotificationManager notificationManager;

    /**
     * Latest progress notification. onProgress rebuilds it and notifyRunnable shows it later.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Main-thread handler used to delay and coalesce notification posts.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posts the latest builder under id 1, the foreground notification's id, so it replaces that
     * notification. It does nothing after running is cleared, so a post still queued when the
     * backup stops cannot bring the notification back.
     */
    private final Runnable notifyRunnable = new Runnable() {
        public void run() {
            try {
                if (BackupService.this.running) {
                    NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (manager != null && notificationBuilder != null)
                        manager.notify(1, notificationBuilder.build());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void cancelNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
    }

    /**
     * On Android 8.0 (O) and later the low-importance channel is created first, because a
     * notification needs an existing channel there. It then builds the initial ongoing
     * notification that reopens the main activity, and returns null if any step throws. The
     * notificationManager field is assigned only on that O+ path.
     */
    private Notification createNotification() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel("pssd_channel_id", "pssd_app", NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                notificationManager.createNotificationChannel(channel);
            }
            Intent resultIntent = new Intent(this, MagicianActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing activity instance forward instead of
            // stacking a new one.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            return new NotificationCompat.Builder(this, "pssd_channel_id")
                    .setContentTitle("Samsung Magician")
                    .setContentText("Backing up files, Please wait")
                    .setContentIntent(resultPendingIntent)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setOngoing(true).setOnlyAlertOnce(true)
                    .build();
        } catch (Exception e) {
            System.out.println("Failed to create notification" + e.getMessage());
        }
        return null;
    }

    /**
     * Sends a STOP event carrying the disk-full error to AndroidWrapperModule. It does not cancel
     * the task or stop the service itself.
     */
    public void sendDiskFullEvent()
    {
        JSONObject _json = new JSONObject();
        try
        {
            _json.put("RESP_TYPE", BackupResponseType.STOP.getValue());
            _json.put("ERR_TYPE", ErrorType.STOPPED_DISK_FULL.getValue());
        }
        catch (Exception err) { err.printStackTrace(); }
        AndroidWrapperModule.sendProgressEventFromService(EventType.BACKUP, _json);
    }

    /**
     * Called by the task with file counts and a percentage. It returns early when the service is
     * stopping or the task is missing or cancelled. Example: reports of 10, 10 and 15 act only on
     * the first 10 and on 15, because the second 10 is not greater than lastProgress.
     */
    @Override
    public void onProgress(int currentCount, int totalCount, int progress)
    {
        if (running && executorTask != null && !executorTask.isCancelled())
        {
            // Only update if progress increased
            if (progress > lastProgress)
            {
                lastProgress = progress;

                Intent resultIntent = new Intent(this, MagicianActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent resultPendingIntent;
                // FLAG_IMMUTABLE is passed on every version; only versions below Android 12 (S)
                // add FLAG_UPDATE_CURRENT.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
                } else {
                    resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                }

                // The builder is only stored here, and notifyRunnable shows it later. A burst of
                // updates therefore ends in one post with the newest counts.
                notificationBuilder = new NotificationCompat.Builder(this, "pssd_channel_id")
                        .setContentTitle("Samsung Magician")
                        .setContentText("Backing up: " + currentCount + "/" + totalCount + " files...")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(resultPendingIntent)
                        .setOngoing(true).setOnlyAlertOnce(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setProgress(100, progress, false);

                // Throttle notification updates
                handler.removeCallbacks(notifyRunnable);
                // Removing the pending post first keeps only the last update. Example: updates at
                // 0, 100 and 200 ms produce a single post at about 450 ms showing the 200 ms
                // values.
                handler.postDelayed(notifyRunnable, 250);

                // Progress event holding the copied count, total count and percentage, sent on
                // every accepted update.
                JSONObject _json = new JSONObject();
                try
                {
                    _json.put("RESP_TYPE", BackupResponseType.PROGRESS.getValue());
                    _json.put("ERR_TYPE", ErrorType.SUCCESS.getValue());
                    _json.put("BR_COPIED_FILES_COUNT", currentCount);
                    _json.put("BR_TOTAL_FILES_COUNT", totalCount);
                    _json.put("BR_PROGRESS", progress);
                }
                catch (Exception err) { err.printStackTrace(); }
                AndroidWrapperModule.sendProgressEventFromService(EventType.BACKUP, _json);

                // When backup is complete, remove notification
                if (progress == 100)
                {
                    // The queued post is dropped before the cancel below, so it cannot re-show id
                    // 1 afterwards.
                    handler.removeCallbacks(notifyRunnable);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null)
                        notificationManager.cancel(1);

                    // After the final progress event, a ONETIME_BACKUP success event follows. It
                    // carries the completion time in epoch milliseconds under BACKUP_PREF.
                    JSONObject bkp_success = new JSONObject();
                    try
                    {
                        bkp_success.put("RESP_TYPE", BackupResponseType.ONETIME_BACKUP.getValue());
                        bkp_success.put("ERR_TYPE", ErrorType.SUCCESS.getValue());

                        JSONObject object=  new JSONObject();
                        object.put("RECENT_BKP_TIME", System.currentTimeMillis());
                        bkp_success.put("BACKUP_PREF", object);
                    }
                    catch (Exception err) { err.printStackTrace(); }
                    AndroidWrapperModule.sendProgressEventFromService(EventType.BACKUP, bkp_success);
                }
            }
        }
    }

    /**
     * Called by the task when it ends, and always releases the task. Only while running does it
     * leave the foreground, which removes its notification, then stop the service and clear the
     * flag. A second call therefore only releases again.
     */
    @Override
    public void onFinished(boolean backupCompleted)
    {

    	// Checking if executorTask is not null
        if (executorTask != null) {
            executorTask.release();
        }

        if (running) {
            stopForeground(true);
            stopSelf();
            running = false;
        }
    }

    /**
     * Passes manualStop straight to the task's cancel. Only when the cancel succeeds does it close
     * the task's database, release the task, drop the reference and send the stop event; a refused
     * cancel leaves the backup running.
     */
    public void cancelBackup(boolean manualStop)
    {
        if (executorTask != null)
        {
            boolean canceled = executorTask.cancel(manualStop);
            if (canceled)
            {
                executorTask.closeDb();
                executorTask.release();
                // With the reference null, later onProgress calls return early and onFinished
                // skips the release.
                executorTask = null;
                sendStopEvent();
            }
        }
    }

    /**
     * Builds a STOPPED event and, if the service is still running, stops it before sending the
     * event. When running is already false, only the event is sent.
     */
    private void sendStopEvent()
    {
        JSONObject _json = new JSONObject();
        try
        {
            _json.put("RESP_TYPE", BackupResponseType.STOP.getValue());
            _json.put("ERR_TYPE", ErrorType.STOPPED.getValue());
        }
        catch (Exception err) { err.printStackTrace(); }

        if (running)
        {
            stopForeground(true);
            running = false;
            stopSelf();
            // Cancels id 1 again 100 ms later on the main thread, after the service has left the
            // foreground.
            new Handler(Looper.getMainLooper()).postDelayed(() -> cancelNotification(), 100);
        }
        AndroidWrapperModule.sendProgressEventFromService(EventType.BACKUP, _json);
    }

    public IBinder onBind(Intent intent) { return null; }

    /**
     * running is set once per service instance, not once per start command.
     */
    public void onCreate() { super.onCreate(); running = true; }

    /**
     * Enters the foreground before reading any extras, then starts a task on one of two paths. A
     * resumed periodic backup (PERIOD with EXTRA_BACKUP_FROM_START false) uses prebuilt maps;
     * every other case uses lists, options and target volume info. START_NOT_STICKY stops the
     * system from restarting the service after it is killed.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Notification notification = createNotification();
        // On Android 10 (Q) and later, the connected-device foreground service type is given
        // explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        else
            startForeground(1, notification);

        lastProgress = 0;
        // The defaults are method NONE, frequency EVERY_CONNECTION and from-start true, so an
        // intent with none of these extras takes the list-based branch.
        int backupMethod = intent.getIntExtra("EXTRA_BACKUP_BACKUP_METHOD", BackupMethod.NONE.getValue());
        int backupFrequency = intent.getIntExtra("EXTRA_BACKUP_BACKUP_FREQUENCY", BackupFrequency.EVERY_CONNECTION.getValue());
        boolean start = intent.getBooleanExtra("EXTRA_BACKUP_FROM_START", true);

        // Example: PERIOD with from-start true still takes the list branch, and PERIOD with false
        // but a non-map extra starts no task at all.
        if (backupMethod == BackupMethod.PERIOD.getValue() && !start)
        {
            Serializable serializableFilePathList = intent.getSerializableExtra("EXTRA_FILES_TO_BACKUP");
            Serializable serializableEmptyDirectoryList = intent.getSerializableExtra("EXTRA_EMPTY_DIRS_TO_BACKUP");

            // Both extras must be maps
            if (serializableFilePathList instanceof Map<?, ?> && serializableEmptyDirectoryList instanceof Map<?, ?>)
            {
                Map filesToBackup = (Map) serializableFilePathList;
                Map emptyDirectoriesToBackup = (Map) serializableEmptyDirectoryList;

                // Retrieve primitive types
                int backupFileCount = intent.getIntExtra("EXTRA_BACKUP_FILE_COUNT", 0);
                long selectedBackupSize = intent.getLongExtra("EXTRA_BACKUP_FILE_SIZE", 0L);
                String deviceSerialNumber = intent.getStringExtra("EXTRA_PSSD_SERIAL_NUMBER");

                AndroidWrapperModule.setBackupService(this);
                // A task from an earlier start command is released, not cancelled, before the
                // field is overwritten.
                if (executorTask != null) {
                    executorTask.release();
                }

                // Periodic backup
                executorTask = new FileBackupTask(this, filesToBackup, emptyDirectoriesToBackup, backupFileCount, selectedBackupSize, deviceSerialNumber, backupFrequency, start);
                executorTask.setListener(this);
                Logger.getInstance().debug("BackupExecutorTask", "Starting msBackupExecutorTask");
                executorTask.execute();
            }
        }

        else
        {
            String[] backupOptions = intent.getStringArrayExtra("EXTRA_BACKUP_LIST");
            ArrayList<String> folderList = intent.getStringArrayListExtra("EXTRA_FOLDERS_TO_BACKUP");
            ArrayList<String> filePathList = intent.getStringArrayListExtra("EXTRA_FILES_TO_BACKUP");
            ArrayList<String> emptyDirectoryList = intent.getStringArrayListExtra("EXTRA_EMPTY_DIRS_TO_BACKUP");
            TargetInfo selectedPssdInfo = intent.getParcelableExtra("EXTRA_PSSD_SELECTED_VOLUME_INFO");
            Set<String> mimeListSet = (Set<String>) intent.getSerializableExtra("EXTRA_MIME_LIST");
            int backupFileCount = intent.getIntExtra("EXTRA_BACKUP_FILE_COUNT", 0);
            long selectedBackupSize = intent.getLongExtra("EXTRA_BACKUP_FILE_SIZE", 0L);
            String deviceSerialNumber = intent.getStringExtra("EXTRA_PSSD_SERIAL_NUMBER");

            AndroidWrapperModule.setBackupService(this);
            if (executorTask != null) {
                executorTask.release();
            }
            // Files backup starts here
            executorTask = new FileBackupTask(this, backupOptions, folderList, filePathList, emptyDirectoryList, backupMethod, backupFrequency, selectedPssdInfo, mimeListSet, backupFileCount, selectedBackupSize, deviceSerialNumber, start);
            executorTask.setListener(this);
            Logger.getInstance().debug("BackupExecutorTask", "Starting msBackupExecutorTask");
            executorTask.execute();
        }
        return START_NOT_STICKY;
    }

    // Cancel backup if app killed
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Passes manualStop false to the task's cancel.
        super.onTaskRemoved(rootIntent);
        cancelBackup(false);
    }
}
