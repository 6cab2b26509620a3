/*
 * Downloads, checks, decrypts and installs up to three kinds of firmware image (FWUP, BB and
 * SAREA) as a background task. doInBackground works out which images are needed from the
 * UpdateData. For each image it asks the server for download details with fetchUpdateV1, fetches
 * the package with downloadFirmware, and hands it to installFirmware. downloadFirmware leaves the
 * key, URL, hash, download path and unzip directory in instance fields that installFirmware reads,
 * so the two must run as a pair for each image, in that order. Progress and the final integer
 * outcome go to a static listener, and setDevice and setProgressListener must be called before
 * running because both are used without null checks.
 */
package app.backup.sync;

import app.storage.BaseTask;
import app.storage.PreferenceStore;
import app.storage.ZipExtractor;

import app.manager.AuthManager;
import model.UpdateData;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Base64;

import app.device.util.CommonUtils;
import app.device.util.CryptoUtil;

import com.braleno.helper.DecryptMgr;
import com.braleno.helper.SHA256Mgr;

import logging.Logger;

import app.crypto.Hex;

import app.device.DeviceInfo;

import app.listener.FirmwareProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FirmwareUpdateTask extends BaseTask {

    /**
     * Static, so every instance shares it; the constructor resets it to null, so the listener must
     * be set after constructing the task that will run.
     */
    private static FirmwareProgressListener progressListener;
    private DeviceInfo device;
    private String productCode;
    private Context context;
    private UpdateData updateInfo;
    private String serverUrl;
    private String downloadPath = "";
    private String unzipDir = "";
    /**
     * downloadFirmware fills these from the server response and installFirmware reads them;
     * installFirmware nulls hash and keyId once the image is decrypted.
     */
    private String keyId = "", url = "", hash = "";
    /**
     * Shared by every downloadFirmware call made by this task; downloadFirmware stops retrying
     * once it exceeds 3.
     */
    private int retryCount = 0;

    public FirmwareUpdateTask(Context context, String serverUrl, UpdateData updateInfo) {
        this.serverUrl = serverUrl;
        this.context = context;
        this.updateInfo = updateInfo;
        // Clearing the static field here drops any listener left over from an earlier task.
        progressListener = null;
    }

    /**
     * Reads the first 32 bytes of the file, decrypts them with the key, and accepts the file only
     * if the decrypted text contains a fixed marker. Returns false when the file is null or
     * missing, is empty, fails to decrypt, or lacks the marker.
     */
    private boolean verifyHeader(File file, byte[] ifwKey, int len) {
        if (file == null) return false;

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        // The header is one 32-byte block, the same 32 bytes that installFirmware later strips
        // from the decrypted image.
        byte[] header = new byte[32];
        try {
            if (inputStream.read(header) == -1)
            {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] decryptedBytes;
        decryptedBytes = CryptoUtil.decrypt(header, ifwKey);
        if (decryptedBytes == null)
        {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return false;
        }

        String mDecData = new String(decryptedBytes, StandardCharsets.UTF_8);
        // A key that matches the file is recognised only by this marker appearing in the decrypted
        // header.
        if (!mDecData.contains("_icianMAG_@*!.8&"))
        {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return false;
        }

        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Checks the key with verifyHeader, then decrypts the whole file in 65536-byte chunks into
     * buffer, placing chunk i at offset i*65536. Returns false if the header check, a chunk read
     * or a chunk decryption fails. installFirmware sizes buffer to the encrypted file length.
     */
    private boolean decryptFile(byte[] buffer, String filePath) {
        File file = new File(filePath);
        // keyId is the hex key string that downloadFirmware left for this image.
        byte[] ifwKey = Hex.decodeHex(keyId);

        if (!verifyHeader(file, ifwKey, ifwKey.length))
        {
            return false;
        }

        // The chunk count rounds up. A 150000-byte file gives 150000/65536 = 2 full chunks with
        // 18928 bytes left over, so size becomes 3.
        int fileLen = (int) file.length();
        int size = fileLen / 65536;
        int remainingSize = fileLen % 65536;
        if (remainingSize != 0)
        {
            size++;
        }

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        byte[] buf;
        byte[] decryptedBytes;
        for (int i = 0; i < size; i++)
        {
            // Only the last chunk can run past the end. In the example above, chunk 2 would end at
            // 196608, which is past 150000, so only the 18928 remaining bytes are read.
            if (((i + 1) * 65536) > fileLen)
            {
                buf = readChunk(inputStream, i, remainingSize);
            }
            else
            {
                buf = readChunk(inputStream, i, 65536);
            }

            if (buf == null)
            {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return false;
            }

            decryptedBytes = CryptoUtil.decrypt(buf, ifwKey);
            if (decryptedBytes == null)
            {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                return false;
            }

            // Decrypted chunks go back at their plaintext offset, so buffer ends up holding the
            // whole decrypted file, header included.
            System.arraycopy(decryptedBytes, 0, buffer, i * 65536, decryptedBytes.length);
        }

        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Seeks the channel to index*65536 before reading, so each chunk is read from its absolute
     * offset rather than from wherever the last read stopped. Returns null only when the read
     * reports end of file.
     */
    private byte[] readChunk(FileInputStream fis, int index, int size) {
        try {
            fis.getChannel().position(65536L * index);
        } catch (IOException e) {
            e.printStackTrace();
        }

        byte[] chunk = new byte[size];
        try {
            if (fis.read(chunk) == -1) return null;

        } catch (IOException e) {
            e.printStackTrace();
        }
        return chunk;
    }

    /**
     * Parses the server JSON and takes the URL, hash and key from the UPDATERES entries. It then
     * empties the FWUpdate folder, downloads the package into it with DownloadManager and blocks
     * until the download ends. Returns true once the file exists at downloadPath. Otherwise it
     * calls itself again with the same data until retryCount exceeds 3. Starting from 0, that
     * allows five attempts in all.
     */
    private boolean downloadFirmware(String data){
        String FWUP = "FWUP";
        String BB = "BB";
        String SAREA = "SAREA";

        try {
            JSONObject dataObj = new JSONObject(data);
            JSONArray resArray = dataObj.getJSONArray("UPDATERES");

            for(int i=0;i<resArray.length();i++) {
                JSONObject obj = resArray.getJSONObject(i);
                // FWUP entries carry the key and hash in separate fields. An empty key, or AVAIL
                // other than 0, rejects the whole response.
                if(obj.getString("FUNCNAME").equals(FWUP)){
                    keyId = obj.getString("KEY");
                    int status = obj.getInt("AVAIL");
                    if(keyId.isEmpty()){
                        return false;
                    }
                    if(status != 0){
                        return false;
                    }
                    url = obj.getString("URL");
                    hash = obj.getString("HASH");
                }
                else if(obj.getString("FUNCNAME").equals(BB) || obj.getString("FUNCNAME").equals(SAREA)){
                    String tempHash = obj.getString("HASH");
                    int status = obj.getInt("AVAIL");
                    if(status != 0){
                        return false;
                    }
                    url = obj.getString("URL");
                    hash = tempHash.split("_")[0];
                    keyId = tempHash.split("_")[1];
                }
            }

            // The previous run's files are removed so the new package and its unzipped contents
            // don't mix with old ones.
            File file = new File(context.getExternalFilesDirs(null)[0] + File.separator + "FWUpdate");
            if (file.exists()) {
                for (File child : file.listFiles())
                {
                    if (child != null)
                        CommonUtils.deleteRecursively(child);
                }
                file.delete();
            }

            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setTitle("Update");
            request.setDescription("Downloading");
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setVisibleInDownloadsUi(false);
            // The last URL path segment becomes the file name. A URL ending in /pkg.zip is saved
            // as FWUpdate/pkg.zip in the app's first external files directory.
            String[] urlParts = url.split("/");
            String path = "FWUpdate" + File.separator + urlParts[urlParts.length - 1];
            request.setDestinationInExternalFilesDir(context, null, path);

            long downloadId = downloadManager.enqueue(request);

            // Both paths are built from the same directory DownloadManager writes into, so
            // installFirmware can find the package and extract it beside it.
            downloadPath = context.getExternalFilesDirs(null)[0] + File.separator + path;
            unzipDir = context.getExternalFilesDirs(null)[0] + File.separator + "FWUpdate";

            if (downloadId > 0) {
                int status;

                // Poll until the download has finished, failed or can no longer be found
                do {
                    status = queryDownloadStatus(context, downloadId);
                } while (status != DownloadManager.STATUS_SUCCESSFUL
                        && status != DownloadManager.STATUS_FAILED
                        && status != -1);

                // Success is judged by whether the file exists, not by the final status, so a
                // download that ends in STATUS_FAILED or -1 and leaves no file is retried.
                if (!new File(downloadPath).exists()) {
                    Logger.getInstance().warn("FirmwareUpdateExecutorTask", "  ZipFile not found!");
                    if (retryCount > 3) {
                        Logger.getInstance().warn("FirmwareUpdateExecutorTask", "Downloading FW failed. Retry: " + retryCount);
                        return false;
                    } else {
                        retryCount++;
                        return downloadFirmware(data);
                    }
                }
                else
                    return true;
            } else {
                Logger.getInstance().warn("FirmwareUpdateExecutorTask", "Downloading FW failed. Retry: " + retryCount);
                if (retryCount > 3) {
                    Logger.getInstance().warn("FirmwareUpdateExecutorTask", "Downloading FW failed. Retry: " + retryCount);
                    return false;
                }
                else {
                    retryCount++;
                    return downloadFirmware(data);
                }
            }
        }
        catch (RuntimeException e){
            // Unchecked exceptions, such as a HASH without an underscore, reach the caller.
            // Checked ones, such as JSONException from a malformed response, are logged and give
            // false.
            throw e;
        }
        catch (Exception e){
            e.printStackTrace();
            Logger.getInstance().info("FirmwareUpdateExecutorTask", e.getMessage());
            return false;
        }
    }

    /**
     * Checks the downloaded package against hash and unzips it, then decrypts FW/DSRD.enc into a
     * text manifest that names the image to install. An <IFW> manifest names the image directly.
     * An <MFW> manifest names a nested encrypted zip plus images for several major versions, and
     * the one matching the device's current major version is picked. SAREA images are decrypted to
     * a file and installed by path, while FWUP and BB images are decrypted in memory and passed on
     * without their 32-byte header. Any exception gives false.
     */
    private boolean installFirmware(FirmwareType firmwareType){
        AuthManager authManager = AuthManager.getInstance();
        boolean result = true;
        DecryptMgr decryptMgr;
        SHA256Mgr sha256Mgr;

        byte[] firmware = null;
        byte[] ifwKey = Hex.decodeHex(keyId);
        byte[] hashBytes = Hex.decodeHex(hash);
        sha256Mgr = SHA256Mgr.getInstance();

        // The hash is checked before anything is unzipped, so a package that doesn't match is
        // never extracted.
        if (!sha256Mgr.validateHash(downloadPath, hashBytes)) {
            Logger.getInstance().error("FirmwareUpdateExecutorTask", "Invalid file downloaded");
            return false;
        }

        try {
            ZipExtractor.getInstance().unzip(new File(downloadPath), new File(unzipDir));
            String firmwareFilePath = unzipDir + File.separator + "FW/DSRD.enc";
            if (!new File(firmwareFilePath).exists())
            {
                Logger.getInstance().error("FirmwareUpdateExecutorTask", "Unable to unzip file");
                return false;
            }

            decryptMgr = DecryptMgr.getInstance();
            String firmwareText = decryptMgr.decryptToString(ifwKey, firmwareFilePath);

            String path = "", path2 = "";
            // IFW lines look like <IFW>name.img for SAREA or <IFW>name.bin otherwise. The text
            // between the tag and the extension locates FW/name.enc.
            if (firmwareText.contains("<IFW>"))
            {
                if (firmwareType == FirmwareType.SAREA)
                {
                    String[] lines = firmwareText.split("\n");
                    for (String line : lines)
                    {
                        if (line.contains("<IFW>"))
                        {
                            String bbName = line.substring(line.indexOf("<IFW>") + 5, line.indexOf(".img"));
                            path = unzipDir + File.separator + "FW" + File.separator + bbName + ".enc";
                            path2 = unzipDir + File.separator + "FW" + File.separator + bbName + ".img";
                            // SAREA takes the first IFW line, while the branch below keeps
                            // scanning, so there the last IFW line wins.
                            break;
                        }
                    }
                }
                else
                {
                    String[] lines = firmwareText.split("\n");
                    for (String line : lines)
                    {
                        if (line.contains("<IFW>"))
                        {
                            String bbName = line.substring(line.indexOf("<IFW>") + 5, line.indexOf(".bin"));
                            path = unzipDir + File.separator + "FW" + File.separator + bbName + ".enc";
                        }
                    }
                }
            }
            else if (firmwareText.contains("<MFW>"))
            {
                String newFw = "";
                String mFw = "";
                String decryptedTarget = "";
                int fwInfo = authManager.getFirmwareInfo();
                // Keeps the top byte of the firmware info; 0x05123456 masked and shifted right by
                // 24 gives 5.
                int fwMajorVersion = fwInfo & 0xFF000000;
                fwMajorVersion = fwMajorVersion >> 24;
                String[] lines = firmwareText.split("\n");
                for (String line : lines)
                {
                    if (line.contains("<NEWFW>"))
                    {
                        int lastIndex = line.indexOf("</NEWFW>");
                        // NEWFW names the encrypted zip that holds the MFW images once it has been
                        // decrypted and unzipped.
                        String encFilename = line.substring("<NEWFW>".length(), lastIndex);
                        newFw = unzipDir + File.separator + "FW" + File.separator + encFilename + ".enc";
                        decryptedTarget = unzipDir + File.separator + "FW" + File.separator + encFilename + ".zip";
                    }
                    else if (line.contains("<MFW>"))
                    {
                        int lastIndex = line.indexOf(".bin");
                        // The name runs from just after the tag up to .bin and must be at least 11
                        // characters long for the version check.
                        String fwFilename = line.substring("<MFW>".length(), lastIndex);
                        // Characters 9-10 of the file name hold the major version it is built for
                        if (Integer.parseInt(fwFilename.substring(9, 11)) == Integer.parseInt(Integer.toHexString(fwMajorVersion)))
                        {
                            // The two name characters are parsed as decimal, and so are the hex
                            // digits of the major version. Version 5 gives "5", which matches
                            // "05"; version 0x10 gives "10", which matches "10".
                            mFw = fwFilename + ".enc";
                        }
                    }
                }

                // A package is usable only with both a NEWFW line and an MFW line for the device's
                // major version.
                if (newFw.isEmpty() || mFw.isEmpty())
                {
                    Logger.getInstance().error("FirmwareUpdateExecutorTask", "Invalid Package");
                    return false;
                }
                else if (!decryptMgr.decryptToFile(ifwKey, decryptedTarget, newFw))
                {
                    return false;
                }
                else
                {
                    // After this second unzip the chosen image sits directly under unzipDir, not
                    // under FW, which is why path differs from the IFW case.
                    ZipExtractor.getInstance().unzip(new File(decryptedTarget), new File(unzipDir));
                    path = unzipDir + File.separator + mFw;
                }
            }

            if (firmwareType == FirmwareType.SAREA)
            {
                // Only the IFW branch sets path2, so a SAREA package built as MFW is rejected
                // here.
                if (path.isEmpty() || path2.isEmpty())
                {
                    Logger.getInstance().error("FirmwareUpdateExecutorTask", "Invalid path");
                    return false;
                }
                else if (!decryptMgr.decryptToFile(ifwKey, path2, path))
                {
                    Logger.getInstance().error("FirmwareUpdateExecutorTask", "Invalid Package");
                    return false;
                }
            }
            else
            {
                int length = (int) new File(path).length();
                byte[] buffer = new byte[length];

                if (!decryptFile(buffer, path))
                {
                    return false;
                }

                // Strips the 32-byte header that verifyHeader checked, so a 1000-byte file yields
                // a 968-byte firmware array.
                firmware = Arrays.copyOfRange(buffer, 32, length);
            }
            // Cleared once decryption is done; the next image gets fresh values from its own
            // downloadFirmware call.
            hash = null;
            keyId = null;

            // FWUP stores its outcome in result and falls through to the end, while SAREA and BB
            // return theirs directly. SAREA installs from the decrypted file path2.
            switch(firmwareType){
                case FWUP:
                    result = authManager.updateFirmware(path, firmware);
                    break;
                case SAREA:
                    return authManager.updateSareaFirmware(path2);
                case BB:
                    return authManager.updateBbFirmware(path, firmware);
            }
        } catch (Exception e) {
            Logger.getInstance().error("FirmwareUpdateExecutorTask", e.getMessage());
            e.printStackTrace();
            return false;
        }
        return result;
    }

    /**
     * The names double as the update type sent to the server through String.valueOf in
     * fetchUpdateV1, and as the FUNCNAME values that downloadFirmware matches.
     */
    private enum FirmwareType {
        FWUP, BB, SAREA
    }

    /**
     * Fetch the download information of the firmware file from the firmware update server
     * @param updateType    type of firmware to install
     * @param version       current firmware version
     * @param release       current firmware release to get the proposed update
     * @return              the server response, or null if the request could not be encrypted
     */
    private String fetchUpdateV1(FirmwareType updateType, String version, String release){
        // The request pairs device identity with the caller's version and release for the given
        // type.
        String request = CommonUtils.buildUpdateRequestJson(device.getModelName(), device.getFirmwareVersion(), version, device.getSerialNumber(), productCode, release, String.valueOf(updateType)).toString();
        byte[] encrypted = CryptoUtil.encrypt(request);
        if (encrypted == null)
        {
            return null;
        }

        // NO_WRAP keeps the Base64 payload on a single line.
        String stringifiedData = new String(Base64.encode(encrypted, Base64.NO_WRAP), StandardCharsets.UTF_8);
        return CommonUtils.requestWithApprovedCert(context, stringifiedData, serverUrl);
    }

    /**
     * Writes the static field, so it applies to whichever instance reports next; call it after the
     * constructor.
     */
    public void setProgressListener(FirmwareProgressListener listener) {
        progressListener = listener;
    }

    /**
     * isDownloading is true in the report sent before a package is fetched and false in the one
     * sent after download, just before installing.
     */
    private static class ProgressInfo {
        boolean isDownloading;
        int currentCount;
        int totalCount;

        public ProgressInfo(boolean isDownloading, int currentCount, int totalCount) {
            this.isDownloading = isDownloading;
            this.currentCount = currentCount;
            this.totalCount = totalCount;
        }
    }

    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Object doInBackground(Object param) {
        boolean fwupNeed = false, bbNeed = false, sareaNeed = false;

        // Persisted so the rest of the app can see an update is running; onPostExecute clears it.
        PreferenceStore.setPreference(context, "FwUpdateInProgress", true);

        // Starts as the number of images needed and is lowered for each failed BB or SAREA
        // install, so at the end it counts the successes.
        int installCount = 0;
        if (updateInfo.hasFwUpdate()) {
            fwupNeed = true;
            installCount++;
        }
        if (updateInfo.hasBbUpdate()) {
            bbNeed = true;
            installCount++;
        }
        if (updateInfo.hasSareaUpdate()) {
            sareaNeed = true;
            installCount++;
        }

        int currentCount = 0;
        if (fwupNeed)
        {
            Logger.getInstance().info("FirmwareUpdateExecutorTask", "Firmware update available");
            currentCount++;
            reportProgress(new ProgressInfo(true, currentCount, installCount));

            String release = updateInfo.getLatestFw();
            String data = fetchUpdateV1(FirmwareType.FWUP, device.getFirmwareVersion(), release);
            if (data == null)
            {
                Logger.getInstance().error("FirmwareUpdateExecutorTask", "Unable to get V1");
                // Any failure to fetch, download or install the main firmware ends the task with 0
                // before BB or SAREA are tried.
                return 0;
            }

            if (downloadFirmware(data))
            {
                reportProgress(new ProgressInfo(false, currentCount, installCount));
                if (!installFirmware(FirmwareType.FWUP))
                {
                    Logger.getInstance().error("FirmwareUpdateExecutorTask", "Firmware update unsuccessful");
                    return 0;
                }
            }
            else
            {
                Logger.getInstance().error("FirmwareUpdateExecutorTask", "Unable to download FW");
                return 0;
            }
        }

        if (bbNeed)
        {
            Logger.getInstance().info("FirmwareUpdateExecutorTask", "BB Firmware update available");
            currentCount++;
            reportProgress(new ProgressInfo(true, currentCount, installCount));

            String buildTime = device.getBbVersionString();
            // Characters 6 to 11 of the BB version string are sent as the version, so the string
            // must be at least 12 characters long.
            buildTime = buildTime.substring(6, 12);
            String release = updateInfo.getBbRelease();
            String data = fetchUpdateV1(FirmwareType.BB, buildTime, release);
            if (data == null)
            {
                Logger.getInstance().error("FirmwareUpdateExecutorTask", "Unable to get V1");
                return 0;
            }

            if (downloadFirmware(data))
            {
                reportProgress(new ProgressInfo(false, currentCount, installCount));
                if (!installFirmware(FirmwareType.BB))
                {
                    Logger.getInstance().error("FirmwareUpdateExecutorTask", "BB Firmware update unsuccessful");
                    // A failed BB install is only counted and does not stop the SAREA step. A
                    // failed download or fetch still ends the task.
                    installCount--;
                }
            }
            else
            {
                Logger.getInstance().error("FirmwareUpdateExecutorTask", "Unable to download FW");
                return 0;
            }
        }

        if (sareaNeed)
        {
            Logger.getInstance().info("FirmwareUpdateExecutorTask", "SAREA Firmware update available");
            currentCount++;
            reportProgress(new ProgressInfo(true, currentCount, installCount));

            String buildTime = String.valueOf(device.getSareaVersion());
            String release = updateInfo.getSareaRelease();
            String data = fetchUpdateV1(FirmwareType.SAREA, buildTime, release);
            if (data == null)
            {
                Logger.getInstance().error("FirmwareUpdateExecutorTask", "Unable to get V1");
                return 0;
            }

            if (downloadFirmware(data))
            {
                reportProgress(new ProgressInfo(false, currentCount, installCount));
                if (!installFirmware(FirmwareType.SAREA))
                {
                    Logger.getInstance().error("FirmwareUpdateExecutorTask", "SArea Firmware update unsuccessful");
                    installCount--;
                }
            }
            else
            {
                Logger.getInstance().error("FirmwareUpdateExecutorTask", "Unable to download FW");
                return 0;
            }
        }

        // installCount now counts the images installed
        if (installCount == currentCount) return 1;
        else if (installCount == 0) return 0;
        // Reached when some but not all images installed. If all three are needed and BB fails,
        // installCount is 2 and currentCount is 3, so 2 is returned. With nothing to update both
        // counts are 0 and the result is 1.
        return 2;
    }

    @Override
    protected void onPostExecute(Object param) {
        // param is the integer outcome from doInBackground; progressListener must be non-null
        // here.
        shutdown();
        PreferenceStore.setPreference(context, "FwUpdateInProgress", false);
        progressListener.onFirmwareUpdateComplete(downloadPath, (int) param);
    }

    /**
     * Returns the DownloadManager status column for the ID, or -1 when no row matches.
     * downloadFirmware's polling loop treats -1 as finished.
     */
    public int queryDownloadStatus(Context context, long downloadId) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {

            int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = cursor.getInt(statusIndex);

            cursor.close();
            return status;
        }
        cursor.close();
        return -1; // Invalid download ID
    }

    /**
     * param must be a ProgressInfo; its fields are sent to the listener as a JSON object with keys
     * CurrentCount, TotalCount and isDownloading.
     */
    public void reportProgress(Object param) {
        ProgressInfo info = (ProgressInfo) param;
        JSONObject newObject = new JSONObject();
        try {
            newObject.put("CurrentCount", info.currentCount);
            newObject.put("TotalCount", info.totalCount);
            newObject.put("isDownloading", info.isDownloading);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        progressListener.onProgressUpdate(newObject);
    }

    /**
     * Must be called before running: every server request and the BB and SAREA version strings
     * come from device.
     */
    public void setDevice(DeviceInfo device, String prodCode){
        this.device = device;
        this.productCode = prodCode;
    }
}
