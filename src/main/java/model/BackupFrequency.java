package model;

/**
 * The value sent to JS and stored in preferences is the ordinal.
 */
public enum BackupFrequency {
    DAILY, WEEKLY, EVERY_CONNECTION;

    public int getValue() {
        return ordinal();
    }
}
