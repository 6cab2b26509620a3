// Stands in for the stand-in drive's TCG Opal security subsystem (the TPer): Level-0 discovery,
// stack reset, ComPackets, the session manager (Properties, StartSession) and, inside sessions,
// transactions and Get/Set on C_PIN, Locking Global range, MBRControl, the DataStore and the User
// authorities, as the TCG Storage Architecture Core Specification and the Opal SSC define them.
package standin.drive;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class StandInOpal {
    static final int COMID = 0x1000;
    // tokens (Core spec 3.2.2.3)
    private static final int START_LIST = 0xF0, END_LIST = 0xF1, START_NAME = 0xF2, END_NAME = 0xF3,
            CALL = 0xF8, END_OF_DATA = 0xF9, END_OF_SESSION = 0xFA, START_TRANSACTION = 0xFB, END_TRANSACTION = 0xFC;
    // method status codes
    private static final int SUCCESS = 0x00, NOT_AUTHORIZED = 0x01, NO_SESSIONS_AVAILABLE = 0x07,
            INVALID_PARAMETER = 0x0C;
    // UIDs (Core spec / Opal SSC)
    static final long SMUID = 0xFFL, ADMIN_SP = 0x0000020500000001L, LOCKING_SP = 0x0000020500000002L,
            ADMIN1 = 0x0000000900010001L, USER1 = 0x0000000900030001L, C_PIN_MSID = 0x0000000B00008402L,
            C_PIN_ADMIN1 = 0x0000000B00010001L, LOCKING_GLOBAL = 0x0000080200000001L,
            MBR_CONTROL = 0x0000080300000001L, DATA_STORE = 0x0000100100000000L;
    private static final long PROPERTIES = 0xFF01L, START_SESSION = 0xFF02L, SYNC_SESSION = 0xFF03L,
            GET = 0x0000000600000016L, SET = 0x0000000600000017L;
    // columns
    static final long PIN = 3, COMMON_NAME = 2, ENABLED = 5, READ_LOCK_ENABLED = 5, WRITE_LOCK_ENABLED = 6,
            READ_LOCKED = 7, WRITE_LOCKED = 8, MBR_ENABLE = 1, MBR_DONE = 2;

    final byte[] msid = "STANDINMSID0000000000000000000001".getBytes(StandardCharsets.US_ASCII);
    Map<Long, Map<Long, Object>> tables = new HashMap<>();
    byte[] dataStore = new byte[1024];

    private Map<Long, Map<Long, Object>> savedTables;   // state at StartTransaction
    private byte[] savedDataStore;
    private long session = -1, sessionSp, hostSession, nextTsn = 0x1001;
    private boolean admin;
    private byte[] reply;            // the ComPacket waiting for IF-RECV
    private boolean stackResetDone;

    StandInOpal() {
        put(C_PIN_MSID, PIN, msid);
        put(C_PIN_ADMIN1, PIN, msid);
        for (long c = READ_LOCK_ENABLED; c <= WRITE_LOCKED; c++) put(LOCKING_GLOBAL, c, 0L);
        put(MBR_CONTROL, MBR_ENABLE, 0L);
        put(MBR_CONTROL, MBR_DONE, 0L);
        for (int i = 0; i < 4; i++) {
            put(USER1 + i, COMMON_NAME, new byte[0]);
            put(USER1 + i, ENABLED, 0L);
        }
    }

    private void put(long uid, long column, Object value) {
        tables.computeIfAbsent(uid, k -> new HashMap<>()).put(column, value);
    }

    long get(long uid, long column) {
        return (Long) tables.get(uid).get(column);
    }

    /** Power cycle: sessions end, LockOnReset locks the lock-enabled global range, MBR Done clears. */
    void powerCycle() {
        endSession();
        reply = null;
        put(LOCKING_GLOBAL, READ_LOCKED, get(LOCKING_GLOBAL, READ_LOCK_ENABLED));
        put(LOCKING_GLOBAL, WRITE_LOCKED, get(LOCKING_GLOBAL, WRITE_LOCK_ENABLED));
        put(MBR_CONTROL, MBR_DONE, 0L);
    }

    /** The global range locks at power-on (a password is set). */
    boolean lockEnabled() {
        return get(LOCKING_GLOBAL, READ_LOCK_ENABLED) != 0 || get(LOCKING_GLOBAL, WRITE_LOCK_ENABLED) != 0;
    }

    boolean locked() {
        return get(LOCKING_GLOBAL, READ_LOCK_ENABLED) != 0 && get(LOCKING_GLOBAL, READ_LOCKED) != 0
                || get(LOCKING_GLOBAL, WRITE_LOCK_ENABLED) != 0 && get(LOCKING_GLOBAL, WRITE_LOCKED) != 0;
    }

    /** IF-SEND for security protocols 1 and 2. */
    boolean send(int protocol, int comId, byte[] data) {
        if (comId != COMID) return false;
        ByteBuffer b = ByteBuffer.wrap(data);
        // Of the protocol-2 requests, only STACK_RESET is accepted here; VERIFY_COMID_VALID, which
        // the Core spec also defines, fails.
        if (protocol == 2) {
            // STACK_RESET (request code 2) aborts the sessions on the ComID
            if ((b.getShort(0) & 0xFFFF) != COMID || b.getInt(4) != 2) return false;
            endSession();
            reply = null;
            stackResetDone = true;
            return true;
        }
        if (protocol != 1 || (b.getShort(4) & 0xFFFF) != COMID || data.length < 56) return false;
        long tsn = b.getInt(20) & 0xFFFFFFFFL, hsn = b.getInt(24) & 0xFFFFFFFFL;
        int length = b.getInt(52);
        List<Object> t = decode(Arrays.copyOfRange(data, 56, 56 + length));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tsn == 0 && hsn == 0 && t.size() > 2 && t.get(0).equals(CALL)) {
            sessionManager(t, out);
        } else if (tsn != session || hsn != hostSession || t.isEmpty()) {
            reply = comPacket(0, 0, null);
            return true;
        } else if (t.get(0).equals(END_OF_SESSION)) {
            endSession();
            out.write(END_OF_SESSION);
        } else if (t.get(0).equals(START_TRANSACTION)) {
            savedTables = copy(tables);
            savedDataStore = dataStore.clone();
            out.write(START_TRANSACTION);
            out.write(SUCCESS);
        } else if (t.get(0).equals(END_TRANSACTION) && savedTables != null) {
            boolean commit = t.get(1).equals(0L);
            if (!commit) rollBack();
            savedTables = null;
            out.write(END_TRANSACTION);
            out.write(commit ? 0 : 1);
        } else if (t.get(0).equals(CALL)) {
            method(t, out);
        } else {
            return false;
        }
        reply = comPacket(tsn, hsn, out.toByteArray());
        return true;
    }

    /** IF-RECV for security protocols 1 and 2. */
    boolean receive(int protocol, int comId, byte[] data) {
        ByteBuffer b = ByteBuffer.wrap(data);
        if (protocol == 1 && comId == 1) {
            discovery(b);
            return true;
        }
        if (comId != COMID) return false;
        if (protocol == 2) {
            b.putShort(0, (short) COMID);
            if (stackResetDone) {
                b.putInt(4, 2);
                b.putShort(10, (short) 4);
                b.putInt(12, 0);
            }
            stackResetDone = false;
            return true;
        }
        byte[] r = reply != null ? reply : comPacket(0, 0, null);
        reply = null;
        // A reply longer than the buffer is cut short here, whereas an Opal TPer keeps the rest
        // back and reports it as OutstandingData.
        System.arraycopy(r, 0, data, 0, Math.min(r.length, data.length));
        return true;
    }

    private void discovery(ByteBuffer b) {
        b.position(48);
        // TPer feature: sync supported, streaming supported
        b.putShort((short) 0x0001).put((byte) 0x10).put((byte) 12).put((byte) 0x11).position(b.position() + 11);
        // Locking feature: supported, Locking SP enabled, locked, media encryption, MBR enabled, MBR done
        int locking = 0x01 | 0x02 | (locked() ? 0x04 : 0) | 0x08
                | (get(MBR_CONTROL, MBR_ENABLE) != 0 ? 0x10 : 0) | (get(MBR_CONTROL, MBR_DONE) != 0 ? 0x20 : 0);
        // The Locking SP is always reported enabled and sessions to it open at once, with Admin1's
        // PIN already equal to the MSID, whereas an Opal drive ships with it Manufactured-Inactive
        // until Activate, a method that method() does not serve.
        b.putShort((short) 0x0002).put((byte) 0x10).put((byte) 12).put((byte) locking).position(b.position() + 11);
        // DataStore feature: one table of dataStore.length bytes, 1-byte alignment
        b.putShort((short) 0x0202).put((byte) 0x10).put((byte) 12).putShort((short) 0).putShort((short) 1)
                .putInt(dataStore.length).putInt(1);
        // Opal SSC V2 feature: base ComID, one ComID, 4 admins, 4 users
        b.putShort((short) 0x0203).put((byte) 0x10).put((byte) 16).putShort((short) COMID).putShort((short) 1)
                .put((byte) 0).putShort((short) 4).putShort((short) 4).position(b.position() + 7);
        b.putInt(0, b.position() - 4).putInt(4, 1);
    }

    private void sessionManager(List<Object> t, ByteArrayOutputStream out) {
        long method = uid(t.get(2));
        if (method == PROPERTIES) {
            head(out, SMUID, PROPERTIES);
            out.write(START_LIST);
            out.write(START_LIST);
            // Answers fixed TPer properties and ignores any host properties sent, whereas an Opal
            // TPer also returns the host properties it accepts.
            Object[] props = {"MaxComPacketSize", 2048L, "MaxResponseComPacketSize", 2048L, "MaxPacketSize", 2028L,
                    "MaxIndTokenSize", 1992L, "MaxPackets", 1L, "MaxSubpackets", 1L, "MaxMethods", 1L,
                    "MaxSessions", 1L, "MaxAuthentications", 2L, "MaxTransactionLimit", 1L};
            for (int i = 0; i < props.length; i += 2) {
                out.write(START_NAME);
                atom(out, ((String) props[i]).getBytes(StandardCharsets.US_ASCII));
                atom(out, props[i + 1]);
                out.write(END_NAME);
            }
            out.write(END_LIST);
            out.write(END_LIST);
            status(out, SUCCESS);
            return;
        }
        if (method != START_SESSION) {
            status(out, INVALID_PARAMETER);
            return;
        }
        // The Write flag at index 6 is never read, so a read-only session may still Set, unlike
        // Opal, where Set needs a write session.
        long hsn = (Long) t.get(4), sp = uid(t.get(5));
        Map<Long, Object> named = names(t, 7);
        Object authority = named.get(3L), challenge = named.get(0L);
        int result = SUCCESS;
        // Only Admin1 in the Locking SP can authenticate here, whereas an Opal TPer also admits
        // SID in the Admin SP and enabled User authorities in the Locking SP.
        if (session >= 0) result = NO_SESSIONS_AVAILABLE;
        else if (sp != ADMIN_SP && sp != LOCKING_SP) result = INVALID_PARAMETER;
        else if (authority != null && (sp != LOCKING_SP || uid(authority) != ADMIN1 || !(challenge instanceof byte[])
                || !Arrays.equals((byte[]) challenge, (byte[]) tables.get(C_PIN_ADMIN1).get(PIN)))) result = NOT_AUTHORIZED;
        if (result != SUCCESS) {
            status(out, result);
            return;
        }
        session = nextTsn++;
        hostSession = hsn;
        sessionSp = sp;
        admin = authority != null;
        head(out, SMUID, SYNC_SESSION);
        out.write(START_LIST);
        atom(out, hsn);
        atom(out, session);
        out.write(END_LIST);
        status(out, SUCCESS);
    }

    private void method(List<Object> t, ByteArrayOutputStream out) {
        long object = uid(t.get(1)), method = uid(t.get(2));
        boolean inSp = object == C_PIN_MSID ? sessionSp == ADMIN_SP : sessionSp == LOCKING_SP;
        // Only Get and Set are served; Authenticate, Revert, Activate and the other Opal methods
        // get INVALID_PARAMETER.
        if (!inSp || (object != DATA_STORE && !tables.containsKey(object)) || (method != GET && method != SET)) {
            status(out, INVALID_PARAMETER);
            return;
        }
        if (method == GET) {
            // cellblock: [ startRow/endRow (byte table) or startColumn/endColumn (object table) ]
            Map<Long, Object> cells = names(t, 5);
            if (object == C_PIN_ADMIN1) {
                status(out, NOT_AUTHORIZED);
                return;
            }
            out.write(START_LIST);
            if (object == DATA_STORE) {
                int first = ((Long) cells.get(1L)).intValue(), last = ((Long) cells.get(2L)).intValue();
                atom(out, Arrays.copyOfRange(dataStore, first, last + 1));
            } else {
                out.write(START_LIST);
                for (long c = (Long) cells.get(3L); c <= (Long) cells.get(4L); c++) {
                    if (!tables.get(object).containsKey(c)) continue;
                    out.write(START_NAME);
                    atom(out, c);
                    atom(out, tables.get(object).get(c));
                    out.write(END_NAME);
                }
                out.write(END_LIST);
            }
            out.write(END_LIST);
            status(out, SUCCESS);
            return;
        }
        // Set: [ Where = row, Values = bytes ] on the DataStore, [ Values = [ column = value ... ] ] on objects
        Map<Long, Object> named = names(t, 4);
        Object values = named.get(1L);
        boolean userName = object >= USER1 && object < USER1 + 4 && values instanceof Map
                && ((Map<?, ?>) values).keySet().equals(java.util.Set.of(COMMON_NAME));
        // Any session, even one with no authority, may set a User's CommonName here, whereas in
        // Opal the ACE for it admits only the Admins and that User.
        if (!admin && !userName) {
            status(out, NOT_AUTHORIZED);
            return;
        }
        if (object == DATA_STORE) {
            int row = named.get(0L) instanceof Long ? ((Long) named.get(0L)).intValue() : 0;
            if (!(values instanceof byte[]) || row + ((byte[]) values).length > dataStore.length) {
                status(out, INVALID_PARAMETER);
                return;
            }
            System.arraycopy(values, 0, dataStore, row, ((byte[]) values).length);
        } else if (values instanceof Map && tables.get(object).keySet().containsAll(((Map<?, ?>) values).keySet())) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) values).entrySet()) put(object, (Long) e.getKey(), e.getValue());
        } else {
            status(out, INVALID_PARAMETER);
            return;
        }
        out.write(START_LIST);
        out.write(END_LIST);
        status(out, SUCCESS);
    }

    private void endSession() {
        if (savedTables != null) rollBack();
        savedTables = null;
        session = -1;
    }

    private void rollBack() {
        tables = savedTables;
        dataStore = savedDataStore;
    }

    private static Map<Long, Map<Long, Object>> copy(Map<Long, Map<Long, Object>> t) {
        Map<Long, Map<Long, Object>> c = new HashMap<>();
        t.forEach((k, v) -> c.put(k, new HashMap<>(v)));
        return c;
    }

    /** The named values of the list that starts at index from; a nested list becomes a map. */
    private static Map<Long, Object> names(List<Object> t, int from) {
        Map<Long, Object> m = new HashMap<>();
        for (int i = from; i < t.size() && !t.get(i).equals(END_LIST); i = skip(t, i)) {
            if (t.get(i).equals(START_NAME) && t.get(i + 1) instanceof Long) {
                Object v = t.get(i + 2);
                m.put((Long) t.get(i + 1), v.equals(START_LIST) ? names(t, i + 3) : v);
            }
        }
        return m;
    }

    /** The index just past the token, list or name that starts at i. */
    private static int skip(List<Object> t, int i) {
        int depth = 0;
        do {
            Object x = t.get(i++);
            if (x.equals(START_LIST) || x.equals(START_NAME)) depth++;
            else if (x.equals(END_LIST) || x.equals(END_NAME)) depth--;
        } while (depth > 0);
        return i;
    }

    private static long uid(Object o) {
        return o instanceof byte[] && ((byte[]) o).length == 8 ? ByteBuffer.wrap((byte[]) o).getLong() : -1;
    }

    private static void head(ByteArrayOutputStream out, long object, long method) {
        out.write(CALL);
        atom(out, ByteBuffer.allocate(8).putLong(object).array());
        atom(out, ByteBuffer.allocate(8).putLong(method).array());
    }

    private static void status(ByteArrayOutputStream out, int status) {
        if (out.size() == 0) {
            out.write(START_LIST);
            out.write(END_LIST);
        }
        out.write(END_OF_DATA);
        out.write(START_LIST);
        out.write(status);
        out.write(0);
        out.write(0);
        out.write(END_LIST);
    }

    /** Encodes a uint (tiny or short atom) or a byte string (short, medium or long atom). */
    private static void atom(ByteArrayOutputStream out, Object value) {
        if (value instanceof Long) {
            long v = (Long) value;
            if (v >= 0 && v < 64) {
                out.write((int) v);
                return;
            }
            int n = 8;
            while (n > 1 && (v >>> (8 * (n - 1))) == 0) n--;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) out.write((int) (v >>> (8 * i)));
            return;
        }
        byte[] b = (byte[]) value;
        if (b.length < 16) out.write(0xA0 | b.length);
        else if (b.length < 2048) {
            out.write(0xD0 | (b.length >> 8));
            out.write(b.length);
        } else {
            out.write(0xE2);
            out.write(b.length >> 16);
            out.write(b.length >> 8);
            out.write(b.length);
        }
        out.write(b, 0, b.length);
    }

    /** Splits a token stream into Long (integer atoms), byte[] (byte atoms) and Integer (control tokens). */
    static List<Object> decode(byte[] d) {
        List<Object> t = new ArrayList<>();
        for (int i = 0; i < d.length; ) {
            int h = d[i] & 0xFF, len, at;
            boolean bytes;
            if (h < 0x80) {
                // The sign bit is ignored here and in the short, medium and long headers, so a
                // signed integer reads as unsigned, unlike the Core spec's signed atoms.
                t.add((long) (h & 0x3F));
                i++;
                continue;
            } else if (h < 0xC0) {
                len = h & 0x0F;
                bytes = (h & 0x20) != 0;
                at = i + 1;
            } else if (h < 0xE0) {
                len = ((h & 0x07) << 8) | (d[i + 1] & 0xFF);
                bytes = (h & 0x10) != 0;
                at = i + 2;
            } else if (h < 0xF0) {
                len = ((d[i + 1] & 0xFF) << 16) | ((d[i + 2] & 0xFF) << 8) | (d[i + 3] & 0xFF);
                bytes = (h & 0x02) != 0;
                at = i + 4;
            } else {
                if (h != 0xFF) t.add(h);
                i++;
                continue;
            }
            if (bytes) {
                t.add(Arrays.copyOfRange(d, at, at + len));
            } else {
                long v = 0;
                for (int k = 0; k < len; k++) v = (v << 8) | (d[at + k] & 0xFF);
                t.add(v);
            }
            i = at + len;
        }
        return t;
    }

    /** A ComPacket holding one Packet with one data SubPacket; no payload gives an empty ComPacket. */
    private static byte[] comPacket(long tsn, long hsn, byte[] payload) {
        int padded = payload == null ? 0 : (payload.length + 3) & ~3;
        ByteBuffer b = ByteBuffer.allocate(payload == null ? 20 : 56 + padded);
        b.putInt(0).putShort((short) COMID).putShort((short) 0).putInt(0).putInt(0);
        if (payload == null) return b.putInt(0).array();
        b.putInt(24 + 12 + padded);
        b.putInt((int) tsn).putInt((int) hsn).putInt(0).putShort((short) 0).putShort((short) 0).putInt(0)
                .putInt(12 + padded);
        b.put(new byte[6]).putShort((short) 0).putInt(payload.length).put(payload);
        return b.array();
    }
}
