/*
 * Maps Opal status names to the integer codes that getValue returns.
 */
package drive;

public enum OpalStatusCode {
    /**
     * Codes have gaps: 0x002 and 0x00e have no constant and FAIL jumps to 0x03f, so ordinal() does
     * not equal getValue().
     */
    SUCCESS(0x000),
    NOT_AUTHORIZED(0x001),
    SP_BUSY(0x003),
    SP_FAILED(0x004),
    SP_DISABLED(0x005),
    SP_FROZEN(0x006),
    NO_SESSIONS_AVAILABLE(0x007),
    UNIQUENESS_CONFLICT(0x008),
    INSUFFICIENT_SPACE(0x009),
    INSUFFICIENT_ROWS(0x00a),
    INVALID_FUNCTION(0x00b),
    INVALID_PARAMETER(0x00c),
    INVALID_REFERENCE(0x00d),
    TPER_MALFUNCTION(0x00f),
    TRANSACTION_FAILURE(0x010),
    RESPONSE_OVERFLOW(0x011),
    AUTHORITY_LOCKED_OUT(0x012),
    FAIL(0x03f);

    private int value;

    OpalStatusCode(int code) {
        this.value = code;
    }

    public int getValue() {
        return this.value;
    }
}
