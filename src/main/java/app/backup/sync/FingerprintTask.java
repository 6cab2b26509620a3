package app.backup.sync;

import app.listener.FingerprintListener;

import app.manager.AuthManager;
import model.FpTask;
import model.FpTaskType;

import app.storage.BaseTask;

import logging.Logger;

/**
 * A background task to handle various fingerprint management operations.
 * It performs tasks asynchronously and notifies a listener when the task starts and stops.
 */
public class FingerprintTask extends BaseTask {

    /**
     * The request type selects exactly one branch in doInBackground, and only the argument type
     * that branch expects is valid.
     */
    private final FpTask request;
    private FingerprintListener listener;


    /**
     * Constructs a new fingerprint task with a specific request object.
     *
     * @param request The request object containing the fingerprint operation details.
     */
    public FingerprintTask(FpTask request) {
        this.request = request;
    }

    /**
     * The main logic for the fingerprint operations, running in the background.
     *
     * @param param Not used.
     * @return A Boolean indicating the success or failure of the fingerprint operation.
     */
    @Override
    protected Object doInBackground(Object param) {

        // Only the first matching type runs. An unrecognised type falls through and reports
        // success.
        if (request.getType() == FpTaskType.FP_TASK_CANCEL) {
            return AuthManager.getInstance().cancelFingerprint();
        }

        else if (request.getType() == FpTaskType.FP_TASK_DELETE) {
            // For delete, the argument must be an Integer index. Any other type throws
            // ClassCastException here.
            int index = (Integer) request.getArgument();
            // An index with no fingerprint is skipped, and the task still returns true.
            if (AuthManager.getInstance().hasFingerprint(index)) {
                if (!AuthManager.getInstance().startFingerprintSession()) {
                    Logger.getInstance().error("FPAsyncTaskDelete", "Unable to start fingerprint management session");
                    return false;
                }
                // Deletion is done by renaming the entry to an empty name inside a management
                // session. Each failing step returns false; a failed rename still ends the
                // session.
                if (!AuthManager.getInstance().renameFingerprint(index, "")) {
                    Logger.getInstance().error("FPAsyncTaskDelete", "Unable to rename fingerprint to null");
                    AuthManager.getInstance().endFingerprintSession();
                    return false;
                }
                if (!AuthManager.getInstance().endFingerprintSession()) {
                    Logger.getInstance().error("FPAsyncTaskDelete", "Unable to end fingerprint management session");
                    return false;
                }
            }
        }

        else if (request.getType() == FpTaskType.FP_TASK_DELETE_ALL) {
            return AuthManager.getInstance().deleteAllFingerprints();
        }

        else if (request.getType() == FpTaskType.FP_TASK_DELETE_ALL_AND_SECURITY_OFF) {
            // Security is disabled only after every fingerprint was deleted. If deletion fails,
            // the password argument is never read.
            if (AuthManager.getInstance().deleteAllFingerprints()) {
                String pass = (String) request.getArgument();
                return AuthManager.getInstance().disableSecurity(pass);
            }
            return false;
        }

        else if (request.getType() == FpTaskType.SECURITY_OFF) {
            String pass = (String) request.getArgument();
            return AuthManager.getInstance().disableSecurity(pass);
        }

        return true;
    }

    /**
     * Called after the background work is done.
     * Notifies the listener that the task has stopped.
     *
     * @param result The Boolean result from doInBackground, indicating success or failure.
     */
    @Override
    protected void onPostExecute(Object result) {
        // Every branch of doInBackground yields a boolean, so this cast holds.
        if (listener != null) {
            listener.onFPTaskStopped((Boolean) result);
        }
    }

    /**
     * Called before the background work begins.
     * Notifies the listener that the task has started.
     */
    @Override
    protected void onPreExecute() {
        // Without a listener set before execution, no callbacks are delivered.
        if (listener != null) {
            listener.onFPTaskStarted();
        }
    }

    /**
     * Sets the listener to receive callbacks for task events.
     *
     * @param listener The FingerprintListener instance.
     */
    public void setListener(FingerprintListener listener) {
        this.listener = listener;
    }
}
