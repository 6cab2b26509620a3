package model;

/**
 * The value sent to JS and stored in preferences is the ordinal.
 */
public enum BackupResponseType {
    BACKUP_STARTED, RESTORE_STARTED, PROGRESS, ONETIME_BACKUP, RESTORE, STOP;

    public int getValue() {
        return ordinal();
    }
}
