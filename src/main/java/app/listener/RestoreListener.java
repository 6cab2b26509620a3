package app.listener;

public interface RestoreListener {
    void onProgress(int currentCount, int totalCount, int progress);

    void onFinished(boolean completed);

    /**
     * A copy stopped mid-file. Whoever asked for the stop has already reported it, so nothing is
     * needed unless a listener wants it.
     */
    default void onCancelled() {
    }
}
