/*
 * Reads and writes a 12-byte subpacket header. parseField fills serialNumber, count and length
 * from fixed positions after offset, size reports 12, and serialize rebuilds the bytes in the same
 * order. Parsing key 3 also sets extent to the length.
 */
package device.packet;

import codec.ByteOps;
import protocol.BaseRecord;

/**
 * Twelve bytes: a 6-byte serial number, a 16-bit count at 6-7 and a 32-bit length at 8-11.
 * size() and serialize use the same layout.
 */
public class SubPacketHeader extends BaseRecord {
    private byte[] template = new byte[]{1, 2, 3};
    public byte[] serialNumber;
    public int count;
    public long length;

    public SubPacketHeader() {
        // Sized to the six bytes that key 1 copies. serialize copies the array's full length, so
        // any other size would move count and length.
        this.serialNumber = new byte[6];
    }

    @Override
    public int parseField(byte key, byte[] buf, int offset) {
        switch(key) {
            case 1:
                int i = offset;

                for(int j = 0; i <= offset + 5; ++i) {
                    this.serialNumber[j] = buf[i];
                    ++j;
                }
                break;
            case 2:
                this.count = (int) ByteOps.readUnsigned(buf, offset + 6, offset + 7);
                // The unsigned 16-bit value passes through toSigned16 before it is kept, while
                // serialize writes count back with writeUInt16.
                this.count = ByteOps.toSigned16(this.count);
                break;
            case 3:
                // The 32-bit length is stored in both length and extent.
                this.extent = this.length = ByteOps.readUnsigned(buf, offset + 8, offset + 11);
        }

        return 0;
    }

    @Override
    public byte[] fieldKeys() {
        byte[] template = this.template;
        return (byte[]) template.clone();
    }

    @Override
    public int size() {
        return 12;
    }

    public byte[] serialize() {
        // The buffer length comes from size(), so serialize and size agree on the total.
        byte[] buffer = new byte[this.size()];
        int offset = 0;
        System.arraycopy(this.serialNumber, 0, buffer, offset, this.serialNumber.length);

        offset += this.serialNumber.length;
        byte[] bytes = ByteOps.writeUInt16(this.count);
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);

        offset += bytes.length;
        bytes = ByteOps.writeUInt32(this.length);
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);
        return buffer;
    }
}
