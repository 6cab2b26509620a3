/*
 * Posts the payload to the given URL in the background through UpdateCheckTask.post, then hands
 * the reply to the listener.
 */
package task;

import android.content.Context;

import app.backup.sync.UpdateCheckTask;
import app.storage.BaseTask;

import e2.AppConfig;

import listener.ServerMessageListener;

/** Sends the usage record to the server, encrypted as UpdateCheckTask sends its requests, and tells the listener the reply. */
public class FitInfoUploadTask extends BaseTask {
    private final String url;
    /**
     * The context is read from AppConfig when the task is constructed, so AppConfig must already
     * hold one by then.
     */
    private final Context context = AppConfig.getInstance().getContext();
    private String payload = "";
    private ServerMessageListener listener;

    public FitInfoUploadTask(String url) {
        this.url = url;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public void setListener(ServerMessageListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object param) {
        return UpdateCheckTask.post(context, payload, url);
    }

    @Override
    protected void onPostExecute(Object result) {
        // shutdown() runs before the listener is told; a null or empty reply goes to onEmptyReply
        // and anything else to onStatusMessage, so setListener must be called before the task
        // runs.
        shutdown();
        if (result == null || ((String) result).isEmpty()) {
            listener.onEmptyReply((String) result);
        } else {
            listener.onStatusMessage((String) result);
        }
    }
}
