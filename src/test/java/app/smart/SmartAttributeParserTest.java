/*
 * Tests SmartAttributeParser on a 512-byte attribute table built by parse, with a zeroed 512-byte
 * second buffer. It covers health taken from attribute 179's current value, two values read from
 * raw bytes, and the JSON row count.
 */
package app.smart;

import static org.junit.Assert.assertEquals;

import app.health.HealthStatus;

import java.nio.ByteBuffer;
import org.json.JSONObject;
import org.junit.Test;

public class SmartAttributeParserTest {
    /** One 12-byte slot per attribute: id at +2, current value at +5, raw bytes from +7. */
    private static SmartAttributeParser parse(int[]... idCurrentRaw) {
        // Slot i starts at i * 12, so the second attribute has its id at 14, its current value at
        // 17 and its raw byte at 19. Only the lowest raw byte is set.
        byte[] attributes = new byte[512];
        for (int i = 0; i < idCurrentRaw.length; i++) {
            attributes[i * 12 + 2] = (byte) idCurrentRaw[i][0];
            attributes[i * 12 + 5] = (byte) idCurrentRaw[i][1];
            attributes[i * 12 + 7] = (byte) idCurrentRaw[i][2];
        }
        return new SmartAttributeParser(ByteBuffer.wrap(attributes), ByteBuffer.wrap(new byte[512]), null);
    }

    @Test
    public void healthComesFromTheUsedReserveBlockAttribute() {
        // Current values of 100 and 200 for attribute 179 give GOOD, 19 gives WARN and 4 gives
        // BAD; without attribute 179 the status is UNKNOWN.
        assertEquals(HealthStatus.eHEALTH_STATUS_GOOD, parse(new int[]{9, 99, 1}, new int[]{179, 100, 0}).getHealthStatus());
        assertEquals(HealthStatus.eHEALTH_STATUS_GOOD, parse(new int[]{179, 200, 0}).getHealthStatus());
        assertEquals(HealthStatus.eHEALTH_STATUS_WARN, parse(new int[]{179, 19, 0}).getHealthStatus());
        assertEquals(HealthStatus.eHEALTH_STATUS_BAD, parse(new int[]{179, 4, 0}).getHealthStatus());
        assertEquals(HealthStatus.eHEALTH_STATUS_UNKNOWN, parse(new int[]{9, 99, 1}).getHealthStatus());
    }

    @Test
    public void totalWrittenAndTemperatureComeFromTheirRawValues() {
        SmartAttributeParser parser = parse(new int[]{241, 99, 2}, new int[]{190, 70, 35});
        // Attribute 241 with raw value 2 is expected to give 1024 bytes; attribute 190 reports its
        // raw value 35 unchanged.
        assertEquals(1024L, parser.getTotalBytesWritten());
        assertEquals(35, parser.getAirflowTemperature());
    }

    @Test
    public void jsonCountsTheRowsItLists() throws Exception {
        JSONObject info = parse(new int[]{9, 99, 1}, new int[]{179, 100, 0}).toJson().getJSONObject("SMARTINFO");
        assertEquals(info.getJSONArray("SMART_VALUE_LIST").length(), info.getInt("SMART_ID_COUNT"));
    }
}
