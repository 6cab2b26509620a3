package protocol;

/**
 * A fixed-layout record: parse hands the buffer and offset to parseField once per key that
 * fieldKeys lists, in that order. Subclasses keep in extent what their parse advanced or read.
 */
public abstract class BaseRecord {
    protected long extent;

    public abstract int parseField(byte key, byte[] buf, int offset);

    public abstract byte[] fieldKeys();

    public byte fieldType(byte key) {
        return 0;
    }

    public int fieldSize(byte key) {
        return 0;
    }

    /** Sum of the fields' sizes. */
    public int size() {
        int total = 0;
        for (byte key : fieldKeys()) {
            total += fieldSize(key);
        }
        return total;
    }

    public int parse(byte[] buf, int offset) {
        for (byte key : fieldKeys()) {
            parseField(key, buf, offset);
        }
        return (int) extent;
    }

    public int parse(byte[] buf) {
        return parse(buf, 0);
    }

    public long parsedLength() {
        return extent;
    }
}
