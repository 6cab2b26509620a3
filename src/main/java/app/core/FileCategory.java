package app.core;

/**
 * Stored in the backup preferences as ordinals, so the order must not change.
 */
public enum FileCategory {
    ALL, IMAGE, VIDEO, AUDIO, DOCUMENT, ETC
}
