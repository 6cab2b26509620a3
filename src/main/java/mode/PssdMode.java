package mode;

/**
 * The drive's security mode, as the byte the drive keeps for it (the legacy state page's byte 0, the
 * TCG DataStore's byte 2) and as the app reports it.
 */
public enum PssdMode {
    MASS_PRODUCTION(0), FACTORY_RESET(1), UNLOCK_WITH_DISABLED_PWD(2), UNLOCK_WITH_ENABLED_PWD(3), LOCK(4),
    UNKNOWN(5), NOT_INITIALIZED(6);

    private final int value;

    PssdMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
