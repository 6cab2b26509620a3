package app.health;

public enum HealthStatus {
    eHEALTH_STATUS_GOOD, eHEALTH_STATUS_WARN, eHEALTH_STATUS_BAD, eHEALTH_STATUS_UNKNOWN;

    public int getValue() {
        return ordinal();
    }
}
