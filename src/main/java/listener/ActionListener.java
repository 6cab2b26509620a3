package listener;

import app.listener.TaskCallback;

/** The older screens' answer to an update-server request: the reply, or no update when none came. */
public interface ActionListener extends TaskCallback {
    void onServerResponse(String response);

    void onNoUpdate(String response);

    @Override
    default void onTaskDone(String result) {
        onServerResponse(result);
    }

    @Override
    default void onError(String error) {
        onNoUpdate(error);
    }
}
