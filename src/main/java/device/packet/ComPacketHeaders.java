package device.packet;

import protocol.BaseRecord;

/**
 * The ComPacket (20 bytes), Packet (24) and SubPacket (12) headers, giving 56 bytes when
 * serialized.
 */
public class ComPacketHeaders extends BaseRecord {
    private byte[] template = new byte[]{1, 2, 3};
    public ComPacketHeader comPacket = new ComPacketHeader();
    public PacketHeader packet = new PacketHeader();
    public SubPacketHeader subPacket = new SubPacketHeader();

    @Override
    public byte fieldType(byte keyId) {
        // Every key reports type 6.
        return 6;
    }

    @Override
    public int parseField(byte key, byte[] buf, int offset) {
        switch(key) {
            case 1:
                // comPacket is read at offset itself. packet and subPacket are read at offset plus
                // the running extent, so they land after whatever earlier keys added.
                this.comPacket.parse(buf, offset);
                this.extent += this.comPacket.size();
                break;
            case 2:
                this.packet.parse(buf, (int)(offset + this.extent));
                // comPacket and packet advance extent by their fixed size(), while subPacket
                // advances it by parsedLength().
                this.extent += this.packet.size();
                break;
            default:
                break;
            case 3:
                this.subPacket.parse(buf, (int)(offset + this.extent));
                this.extent += this.subPacket.parsedLength();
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
                return this.comPacket.size();
            case 2:
                return this.packet.size();
            case 3:
                return this.subPacket.size();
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
        byte[] bytes = this.comPacket.serialize();
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);

        offset += bytes.length;
        bytes = this.packet.serialize();
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);

        offset += bytes.length;
        bytes = this.subPacket.serialize();
        System.arraycopy(bytes, 0, buffer, offset, bytes.length);

        return buffer;
    }
}
