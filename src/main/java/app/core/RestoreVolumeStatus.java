package app.core;

/**
 * Reported to JS as ordinals.
 */
public enum RestoreVolumeStatus {
    AVAILABLE, TARGET_INACCESSIBLE, TARGET_NOT_EXISTS
}
