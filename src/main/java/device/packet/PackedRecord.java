package device.packet;

import codec.ByteOps;

/**
 * What Level-0 discovery (Core Spec 3.3.6) tells about a TPer, packed into bytes so that it can be
 * handed on as a buffer: 0 properties exchanged, 1 Enterprise SSC present, 8 TPer Sync Supported,
 * 17 Locking Enabled, 20 MBR Enabled, 21 MBR Done, 24..25 the SSC's base ComID.
 */
public class PackedRecord {
    public int propertiesExchanged;
    public byte enterprise;
    public byte syncSupported;
    /** Locking Enabled: the Locking SP is active. */
    public byte lockingEnabled;
    /** MBR Enabled: the shadow MBR is shown until unlock, i.e. a password is set. */
    public byte mbrEnabled;
    /** MBR Done: the drive has been unlocked since power-on. */
    public byte mbrDone;
    /** Base ComID of the Opal (v2 or v1) or Enterprise SSC; 0 when none was found. */
    public int baseComId;

    /** Reads a Level-0 discovery answer: its header (a TimeRecord), then each feature descriptor. */
    public boolean readDiscovery(byte[] buf) {
        TimeRecord header = new TimeRecord();
        header.parse(buf);
        long end = Math.min(buf.length, header.getStartTime() + 4);
        if (end <= 48) {
            return false;
        }
        enterprise = syncSupported = lockingEnabled = mbrEnabled = mbrDone = 0;
        baseComId = 0;
        RecordSet features = new RecordSet();
        for (int off = 48; off + 4 <= end; off += 4 + (buf[off + 3] & 0xFF)) {
            switch (ByteOps.readUInt16(buf, off, off + 1)) {
                case 0x0001:
                    features.getTper().parse(buf, off);
                    syncSupported = features.getTper().flag0;
                    break;
                case 0x0002:
                    features.getLocking().parse(buf, off);
                    lockingEnabled = features.getLocking().flag1;
                    mbrEnabled = features.getLocking().flag4;
                    mbrDone = features.getLocking().flag5;
                    break;
                case 0x0100:
                    features.getEnterprise().parse(buf, off);
                    enterprise = 1;
                    baseComId = features.getEnterprise().value;
                    break;
                case 0x0200:
                    features.getOpalV1().parse(buf, off);
                    baseComId = features.getOpalV1().value;
                    break;
                case 0x0203:
                    features.getOpalV2().parse(buf, off);
                    baseComId = features.getOpalV2().value;
                    break;
                default:
                    break;
            }
        }
        return true;
    }

    public void copyTo(byte[] out) {
        out[0] = (byte) propertiesExchanged;
        out[1] = enterprise;
        out[8] = syncSupported;
        out[17] = lockingEnabled;
        out[20] = mbrEnabled;
        out[21] = mbrDone;
        System.arraycopy(ByteOps.writeUInt16(baseComId), 0, out, 24, 2);
    }

    public void unpack(byte[] in) {
        propertiesExchanged = in[0];
        enterprise = in[1];
        syncSupported = in[8];
        lockingEnabled = in[17];
        mbrEnabled = in[20];
        mbrDone = in[21];
        baseComId = ByteOps.readUInt16(in, 24, 25);
    }
}
