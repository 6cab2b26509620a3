/*
 * Asks an update server whether the connected drive has newer firmware and records the answer in
 * preferences. checkForUpdate reads the device and the app version, builds a report with
 * CommonUtils and hands it to an UpdateCheckTask, whose server value comes from getPolicy. The
 * task reports back through onTaskDone or onError, which set "IsFWUpdateAvailable" and notify the
 * listener. onTaskDone reads the deviceInfo that checkForUpdate stored, so checkForUpdate must run
 * first.
 */
package app.storage;

import app.listener.TaskCallback;
import app.listener.UpdateCheckListener;

import app.manager.AuthManager;

import app.device.util.CommonUtils;
import app.device.util.CryptoUtil;
import app.backup.sync.UpdateCheckTask;
import app.device.DeviceInfo;
import logging.Logger;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateChecker implements TaskCallback {
  private final Context context;
  /**
   * Static, so every instance shares it, and each constructor resets it to null. setListener must
   * therefore come after the last UpdateChecker is built.
   */
  private static UpdateCheckListener listener;
  private DeviceInfo deviceInfo = null;
  /**
   * Holds the last value computed by getPolicy and stays "" until a computation succeeds.
   */
  private String policy = "";

  public UpdateChecker(Context context) {
    this.context = context;
    listener = null;
  }

  /**
   * The file is read with line breaks removed, undone by Base64.decode and then
   * CryptoUtil.decrypt, and parsed as JSON with a "URLValue" field. Only the one expected value is
   * accepted; any other is replaced by the built-in value. Any failure is printed and leaves
   * policy unchanged.
   */
  private void loadPolicyFile(String filePath) {
    BufferedReader reader = null;

    try {
      StringBuilder sb = new StringBuilder();
      String line;
      reader = new BufferedReader(new InputStreamReader(new FileInputStream(filePath), StandardCharsets.UTF_8));

      while ((line = reader.readLine()) != null) {
        sb.append(line);
      }

      byte[] encryptedData = sb.toString().getBytes(StandardCharsets.UTF_8);
      byte[] decodedData = Base64.decode(encryptedData, Base64.DEFAULT);
      byte[] decryptedData = CryptoUtil.decrypt(decodedData);
      String jsonString = new String(decryptedData, StandardCharsets.UTF_8);
      JSONObject obj = new JSONObject(jsonString);
      String URLValue = obj.getString("URLValue");

      if (!URLValue.equals("ueilUNYE409FdlrVFtlgti1nM/e0EtobOn4aa0nW4hVycDSxvQN4lowK7BPyFMCDV21V/9fAs46m582m7XMvlQ==")) {
        URLValue = "AbzvRDq+8bIbuqXFxXTvp/LpHf2NJJp3GEQOS8Jvsxh82HwMsp4/dkNvKwkXmLt2";
      }

      byte[] urlBytes = URLValue.getBytes(StandardCharsets.UTF_8);
      byte[] decodedUrlBytes = Base64.decode(urlBytes, Base64.DEFAULT);
      byte[] decryptedUrlData = CryptoUtil.decrypt(decodedUrlBytes);
      String decryptedUrl = new String(decryptedUrlData, StandardCharsets.UTF_8);
      policy = decryptedUrl;
      // Keeps the text up to and including the first "policy". If "policy" is absent, indexOf
      // gives -1 and only the first five characters remain.
      policy = decryptedUrl.substring(0, decryptedUrl.indexOf("policy") + 6);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * An empty spec builds the task but never executes it, so neither callback runs and the listener
   * is not told.
   */
  private void requestUpdate(String jsonSpec) {
    String readPolicy = getPolicy();
    UpdateCheckTask updateTask = new UpdateCheckTask(readPolicy, context);
    updateTask.setRequestJson(jsonSpec);
    updateTask.setListener(this);
    if (!jsonSpec.equalsIgnoreCase("")) {
      updateTask.execute();
    }
  }

  private boolean fileExists(String filePath) {
    File file = new File(filePath);
    return file.exists();
  }

  /**
   * Matches the model name against three known names, each with its own list of four-character
   * revisions. Any other model gives false. hwVersion must not be null for a matching model,
   * because a switch on a null String throws NullPointerException.
   */
  private boolean isFirmwareSupported(DeviceInfo deviceInfo, String hwVersion) {
    String modelName = deviceInfo.getModelName();

    boolean isVersionSupported = false;

    if (modelName.equals("Acme Portable SSD T7")) {
      switch (hwVersion) {
        case "2000":
        case "2001":
        case "2002":
        case "2003":
          isVersionSupported = true;
          break;
      }
    } else if (modelName.equals("Acme Portable SSD T7 Touch")) {
      switch (hwVersion) {
        case "0104":
        case "0105":
        case "0106":
        case "0107":
          isVersionSupported = true;
          break;
      }
    } else if (modelName.equals("Acme Portable SSD T7 Shield")) {
      switch (hwVersion) {
        case "3600":
        case "3601":
        case "3602":
          isVersionSupported = true;
          break;
      }
    } else {
      isVersionSupported = false;
    }

    return isVersionSupported;
  }

  public void checkForUpdate() {
    deviceInfo = AuthManager.getInstance().getDeviceInfo();
    String appVersion = "";

    try {
      PackageManager pm = context.getPackageManager();
      PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
      // appVersion stays "" when the package lookup fails, and the report is still sent.
      appVersion = info.versionName;
    } catch (Exception e) {
      Log.d("Update", "Package info unavailable" + e.getMessage());
      Logger.getInstance().log("UpdateHelper", "Package info unavailable  " + e);
    }

    try {
      // A null deviceInfo throws here and is only logged, so no callback runs. A missing model
      // name or firmware version reports failure through onError instead.
      if (deviceInfo.getModelName() != null && deviceInfo.getFirmwareVersion() != null) {
        JSONObject jsonObject = CommonUtils.buildDiskReportJson(deviceInfo,appVersion);
        requestUpdate(jsonObject.toString());
      } else {
        onError(null);
      }
    } catch (Exception e) {
      Logger.getInstance().log("UpdateHelper","checkSoftwareUpdate() mWebService.execute() Exception " + e);
    }
  }

  /**
   * Uses the "UpdateServerUrl" preference when it is set, then the config file in the first
   * external files directory when it exists, otherwise the built-in value.
   */
  public String getPolicy() {
    String serverUrl = PreferenceStore.getPreference(context, "UpdateServerUrl", String.class, "");
    if (!serverUrl.isEmpty()) {
      return serverUrl;
    }
    String policyPath = context.getExternalFilesDirs(null)[0].toString()
        + File.separator + "Acme_Magician_Config.cfg";

    if (fileExists(policyPath)) {
      loadPolicyFile(policyPath);
    } else {
      byte[] urlBytes = "AbzvRDq+8bIbuqXFxXTvp/LpHf2NJJp3GEQOS8Jvsxh82HwMsp4/dkNvKwkXmLt2".
          getBytes(StandardCharsets.UTF_8);
      byte[] decodedUrlBytes = Base64.decode(urlBytes, Base64.DEFAULT);
      byte[] decryptedUrlData = CryptoUtil.decrypt(decodedUrlBytes);
      String decryptedUrl = new String(decryptedUrlData, StandardCharsets.UTF_8);
      policy = decryptedUrl;
      policy = decryptedUrl.substring(0, decryptedUrl.indexOf("policy") + 6);
    }
    return policy;
  }

  public void setListener(UpdateCheckListener lstnr) {
    listener = lstnr;
  }

  @Override
  public void onError(String error) {
    // Clears the flag and tells the listener false. This is the only path that passes false.
    PreferenceStore.setPreference(context,"IsFWUpdateAvailable",false);
    if (null != listener) {
      listener.onCheckUpdateDone(false);
    }
  }

  @Override
  public void onTaskDone(String result) {
    JSONObject jObject = null;

    try {
      // Refreshes the device data only when checkForUpdate has already stored some.
      if (deviceInfo != null) {
        deviceInfo = AuthManager.getInstance().getDeviceInfo();
      }

      jObject = new JSONObject(result);
      String msg = jObject.getString("MSG");

      // Any reply other than "R2" means no update.
      if (msg.equalsIgnoreCase("R2")) {
        JSONArray disksArray = jObject.getJSONArray("SSDLIST");

        if (disksArray.length() == 0) {
          PreferenceStore.setPreference(context, "IsFWUpdateAvailable", false);
        } else {
          // Only the first disk in the list is examined.
          jObject = disksArray.getJSONObject(0);
          int isAuthRqd = jObject.getInt("GENUINE");
          PreferenceStore.setPreference(context, "IsAuthRequired", isAuthRqd);
          JSONArray swFuncList = jObject.getJSONArray("SSDFUNCLIST");
          // Counts components whose server version differs from the drive's, or for SAREA is newer
          // than it. Any count above 0 marks an update.
          int count = 0;

          if (swFuncList.length() > 0) {
            String devFWVer = deviceInfo.getFirmwareVersion();
            String devBBVer = deviceInfo.getBbVersionString();
            long devBTime = deviceInfo.getSareaVersion();
            for (int i = 0; i < swFuncList.length(); i++) {
              JSONObject obj = swFuncList.getJSONObject(i);
              String infoType = obj.getString("FUNCNAME");
              String infoVersion;

              if (infoType.equals("FWUP")) {
                infoVersion = obj.getString("VER");
                String[] infoVersions = infoVersion.split(" ");
                // Only the first space-separated token is compared, and any difference counts,
                // older or newer: "1.2 rc" against "1.3" gives 1.
                String newFWVer = infoVersions[0];
                if ((devFWVer != null && newFWVer.compareTo(devFWVer) != 0)) {
                  ++count;
                }
              } else if (infoType.equals("BB")) {
                infoVersion = obj.getString("VER");
                String[] infoVersions = infoVersion.split(" ");
                String newBBVer = infoVersions[0];
                String hwVer = null;
                String devBBFW = null;
                if (newBBVer != null && newBBVer.length() > 8) {
                  // The server revision is characters 9 to 12 of its token, and the drive's
                  // revision is characters 8 to 11 of its string, so "ABCDEFGH0000" gives "0000".
                  // A string of 8 or fewer characters leaves its revision null, and then the
                  // comparison below is skipped.
                  hwVer = newBBVer.substring(9, 13);
                }
                if (devBBVer != null && devBBVer.length() > 8) {
                  devBBFW = devBBVer.substring(8, 12);
                }
                if (isFirmwareSupported(deviceInfo, devBBFW)) {
                  // A listed hardware revision discards every update found so far
                  count = 0;
                  break;
                }

                if ((hwVer != null && devBBFW != null && hwVer.compareTo(devBBFW) != 0)) {
                  ++count;
                }
              } else if (infoType.equals("SAREA")) {
                infoVersion = obj.getString("VER");
                String[] infoVersions = infoVersion.split("_");
                // The part after the first "_" is read as hexadecimal, so "X_1A" gives 26. It is
                // counted only when it is above the drive's value.
                long newBTime = Long.parseLong(infoVersions[1], 16);
                if (newBTime > devBTime) {
                  ++count;
                }
              }
            }
          }

          if (count > 0) {
            PreferenceStore.setPreference(context, "IsFWUpdateAvailable", true);
          } else {
            PreferenceStore.setPreference(context, "IsFWUpdateAvailable",false);
          }
        }
      } else {
        PreferenceStore.setPreference(context, "IsFWUpdateAvailable", false);
      }

      if (null != listener) {
        // true here means a reply was handled, not that an update exists. The result is in the
        // "IsFWUpdateAvailable" preference.
        listener.onCheckUpdateDone(true);
      }
    } catch (Exception e) {
      // Any malformed reply, missing field or bad number ends here. No update is recorded, but the
      // listener still gets true.
      PreferenceStore.setPreference(context, "IsFWUpdateAvailable", false);

      if (null != listener) {
        listener.onCheckUpdateDone(true);
      }
    }
  }

  public enum CheckStatus {FAILED, FULL, PARTIAL}
}
