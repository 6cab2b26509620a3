package model;

/**
 * The value sent to JS and stored in preferences is the ordinal.
 */
public enum BackupMethod {
    NONE, ONETIME, PERIOD;

    public int getValue() {
        return ordinal();
    }
}
