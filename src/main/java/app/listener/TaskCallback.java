package app.listener;

/**
 * The reply of an update-server request: the decoded body, or onError when none came.
 */
public interface TaskCallback {
    void onTaskDone(String result);

    void onError(String error);
}
