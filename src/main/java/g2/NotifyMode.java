package g2;

/** What the app's notification tells of the drive; UNKNOWN once the drive is gone. */
public enum NotifyMode {
    NOTIFY_MODE_UNKNOWN
}
