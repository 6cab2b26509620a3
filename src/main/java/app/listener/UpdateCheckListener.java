package app.listener;

public interface UpdateCheckListener {
    void onCheckUpdateDone(boolean isInternetAvailable);
}
