package protocol;

/** The USB transport a drive answers on: bulk-only (BOT) or UAS, or neither (FAIL). */
public enum ProtocolInfo {
    BOT, UAS, FAIL
}
