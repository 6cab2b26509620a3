package device.packet;

import protocol.BaseRecord;

/**
 * Concatenates a position (20 bytes), a goal (24) and device info (12), giving 56 bytes when
 * serialized.
 */
public class SyncRecord extends BaseRecord {
    private byte[] template = new byte[]{1, 2, 3};
    public PositionRecord position = new PositionRecord();
    public GoalRecord goal = new GoalRecord();
    public DeviceInfoRecord deviceInfo = new DeviceInfoRecord();

    @Override
    public byte fieldType(byte keyId) {
        // Every key reports type 6.
        return 6;
    }

    @Override
    public int parseField(byte key, byte[] buf, int offset) {
        switch(key) {
            case 1:
                // Position is read at offset itself. Goal and deviceInfo are read at offset plus
                // the running extent, so they land after whatever earlier keys added.
                this.position.parse(buf, offset);
                this.extent += this.position.size();
                break;
            case 2:
                this.goal.parse(buf, (int)(offset + this.extent));
                // Position and goal advance extent by their fixed size(), while deviceInfo
                // advances it by parsedLength().
                this.extent += this.goal.size();
                break;
            default:
                break;
            case 3:
                this.deviceInfo.parse(buf, (int)(offset + this.extent));
                this.extent += this.deviceInfo.parsedLength();
        }

        return 0;
    }

    @Override
    public byte[] fieldKeys() {
        byte[] template = this.template;
        return (byte[]) template.clone();
    }

    @Override
    public int fieldSize(byte key) {
        switch(key) {
            case 1:
                return this.position.size();
            case 2:
                return this.goal.size();
            case 3:
                return this.deviceInfo.size();
            default:
                return 0;
        }
    }

    @Override
    public int size() {
        return super.size();
    }

    public byte[] copyTo(byte[] buf) {
        // Copies into the start of buf, which must hold the serialized length. Returns the new
        // array, not buf.
        byte[] bytes = this.serialize();
        System.arraycopy(bytes, 0, buf, 0, bytes.length);
        return bytes;
    }

    public byte[] serialize() {
        int offset = 0;
        // The three copies below need this buffer to be at least 20 + 24 + 12 = 56 bytes.
        byte[] buffer = new byte[this.size()];
        byte[] bytes = this.position.serialize();
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);

        offset += bytes.length;
        bytes = this.goal.serialize();
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);

        offset += bytes.length;
        bytes = this.deviceInfo.serialize();
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);

        return buffer;
    }
}
