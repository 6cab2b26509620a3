/*
 * Extracts every entry of a zip file under a target directory, creating folders as needed and
 * refusing any entry that would land outside it. The one shared instance holds no state.
 */
package app.storage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipExtractor {
  private static final ZipExtractor instance = new ZipExtractor();

  private ZipExtractor() {}

  public static ZipExtractor getInstance() {
    return instance;
  }

  /**
   * An exception partway through leaves the entries already written in place.
   */
  public void unzip(File zipFile, File dir) throws IOException {
    try (ZipInputStream zipInputStream = new ZipInputStream(
        new BufferedInputStream(new FileInputStream(zipFile)))) {
        ZipEntry entry;
        File file;
        File parentFile;
        while ((entry = zipInputStream.getNextEntry()) != null) {
          file = new File(dir, entry.getName());

          // Refuse entries whose path leads outside the target directory
          String dirPath = dir.getCanonicalPath();
          String filePath = file.getCanonicalPath();
          // With dir "/x/out", an entry "../out2/f" resolves to "/x/out2/f". That path lacks the
          // prefix "/x/out/", so extraction stops with an IOException.
          if (!filePath.equals(dirPath) && !filePath.startsWith(dirPath + File.separator)) {
            throw new IOException("Entry is outside of the target directory: " + entry.getName());
          }

          if (entry.isDirectory()) {
            parentFile = file;
          } else {
            parentFile = file.getParentFile();
          }

          if (parentFile == null) {
            // Ends the whole extraction without an error, and later entries are not written.
            return;
          }

          if (!parentFile.isDirectory()) {
            if (!parentFile.mkdirs()) {
              throw new FileNotFoundException("Failed to ensure directory: " +
                  parentFile.getAbsolutePath());
            }
          }

          if (entry.isDirectory()) {
            continue;
          } else {
            try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
              byte[] byteStream = new byte[8192];
              // Overwrites any existing file. read returns -1 at the end of the current entry, not
              // at the end of the archive.
              int byteRead = zipInputStream.read(byteStream);

              while (byteRead != -1) {
                fileOutputStream.write(byteStream, 0, byteRead);
                byteRead = zipInputStream.read(byteStream);
              }
            }
          }
        }
    }
  }
}
