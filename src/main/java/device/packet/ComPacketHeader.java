/*
 * Reads and writes a 20-byte communication header. parseField decodes one slot per key from offset
 * plus a fixed position, size reports the fixed 20 bytes, and serialize rebuilds the bytes from
 * the public fields. Parsing key 5 also sets extent to the decoded length.
 */
package device.packet;

import codec.ByteOps;
import protocol.BaseRecord;

/**
 * Twenty bytes in five 4-byte slots: startTime, raw comId, outstandingData, minTransfer, length. parseField
 * and serialize share this order, so a change to one must be matched in the other.
 */
public class ComPacketHeader extends BaseRecord {
    /**
     * Keys 1 to 5 map in order to the slots starting at bytes 0, 4, 8, 12 and 16.
     */
    private byte[] template = new byte[]{1, 2, 3, 4, 5};
    public byte[] comId;
    public long startTime;
    public long outstandingData;
    public long minTransfer;
    public long length;

    public ComPacketHeader() {
        // Kept at 4 bytes. serialize advances by comId.length, so any other length shifts every
        // later field.
        this.comId = new byte[4];
    }

    @Override
    public int parseField(byte key, byte[] buf, int offset) {
        switch(key) {
            case 1:
                this.startTime = ByteOps.readUInt32(buf, offset, offset + 3);
                break;
            case 2:
                int i = offset + 4;

                // Copies bytes offset+4 through offset+7 into the existing comId array without
                // resizing it.
                for(int j = 0; i <= offset + 7; ++i) {
                    this.comId[j] = buf[i];
                    ++j;
                }
                break;
            case 3:
                this.outstandingData = ByteOps.readUInt32(buf, offset + 8, offset + 11);
                break;
            case 4:
                this.minTransfer = ByteOps.readUInt32(buf, offset + 12, offset + 15);
                break;
            case 5:
                // The length slot also becomes extent, so after key 5 both hold the same value.
                this.extent = this.length = ByteOps.readUInt32(buf, offset + 16, offset + 19);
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
        // Matches the 20-byte buffer that serialize allocates.
        return 20;
    }

    public byte[] serialize() {
        int offset = 0;
        byte[] buffer = new byte[20];
        byte[] bytes;
        bytes = ByteOps.writeUInt32(this.startTime);
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);

        // Each step moves offset by what the previous step wrote, so with 4-byte encodings the
        // slots start at 0, 4, 8, 12 and 16 and the last one ends at byte 20.
        offset += bytes.length;
        // comId goes in as raw bytes, not through a number encoder.
        System.arraycopy(this.comId, 0, buffer, offset, this.comId.length);

        offset += this.comId.length;
        bytes = ByteOps.writeUInt32(this.outstandingData);
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);

        offset += bytes.length;
        bytes = ByteOps.writeUInt32(this.minTransfer);
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);

        offset += bytes.length;
        bytes = ByteOps.writeUInt32(this.length);
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);

        return buffer;
    }
}
