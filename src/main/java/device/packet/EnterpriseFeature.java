/*
 * Decodes a 20-byte feature record at fixed positions after offset, one field per key, and returns
 * a copy of its twelve-key list to callers. parseField returns 0 for every key. Here key 2 ends
 * with its own break, and keys 3 and 8 read nothing.
 */
package device.packet;

import codec.ByteOps;
import protocol.BaseRecord;

public class EnterpriseFeature extends BaseRecord {
    private byte[] template = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 16, 17, 18};
    public int duration;
    public int total;
    public byte lowNibble;
    public byte highNibble;
    public byte mode;
    public long startTime;
    public long endTime;
    public byte quality;
    public byte level;
    public byte flag;
    public int value;
    public int count;

    @Override
    public int parseField(byte key, byte[] buf, int offset) {
        int v;
        switch(key) {
            case 1:
                this.duration = ByteOps.readUInt16(buf, offset, offset + 1);
                break;
            case 2:
                v = ByteOps.toUnsigned(buf[offset + 2]);
                // lowNibble keeps bits 0-3 and highNibble keeps bits 4-7 in place, so 0xA5 yields
                // 5 and 0xA0.
                this.lowNibble = (byte) (15 & v);
                this.highNibble = (byte) (240 & v);
                break;
            case 3:
            default:
                break;
            case 4:
                this.mode = (byte) ByteOps.toUnsigned(buf[offset + 3]);
                // mode replaces extent outright.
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
                // Byte 8 packs a 1-bit flag and a 7-bit level, so 0x0B gives flag 1 and level 5.
                this.level = (byte) (v >> 1);
                break;
            case 8:
                break;
            case 9:
                this.quality = (byte) ByteOps.toUnsigned(buf[offset + 9]);
                break;
            case 16:
                // Keys 16 to 18 carry on the layout at bytes 10-11, 12-15 and 16-19, so the record
                // ends at offset+19.
                this.count = ByteOps.readUInt16(buf, offset + 10, offset + 11);
                break;
            case 17:
                this.startTime = ByteOps.readUInt32(buf, offset + 12, offset + 15);
                break;
            case 18:
                this.endTime = ByteOps.readUInt32(buf, offset + 16, offset + 19);
        }

        return 0;
    }

    @Override
    public byte[] fieldKeys() {
        byte[] template = this.template;
        return (byte[]) template.clone();
    }
}
