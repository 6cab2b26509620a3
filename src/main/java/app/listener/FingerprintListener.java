package app.listener;

public interface FingerprintListener {
    void onFPTaskStarted();

    void onFPTaskStopped(boolean success);
}
