package model;

import app.backup.BackupComparer;
import app.core.FileCategory;

import java.util.List;
import java.util.Set;

/**
 * One target volume of an automatic backup: the comparer's results for it, the file types chosen
 * for it and the sizes of its source folders.
 */
public class AutoBackupFolder {
    private final String uriTree;
    private final BackupComparer comparer;
    private final Set<FileCategory> fileTypes;
    private final List<FolderSizeInfo> folderSizes;

    public AutoBackupFolder(String uriTree, BackupComparer comparer, Set<FileCategory> fileTypes,
                            List<FolderSizeInfo> folderSizes) {
        this.uriTree = uriTree;
        this.comparer = comparer;
        this.fileTypes = fileTypes;
        this.folderSizes = folderSizes;
    }

    public String getUriTree() {
        return uriTree;
    }

    public BackupComparer getComparer() {
        return comparer;
    }

    public Set<FileCategory> getFileTypes() {
        return fileTypes;
    }

    public List<FolderSizeInfo> getFolderSizes() {
        return folderSizes;
    }
}
