/*
 * Reads one feature descriptor's fixed fields by key: parseField decodes the field for a key at a
 * fixed distance from offset, and fieldKeys hands out the keys 1-6. Every key returns 0, and key 4
 * also copies the mode byte into the inherited extent.
 */
package device.packet;

import codec.ByteOps;
import protocol.BaseRecord;

/**
 * Eight bytes from offset: steps 0-1, nibbles 2, mode 3, value 4-5, total 6-7. Key 3 reads
 * nothing.
 */
public class OpalV1Feature extends BaseRecord {
    private byte[] template = new byte[]{1, 2, 3, 4, 5, 6};
    public int steps;
    public int total;
    public int value;
    public byte lowNibble;
    public byte highNibble;
    public byte mode;

    @Override
    public int parseField(byte key, byte[] buf, int offset) {
        switch(key) {
            case 1:
                this.steps = ByteOps.readUInt16(buf, offset, offset + 1);
                break;
            case 2:
                int v = ByteOps.toUnsigned(buf[offset + 2]);
                this.lowNibble = (byte) (v & 15);
                // The high nibble stays unshifted, so 0xA7 keeps 0xA0. Case 2 then falls through
                // to the break.
                this.highNibble = (byte) (v & 240);
            case 3:
            default:
                break;
            case 4:
                // mode is stored as a Java byte, so a value above 0x7F reads back negative, and
                // extent gets that same widened byte value.
                this.mode = (byte) ByteOps.toUnsigned(buf[offset + 3]);
                this.extent = this.mode;
                break;
            case 5:
                this.value = ByteOps.readUInt16(buf, offset + 4, offset + 5);
                break;
            case 6:
                this.total = ByteOps.readUInt16(buf, offset + 6, offset + 7);
        }

        return 0;
    }

    @Override
    public byte[] fieldKeys() {
        // A clone is returned so that a caller editing the array cannot change this record's key
        // list.
        byte[] template = this.template;
        return (byte[]) template.clone();
    }
}
