package app.backup.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.backup.BackupComparer;
import app.core.FileCategory;
import app.device.util.BackupRestoreUtils;
import app.listener.BackupListener;
import app.listener.RestoreListener;
import app.storage.BaseTask;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import model.BackupFolderInfo;
import model.BackupMethod;
import model.TargetInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTaskTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void await(AtomicReference<Boolean> finished) throws InterruptedException {
        for (int i = 0; i < 500 && finished.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void write(File file, String text, long modified) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        file.setLastModified(modified);
    }

    @Test
    public void filesBackedUpByTheTaskAreRestoredFromTheVolume() throws Exception {
        // The tasks cut phone paths after the 20 characters of "/storage/emulated/0/"
        File phone = new File(String.format("/tmp/phone%09d", System.nanoTime() % 1_000_000_000L));
        assertEquals(19, phone.getPath().length());
        ShadowEnvironment.setExternalStorageDirectory(phone.toPath());
        File volume = Files.createTempDirectory("vol").toFile();
        File a = new File(phone, "DCIM/a.jpg");
        File b = new File(phone, "DCIM/sub/b.jpg");
        write(a, "aaaa", 1_700_000_000_000L);
        write(b, "bb", 1_700_000_100_000L);

        AtomicReference<Boolean> backedUp = new AtomicReference<>();
        FileBackupTask backup = new FileBackupTask(context, new String[]{"Internal storage/DCIM"},
                new ArrayList<>(Collections.singletonList("Internal storage/DCIM")), new ArrayList<>(), new ArrayList<>(),
                BackupMethod.ONETIME.ordinal(), 0, new TargetInfo("VOL", "", volume.getPath()),
                Collections.singleton(FileCategory.ALL), 2, 6L, "SN1", true);
        backup.setListener(new BackupListener() {
            public void onProgress(int currentCount, int totalCount, int progress) {
            }

            public void onFinished(boolean completed) {
                backedUp.set(completed);
            }
        });
        backup.execute();
        await(backedUp);
        assertEquals(Boolean.TRUE, backedUp.get());

        assertTrue(a.delete());
        write(b, "b", 1_600_000_000_000L);

        BackupRestoreUtils util = new BackupRestoreUtils(context);
        List<BackupFolderInfo> found = util.scanBackupTargets(volume.getPath(),
                Collections.singletonList(new File(phone, "DCIM").getPath()));
        BackupComparer comparer = new BackupComparer(context);
        List<BackupFolderInfo> restorable = comparer.selectRestorable(volume.getPath(),
                volume + File.separator + util.getBackupFolderPath(), found);
        assertEquals(1, restorable.size());

        AtomicReference<Boolean> restored = new AtomicReference<>();
        RestoreTask restore = new RestoreTask(context, restorable, comparer.getFilesByPath(),
                comparer.getModifiedByPath(), comparer.getKeptByPath());
        restore.setListener(new RestoreListener() {
            public void onProgress(int currentCount, int totalCount, int progress) {
            }

            public void onFinished(boolean completed) {
                restored.set(completed);
            }
        });
        restore.execute();
        await(restored);
        assertEquals(Boolean.TRUE, restored.get());
        assertArrayEquals("aaaa".getBytes(), Files.readAllBytes(a.toPath()));
        assertEquals(1_700_000_000_000L, a.lastModified());
        assertArrayEquals("bb".getBytes(), Files.readAllBytes(b.toPath()));
    }
}
