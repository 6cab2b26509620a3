/*
 * Tests BackupComparer on real temporary folders, with no mocks. The file helper writes each file
 * with a modification time given in whole seconds. BackupWriter seeds the backup database, and is
 * closed before any comparer is built. compareBackups or selectRestorable then runs, and each of
 * its lists is reduced by names to a set of plain file names and compared with a set built by set.
 * The first test covers the backup direction and the second the restore direction.
 */
package app.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.backup.db.BackupWriter;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import model.BackupFolderInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupComparerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * mkdirs is needed because folders such as phone/DCIM do not exist yet. setLastModified takes
     * milliseconds, so 1_700_000_002 seconds becomes 1_700_000_002_000.
     */
    static File file(File dir, String name, String text, long modifiedSeconds) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
        file.setLastModified(modifiedSeconds * 1000L);
        return file;
    }

    /**
     * Only the last path segment is kept, so two files with the same name in different folders
     * would count once; each test uses distinct names.
     */
    private static Set<String> names(List<BackupComparer.ChangedFile> files) {
        Set<String> names = new HashSet<>();
        for (BackupComparer.ChangedFile f : files) {
            names.add(new File(f.filePath).getName());
        }
        return names;
    }

    private static Set<String> set(String... names) {
        Set<String> set = new HashSet<>();
        Collections.addAll(set, names);
        return set;
    }

    @Test
    public void backupCopiesNewAndNewerFilesUnlessTheDatabaseHasThem() throws Exception {
        File root = Files.createTempDirectory("cmp").toFile();
        File phone = new File(root, "phone/DCIM");
        File copy = new File(root, "backup/DCIM");
        // Cases: new.jpg is only on the phone; recorded.jpg is only on the phone but is in the
        // database; same.jpg matches exactly; within2s.jpg is 2 s newer on the phone; newer.jpg is
        // 3 s newer.
        file(phone, "new.jpg", "n", 1_700_000_000L);
        file(phone, "recorded.jpg", "r", 1_700_000_000L);
        file(phone, "same.jpg", "s", 1_700_000_000L);
        file(copy, "same.jpg", "s", 1_700_000_000L);
        file(phone, "within2s.jpg", "w", 1_700_000_002L);
        file(copy, "within2s.jpg", "w", 1_700_000_000L);
        file(phone, "newer.jpg", "e", 1_700_000_003L);
        file(copy, "newer.jpg", "e", 1_700_000_000L);

        // recorded.jpg was backed up before with the same size and time
        BackupWriter writer = new BackupWriter(context, new File(root, "backup"));
        List<BackupComparer.ChangedFile> recorded = new ArrayList<>();
        // The record is keyed by the phone path, with size 1 (the one byte "r") and the file's own
        // second, so it matches the phone file.
        recorded.add(new BackupComparer.ChangedFile("", new File(phone, "recorded.jpg").getPath(),
                new DirSnapshot.FileStat(1, 1_700_000_000L)));
        assertTrue(writer.writeFiles(recorded));
        // Closed before the comparer opens the same backup folder.
        writer.close();

        BackupComparer comparer = new BackupComparer(context);
        comparer.compareBackups(new File(root, "backup"), Collections.singletonList(phone.getPath()),
                Collections.singletonList(copy.getPath()));

        // added holds every phone file missing from the copy, recorded.jpg included. A 2 s gap
        // still counts as unchanged but a 3 s gap does not. toCopy leaves out recorded.jpg because
        // the database already lists it.
        assertEquals(set("new.jpg", "recorded.jpg"), names(comparer.getAdded()));
        assertEquals(set("same.jpg", "within2s.jpg"), names(comparer.getUnchanged()));
        assertEquals(set("new.jpg", "newer.jpg"), names(comparer.getToCopy()));
    }

    @Test
    public void restoreSelectsRecordedFilesMissingOrOlderOnThePhone() throws Exception {
        // The backup root sits under the volume path that selectRestorable is given as its first
        // argument.
        File volume = Files.createTempDirectory("vol").toFile();
        File backupRoot = new File(volume, "Contoso_Toolkit_Backup/Backup_m_1");
        File copy = new File(backupRoot, "DCIM");
        File phone = new File(Environment.getExternalStorageDirectory(), "DCIM");
        // gone.jpg exists only in the copy. older.jpg is 10 s newer in the copy and has 3 bytes
        // against 2. kept.jpg matches. unrecorded.jpg is only in the copy and gets no database
        // record.
        file(copy, "gone.jpg", "g1", 1_700_000_000L);
        file(copy, "older.jpg", "o22", 1_700_000_010L);
        file(phone, "older.jpg", "o2", 1_700_000_000L);
        file(copy, "kept.jpg", "k", 1_700_000_000L);
        file(phone, "kept.jpg", "k", 1_700_000_000L);
        file(copy, "unrecorded.jpg", "u", 1_700_000_000L);

        // Pairs the backup copy folder with the phone folder it restores into.
        BackupFolderInfo folder = new BackupFolderInfo(copy.getPath());
        folder.setPssdFolderPath(phone.getPath());
        List<BackupFolderInfo> scanned = Collections.singletonList(folder);

        // without the database nothing counts as restorable
        assertTrue(new BackupComparer(context).selectRestorable(volume.getPath(), backupRoot.getPath(), scanned).isEmpty());

        List<BackupComparer.ChangedFile> recorded = new ArrayList<>();
        for (String name : new String[]{"gone.jpg", "older.jpg", "kept.jpg"}) {
            // Records exist for the phone paths of three files only; unrecorded.jpg is left out so
            // that it can be shown to be ignored.
            recorded.add(new BackupComparer.ChangedFile("", new File(phone, name).getPath(), new DirSnapshot.FileStat(2, 0)));
        }
        BackupWriter writer = new BackupWriter(context, backupRoot);
        writer.writeFiles(recorded);
        writer.close();

        BackupComparer comparer = new BackupComparer(context);
        List<BackupFolderInfo> restorable = comparer.selectRestorable(volume.getPath(), backupRoot.getPath(), scanned);

        // Result lists are keyed by the phone folder path. gone.jpg is missing there, older.jpg is
        // modified, and kept.jpg and unrecorded.jpg appear in neither. The totals are 2 files and
        // 2 + 3 = 5 bytes ("g1" plus "o22").
        assertEquals(scanned, restorable);
        assertEquals(set("gone.jpg"), names(comparer.getFilesByPath().get(phone.getPath())));
        assertEquals(set("older.jpg"), names(comparer.getModifiedByPath().get(phone.getPath())));
        assertEquals(2, folder.getTotalCount());
        assertEquals(5L, folder.getTotalSize());
    }
}
