/*
 * Decodes a 20-byte feature record from fixed positions after offset. Each key fills one field,
 * fieldKeys hands out a copy of the fourteen keys, and parseField returns 0 for every key. Single
 * bytes and 16-bit values are packed without gaps, so the 16-bit count and heartRate start on odd
 * bytes.
 */
package device.packet;

import codec.ByteOps;
import protocol.BaseRecord;

public class OpalV2Feature extends BaseRecord {
    /**
     * Keys 3 and 8 have no field and fall to the empty break.
     */
    private byte[] template = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 16, 17, 18, 19, 20};
    public int steps;
    public int total;
    public byte lowNibble;
    public byte highNibble;
    public byte mode;
    public int value;
    public byte level;
    public byte flag;
    public int count;
    public int heartRate;
    public byte levelA;
    public byte levelB;
    public byte levelC;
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
                this.lowNibble = (byte) (15 & v);
                // highNibble is masked but not shifted, so 0xF2 gives lowNibble 2 and highNibble
                // 0xF0, which is -16 as a byte.
                this.highNibble = (byte) (240 & v);
            case 3:
            case 8:
            default:
                break;
            case 4:
                this.mode = (byte) ByteOps.toUnsigned(buf[offset + 3]);
                // The mode byte becomes extent, replacing any earlier value.
                this.extent = this.mode;
                break;
            case 5:
                this.value = ByteOps.readUInt16(buf, offset + 4, offset + 5);
                break;
            case 6:
                this.total = ByteOps.readUInt16(buf, offset + 6, offset + 7);
                break;
            case 7:
                v = ByteOps.toUnsigned(buf[offset + 8]);
                this.flag = (byte) (1 & v);
                // Bit 0 is the flag and the upper seven bits are the level, so 0x0B gives flag 1
                // and level 5.
                this.level = (byte) (v >> 1);
                break;
            case 9:
                // count at bytes 9-10 and heartRate at bytes 11-12 each start on an odd byte.
                this.count = ByteOps.readUInt16(buf, offset + 9, offset + 10);
                break;
            case 16:
                this.heartRate = ByteOps.readUInt16(buf, offset + 11, offset + 12);
                break;
            case 17:
                // levelA, levelB and levelC each take one whole byte at 13, 14 and 15, and
                // timestamp follows at 16-19.
                this.levelA = (byte) ByteOps.toUnsigned(buf[offset + 13]);
                break;
            case 18:
                this.levelB = (byte) ByteOps.toUnsigned(buf[offset + 14]);
                break;
            case 19:
                this.levelC = (byte) ByteOps.toUnsigned(buf[offset + 15]);
                break;
            case 20:
                this.timestamp = ByteOps.readUInt32(buf, offset + 16, offset + 19);
        }

        return 0;
    }

    @Override
    public byte[] fieldKeys() {
        byte[] template = this.template;
        return (byte[]) template.clone();
    }
}
