/*
 * Decodes an activity record spread over bytes offset to offset+31. parseField fills the public
 * fields for one key at a time from fixed positions, and fieldKeys hands out the list of keys to
 * decode. Each key reads only its own bytes, so the result does not depend on the order keys
 * arrive in, and parseField returns 0 for every key.
 */
package device.packet;

import codec.ByteOps;
import protocol.BaseRecord;

public class ActivityRecord extends BaseRecord {
    /**
     * Keys 3 and 7 are listed but decode nothing.
     */
    private byte[] template = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 16};
    public int steps;
    public long total;
    public byte lowNibble;
    public byte highNibble;
    public long startTime;
    public long endTime;
    public byte mode;
    public byte level;
    public byte flag;
    public byte[] samples;

    public ActivityRecord() {
        // Sized to the seven bytes that key 6 copies.
        this.samples = new byte[7];
    }

    @Override
    public int parseField(byte key, byte[] buf, int offset) {
        int v;
        switch(key) {
            case 1:
                this.steps = ByteOps.readUInt16(buf, offset, offset + 1);
                break;
            case 2:
                v = ByteOps.toUnsigned(buf[offset + 2]);
                // highNibble keeps the upper four bits in place rather than shifting them down.
                // Byte 0xA5 gives lowNibble 5 and highNibble 0xA0, which is -96 as a Java byte.
                this.lowNibble = (byte) (v & 15);
                this.highNibble = (byte) (v & 240);
            // Key 2 has no break, so it falls into these empty cases, which only break.
            case 3:
            case 7:
            default:
                break;
            case 4:
                this.mode = (byte) ByteOps.toUnsigned(buf[offset + 3]);
                // The mode byte replaces extent rather than adding to it.
                this.extent = this.mode;
                break;
            case 5:
                v = ByteOps.toUnsigned(buf[offset + 4]);
                this.flag = (byte) (v & 1);
                // Bit 0 is the flag and bits 1-7 are the level, so 0x07 gives flag 1 and level 3.
                // Level stays within 0-127.
                this.level = (byte) (v >> 1);
                break;
            case 6:
                int i = offset + 5;

                // Copies the seven bytes offset+5 through offset+11 into samples, which therefore
                // needs at least seven entries.
                for(int j = 0; i <= offset + 11; ++i) {
                    this.samples[j] = buf[i];
                    ++j;
                }
                break;
            case 8:
                this.startTime = ByteOps.readUInt32(buf, offset + 12, offset + 15);
                break;
            case 9:
                this.endTime = ByteOps.readUInt64(buf, offset + 16, offset + 23);
                break;
            case 16:
                this.total = ByteOps.readUInt64(buf, offset + 24, offset + 31);
        }

        return 0;
    }

    @Override
    public byte[] fieldKeys() {
        byte[] template = this.template;
        return (byte[]) template.clone();
    }
}
