package logging;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The project's logger: Android's log, with the lines kept so that they can be written to a file. */
public final class Logger {
    private static final Logger INSTANCE = new Logger();
    private final List<String> lines = new ArrayList<>();

    private Logger() {
    }

    public static Logger getInstance() {
        return INSTANCE;
    }

    public void error(String tag, String message) {
        Log.e(tag, message);
        keep("E", tag, message);
    }

    public void warn(String tag, String message) {
        Log.w(tag, message);
        keep("W", tag, message);
    }

    public void info(String tag, String message) {
        Log.i(tag, message);
        keep("I", tag, message);
    }

    public void debug(String tag, String message) {
        Log.d(tag, message);
        keep("D", tag, message);
    }

    public void log(String tag, String message) {
        info(tag, message);
    }

    /** Writes the lines logged so far to file, after what it holds when append is set. */
    public synchronized void writeToFile(File file, boolean append) throws IOException {
        try (FileWriter writer = new FileWriter(file, append)) {
            for (String line : lines) {
                writer.write(line + "\n");
            }
        }
    }

    private synchronized void keep(String level, String tag, String message) {
        lines.add(level + "/" + tag + ": " + message);
    }
}
