/*
 * Saves and reads the usage record as UTF-8 JSON text in a file under the first external files
 * directory, and returns the update checker's policy as the upload URL.
 */
package util;

import android.content.Context;

import androidx.core.content.ContextCompat;

import app.storage.UpdateChecker;

import e2.AppConfig;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import logging.Logger;

import org.json.JSONObject;

/** The weekly usage record, kept in <external files>/FIT/FITInfo and sent to the update server. */
public class FitInfoStore {
    private static final FitInfoStore INSTANCE = new FitInfoStore();

    public static FitInfoStore getInstance() {
        return INSTANCE;
    }

    private File file(Context context) {
        // Index 0 is the primary external storage's app directory.
        return new File(ContextCompat.getExternalFilesDirs(context, null)[0], "FIT" + File.separator + "FITInfo");
    }

    public void save(Context context, JSONObject fitInfo) {
        try {
            // Files.write creates or truncates the file but not the FIT directory, so a missing
            // directory ends in the logged IOException.
            Files.write(file(context).toPath(), fitInfo.toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Logger.getInstance().error("FitInfoStore", "Unable to save FIT info " + e);
        }
    }

    /** The stored record, or "" when there is none. */
    public String load(Context context) {
        try {
            return new String(Files.readAllBytes(file(context).toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    public String getUploadUrl() {
        // A new UpdateChecker is built on each call, using the AppConfig context.
        return new UpdateChecker(AppConfig.getInstance().getContext()).getPolicy();
    }
}
