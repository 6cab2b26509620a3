package model;

/**
 * The value sent to JS and stored in preferences is the ordinal.
 */
public enum FpState {
    NORMAL, GOOD, BAD, COMPLETED, FAIL_TO_GET_STATE, TIMEOUT, CANCEL;

    public int getValue() {
        return ordinal();
    }
}
