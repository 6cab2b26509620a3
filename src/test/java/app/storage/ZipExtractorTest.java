/*
 * Tests ZipExtractor's singleton on zips built in a TemporaryFolder: nested entries are written
 * under the target folder, and an entry whose name climbs out through ".." makes unzip throw.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipExtractorTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Arguments alternate name then text, so even indexes are entry names; an odd count would make
     * namesAndTexts[i + 1] throw ArrayIndexOutOfBoundsException.
     */
    private File zip(String... namesAndTexts) throws IOException {
        File file = tmp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes());
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void unzipsNestedEntriesAndRefusesOnesOutsideTheFolder() throws IOException {
        File dir = tmp.newFolder();
        // Both entries sit under FW/, so extraction must create that subfolder.
        ZipExtractor.getInstance().unzip(zip("FW/DSRD.enc", "key", "FW/a.bin", "image"), dir);
        assertEquals("key", new String(Files.readAllBytes(new File(dir, "FW/DSRD.enc").toPath())));
        assertEquals("image", new String(Files.readAllBytes(new File(dir, "FW/a.bin").toPath())));

        File other = tmp.newFolder();
        try {
            // "../escaped.txt" resolves into the target's parent; the check below confirms nothing
            // was written there before the IOException.
            ZipExtractor.getInstance().unzip(zip("../escaped.txt", "x"), other);
            fail("an entry outside the folder must be refused");
        } catch (IOException expected) {
            assertFalse(new File(other.getParentFile(), "escaped.txt").exists());
        }
    }
}
