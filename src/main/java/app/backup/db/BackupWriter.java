package app.backup.db;

import app.backup.BackupComparer;
import app.backup.DirSnapshot;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The MagBRDB database in a backup folder: for each phone file backed up there, its size and
 * modified time in seconds, keyed by its phone path. The file is made by the first write, so a
 * folder that was only compared stays without one.
 */
public class BackupWriter extends SQLiteOpenHelper {
    private final File dbFile;
    private SQLiteDatabase db;
    private List<BackupComparer.ChangedFile> entries;

    public BackupWriter(Context context, File backupDir) {
        super(context, new File(backupDir, "MagBRDB").getAbsolutePath(), null, 1);
        dbFile = new File(backupDir, "MagBRDB");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE files (path TEXT PRIMARY KEY, size INTEGER, modified INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public boolean isOpen() {
        return db != null && db.isOpen();
    }

    @Override
    public synchronized void close() {
        super.close();
        db = null;
    }

    /**
     * Records each file under its filePath, replacing an earlier record; all or nothing.
     */
    public boolean writeFiles(List<BackupComparer.ChangedFile> files) {
        db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (BackupComparer.ChangedFile file : files) {
                ContentValues values = new ContentValues();
                values.put("path", file.filePath);
                values.put("size", file.info.size);
                values.put("modified", file.info.modifiedTime);
                db.insertWithOnConflict("files", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The stored stats of those files that have a record. With toStoragePath the files are backup
     * copies, looked up (and keyed in the result) by the phone path they came from.
     */
    public Map<String, DirSnapshot.FileStat> readFileStats(List<BackupComparer.ChangedFile> files, boolean toStoragePath) {
        Map<String, DirSnapshot.FileStat> stats = new HashMap<>();
        if (!dbFile.exists()) {
            return stats;
        }
        db = getReadableDatabase();
        for (BackupComparer.ChangedFile file : files) {
            String path = toStoragePath ? BackupComparer.toStoragePath(file.filePath) : file.filePath;
            try (Cursor cursor = db.rawQuery("SELECT size, modified FROM files WHERE path = ?", new String[]{path})) {
                if (cursor.moveToFirst()) {
                    stats.put(path, new DirSnapshot.FileStat(cursor.getLong(0), cursor.getLong(1)));
                }
            }
        }
        return stats;
    }

    public void setEntries(List<BackupComparer.ChangedFile> entries) {
        this.entries = entries;
    }

    public boolean write() {
        return writeFiles(entries);
    }
}
