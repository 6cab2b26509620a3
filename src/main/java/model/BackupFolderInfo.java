package model;

/**
 * A backed-up folder found on a target volume. folderPath is the backup copy (or, when that is not
 * reachable, the phone folder); originalPath is the phone folder it was taken from, which keys the
 * comparer's restore maps.
 */
public class BackupFolderInfo {
    private final String folderPath;
    private String originalPath;
    private String volumeUuid;
    private int restoreVolumeStatus;
    private long lastModified;
    private int totalCount;
    private long totalSize;

    public BackupFolderInfo(String folderPath) {
        this.folderPath = folderPath;
    }

    public String getFolderPath() {
        return folderPath;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public void setPssdFolderPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public String getVolumeUuid() {
        return volumeUuid;
    }

    public void setVolumeUuid(String volumeUuid) {
        this.volumeUuid = volumeUuid;
    }

    public int getRestoreVolumeStatus() {
        return restoreVolumeStatus;
    }

    public void setRestoreVolumeStatus(int restoreVolumeStatus) {
        this.restoreVolumeStatus = restoreVolumeStatus;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setFileCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }
}
