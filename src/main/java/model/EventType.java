package model;

/**
 * Which emitter a module event goes out on: generic and firmware events on the callback emitter,
 * backup and restore events on the progress emitter.
 */
public enum EventType {
    GENERIC_CALLBACK, FIRMWARE_UPDATE, BACKUP, RESTORE
}
