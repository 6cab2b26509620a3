package app.storage;

import app.device.util.CommonUtils;
import app.manager.AuthManager;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import logging.Logger;
import model.FeatureType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The usage and health record kept while the user consents to it: system info, feature use
 * counts, the drive's info and its SMART table. It is saved to FitRecord in the app's files
 * folder whenever a dashboard session ends.
 */
public class FitHelper {
    private final Context context;
    private final JSONObject record = new JSONObject();
    private boolean ready = false;

    public FitHelper(Context context) {
        this.context = context;
    }

    public void initialize() {
        try {
            record.put("SystemInfo", CommonUtils.buildSystemInfoJson());
            record.put("ClickInfo", CommonUtils.buildClickInfoJson());
            ready = true;
        } catch (JSONException e) {
            Logger.getInstance().error("FitHelper", "Unable to start record " + e.getMessage());
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void refreshDashboard() {
        try {
            record.put("DiskInfo", CommonUtils.buildDiskInfoJson(AuthManager.getInstance().getDeviceInfo()));
        } catch (JSONException e) {
            Logger.getInstance().error("FitHelper", "Unable to record disk info " + e.getMessage());
        }
    }

    /**
     * Needs refreshDashboard first, which makes the disk entry the table goes in.
     */
    public void sendSmartData(JSONObject smart) {
        try {
            record.getJSONObject("DiskInfo").put("SmartInfo", smart);
        } catch (JSONException e) {
            Logger.getInstance().error("FitHelper", "Unable to record SMART " + e.getMessage());
        }
    }

    public void recordFeature(FeatureType feature) {
        try {
            JSONObject section = record.getJSONObject("ClickInfo").getJSONObject(feature.section);
            section.put(feature.key, section.getInt(feature.key) + 1);
        } catch (Exception e) {
            Logger.getInstance().error("FitHelper", "Unable to count feature " + e.getMessage());
        }
    }

    public void setActive(boolean active) {
        if (!active) {
            try (Writer writer = new FileWriter(new File(context.getFilesDir(), "FitRecord"))) {
                writer.write(record.toString());
            } catch (IOException e) {
                Logger.getInstance().error("FitHelper", "Unable to save record " + e.getMessage());
            }
        }
    }
}
