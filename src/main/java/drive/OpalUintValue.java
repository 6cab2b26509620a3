/*
 * Maps UINT_00 through UINT_15 to the integers 0 to 15; the suffix is decimal, so UINT_10 yields
 * 0x0a.
 */
package drive;

public enum OpalUintValue {
    UINT_00(0x00), UINT_01(0x01), UINT_02(0x02), UINT_03(0x03), UINT_04(0x04), UINT_05(0x05),
    UINT_06(0x06), UINT_07(0x07), UINT_08(0x08), UINT_09(0x09), UINT_10(0x0a), UINT_11(0x0b),
    UINT_12(0x0c), UINT_13(0x0d), UINT_14(0x0e), UINT_15(0x0f);


    private int value;

    OpalUintValue(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
