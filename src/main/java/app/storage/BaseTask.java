package app.storage;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread of its own, between onPreExecute on the caller's thread
 * and onPostExecute on the main thread. A task cancelled before it ends gets no onPostExecute.
 * release() is how a running task is stopped: the work sees isStopRequested and isCancelled.
 */
public abstract class BaseTask {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean cancelled = false;
    private volatile boolean stopRequested = false;

    protected void onPreExecute() {
    }

    protected abstract Object doInBackground(Object param);

    protected void onPostExecute(Object result) {
    }

    public void execute() {
        onPreExecute();
        executor.execute(() -> {
            Object result = doInBackground(null);
            mainHandler.post(() -> {
                if (!cancelled) {
                    onPostExecute(result);
                }
            });
        });
    }

    public void cancel() {
        cancelled = true;
    }

    public void release() {
        stopRequested = true;
        cancelled = true;
        shutdown();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    /**
     * Lets the running work end and frees the worker thread.
     */
    public void shutdown() {
        executor.shutdown();
    }
}
