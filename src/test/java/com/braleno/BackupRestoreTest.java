/*
 * Runs backup and restore end to end, with the phone's storage and the drive volume both under
 * /tmp/start. The first test goes through module calls on JsHost: it backs up DCIM twice, deletes
 * one file and rewrites another, then restores. The second runs FileBackupTask and RestoreTask
 * directly, with one Listener collecting each onFinished result in order.
 */
package com.braleno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import app.backup.BackupComparer;
import app.backup.DirSnapshot;
import app.backup.db.BackupWriter;
import app.backup.sync.FileBackupTask;
import app.backup.sync.RestoreTask;
import app.listener.BackupListener;
import app.listener.RestoreListener;
import app.manager.AuthManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import model.BackupFolderInfo;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import standin.drive.StandInDrive;
import standin.js.JsHost;

/** The backup-and-restore job from the module, between the phone's storage and the drive's USB volume. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {
    private JsHost host;

    /** Calls method and returns every value its Promise resolved with. */
    private List<String> results(String method, Object... args) throws Exception {
        host.lines.clear();
        host.call(method, new JSONArray(args));
        return host.lines.stream().filter(l -> l.startsWith("resolve " + method + " "))
                .map(l -> l.substring(("resolve " + method + " ").length())).collect(Collectors.toList());
    }

    @Test
    public void backedUpFilesAreRestoredToThePhone() throws Exception {
        // Resets the shared AuthManager before building the host.
        AuthManager.getInstance().disconnect(false);
        // JsHost.phoneStorage prepares the phone-side files that a.jpg and b.jpg refer to below.
        JsHost.phoneStorage();
        StandInDrive.install();
        ShadowBuild.setModel("Phone 7");
        host = new JsHost(line -> { });
        // With nothing running, both stop calls still resolve with ERR_TYPE 0.
        assertEquals(List.of("{\"ERR_TYPE\":0}"), results("stopBackup"));       // SUCCESS, as a number
        assertEquals(List.of("{\"ERR_TYPE\":0}"), results("stopRestore"));
        // This volume id gets a rejection and no resolution.
        assertTrue(results("getVolPermission", "5678-EF01").isEmpty());
        assertTrue(host.lines.toString(), host.lines.stream().anyMatch(l -> l.startsWith("reject getVolPermission ")));
        File a = new File("/tmp/start/emulated/DCIM/Camera/a.jpg"), b = new File("/tmp/start/emulated/DCIM/Camera/b.jpg");
        // Saved so the restore can be checked to bring back the original time.
        long modified = a.lastModified();

        // Both runs must report success; the second finds nothing new to copy.
        for (int run = 0; run < 2; run++) {     // the second run has nothing new to copy
            results("getFolderSizeInfo", "/tmp/start/emulated/DCIM", "1234-ABCD", "");
            // Arguments: the source folder list, a one-element list holding 0, then 1 and 0, the
            // target as id, label and path, and the drive's serial.
            List<String> backup = results("startBackup", new JSONArray().put("Internal storage/DCIM"), new JSONArray().put(0), 1, 0,
                    new JSONArray().put("1234-ABCD").put("USB Storage (1234-ABCD)").put("/tmp/start/1234-ABCD"), "SI0000000000001");
            assertEquals(0, new JSONObject(backup.get(0)).getInt("ERR_TYPE"));
            assertTrue(host.lines.toString(), host.lines.stream().anyMatch(l -> l.startsWith("event onBRProgressInvoked BRProgress ")
                    && l.contains("\"RESP_TYPE\":3") && l.contains("\"ERR_TYPE\":0")));    // ONETIME_BACKUP, SUCCESS
        }

        // a.jpg becomes missing on the phone. b.jpg gets new content and a time 100,000 ms (100 s)
        // before the saved original, so its backup is newer.
        assertTrue(a.delete());
        Files.write(b.toPath(), "b".getBytes());        // changed on the phone, older than its backup
        b.setLastModified(modified - 100_000);
        // The scan finds exactly one restorable folder, whose FOLDER_PATH is passed straight to
        // startRestore.
        JSONArray found = new JSONObject(results("scanForRestore", "SI0000000000001").get(0)).getJSONArray("RESTORE_INFO");
        assertEquals(found.toString(), 1, found.length());
        List<String> restore = results("startRestore", new JSONArray().put(found.getJSONObject(0).getString("FOLDER_PATH")),
                new JSONArray().put(0));
        assertEquals(List.of("{\"RESP_TYPE\":1,\"ERR_TYPE\":0}"), restore);    // RESTORE_STARTED, SUCCESS, settled once
        assertTrue(host.lines.toString(), host.lines.contains("event onBRProgressInvoked BRProgress {\"ERROR\":1}"));  // finished
        // Both files come back with the backed-up content, and a.jpg also gets its original
        // modification time back.
        assertArrayEquals("file DCIM/Camera/a.jpg".getBytes(), Files.readAllBytes(a.toPath()));
        assertEquals(modified, a.lastModified());
        assertArrayEquals("file DCIM/Camera/b.jpg".getBytes(), Files.readAllBytes(b.toPath()));
        // Auto backup for the same serial resolves with RESP_TYPE 0 and ERR_TYPE 0.
        assertEquals(List.of("{\"RESP_TYPE\":0,\"ERR_TYPE\":0}"), results("startAutoBackup", "SI0000000000001"));
    }

    /** The services' tasks themselves: a periodic backup onto two volumes, then a restore from a path outside any backup. */
    @Test
    public void periodicBackupRecordsEveryVolumeAndAFailedRestoreSaysSo() throws Exception {
        JsHost.phoneStorage();
        Context context = RuntimeEnvironment.getApplication();
        String a = "/tmp/start/emulated/DCIM/Camera/a.jpg";
        // An empty folder is included to check that empty directories are recreated on each
        // volume.
        assertTrue(new File("/tmp/start/emulated/Empty").mkdir());
        // Each volume gets its own fresh ArrayList, holding the same file path and the same
        // directory path.
        Map<String, List<String>> files = new HashMap<>(), dirs = new HashMap<>();
        for (String volume : new String[]{"/tmp/start/v1", "/tmp/start/v2"}) {
            assertTrue(new File(volume).mkdir());
            files.put(volume, new ArrayList<>(Arrays.asList(a)));
            dirs.put(volume, new ArrayList<>(Arrays.asList("/tmp/start/emulated/Empty")));
        }
        List<Boolean> finished = new ArrayList<>();
        // One local class serves as both listener types, so backup and restore results land in the
        // same list.
        class Listener implements BackupListener, RestoreListener {
            public void onProgress(int count, int total, int percent) { }
            public void onFinished(boolean completed) { finished.add(completed); }
            public void onCancelled() { }
        }
        FileBackupTask backup = new FileBackupTask(context, files, dirs, 1, 22, "SN", 0, false);
        backup.setListener(new Listener());
        backup.execute();
        // The backup's result is read only after settle returns.
        JsHost.settle(new HashMap<>(), finished::size);
        // A lookup key for a.jpg alone; its stat is null.
        List<BackupComparer.ChangedFile> recorded = Collections.singletonList(new BackupComparer.ChangedFile("", a, null));
        for (String volume : files.keySet()) {
            // Each volume ends up with a backup folder under the toolkit folder, and the first one
            // listed is checked.
            File backupDir = new File(volume, "Contoso_Toolkit_Backup").listFiles()[0];
            assertTrue(new File(backupDir, "Empty").isDirectory());
            assertEquals(volume, 1, new BackupWriter(context, backupDir).readFileStats(recorded, false).size());
        }

        // The folder maps v1/DCIM to the phone's DCIM, but the file given for it,
        // /tmp/start/v1/a.jpg, lies outside that folder.
        BackupFolderInfo folder = new BackupFolderInfo("/tmp/start/v1/DCIM");
        folder.setPssdFolderPath("/tmp/start/emulated/DCIM");
        RestoreTask restore = new RestoreTask(context, Collections.singletonList(folder), Collections.singletonMap(folder.getOriginalPath(),
                Collections.singletonList(new BackupComparer.ChangedFile("", "/tmp/start/v1/a.jpg", new DirSnapshot.FileStat(22, 0)))),
                new HashMap<>(), new HashMap<>());
        restore.setListener(new Listener());
        restore.execute();
        JsHost.settle(new HashMap<>(), finished::size);
        // The backup reported true and the restore false, in that order.
        assertEquals(Arrays.asList(true, false), finished);
    }
}
