package device.packet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SyncRecordTest {
    @Test
    public void serializedRecordParsesBackBigEndian() {
        SyncRecord record = new SyncRecord();
        record.position.startTime = 0x01020304L;
        record.position.altitude = 0xFFFFFFFEL;
        record.goal.hour = 0x0A0B;
        record.goal.targetCalories = 7;
        record.deviceInfo.count = -1;
        record.deviceInfo.timestamp = 0x11223344L;
        byte[] bytes = record.serialize();

        assertEquals(56, bytes.length);
        assertArrayEquals(new byte[]{1, 2, 3, 4}, java.util.Arrays.copyOfRange(bytes, 0, 4));

        SyncRecord parsed = new SyncRecord();
        parsed.parse(bytes);
        assertEquals(0x01020304L, parsed.position.startTime);
        assertEquals(0xFFFFFFFEL, parsed.position.altitude);
        assertEquals(0x0A0B, parsed.goal.hour);
        assertEquals(7, parsed.goal.targetCalories);
        assertEquals(-1, parsed.deviceInfo.count);
        assertEquals(0x11223344L, parsed.deviceInfo.timestamp);
    }
}
