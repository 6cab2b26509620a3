/*
 * Runs a firmware update as a foreground service. On Android 8.0 and later, onCreate prepares the
 * ongoing notification builder and onStartCommand puts the service in the foreground with it.
 * onStartCommand also resets the module's update flag and starts a FirmwareUpdateTask built from
 * intent extras and AuthManager's device info. The task reports JSON progress, which is shown as
 * notification text and forwarded to AndroidWrapperModule, and then a result that stops the
 * service and sends a finish event. onDestroy clears the stored in-progress preference, releases
 * the task and removes the notification, and onTaskRemoved runs it and then kills the process.
 */
package com.braleno.service;

import app.storage.PreferenceStore;

import app.backup.sync.FirmwareUpdateTask;

import app.listener.FirmwareProgressListener;

import app.manager.AuthManager;
import model.EventType;
import model.UpdateData;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;

import androidx.core.app.NotificationCompat;

import com.braleno.AndroidWrapperModule;
import com.braleno.MagicianActivity;
import com.braleno.R;

import app.device.DeviceInfo;

import logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpdateService extends Service implements FirmwareProgressListener
{
    /**
     * Current update task. It is released before being replaced, on completion and on destroy.
     */
    private FirmwareUpdateTask executorTask;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * True from onCreate until completion or destroy. It gates progress handling and makes the
     * stop steps run only once.
     */
    private boolean running = false;

    /**
     * Acts only while running with a live, uncancelled task. On 8.0 and later, each call recreates
     * the channel and a new builder and posts it under id 1, the foreground id, replacing the
     * shown text. The JSON is forwarded unchanged on every version.
     */
    @Override
    public void onProgressUpdate(JSONObject fwUpdateProgressJson)
    {
        if (running && executorTask != null && !executorTask.isCancelled())
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                Intent resultIntent = new Intent(this, MagicianActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                // Recreated on each call, using the same channel id as the backup and restore
                // services.
                NotificationChannel notificationChannel = new NotificationChannel("pssd_channel_id" , "pssd_app" , NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(notificationChannel);

                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
                notificationBuilder.setContentTitle("Samsung Magician");

                String status;
                boolean downloading = false;
                try
                {
                    // Example: CurrentCount 3 and TotalCount 10 give status "3/10". If any of the
                    // three keys is missing, status falls back to the fixed text, and downloading
                    // stays false unless isDownloading was already read.
                    status = fwUpdateProgressJson.getString("CurrentCount") + "/" + fwUpdateProgressJson.getString("TotalCount");
                    downloading = fwUpdateProgressJson.getBoolean("isDownloading");
                }
                catch (JSONException ignore)
                {
                    status = "Updating Firmware";
                }

                // downloading selects the download or the update string resource, each formatted
                // with status.
                if (downloading)
                    notificationBuilder.setContentText(getResources().getString(R.string.fw_download_progress, status));
                else
                    notificationBuilder.setContentText(getResources().getString(R.string.fw_update_progress, status));

                notificationBuilder.setContentIntent(resultPendingIntent);
                notificationBuilder.setSmallIcon(R.drawable.ic_notification);
                notificationManager.notify(1, notificationBuilder.build());
            }

            AndroidWrapperModule.sendProgressEventFromService(EventType.FIRMWARE_UPDATE, fwUpdateProgressJson);
        }
    }

    /**
     * Releases the task and then, only while running, leaves the foreground, stops the service and
     * clears the flag. It also sends the result code and download path as the finish event, so a
     * call after a stop sends nothing.
     */
    @Override
    public void onFirmwareUpdateComplete(String downloadPath, int result)
    {
        if (executorTask != null) {
            executorTask.release();
        }
        
        if (running)
        {
            stopForeground(true);
            stopSelf();
            running = false;
            AndroidWrapperModule.sendFinishEventFromService(result, downloadPath);
        }
    }

    public IBinder onBind(Intent intent) { return null; }

    /**
     * Marks the instance running; running is not reset per start command.
     */
    public void onCreate()
    {
        super.onCreate();
        running = true;
        
        // On versions below O the builder stays null. onStartCommand uses it only on O and later,
        // so it is always set there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Intent resultIntent = new Intent(this, MagicianActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = new NotificationChannel("pssd_channel_id" , "pssd_app" , NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
            notificationBuilder.setContentTitle("Samsung Magician");
            notificationBuilder.setContentText("Updating PSSD Firmware, Please wait");
            notificationBuilder.setContentIntent(resultPendingIntent);
            notificationBuilder.setSmallIcon(R.drawable.ic_notification);
            notificationBuilder.setOngoing(true);
        }
    }

    /**
     * Cleanup runs only while running, so after onFirmwareUpdateComplete has stopped the service
     * it does nothing. Otherwise it clears the FwUpdateInProgress preference, releases the task
     * and removes notification id 1.
     */
    public void onDestroy()
    {
        super.onDestroy();
        
        if (running)
        {
            PreferenceStore.setPreference(getApplicationContext(), "FwUpdateInProgress", false);
            running = false;
            if (executorTask != null)
                executorTask.release();

            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(1);
            stopForeground(true);
            stopSelf();
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // From O the module starts this as a foreground service, so it must call startForeground;
        // below O it is not moved to the foreground here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            startForeground(1, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(1, notificationBuilder.build());

        // The module's update flag is reset before the new task is built.
        AndroidWrapperModule.resetFwUpdateFlag();
        String fwUpdateUrl = intent.getStringExtra("EXTRA_FIRMWARE_UPDATE_SERVER_URL");
        UpdateData firmwareUpdateData = (UpdateData) intent.getSerializableExtra("EXTRA_FIRMWARE_UPDATE_DATA");
        String firmwareVersionCode = intent.getStringExtra("EXTRA_FIRMWARE_UPDATE_VERSION_CODE");
        DeviceInfo deviceInfo = AuthManager.getInstance().getDeviceInfo();

        // An earlier task is released, not cancelled, before the field is replaced.
        if (executorTask != null) {
            executorTask.release();
        }

        executorTask = new FirmwareUpdateTask(this, fwUpdateUrl, firmwareUpdateData);
        executorTask.setDevice(deviceInfo, firmwareVersionCode);
        executorTask.setProgressListener(this);
        Logger.getInstance().debug("FirmwareUpdateExecutorTask", "Starting mFirmwareUpdateExecutorTask");
        executorTask.execute();
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        // Cancel Firmware Update if app killed
        super.onTaskRemoved(rootIntent);
        // onDestroy is called directly so the preference and notification are cleared before
        // killProcess ends the process. killProcess ends it without the normal lifecycle
        // callbacks.
        onDestroy();
        Process.killProcess(Process.myPid());
    }
}
