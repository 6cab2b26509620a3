/*
 * Round-trips the three header records through serialize and parse, using values that need all 32
 * bits, a negative count and the fixed 56-byte length.
 */
package device.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ComPacketHeadersTest {
    @Test
    public void serializedRecordParsesBackBigEndian() {
        ComPacketHeaders record = new ComPacketHeaders();
        record.comPacket.startTime = 0x01020304L;
        // 0xFFFFFFFE is above Integer.MAX_VALUE, so it comes back equal only if the field is read
        // as unsigned into a long.
        record.comPacket.length = 0xFFFFFFFEL;
        record.packet.hour = 0x0A0B;
        record.packet.length = 7;
        record.subPacket.count = -1;
        record.subPacket.length = 0x11223344L;
        byte[] bytes = record.serialize();

        assertEquals(56, bytes.length);
        // The bytes of startTime come out as 1, 2, 3, 4, most significant first.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, java.util.Arrays.copyOfRange(bytes, 0, 4));

        ComPacketHeaders parsed = new ComPacketHeaders();
        parsed.parse(bytes);
        assertEquals(0x01020304L, parsed.comPacket.startTime);
        assertEquals(0xFFFFFFFEL, parsed.comPacket.length);
        assertEquals(0x0A0B, parsed.packet.hour);
        assertEquals(7, parsed.packet.length);
        assertEquals(-1, parsed.subPacket.count);
        assertEquals(0x11223344L, parsed.subPacket.length);
    }
}
