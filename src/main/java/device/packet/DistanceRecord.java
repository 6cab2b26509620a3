/*
 * Decodes a 16-byte distance record from positions fixed relative to offset, one field per key.
 * fieldKeys hands out a copy of the key list, and parseField returns 0 whatever the key.
 */
package device.packet;

import codec.ByteOps;
import protocol.BaseRecord;

public class DistanceRecord extends BaseRecord {
    /**
     * Keys 3, 7, 8 and 9 are listed but have no case, so they decode nothing.
     */
    private byte[] template = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 16, 17, 18};
    public int steps;
    public byte lowNibble;
    public byte highNibble;
    public byte mode;
    public long startTime;
    public byte flag0;
    public byte flag1;
    public byte flag2;
    public byte flag3;
    public byte level;
    public int count;
    public long timestamp;

    @Override
    public int parseField(byte key, byte[] buf, int offset) {
        int v;
        switch(key) {
            case 1:
                this.steps = ByteOps.readUInt16(buf, offset, offset + 1);
                break;
            case 2:
                v = ByteOps.toUnsigned(buf[offset + 2]);
                this.lowNibble = (byte) (v & 15);
                // highNibble keeps the upper bits unshifted, so 0x3C gives lowNibble 12 and
                // highNibble 0x30.
                this.highNibble = (byte) (v & 240);
            case 3:
            default:
                break;
            case 4:
                this.mode = (byte) ByteOps.toUnsigned(buf[offset + 3]);
                // extent is overwritten with the mode byte, not added to.
                this.extent = this.mode;
                break;
            case 5:
                this.startTime = ByteOps.readUInt32(buf, offset + 4, offset + 7);
                break;
            case 6:
                v = ByteOps.toUnsigned(buf[offset + 8]);
                this.flag0 = (byte) (v & 1);
                this.flag1 = (byte) (v >> 1 & 1);
                this.flag2 = (byte) (v >> 2 & 1);
                // flag3 takes every bit from bit 3 upward, not a single bit. Byte 0x1D gives flag0
                // 1, flag1 0, flag2 1 and flag3 3.
                this.flag3 = (byte) (v >> 3);
                break;
            case 16:
                // Keys 16 to 18 continue the layout at byte 9, bytes 10-11 and bytes 12-15.
                this.level = (byte) ByteOps.toUnsigned(buf[offset + 9]);
                break;
            case 17:
                this.count = ByteOps.readUInt16(buf, offset + 10, offset + 11);
                break;
            case 18:
                this.timestamp = ByteOps.readUInt32(buf, offset + 12, offset + 15);
        }

        return 0;
    }

    @Override
    public byte[] fieldKeys() {
        byte[] template = this.template;
        return (byte[]) template.clone();
    }
}
