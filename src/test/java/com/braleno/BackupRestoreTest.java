package com.braleno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.manager.AuthManager;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
        AuthManager.getInstance().disconnect(false);
        JsHost.phoneStorage();
        StandInDrive.install();
        host = new JsHost(line -> { });
        assertEquals(List.of("{\"ERR_TYPE\":0}"), results("stopBackup"));       // SUCCESS, as a number
        assertEquals(List.of("{\"ERR_TYPE\":0}"), results("stopRestore"));
        assertTrue(results("getVolPermission", "5678-EF01").isEmpty());
        assertTrue(host.lines.toString(), host.lines.stream().anyMatch(l -> l.startsWith("reject getVolPermission ")));
        File a = new File("/tmp/start/emulated/DCIM/Camera/a.jpg"), b = new File("/tmp/start/emulated/DCIM/Camera/b.jpg");
        long modified = a.lastModified();

        results("getFolderSizeInfo", "/tmp/start/emulated/DCIM", "1234-ABCD", "");
        List<String> backup = results("startBackup", new JSONArray().put("Internal storage/DCIM"), new JSONArray().put(0), 1, 0,
                new JSONArray().put("1234-ABCD").put("USB Storage (1234-ABCD)").put("/tmp/start/1234-ABCD"), "SI0000000000001");
        assertEquals(0, new JSONObject(backup.get(0)).getInt("ERR_TYPE"));
        assertTrue(host.lines.toString(), host.lines.stream().anyMatch(l -> l.startsWith("event onBRProgressInvoked BRProgress ")
                && l.contains("\"RESP_TYPE\":3") && l.contains("\"ERR_TYPE\":0")));    // ONETIME_BACKUP, SUCCESS

        assertTrue(a.delete());
        Files.write(b.toPath(), "b".getBytes());        // changed on the phone, older than its backup
        b.setLastModified(modified - 100_000);
        JSONArray found = new JSONObject(results("scanForRestore", "SI0000000000001").get(0)).getJSONArray("RESTORE_INFO");
        assertEquals(found.toString(), 1, found.length());
        List<String> restore = results("startRestore", new JSONArray().put(found.getJSONObject(0).getString("FOLDER_PATH")),
                new JSONArray().put(0));
        assertEquals(List.of("{\"RESP_TYPE\":1,\"ERR_TYPE\":0}"), restore);    // RESTORE_STARTED, SUCCESS, settled once
        assertTrue(host.lines.toString(), host.lines.contains("event onBRProgressInvoked BRProgress {\"ERROR\":1}"));  // finished
        assertArrayEquals("file DCIM/Camera/a.jpg".getBytes(), Files.readAllBytes(a.toPath()));
        assertEquals(modified, a.lastModified());
        assertArrayEquals("file DCIM/Camera/b.jpg".getBytes(), Files.readAllBytes(b.toPath()));
        assertEquals(List.of("{\"RESP_TYPE\":0,\"ERR_TYPE\":0}"), results("startAutoBackup", "SI0000000000001"));
    }
}
