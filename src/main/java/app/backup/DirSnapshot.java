/*
 * Holds the files of one directory level as a map from file name to size and modification time.
 * putFile replaces any earlier entry of the same name, and getFile returns null for an unknown
 * name, which BackupComparer treats as an added file.
 */
package app.backup;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class DirSnapshot {
    private final Map<String, FileStat> files;

    public void putFile(String name, DirSnapshot.FileStat info) {
        this.files.put(name, info);
    }

    public Map<String, FileStat> getFiles() {
        return this.files;
    }

    public FileStat getFile(String name) {
        return (FileStat)this.files.get(name);
    }

    public DirSnapshot() {
        this.files = new HashMap();
    }

    /**
     * Size and modification time of one file; the time is in seconds when the file is recorded by
     * DirScanner. It is Parcelable so it can travel inside ChangedFile.
     */
    public static class FileStat implements Parcelable {
        public long size;
        public long modifiedTime;

        public FileStat(long size, long modifiedTime) {
            this.size = size;
            this.modifiedTime = modifiedTime;
        }

        /**
         * Reads size and then modifiedTime, the same order that writeToParcel uses.
         */
        protected FileStat(Parcel in) {
            this.size = in.readLong();
            this.modifiedTime = in.readLong();
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(this.size);
            dest.writeLong(this.modifiedTime);
        }

        public static final Creator<FileStat> CREATOR = new Creator() {
            public FileStat createFromParcel(Parcel in) {
                return new FileStat(in);
            }

            public FileStat[] newArray(int size) {
                return new FileStat[size];
            }
        };
    }
}
