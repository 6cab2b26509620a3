package mode;

/**
 * Drive modes the older screens name beside PssdMode's: a drive whose firmware the app can't use
 * reports a code past PssdMode's.
 */
public enum SfdMode {
    SFD_MODE_INVALID_FW(7);

    private final int code;

    SfdMode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
