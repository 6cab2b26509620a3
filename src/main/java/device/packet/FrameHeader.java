package device.packet;

import protocol.BaseRecord;

/**
 * The head of the drive's DataStore table as the app writes it: byte 2 the PSSD mode (pssdMode),
 * bytes 4..11 the shadow area's 8-byte header (sareaHeader: 'V', a 4-byte version, ...), of which
 * lengthBytes are the seven after the tag.
 */
public class FrameHeader extends BaseRecord {
    private final byte[] template = new byte[]{1, 2, 3};
    public int pssdMode;
    public byte[] sareaHeader = new byte[8];
    public byte[] lengthBytes = new byte[7];

    @Override
    public int parseField(byte key, byte[] buf, int offset) {
        switch (key) {
            case 1:
                pssdMode = buf[offset + 2] & 0xFF;
                break;
            case 2:
                System.arraycopy(buf, offset + 4, sareaHeader, 0, sareaHeader.length);
                break;
            case 3:
                System.arraycopy(buf, offset + 5, lengthBytes, 0, lengthBytes.length);
                extent = 12;
                break;
            default:
                break;
        }
        return 0;
    }

    @Override
    public byte[] fieldKeys() {
        return template.clone();
    }
}
