package codec;

/**
 * Big-endian reads and writes of unsigned fields, as TCG ComPacket headers and Level-0 discovery
 * descriptors lay them out. Ranges name the first and the last byte, both included.
 */
public final class ByteOps {
    private ByteOps() {
    }

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    public static long readUnsigned(byte[] buf, int from, int to) {
        long value = 0;
        for (int i = from; i <= to; i++) {
            value = (value << 8) | (buf[i] & 0xFF);
        }
        return value;
    }

    public static int readUInt16(byte[] buf, int from, int to) {
        return (int) readUnsigned(buf, from, to);
    }

    public static long readUInt32(byte[] buf, int from, int to) {
        return readUnsigned(buf, from, to);
    }

    public static long readUInt64(byte[] buf, int from, int to) {
        return readUnsigned(buf, from, to);
    }

    public static long toLong(byte[] bytes) {
        return readUnsigned(bytes, 0, bytes.length - 1);
    }

    public static int toSigned16(int value) {
        return (short) value;
    }

    public static byte[] writeUInt16(int value) {
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    public static byte[] writeUInt32(long value) {
        return new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value};
    }
}
