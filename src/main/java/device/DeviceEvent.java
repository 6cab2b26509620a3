package device;

/** What a scan for the drive found. */
public enum DeviceEvent {
    DEVICE_FOUND, DEVICE_NOT_FOUND
}
