package model;

/**
 * The value sent to JS and stored in preferences is the ordinal.
 */
public enum ErrorType {
    SUCCESS, STOPPED, STOPPED_DISK_FULL, ONETIME_BACKUP_FAILED;

    public int getValue() {
        return ordinal();
    }
}
