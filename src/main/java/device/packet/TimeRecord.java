/*
 * Decodes four 32-bit values from 16 consecutive bytes after offset, one per key. Only startTime
 * has a getter.
 */
package device.packet;

import codec.ByteOps;
import protocol.BaseRecord;

public class TimeRecord extends BaseRecord {
    private byte[] template = new byte[]{1, 2, 3, 4};
    private long startTime;
    private long offset;
    private long length;
    private long checksum;

    @Override
    public int parseField(byte key, byte[] buf, int offset) {
        switch(key) {
            case 1:
                // startTime also becomes extent.
                this.extent = this.startTime = ByteOps.readUInt32(buf, offset, offset + 3);
                break;
            case 2:
                // Inside this method offset names the parameter, so the field must be written as
                // this.offset. Without this., the assignment would go to the parameter instead.
                this.offset = ByteOps.readUInt32(buf, offset + 4, offset + 7);
                break;
            case 3:
                this.length = ByteOps.readUInt32(buf, offset + 8, offset + 11);
                break;
            case 4:
                this.checksum = ByteOps.readUInt32(buf, offset + 12, offset + 15);
        }

        return 0;
    }

    @Override
    public byte[] fieldKeys() {
        byte[] template = this.template;
        return (byte[]) template.clone();
    }

    public long getStartTime() {
        return this.startTime;
    }
}
