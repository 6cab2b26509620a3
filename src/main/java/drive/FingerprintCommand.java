/*
 * Names fingerprint device commands, numbered 1 to 6 in declaration order; getValue returns each
 * one's number.
 */
package drive;

public enum FingerprintCommand {
    FP_CMD_START_ENROLL(1),
    FP_CMD_DELETE(2),
    FP_CMD_CHECK_STATUS(3),
    FP_CMD_GET_COS_VER(4),
    FP_CMD_CANCEL(5),
    FP_CMD_GET_FP_LIST(6);

    private int value;

    FingerprintCommand(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
