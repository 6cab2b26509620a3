/*
 * Runs a file restore as a foreground service under notification id 2, separate from the backup
 * service's id 1. onStartCommand reads the restore list and three path-keyed maps from the
 * ListCache singleton rather than the intent, and starts a RestoreTask with this service as its
 * listener. Progress callbacks rebuild a throttled progress notification and forward JSON events
 * to AndroidWrapperModule. The finish callback clears the cache, releases the task and stops the
 * service. The running flag, set in onCreate, gates progress handling. stopRestore, also run when
 * the app's task is removed, ends a restore early with a STOPPED event.
 */
package com.braleno.service;

import app.backup.sync.RestoreTask;

import app.storage.ListCache;

import app.listener.RestoreListener;

import model.BackupResponseType;
import model.ErrorType;
import model.EventType;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RestoreService extends Service implements RestoreListener
{
    /**
     * Current restore task; stopRestore sets it to null.
     */
    private RestoreTask executorTask;

    /**
     * Highest progress already handled; it is reset on each start command.
     */
    private int lastProgress;

    private boolean running = false;

    /**
     * Latest progress notification; onProgress rebuilds it and notifyRunnable shows it later.
     */
    private NotificationCompat.Builder notificationBuilder;

    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Posts the latest builder under id 2, replacing the foreground notification, unless running
     * has been cleared. A post still queued after a stop therefore does nothing.
     */
    private final Runnable notifyRunnable = new Runnable()
    {
        public void run()
        {
            try
            {
                if (RestoreService.this.running)
                {
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (notificationManager != null && notificationBuilder != null)
                        notificationManager.notify(2, notificationBuilder.build());
                }
            }
            catch (Exception e) { e.printStackTrace(); }
        }
    };

    private void cancelNotification()
    {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(2);
    }

    /**
     * On 8.0 and later the low-importance channel is created first. It returns the initial ongoing
     * notification, or null if any step throws.
     */
    private Notification createNotification()
    {
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                NotificationChannel channel = new NotificationChannel("pssd_channel_id", "pssd_app", NotificationManager.IMPORTANCE_LOW);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                manager.createNotificationChannel(channel);
            }

            Intent resultIntent = new Intent(this, MagicianActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            return new NotificationCompat.Builder(this, "pssd_channel_id")
                    .setContentTitle("Samsung Magician")
                    .setContentText("Restoring files, Please wait")
                    .setContentIntent(resultPendingIntent)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setOngoing(true).setOnlyAlertOnce(true)
                    .build();
        }
        catch (Exception e)
        {
            System.out.println("Failed to create notification" + e.getMessage());
            return null;
        }
    }
    
    /**
     * Sends a STOP event with the disk-full error under the RESTORE event type. The task and the
     * service keep running.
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
        AndroidWrapperModule.sendProgressEventFromService(EventType.RESTORE, _json);
    }

    /**
     * Follows the same flow as the backup service. It is ignored unless running with a live,
     * uncancelled task, and only strictly higher percentages act. Example: 40, 40, 55 handles the
     * first 40 and then 55.
     */
    public void onProgress(int currentCount, int totalCount, int progress)
    {
        if (running && executorTask != null && !executorTask.isCancelled())
        {
            if (progress > lastProgress)
            {
                lastProgress = progress;

                Intent resultIntent = new Intent(this, MagicianActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                PendingIntent resultPendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
                else
                    resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                notificationBuilder = new NotificationCompat.Builder(this, "pssd_channel_id")
                        .setContentTitle("Samsung Magician")
                        .setContentText("Restoring: " + currentCount + "/" + totalCount + " files...")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentIntent(resultPendingIntent)
                        .setOngoing(true).setOnlyAlertOnce(true)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setProgress(100, progress, false);

                // Throttle notification updates
                handler.removeCallbacks(notifyRunnable);
                // Example: updates at 0, 100 and 200 ms leave a single post at about 450 ms
                // showing the last counts.
                handler.postDelayed(notifyRunnable, 250);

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

                AndroidWrapperModule.sendProgressEventFromService(EventType.RESTORE, _json);

                // When restore is complete, remove notification
                if (progress == 100)
                {
                    // The queued post is dropped so it cannot re-show id 2 after this cancel.
                    handler.removeCallbacks(notifyRunnable);
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (notificationManager != null)
                        notificationManager.cancel(2);

                    // At 100, a RESTORE success event follows the last progress event. If building
                    // it throws, the method returns and nothing more is sent.
                    JSONObject _jsonBkpSuccess = new JSONObject();
                    try
                    {
                        _jsonBkpSuccess.put("RESP_TYPE", BackupResponseType.RESTORE.getValue());
                        _jsonBkpSuccess.put("ERR_TYPE", ErrorType.SUCCESS.getValue());
                    }
                    catch (Exception err) { err.printStackTrace(); return; }
                    AndroidWrapperModule.sendProgressEventFromService(EventType.RESTORE, _jsonBkpSuccess);
                }
            }
        }
    }

    /**
     * The cache is cleared and the task released on every call. The stop steps and the finish
     * event with restoreSuccess run only while running, so a call after stopRestore sends no
     * finish event.
     */
    public void onFinished(boolean restoreSuccess)
    {
        ListCache.getInstance().clear();

        if (executorTask != null) {
            executorTask.release();
        }

        if (running)
        {
            stopForeground(true);
            stopSelf();
            running = false;
            AndroidWrapperModule.sendBackupRestoreEventFinish(restoreSuccess);
        }
    }

    // Restore Stop
    public void stopRestore()
    {
        // Does nothing when no task is set. Otherwise it releases the task without a separate
        // cancel and drops the reference, so later progress returns early. It then clears the
        // cache and sends the stop event.
        if (executorTask != null)
        {
            executorTask.release();
            executorTask = null;
            ListCache.getInstance().clear();
            sendStopEvent();
        }
    }

    /**
     * Unlike the backup version, it stops the service whether or not running is set, then sends
     * the STOPPED event.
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

        // Stops and clears running, so a progress post still pending does not show id 2 again,
        // then cancels id 2 again after 100 ms.
        stopForeground(true);
        stopSelf();
        running = false;
        new Handler(Looper.getMainLooper()).postDelayed(() -> cancelNotification(), 100);
        AndroidWrapperModule.sendProgressEventFromService(EventType.RESTORE, _json);
    }

    public IBinder onBind(Intent intent) { return null; }

    /**
     * running is set once per instance here, not once per start command.
     */
    public void onCreate() { super.onCreate(); running = true; }

    /**
     * Any exception from the foreground start through the task launch is caught and printed, and
     * START_NOT_STICKY is still returned.
     */
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            Notification notification = createNotification();
            // Android 10 (Q) and later get the connected-device foreground service type.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            else
                startForeground(2, notification);

            // The service is registered with AndroidWrapperModule before the task is built.
            AndroidWrapperModule.setRestoreService(this);
            // The restore inputs come from the ListCache singleton rather than the intent, and
            // onFinished and stopRestore clear it after use.
            List<String> restoreList = ListCache.getInstance().getLists();
            Map<String, HashMap<String, String>> filesByPath = ListCache.getInstance().getListMaps();
            Map<String, HashMap<String, String>> modifiedByPath = ListCache.getInstance().getAltMaps();
            Map<String, HashMap<String, HashMap<String, String>>> keptByPath = ListCache.getInstance().getExtraMaps();

            // An earlier task is released, not cancelled, before the field is replaced.
            if (executorTask != null) {
                executorTask.release();
            }

            // Reset before the new task starts so its first progress above 0 is shown.
            lastProgress = 0;
            executorTask = new RestoreTask(this, restoreList, filesByPath, modifiedByPath, keptByPath);
            executorTask.setListener(this);

            Logger.getInstance().debug("RestoreExecutorTask", "Starting mRestoreExecutorTask");
            executorTask.execute();
        }
        catch (Exception e) { e.printStackTrace(); }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Cancel Restore if app killed
        super.onTaskRemoved(rootIntent);
        // stopRestore does nothing here if no task is set, for example after onFinished has
        // already run and stopped the service.
        stopRestore();
    }
}
