/*
 * Decodes a 16-byte summary record from fixed positions after offset, one field per key, and
 * returns a copy of its key list. parseField returns 0 for any key.
 */
package device.packet;

import codec.ByteOps;
import protocol.BaseRecord;

public class SummaryRecord extends BaseRecord {
    private byte[] template = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
    public int steps;
    public int total;
    public int value;
    public byte lowNibble;
    public byte highNibble;
    public byte mode;
    public long startTime;
    public long endTime;

    @Override
    public int parseField(byte key, byte[] buf, int offset) {
        switch(key) {
            case 1:
                this.steps = ByteOps.readUInt16(buf, offset, offset + 1);
                break;
            case 2:
                int v = ByteOps.toUnsigned(buf[offset + 2]);
                this.lowNibble = (byte) (15 & v);
                // highNibble keeps bits 4-7 in place, so 0x5C gives lowNibble 12 and highNibble
                // 0x50.
                this.highNibble = (byte) (240 & v);
                break;
            case 3:
                this.mode = (byte) ByteOps.toUnsigned(buf[offset + 3]);
                // Here mode is key 3, not key 4, and it replaces extent. The case then falls
                // through into the empty break.
                this.extent = this.mode;
            case 4:
            default:
                break;
            case 5:
                this.value = ByteOps.readUInt16(buf, offset + 4, offset + 5);
                // The two bytes at 4-5 are read unsigned and then passed through toSigned16.
                this.value = ByteOps.toSigned16(this.value);
                break;
            case 6:
                this.total = ByteOps.readUInt16(buf, offset + 6, offset + 7);
                break;
            case 7:
                // The two 32-bit times occupy bytes 8-15, ending the record at offset+15.
                this.startTime = ByteOps.readUInt32(buf, offset + 8, offset + 11);
                break;
            case 8:
                this.endTime = ByteOps.readUInt32(buf, offset + 12, offset + 15);
        }

        return 0;
    }

    @Override
    public byte[] fieldKeys() {
        byte[] template = this.template;
        return (byte[]) template.clone();
    }
}
