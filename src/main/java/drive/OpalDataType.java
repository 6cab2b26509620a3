/*
 * Maps three Opal data type names to fixed integer codes through getValue.
 */
package drive;

public enum OpalDataType {
    UINT_3(0x83), BYTESTRING4(0xa4), BYTESTRING8(0xa8);
    private int value;

    OpalDataType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
