package security;

/** The models the genuineness check knows apart. */
public enum DeviceDescriptor {
    PICCOLO_T9
}
