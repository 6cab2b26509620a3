package app.backup.sync;

import app.device.util.CommonUtils;
import app.device.util.CryptoUtil;
import app.listener.TaskCallback;
import app.storage.BaseTask;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Sends one request to the update server, encrypted and encoded as FirmwareUpdateTask does, and
 * hands the decoded reply to the callback on the main thread.
 */
public class UpdateCheckTask extends BaseTask {
    private final String url;
    private final Context context;
    private String requestJson = "";
    private TaskCallback callback;

    public UpdateCheckTask(String url, Context context) {
        this.url = url;
        this.context = context;
    }

    public void setRequestJson(String requestJson) {
        this.requestJson = requestJson;
    }

    public void setListener(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object param) {
        return post(context, requestJson, url);
    }

    /** Posts json to url, encrypted and encoded as the server reads it; returns the decoded reply or null. */
    public static String post(Context context, String json, String url) {
        byte[] encrypted = CryptoUtil.encrypt(json);
        if (encrypted == null) {
            return null;
        }
        String body = new String(Base64.encode(encrypted, Base64.NO_WRAP), StandardCharsets.UTF_8);
        return CommonUtils.requestWithApprovedCert(context, body, url);
    }

    @Override
    protected void onPostExecute(Object result) {
        shutdown();
        if (result != null) {
            callback.onTaskDone((String) result);
        } else {
            callback.onError("No reply from " + url);
        }
    }
}
