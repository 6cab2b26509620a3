package app.storage;

import app.listener.ProgressListener;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies one file, reporting the bytes written and stopping when the listener asks. The copy
 * takes the source's modified time, which the backup comparison relies on.
 */
public class FileCopier {
    private final Context context;

    public FileCopier(Context context) {
        this.context = context;
    }

    /**
     * True when the whole file was copied. A stopped or failed copy leaves no partial target.
     */
    public boolean copy(File source, File target, ProgressListener listener) {
        byte[] buffer = new byte[64 * 1024];
        boolean stopped = false;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            int read;
            while ((read = in.read(buffer)) != -1) {
                if (listener.shouldStop()) {
                    stopped = true;
                    break;
                }
                out.write(buffer, 0, read);
                listener.onBytesCopied(read);
            }
        } catch (IOException e) {
            e.printStackTrace();
            target.delete();
            return false;
        }
        if (stopped) {
            target.delete();
            listener.onCancelled();
            return false;
        }
        target.setLastModified(source.lastModified());
        return true;
    }
}
