/*
 * Sorts changed backup files under the folders that contain them and totals size and count per
 * file category for each folder. findFilesInFolders matches paths with isInside, starts one worker
 * per non-empty folder that calls addScanned, and waits for the workers before returning the
 * shared result list. buildScanResult asks FileTypeMapper for each file's category.
 */
package app.storage;

import app.backup.BackupComparer;
import app.core.FileCategory;
import model.FolderSizeInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FileScanner {
  private static final FileScanner instance = new FileScanner();

  private FileScanner() {}

  public static FileScanner getInstance() {
    return instance;
  }

  private boolean isInside(String filePath, String folderPath) {
    try {
      File file;
      file = new File(filePath).getCanonicalFile();
      File folder = new File(folderPath).getCanonicalFile();
      // Canonical paths resolve "..", "." and links first. The added separator rejects
      // look-alikes, so "/d/bc/x" is not inside "/d/b". Any exception counts as outside.
      return file.getAbsolutePath().startsWith(folder.getAbsolutePath() + File.separator);
    } catch (Exception e) {
      return false;
    }
  }

  private void addScanned(String folderPath, List filePaths, List scans) {
    FolderSizeInfo scan = buildScanResult(folderPath, filePaths);
    // Workers share one list, so each add holds its lock.
    synchronized (scans) {
      scans.add(scan);
    }
  }

  public FolderSizeInfo buildScanResult(String folderPath, List filePaths) {
    FolderSizeInfo result = new FolderSizeInfo();
    result.path = folderPath;

    for (Iterator iter = filePaths.iterator(); iter.hasNext(); ) {
      String path = (String)iter.next();
      File file = new File(path);
      // File.length returns 0 for a missing file, so such a file adds to the count but not to the
      // size.
      long fileSize = file.length();

      result.totalSize.addAndGet(fileSize);
      result.totalCount.incrementAndGet();

      FileCategory category = app.storage.FileTypeMapper.getInstance().getFileCategory(file.getAbsolutePath());

      switch (category) {
        case ALL:
          result.totalSize.addAndGet(fileSize);
          result.totalCount.incrementAndGet();
          break;
        case IMAGE:
          result.imageSize.addAndGet(fileSize);
          result.imageCount.incrementAndGet();
          break;
        case VIDEO:
          result.videoSize.addAndGet(fileSize);
          result.videoCount.incrementAndGet();
          break;
        case AUDIO:
          result.audioSize.addAndGet(fileSize);
          result.audioCount.incrementAndGet();
          break;
        case DOCUMENT:
          result.documentSize.addAndGet(fileSize);
          result.documentCount.incrementAndGet();
          break;
        default:
          result.etcSize.addAndGet(fileSize);
          result.etcCount.incrementAndGet();
          break;
      }
    }

    return result;
  }

  public List findFilesInFolders(List folderPaths, List changedFiles) throws InterruptedException {
    Map folderMap = new HashMap();
    Iterator folderIter = folderPaths.iterator();

    while (folderIter.hasNext()) {
      String folderPath = (String)folderIter.next();
      // A repeated folder path resets its list and refills it with the same files, so duplicates
      // give one result.
      folderMap.put(folderPath, new ArrayList());

      Iterator fileIter = changedFiles.iterator();
      while (fileIter.hasNext()) {
        BackupComparer.ChangedFile changedFile = (BackupComparer.ChangedFile)fileIter.next();
        String filePath = changedFile.filePath;

        if (isInside(filePath, folderPath)) {
          List list = (List)folderMap.computeIfAbsent(folderPath, key -> new ArrayList());
          list.add(filePath);
        }
      }
    }

    Thread.sleep(100L);
    List threads = new ArrayList();
    List scans = new ArrayList();

    Iterator entryIter = folderMap.entrySet().iterator();
    while (entryIter.hasNext()){
      Map.Entry entry = (Map.Entry)entryIter.next();
      String folder = (String)entry.getKey();
      List files = (List)entry.getValue();
      // Folders with no matching files get no thread and no result, so the list can be shorter
      // than folderPaths. Results come in completion order, not folder order.
      if (files.size() == 0) continue;

      Thread worker = new Thread(() -> {
        addScanned(folder,files,scans);
      });

      threads.add(worker);
      worker.start();
    }

    entryIter = threads.iterator();
    while (entryIter.hasNext()) {
      Thread thread = (Thread)entryIter.next();
      try {
        thread.join();
      } catch (InterruptedException e) {
        // The flag is restored and the loop goes on, so this method can return before every worker
        // has added its result.
        Thread.currentThread().interrupt();
      }
    }

    return scans;
  }
}
