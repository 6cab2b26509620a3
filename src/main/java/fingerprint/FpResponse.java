package fingerprint;

/** Status codes of the fingerprint protocol (0xF0): general (G) and enrolment (E) answers. */
public enum FpResponse {
    FP_RESP_G_NONE(-1),
    FP_RESP_G_Success(0x00), FP_RESP_G_Fail(0x01), FP_RESP_G_Busy(0x02), FP_RESP_G_Cancelled(0x03),
    FP_RESP_G_TimeOut(0x04), FP_RESP_G_InvalidState(0x05), FP_RESP_G_InvalidResp(0x06), FP_RESP_G_Err_CRC(0x07),
    FP_RESP_E_Good(0x10), FP_RESP_E_Partial(0x11), FP_RESP_E_NotFP(0x12), FP_RESP_E_Redundant(0x13),
    FP_RESP_E_Complete(0x14);

    private final int value;

    FpResponse(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The response for a status byte; a code the protocol does not define is an invalid response. */
    public static FpResponse fromCode(int code) {
        for (FpResponse response : values()) {
            if (response.value == code) {
                return response;
            }
        }
        return FP_RESP_G_InvalidResp;
    }
}
