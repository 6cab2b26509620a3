package device.packet;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import codec.ByteOps;
import drive.OpalToken;

/** Parses a received ComPacket: its headers (record) and the tokens of its SubPacket. */
public class OpalPacketReader {
    private static final int HEADERS = 56;

    public ComPacketHeaders record = new ComPacketHeaders();
    private byte[] buffer = new byte[0];
    private final List<Integer> tokens = new ArrayList<>();

    public void parse(byte[] buf) {
        buffer = buf;
        record = new ComPacketHeaders();
        record.parse(buf);
        tokens.clear();
        long end = Math.min(buf.length, HEADERS + record.subPacket.length);
        for (int p = HEADERS; p < end; p += headerLength(p) + dataLength(p)) {
            tokens.add(p);
        }
    }

    /** Number of tokens. */
    public int size() {
        return tokens.size();
    }

    /** The control token at index, or for an atom its kind (byte string, signed or unsigned). */
    public OpalToken readToken(int index) {
        if (index < 0 || index >= tokens.size()) {
            return null;
        }
        int b = buffer[tokens.get(index)] & 0xFF;
        if (b >= 0xF0) {
            for (OpalToken token : OpalToken.values()) {
                if (token.getValue() == b) {
                    return token;
                }
            }
            return null;
        }
        boolean bytes = b >= 0x80 && (b & (b < 0xC0 ? 0x20 : b < 0xE0 ? 0x10 : 0x02)) != 0;
        boolean signed = (b & (b < 0x80 ? 0x40 : b < 0xC0 ? 0x10 : b < 0xE0 ? 0x08 : 0x01)) != 0;
        return bytes ? OpalToken.DTA_TOKENID_BYTESTRING : signed ? OpalToken.DTA_TOKENID_SINT : OpalToken.DTA_TOKENID_UINT;
    }

    /** The unsigned value of the atom at index. */
    public long getNumber(int index) {
        return ByteOps.toLong(readBytes(index));
    }

    public String getString(int index) {
        return new String(readBytes(index), StandardCharsets.UTF_8);
    }

    /** The data bytes of the atom at index (a tiny atom's value as one byte); none for a control token. */
    public byte[] readBytes(int index) {
        if (index < 0 || index >= tokens.size()) {
            return new byte[0];
        }
        int p = tokens.get(index);
        int b = buffer[p] & 0xFF;
        if (b < 0x80) {
            return new byte[]{(byte) (b & 0x3F)};
        }
        int start = p + headerLength(p);
        return Arrays.copyOfRange(buffer, start, Math.min(buffer.length, start + dataLength(p)));
    }

    /** Copies the atom's bytes at index into the start of out, as many as fit. */
    public void copyBytes(int index, byte[] out) {
        byte[] bytes = readBytes(index);
        System.arraycopy(bytes, 0, out, 0, Math.min(bytes.length, out.length));
    }

    private int headerLength(int p) {
        int b = buffer[p] & 0xFF;
        return b < 0xC0 || b >= 0xF0 ? 1 : b < 0xE0 ? 2 : 4;
    }

    private int dataLength(int p) {
        int b = buffer[p] & 0xFF;
        if (b < 0x80 || b >= 0xF0) {
            return 0;
        }
        if (b < 0xC0) {
            return b & 0x0F;
        }
        if (b < 0xE0) {
            return ((b & 0x07) << 8) | (buffer[p + 1] & 0xFF);
        }
        return (int) ByteOps.readUnsigned(buffer, p + 1, p + 3);
    }
}
