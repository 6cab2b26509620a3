/*
 * Reads and writes a 24-byte header with seven fields at fixed offsets. parseField decodes the
 * field for one key from offset, and fieldKeys hands out a copy of keys 1-7. serialize writes the
 * fields back in key order into an array sized by size(), so a field moved in one of the three
 * places must be moved in the other two.
 */
package device.packet;

import codec.ByteOps;
import protocol.BaseRecord;

/**
 * Twenty-four bytes: tperSession 0-3, hostSession 4-7, timestamp 8-11, hour 12-13, minute 14-15,
 * targetSteps 16-19, length 20-23. parseField, size() and serialize must agree on this
 * layout.
 */
public class PacketHeader extends BaseRecord {
    private byte[] template = new byte[]{1, 2, 3, 4, 5, 6, 7};
    /**
     * The 32-bit fields are longs so that an unsigned value above 0x7FFFFFFF, as readUInt32 gives
     * it, stays positive.
     */
    public long tperSession;
    public long hostSession;
    public long timestamp;
    public int hour;
    public int minute;
    public long targetSteps;
    public long length;

    @Override
    public int parseField(byte key, byte[] buf, int offset) {
        switch(key) {
            case 1:
                this.tperSession = ByteOps.readUInt32(buf, offset, offset + 3);
                break;
            case 2:
                this.hostSession = ByteOps.readUInt32(buf, offset + 4, offset + 7);
                break;
            case 3:
                this.timestamp = ByteOps.readUInt32(buf, offset + 8, offset + 11);
                break;
            case 4:
                this.hour = ByteOps.readUInt16(buf, offset + 12, offset + 13);
                break;
            case 5:
                this.minute = ByteOps.readUInt16(buf, offset + 14, offset + 15);
                break;
            case 6:
                this.targetSteps = ByteOps.readUInt32(buf, offset + 16, offset + 19);
                break;
            case 7:
                // Key 7 is the only key here that sets extent.
                this.extent = this.length = ByteOps.readUInt32(buf, offset + 20, offset + 23);
                break;
            default:
                // Unknown keys return 0 early, the same result a handled key gives.
                return 0;
        }

        return 0;
    }

    @Override
    public byte[] fieldKeys() {
        // A copy is returned so that a caller cannot change which keys parseField is asked for.
        byte[] template = this.template;
        return (byte[]) template.clone();
    }

    @Override
    public int size() {
        // 4 + 4 + 4 + 2 + 2 + 4 + 4 = 24, the bytes serialize writes.
        return 24;
    }

    /**
     * Builds a fresh array each call, and offset advances by each written array's length, giving
     * starts 0, 4, 8, 12, 14, 16 and 20, the same offsets parseField reads.
     */
    public byte[] serialize() {
        int offset = 0;
        // If size() were smaller than the 24 bytes written below, the last arraycopy would throw
        // IndexOutOfBoundsException.
        byte[] buffer = new byte[this.size()];
        byte[] bytes = ByteOps.writeUInt32(this.tperSession);
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);

        offset += bytes.length;
        bytes = ByteOps.writeUInt32(this.hostSession);
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);

        offset += bytes.length;
        bytes = ByteOps.writeUInt32(this.timestamp);
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);

        offset += bytes.length;
        // hour and minute take two bytes each, matching the 16-bit reads in parseField.
        bytes = ByteOps.writeUInt16(this.hour);
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);

        offset += bytes.length;
        bytes = ByteOps.writeUInt16(this.minute);
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);

        offset += bytes.length;
        bytes = ByteOps.writeUInt32(this.targetSteps);
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);

        offset += bytes.length;
        // length is written last, at bytes 20-23, ending exactly at the buffer's end.
        bytes = ByteOps.writeUInt32(this.length);
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);

        return buffer;
    }
}
