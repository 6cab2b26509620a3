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
    public byte securityFlag;
    /** MBR Enabled: the shadow MBR is shown until unlock, i.e. a password is set. */
    public byte lockingFlag;
    /** MBR Done: the drive has been unlocked since power-on. */
    public byte headerByte21;
    /** Base ComID of the Opal (v2 or v1) or Enterprise SSC; 0 when none was found. */
    public int frameLength;

    /** Reads a Level-0 discovery answer: its header (a TimeRecord), then each feature descriptor. */
    public boolean readDiscovery(byte[] buf) {
        TimeRecord header = new TimeRecord();
        header.parse(buf);
        long end = Math.min(buf.length, header.getStartTime() + 4);
        if (end <= 48) {
            return false;
        }
        enterprise = syncSupported = securityFlag = lockingFlag = headerByte21 = 0;
        frameLength = 0;
        RecordSet features = new RecordSet();
        for (int off = 48; off + 4 <= end; off += 4 + (buf[off + 3] & 0xFF)) {
            switch (ByteOps.readUInt16(buf, off, off + 1)) {
                case 0x0001:
                    features.getMotion().parse(buf, off);
                    syncSupported = features.getMotion().flag0;
                    break;
                case 0x0002:
                    features.getHeart().parse(buf, off);
                    securityFlag = features.getHeart().flag1;
                    lockingFlag = features.getHeart().flag4;
                    headerByte21 = features.getHeart().flag5;
                    break;
                case 0x0100:
                    features.getSleep().parse(buf, off);
                    enterprise = 1;
                    frameLength = features.getSleep().value;
                    break;
                case 0x0200:
                    features.getCalorie().parse(buf, off);
                    frameLength = features.getCalorie().value;
                    break;
                case 0x0203:
                    features.getStep().parse(buf, off);
                    frameLength = features.getStep().value;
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
        out[17] = securityFlag;
        out[20] = lockingFlag;
        out[21] = headerByte21;
        System.arraycopy(ByteOps.writeUInt16(frameLength), 0, out, 24, 2);
    }

    public void unpack(byte[] in) {
        propertiesExchanged = in[0];
        enterprise = in[1];
        syncSupported = in[8];
        securityFlag = in[17];
        lockingFlag = in[20];
        headerByte21 = in[21];
        frameLength = ByteOps.readUInt16(in, 24, 25);
    }
}
