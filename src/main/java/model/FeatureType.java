package model;

/**
 * The counters of CommonUtils.buildClickInfoJson, in its order: the section and key each use is
 * counted under.
 */
public enum FeatureType {
    SMART("Dashboard", "SMART"), DD("Dashboard", "DD"), SS("Dashboard", "SS"),
    RENAME("DD", "Rename"),
    CHANGE_PASSWORD("SS", "ChangePassword"), SECURITY_TOGGLE("SS", "SecurityToggle"),
    FINGERPRINT_TOGGLE("SS", "FingerprintToggle"),
    SOFTWARE_UPDATE("Settings", "SoftwareUpdate"), FIRMWARE_UPDATE("Settings", "FirmwareUpdate"),
    REFRESH("Settings", "Refresh"), THEME("Settings", "Theme"), GDPR("Settings", "GDPR"),
    TEMPERATURE("Settings", "Temperature");

    public final String section;
    public final String key;

    FeatureType(String section, String key) {
        this.section = section;
        this.key = key;
    }

    /**
     * An unknown code gives null.
     */
    public static FeatureType fromCode(int code) {
        return code >= 0 && code < values().length ? values()[code] : null;
    }
}
