package device.packet;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import drive.OpalMethod;
import drive.OpalTables;
import drive.OpalToken;
import drive.OpalUid;
import drive.OpalUintValue;

/**
 * Builds one TCG ComPacket: the ComPacket, Packet and SubPacket headers (a ComPacketHeaders) and the
 * token stream of the SubPacket (Core Spec 3.2.2, 3.2.3). The reply is received into a buffer of
 * the same size.
 */
public class MessageWriter {
    /** Bytes of every ComPacket sent or received: the MaxComPacketSize the host states. */
    public static final int SIZE = 2048;
    private static final int HEADERS = 56;

    private final ComPacketHeaders header = new ComPacketHeaders();
    private final byte[] buffer = new byte[SIZE];
    private final byte[] replyBuffer = new byte[SIZE];
    private int position = HEADERS;

    public MessageWriter() {
    }

    /** Starts the message with a method call: CALL, invoking UID, method UID. */
    public MessageWriter(OpalUid invokingId, OpalMethod method) {
        writeCall(invokingId, method);
    }

    public void reset() {
        Arrays.fill(buffer, (byte) 0);
        position = HEADERS;
    }

    public void writeCall(OpalUid invokingId, OpalMethod method) {
        writeCommand(OpalToken.CALL);
        writeHandle(invokingId);
        writeAtom(OpalTables.methodTable[method.ordinal()], 8);
    }

    /** A control token, or a value small enough to be its own tiny atom. */
    public void writeCommand(OpalToken token) {
        put(token.getValue());
    }

    public void writeSymbol(OpalUintValue value) {
        put(value.getValue());
    }

    public void writeHandle(OpalUid uid) {
        writeAtom(OpalTables.uidTable[uid.ordinal()], 8);
    }

    /** An unsigned integer: a tiny atom below 64, else a short atom of the fewest bytes. */
    public void writeVarLong(long value) {
        if (value >= 0 && value < 0x40) {
            put((int) value);
            return;
        }
        int n = 1;
        while (n < 8 && (value >>> (8 * n)) != 0) {
            n++;
        }
        put(0x80 | n);
        for (int i = n - 1; i >= 0; i--) {
            put((int) (value >>> (8 * i)));
        }
    }

    /** The string's UTF-8 bytes as a byte string of length bytes (0: the string's own length). */
    public void writeString(String value, int length) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeAtom(bytes, length == 0 ? bytes.length : length);
    }

    /** A byte string of length bytes starting with value. */
    public void writeTaggedByte(Byte value, int length) {
        writeAtom(new byte[]{value}, length);
    }

    /** Bytes already encoded as tokens. */
    public void writeByteList(List list) {
        for (Object b : list) {
            put((Byte) b);
        }
    }

    /**
     * Ends the token stream, with End of Data and an empty method status list after a method call
     * (methodStatus != 0), and sets the three Length fields; the payload is padded to 4 bytes.
     */
    public void endMessage(int methodStatus) {
        if (methodStatus != 0) {
            writeCommand(OpalToken.ENDOFDATA);
            writeCommand(OpalToken.STARTLIST);
            put(0);
            put(0);
            put(0);
            writeCommand(OpalToken.ENDLIST);
        }
        int payload = position - HEADERS;
        int padded = (payload + 3) & ~3;
        header.subPacket.length = payload;
        header.packet.length = 12 + padded;
        header.comPacket.length = 24 + 12 + padded;
    }

    /** The Packet's host session number. */
    public void setHostSession(long hostSessionId) {
        header.packet.hostSession = hostSessionId;
    }

    /** The Packet's TPer session number. */
    public void setTperSession(long tperSessionId) {
        header.packet.tperSession = tperSessionId;
    }

    /** The ComPacket's ComID. */
    public void setComId(int comId) {
        header.comPacket.comId[0] = (byte) (comId >> 8);
        header.comPacket.comId[1] = (byte) comId;
    }

    public byte[] getBuffer() {
        header.copyTo(buffer);
        return buffer;
    }

    public byte[] getReplyBuffer() {
        return replyBuffer;
    }

    /** A byte-string atom (short, medium or long) holding data cut or zero-padded to length. */
    private void writeAtom(byte[] data, int length) {
        if (length < 16) {
            put(0xA0 | length);
        } else if (length < 2048) {
            put(0xD0 | (length >> 8));
            put(length);
        } else {
            put(0xE2);
            put(length >> 16);
            put(length >> 8);
            put(length);
        }
        System.arraycopy(data, 0, buffer, position, Math.min(data.length, length));
        position += length;
    }

    private void put(int b) {
        buffer[position++] = (byte) b;
    }
}
