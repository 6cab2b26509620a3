/*
 * Sends the string given to setInput to the target named by label through
 * CommonUtils.requestWithApprovedCert in the background and returns the response as the task
 * result. running is true only between onPreExecute and onPostExecute.
 */
package app.backup.sync;

import app.device.util.CommonUtils;

import app.storage.BaseTask;

import android.content.Context;

public class StorageTask extends BaseTask {
    private String label;
    private String input;
    private boolean running = false;
    private Context context;

    public StorageTask(String label, Context context) {
        this.label = label;
        input = null;
        this.context = context;
    }


    @Override
    protected void onPreExecute() {
        running = true;
    }

    @Override
    protected Object doInBackground(Object param) {
        return CommonUtils.requestWithApprovedCert(context, input, label);
    }

    @Override
    protected void onPostExecute(Object param) {
        shutdown();
        running = false;
    }

    public void setInput(String input) {
        this.input = input;
    }
}
