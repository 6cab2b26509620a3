/*
 * Decides whether an attached device must be authenticated and whether it counts as genuine, using
 * settings kept in PreferenceStore. isAuthRequired reads the IsAuthRequired override first: 1
 * forces authentication, 2 skips it, and the default -1 falls back to the AuthPairs list of
 * firmware/model pairs. verifyDeviceGenuine builds on isAuthRequired, caches its outcome under
 * IsConnectedDeviceGenuine and returns early once that flag is true. isSnfwPairAuthenticated
 * separately checks a stored, Base64-encoded, encrypted JSON map from serial number to a value.
 */
package app.device.util;

import app.manager.AuthManager;
import app.device.DeviceInfo;
import logging.Logger;
import app.storage.AuthPairs;
import app.storage.PreferenceStore;

import android.content.Context;
import android.util.Base64;
import android.util.Pair;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AuthUtils {
    
    public static String TAG = "AuthUtils";

    public static boolean isAuthRequired(Context context, DeviceInfo deviceInfo) {
        // Stored override, -1 when unset. Values other than -1, 1 and 2 fall past every branch and
        // end at the AuthManager call.
        int SPCmdValue = (int) PreferenceStore.getPreference(context, "IsAuthRequired", Integer.class, "-1");
        boolean isAuthRequired = true;
        if (SPCmdValue == -1) {
            List<Pair<String, String>> pairs = AuthPairs.getPairs();
            boolean isFound = false;
            // The loop does not stop at a match. Objects.equals compares both firmware version and
            // model name, so null fields never throw.
            for (Pair<String, String> pair : pairs) {
                if (Objects.equals(pair.first, deviceInfo.getFirmwareVersion()) && Objects.equals(pair.second, deviceInfo.getModelName())) {
                    isFound = true;
                }
            }
            // Under the default setting, a device missing from the list needs authentication, and
            // only listed devices reach AuthManager.
            if (!isFound) return isAuthRequired;
        } else if (SPCmdValue == 1) { // needs authentication
            return true;
        } else if (SPCmdValue == 2) { // does not need authentication
            return false;
        }
        isAuthRequired = AuthManager.getInstance().isAuthRequired();
        return isAuthRequired;
    }

    public static boolean isSnfwPairAuthenticated(Context context, String sn, String Var) {
        // A missing preference, a null decrypt result, empty text or unparsable JSON all yield
        // false.
        String encryptedBlob = (String) PreferenceStore.getPreference(context, "SNFWPairAuthenticated", String.class, null);
        if (encryptedBlob == null) return false;
        byte[] enc = encryptedBlob.getBytes(StandardCharsets.UTF_8);
        byte[] obfuscated = Base64.decode(enc, Base64.DEFAULT);
        byte[] decoded = CryptoUtil.decrypt(obfuscated);
        if (decoded == null) return false;
        String decodedData = new String(decoded, StandardCharsets.UTF_8);
        if (decodedData.isEmpty()) return false;
        try {
            JSONObject jsonObj = new JSONObject(decodedData);
            // Example: stored {"A1":"v2"} with sn "A1" and Var "v2" gives true, while an absent sn
            // or a different value gives false. Var must be non-null, since equals is called on
            // it.
            if (!jsonObj.has(sn)) {
                return false;
            } else {
                String varPair = jsonObj.getString(sn);
                return Var.equals(varPair);
            }
        } catch (JSONException e) {
            return false;
        }
    }

    public static boolean verifyDeviceGenuine(Context context, DeviceInfo deviceInfo) {
        boolean isDeviceGenuine;
        // While this cached flag stays true, no authentication runs at all.
        if ((boolean) PreferenceStore.getPreference(context, "IsConnectedDeviceGenuine", Boolean.class, "false")) {
            return true;
        }
        int SPCmdValue = (int) PreferenceStore.getPreference(context, "IsAuthRequired", Integer.class, "-1");
        // Override 0 marks the device not genuine without consulting isAuthRequired or
        // AuthManager.
        if (SPCmdValue == 0) {
            PreferenceStore.setPreference(context, "IsConnectedDeviceGenuine", false);
            return false;
        } else if ((isAuthRequired(context,deviceInfo)) && !AuthManager.getInstance().authenticate()) {
            Logger.getInstance().info(TAG, "Authentication failed");
            isDeviceGenuine = false;
            PreferenceStore.setPreference(context, "FailedAuthenticate", true);
            PreferenceStore.setPreference(context, "IsConnectedDeviceGenuine", false);
        } else {
            Logger.getInstance().info(TAG, "Authentication passed");
            isDeviceGenuine = true;
            PreferenceStore.setPreference(context, "IsConnectedDeviceGenuine", true);
        }
        return isDeviceGenuine;
    }
}
