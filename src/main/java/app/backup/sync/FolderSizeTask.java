package app.backup.sync;

import app.listener.FolderSizeListener;
import app.storage.BaseTask;
import app.storage.FileScanner;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import model.FolderSizeInfo;

/**
 * Counts and sizes every file under one phone folder, per category, for the backup screen.
 */
public class FolderSizeTask extends BaseTask {
    private final String path;
    private FolderSizeListener listener;

    /**
     * Only path is read; the volume and name the screen sends along are not needed to count.
     */
    public FolderSizeTask(Context context, String path, String volume, String name) {
        this.path = path;
    }

    private void collect(File dir, List<String> files) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    collect(child, files);
                } else {
                    files.add(child.getAbsolutePath());
                }
            }
        }
    }

    @Override
    protected Object doInBackground(Object param) {
        List<String> files = new ArrayList<>();
        collect(new File(path), files);
        return FileScanner.getInstance().buildScanResult(path, files);
    }

    @Override
    protected void onPostExecute(Object result) {
        shutdown();
        listener.onCalculationComplete((FolderSizeInfo) result);
    }

    public void setListener(FolderSizeListener listener) {
        this.listener = listener;
    }
}
