package listener;

/** Hears how a check and an upload to the server go. */
public interface ServerMessageListener {
    void onCheckStarted();

    void onEmptyReply(String reply);

    void onStatusMessage(String message);
}
