/*
 * Tests BackupPrefStore against the BackupPref file in the app's first external files folder. The
 * first test saves sources through a fully configured store and reads them back through a new one.
 * The second writes raw prefs JSON, removes restore entries and checks what survives.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.FileCategory;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import model.BackupFrequency;
import model.BackupMethod;
import model.TargetInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupPrefStoreTest {
    @Test
    public void savedSourcesAreReadBackFromTheEncodedFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TargetInfo target = new TargetInfo("AB12-CD34", "USB Storage (AB12-CD34)", "/storage/AB12-CD34");
        // Saves two source folders for serial SN1, along with the constructor's target, method and
        // frequency.
        new BackupPrefStore(context, Collections.singleton(FileCategory.IMAGE), target,
                BackupMethod.PERIOD, BackupFrequency.WEEKLY)
                .saveBackupSources("SN1", new String[]{"Internal storage/DCIM", "Internal storage/Music"});

        File file = new File(context.getExternalFilesDirs(null)[0], "BackupPref");
        // The raw file text lacks the key name, so what is stored is not plain JSON, yet a new
        // store reads the values back.
        assertFalse(new String(Files.readAllBytes(file.toPath())).contains("BACKUP_SRC_FOLDERS"));

        BackupPrefStore store = new BackupPrefStore(context);
        assertEquals(Arrays.asList("Internal storage/DCIM", "Internal storage/Music"),
                store.getBackupSourceFolders("/storage/AB12-CD34", "SN1"));
        assertEquals(BackupFrequency.WEEKLY.getValue(), store.getFrequency("SN1"));
        JSONObject status = store.getBackupStatus("SN1");
        assertTrue(status.getBoolean("IS_PREF_EXIST"));
        assertEquals(BackupMethod.PERIOD.getValue(), status.getInt("METHOD"));
        // SN2 was never saved, so its status reports no prefs.
        assertFalse(store.getBackupStatus("SN2").getBoolean("IS_PREF_EXIST"));
    }

    @Test
    public void restoreEntriesOfEverySourceGoAndTheFallbackKeepsTheTargetEntry() throws Exception {
        BackupPrefStore store = new BackupPrefStore(RuntimeEnvironment.getApplication());
        // The current target is /storage/GONE; /storage/OTHER has sources A and B and a restore
        // list of A/x, B/y and C.
        store.writePrefsFile(new JSONObject("{SN1: {CURRENT_TARGET_VOLUME: {TARGET_URI: '/storage/GONE'}, VOLUMES: {"
                + "'/storage/GONE': {}, '/storage/OTHER': {BACKUP_INFO: {BACKUP_SRC_FOLDERS: ['A', 'B']},"
                + " RESTORE_INFO: {RESTORE_LIST: ['A/x', 'B/y', 'C']}}}}}"));
        // Restore entries under each source folder go: A/x and B/y are removed, and C, under no
        // source, stays.
        store.removeRestoreEntries("/storage/OTHER", "SN1");
        JSONObject prefs = store.loadPrefsForTarget("SN1", "").getJSONObject("SN1");
        assertEquals("[\"C\"]", prefs.getJSONObject("VOLUMES").getJSONObject("/storage/OTHER")
                .getJSONObject("RESTORE_INFO").getJSONArray("RESTORE_LIST").toString());
        // Loading with an empty target still keeps the CURRENT_TARGET_VOLUME entry pointing at
        // /storage/GONE.
        assertEquals("/storage/GONE", store.loadPrefsForTarget("SN1", "").getJSONObject("SN1")
                .getJSONObject("CURRENT_TARGET_VOLUME").getString("TARGET_URI"));
    }
}
