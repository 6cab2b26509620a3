package app.listener;

import org.json.JSONObject;

public interface FirmwareProgressListener {
    void onProgressUpdate(JSONObject progress);

    /**
     * status is the last downloaded file; result is 0 failed, 1 all installed, 2 some installed.
     */
    void onFirmwareUpdateComplete(String status, int result);
}
