/*
 * Builds the JSON payloads the app sends, namely update request, disk report, disk info, system
 * info and click counters. It also posts data over HTTPS, trusting one root certificate taken from
 * the app's assets. requestWithApprovedCert first tries the certificate saved under
 * ApprovedRootCACert, then every other .crt in cert/, and saves the first that succeeds.
 * postJsonWithCert performs a single request and turns the Base64 response body into text through
 * CryptoUtil.decrypt. The JSON builders log a JSONException and return what they built before it.
 */
package app.device.util;

import app.device.DeviceInfo;
import logging.Logger;
import app.storage.PreferenceStore;

import android.content.Context;
import android.os.Build;
import android.util.Base64;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class CommonUtils {

  /**
   * The keystore holds only the given asset certificate, so the server chain must lead to that
   * root. postData is sent as UTF-8 with 10-second connect and read timeouts. Any status other
   * than 200 is thrown as an IOException carrying the code and message.
   */
  private static String postJsonWithCert(Context ctx, String postData, String link,
      String cert) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

    InputStream inputStream = null;
    InputStreamReader in = null;
    OutputStream out = null;

    try {
      inputStream = ctx.getAssets().open(cert);
      CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
      KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
      // Loading with nulls creates an empty keystore, which is required before an entry can be
      // added.
      keyStore.load(null, null);
      keyStore.setCertificateEntry("rootCA", (X509Certificate) certificateFactory.generateCertificate(inputStream));
      inputStream.close();

      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(keyStore);
      TrustManager[] trustManagers = tmf.getTrustManagers();
      if (trustManagers.length == 0) {
        throw new NoSuchAlgorithmException("No TrustManager found.");
      }
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(null, trustManagers, null);
      HttpsURLConnection conn = (HttpsURLConnection) new URL(link).openConnection();

      conn.setSSLSocketFactory(sslContext.getSocketFactory());
      conn.setRequestMethod("POST");
      conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      conn.setUseCaches(false);
      conn.setAllowUserInteraction(false);
      conn.setConnectTimeout(10000);
      conn.setReadTimeout(10000);
      conn.setDoInput(true);
      conn.setDoOutput(true);

      out = conn.getOutputStream();
      BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
      writer.write(postData);
      writer.flush();
      writer.close();
      out.close();

      int responseCode = conn.getResponseCode();
      if (responseCode != HttpURLConnection.HTTP_OK) {
        throw new IOException("HTTP " + responseCode + ": " + conn.getResponseMessage());
      }

      in = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8);
      // The body is first decoded from Base64, then decrypted by CryptoUtil, before being read as
      // UTF-8 text.
      byte[] responseData = readStreamBytes(in);
      byte[] scrambled = Base64.decode(responseData, Base64.DEFAULT);
      byte[] decrypt = CryptoUtil.decrypt(scrambled);
      return new String(decrypt, StandardCharsets.UTF_8);

    } finally {
      // Each stream is closed on its own and close errors are ignored, so an exception from the
      // body still propagates unchanged.
      if (inputStream != null) {
        try {
          inputStream.close();
        } catch (IOException ignored) {
        }
      }
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignored) {
        }
      }
      if (out != null) {
        try {
          out.close();
        } catch (IOException ignored) {
        }
      }
    }
  }

  /**
   * Every counter starts at zero and nothing here changes them, so the result is the fixed nested
   * layout of the Dashboard, DD, SS and Settings groups with every value 0.
   */
  public static JSONObject buildClickInfoJson() {

    int smart = 0;
    int dd = 0;
    int ss = 0;
    int rename = 0;
    int changePassword = 0;
    int securityToggle = 0;
    int fingerprintToggle = 0;
    int softwareUpdate = 0;
    int firmwareUpdate = 0;
    int refresh = 0;
    int theme = 0;
    int gdpr = 0;
    int temperature = 0;

    JSONObject jsonData = new JSONObject();

    JSONObject jsonDashboard = new JSONObject();
    JSONObject jsonDD = new JSONObject();
    JSONObject jsonSS = new JSONObject();
    JSONObject jsonSettings = new JSONObject();

    try {
      jsonDashboard.put("SMART", smart);
      jsonDashboard.put("DD", dd);
      jsonDashboard.put("SS", ss);
      jsonData.put("Dashboard", jsonDashboard);

      jsonDD.put("Rename", rename);
      jsonData.put("DD", jsonDD);

      jsonSS.put("ChangePassword", changePassword);
      jsonSS.put("SecurityToggle", securityToggle);
      jsonSS.put("FingerprintToggle", fingerprintToggle);
      jsonData.put("SS", jsonSS);

      jsonSettings.put("SoftwareUpdate", softwareUpdate);
      jsonSettings.put("FirmwareUpdate", firmwareUpdate);
      jsonSettings.put("Refresh", refresh);
      jsonSettings.put("Theme", theme);
      jsonSettings.put("GDPR", gdpr);
      jsonSettings.put("Temperature", temperature);
      jsonData.put("Settings", jsonSettings);

    } catch (JSONException e) {
      Logger.getInstance().error("CommonUtils", "Unable to create JsonCommand for click info" + e.getMessage());
    }

    return jsonData;
  }

  /**
   * Wraps one entry in UPDATEREQ with MSG "U1". ORINAME fills both FUNCNAME and ORINAME, and OS is
   * the SDK level as text, such as "33". org.json drops a key whose value is null, so a null
   * argument leaves that field out.
   */
  public static JSONObject buildUpdateRequestJson(
      String MODEL, String FW, String CURRENT_VER, String SN, String MAGVER,
      String latest, String ORINAME) {

    JSONObject jsonObject = new JSONObject();
    JSONArray jsonArray = new JSONArray();
    JSONObject jsonSubObject = new JSONObject();

    try {
      jsonSubObject.put("CURRENTVER", CURRENT_VER);
      jsonSubObject.put("FUNCNAME", ORINAME);
      jsonSubObject.put("FW", FW);
      jsonSubObject.put("LATESTVER", latest);
      jsonSubObject.put("MAGVER", MAGVER);
      jsonSubObject.put("MODEL", MODEL);
      jsonSubObject.put("ORINAME", ORINAME);
      jsonSubObject.put("SN", SN);

      jsonArray.put(jsonSubObject);

      jsonObject.put("MSG", "U1");
      jsonObject.put("MAGOS", "android");
      jsonObject.put("OS", String.valueOf(Build.VERSION.SDK_INT));
      jsonObject.put("UPDATEREQ", jsonArray);

    } catch (JSONException e) {
      Logger.getInstance().error("CommonUtils", "Unable to create JsonCommand" + e.getMessage());
    }

    return jsonObject;
  }

  /**
   * SSDLIST holds one entry only when deviceInfo is non-null with a non-empty firmware version;
   * otherwise it is an empty array. SYSTEM is always filled. MSG is "T2".
   */
  public static JSONObject buildDiskReportJson(DeviceInfo deviceInfo, String MAGVER) {

    JSONObject jsonObject = new JSONObject();
    JSONArray jsonArray = new JSONArray();
    JSONObject jsonSubObject = new JSONObject();
    JSONObject jsonSubObject1 = new JSONObject();

    try {
      if (deviceInfo != null) {
        if (!deviceInfo.getFirmwareVersion().isEmpty()) {
          jsonSubObject.put("CAPACITY", 0);
          jsonSubObject.put("DID", "");
          jsonSubObject.put("DRIVER", "");
          jsonSubObject.put("FW", deviceInfo.getFirmwareVersion());
          jsonSubObject.put("MODEL", deviceInfo.getModelName());
          jsonSubObject.put("RB", deviceInfo.getRb());
          jsonSubObject.put("SN", deviceInfo.getSerialNumber());
          jsonSubObject.put("VID", "");
          jsonSubObject.put("MODE", deviceInfo.getPssdMode().getValue());
          // Takes characters 6 through 11, so the BB version string needs at least 12 characters
          // or substring throws. That exception is not caught here.
          jsonSubObject.put("BBFW", deviceInfo.getBbVersionString().substring(6, 12));
          // Zero-padded lowercase hex, so 0x1A2B becomes "00001a2b".
          jsonSubObject.put("SAREA", String.format("%08x", deviceInfo.getSareaVersion()));
          jsonArray.put(jsonSubObject);
        }
      }

      jsonSubObject1.put("CHIPSET", "");
      jsonSubObject1.put("DRAM", "");
      jsonSubObject1.put("LANGUAGE", "ENG");
      jsonSubObject1.put("MAGVER", MAGVER);
      jsonSubObject1.put("OS", String.valueOf(Build.VERSION.SDK_INT));
      jsonSubObject1.put("OSARCHI", "");
      jsonSubObject1.put("OSVER", String.valueOf(Build.VERSION.SDK_INT));
      jsonSubObject1.put("PCTYPE", 99);
      jsonSubObject1.put("MAGOS", "android");

      jsonObject.put("MSG", "T2");
      jsonObject.put("SSDLIST", jsonArray);
      jsonObject.put("SYSTEM", jsonSubObject1);

    } catch (JSONException e) {
      Logger.getInstance().error("CommonUtils", "Unable to create JsonCommand" + e.getMessage());
    }

    return jsonObject;
  }

  /**
   * Unlike buildDiskReportJson, this requires a non-null deviceInfo and has no firmware check.
   */
  public static JSONObject buildDiskInfoJson(DeviceInfo deviceInfo) {

    JSONObject jsonData = new JSONObject();

    try {
      long sArea = deviceInfo.getSareaVersion();
      // A zero version is reported as INVALID instead of "00000000".
      String sAreaStr = (sArea == 0) ? "INVALID" : String.format("%08x", sArea);
      jsonData.put("MODEL", deviceInfo.getModelName());
      // Multiplication binds before the shift, and 512L keeps it in long arithmetic, giving whole
      // GiB rounded down. Example: 1,000,215,216 sectors are 512,110,190,592 bytes, shown as "476
      // GB".
      jsonData.put("CAPACITY", (deviceInfo.getTotalSectors() * 512L >> 30) + " GB");
      jsonData.put("FW", deviceInfo.getFirmwareVersion());
      jsonData.put("BBFW", deviceInfo.getBbVersionString());
      jsonData.put("SAREA", sAreaStr);
      // Puts the mode object itself, not its getValue() as buildDiskReportJson does.
      jsonData.put("Mode", deviceInfo.getPssdMode());
      jsonData.put("SerialNumber", deviceInfo.getSerialNumber());
      jsonData.put("SmartInfo", "");
    } catch (JSONException e) {
      Logger.getInstance().error("CommonUtils", "Unable to create JsonCommand for disk info " + e.getMessage());
    }
    return jsonData;
  }


  public static JSONObject buildSystemInfoJson() {

    JSONObject jsonData = new JSONObject();

    try {
      jsonData.put("MODEL", String.valueOf(Build.MODEL));
      jsonData.put("AndVersion", String.valueOf(Build.VERSION.SDK_INT));
    } catch (JSONException e1) {
      Logger.getInstance().error("CommonUtils", "Unable to create JsonCommand for system Info " + e1.getMessage());
    }
    return jsonData;
  }

  /**
   * Returns the decrypted text, or null when every attempt fails. Failures are not thrown; only
   * the last exception is printed.
   */
  public static String requestWithApprovedCert(Context ctx, String postData, String link) {
    String cert = PreferenceStore.getPreference(ctx, "ApprovedRootCACert", String.class, null);
    String decryptedResult = null;
    Exception lastException = null;

    // A missing or blank preference skips straight to scanning the bundled certificates.
    if (cert != null && !cert.trim().isEmpty()) {
      try {
        decryptedResult = postJsonWithCert(ctx, postData, link, cert);
        return decryptedResult;
      } catch (Exception e) {
        lastException = e;
        // fall through and scan the bundled certificates
      }
    }

    List<String> nonApproved = new ArrayList<>();
    try {
      // If listing fails, the error is printed and no bundled certificate is tried.
      String[] fileList = ctx.getAssets().list("cert/");
      if (fileList != null) {
        for (String s : fileList) {
          // The extension test is case-insensitive, so "ROOT.CRT" qualifies.
          if (s.toLowerCase().endsWith(".crt")) {
            String path = "cert/" + s;
            // don't redo the approved one
            if (cert == null || !cert.equals(path)) {
              nonApproved.add(path);
            }
          }
        }
      }
    } catch (IOException ex) {
      ex.printStackTrace();
    }

    // Certificates are tried in listing order and the first success ends the loop. Saving it means
    // the next call tries it first.
    for (String certPath : nonApproved) {
      try {
        decryptedResult = postJsonWithCert(ctx, postData, link, certPath);
        // if it worked, store as approved
        PreferenceStore.setPreference(ctx, "ApprovedRootCACert", certPath);
        return decryptedResult;
      } catch (Exception e) {
        lastException = e;
      }
    }

    if (lastException != null) {
      lastException.printStackTrace();
    }

    return null;
  }

  /**
   * Depth-first: children go before their directory, since File.delete fails on a non-empty
   * directory. delete results are ignored, so a file that cannot be removed silently keeps its
   * parents in place.
   */
  public static void deleteRecursively(File fileOrDirectory) {
    if (fileOrDirectory.isDirectory()) {
      File[] files = fileOrDirectory.listFiles();
      for (File child : files) {
        deleteRecursively(child);
      }
    }
    fileOrDirectory.delete();
  }

  /**
   * Each character read is written as a single byte, and ByteArrayOutputStream keeps only its low
   * 8 bits. This matches the ASCII Base64 text that postJsonWithCert decodes.
   */
  private static byte[] readStreamBytes(InputStreamReader reader) throws IOException {
    int b;
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    while ((b = reader.read()) != -1) {
      bos.write(b);
    }
    return bos.toByteArray();
  }
}
