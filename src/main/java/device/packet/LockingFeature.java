/*
 * Decodes a 17-byte locking-feature record from positions fixed relative to offset, one field per
 * key, and gives callers a copy of its key list. parseField returns 0 for any key. Byte 4 is
 * spread into eight one-bit flags, and the 32-bit times and total follow it without padding.
 */
package device.packet;

import codec.ByteOps;
import protocol.BaseRecord;

public class LockingFeature extends BaseRecord {
    /**
     * Of the fifteen keys, only 1, 2, 4, 5, 19, 20 and 21 decode anything.
     */
    private byte[] template = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 16, 17, 18, 19, 20, 21};
    public int steps;
    public long total;
    public byte lowNibble;
    public byte highNibble;
    public long startTime;
    public long endTime;
    public byte mode;
    public byte flag0;
    public byte flag1;
    public byte flag2;
    public byte flag3;
    public byte flag4;
    public byte flag5;
    public byte flag6;
    public byte flag7;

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
                this.highNibble = (byte) (v & 240);
            // Key 2 falls through into these empty cases, which only break.
            case 3:
            case 6:
            default:
                break;
            case 4:
                this.mode = (byte) ByteOps.toUnsigned(buf[offset + 3]);
                // extent takes the mode byte's value and replaces what was there.
                this.extent = this.mode;
                break;
            case 5:
                v = ByteOps.toUnsigned(buf[offset + 4]);
                // Each flag holds one bit, with flag0 the lowest. Byte 0x81 sets flag0 and flag7
                // to 1 and leaves the rest 0.
                this.flag0 = (byte) (v & 1);
                this.flag1 = (byte) (v >> 1 & 1);
                this.flag2 = (byte) (v >> 2 & 1);
                this.flag3 = (byte) (v >> 3 & 1);
                this.flag4 = (byte) (v >> 4 & 1);
                this.flag5 = (byte) (v >> 5 & 1);
                this.flag6 = (byte) (v >> 6 & 1);
                this.flag7 = (byte) (v >> 7 & 1);
                break;
            case 19:
                // The three 32-bit values sit back to back at bytes 5-8, 9-12 and 13-16, so none
                // of them starts on a multiple of four.
                this.startTime = ByteOps.readUInt32(buf, offset + 5, offset + 8);
                break;
            case 20:
                this.endTime = ByteOps.readUInt32(buf, offset + 9, offset + 12);
                break;
            case 21:
                this.total = ByteOps.readUInt32(buf, offset + 13, offset + 16);
        }

        return 0;
    }

    @Override
    public byte[] fieldKeys() {
        byte[] template = this.template;
        return (byte[]) template.clone();
    }
}
