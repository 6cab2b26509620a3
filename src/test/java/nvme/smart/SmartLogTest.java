/*
 * Builds 512-byte SMART logs with only the critical warning, available spare and spare threshold
 * bytes set. It checks the health status SmartLog derives from them, and that its JSON row count
 * matches the list it writes.
 */
package nvme.smart;

import static org.junit.Assert.assertEquals;

import app.health.HealthStatus;

import java.nio.ByteBuffer;
import org.json.JSONObject;
import org.junit.Test;

public class SmartLogTest {
    private static HealthStatus health(int criticalWarning, int spare, int spareThreshold) {
        byte[] log = new byte[512];
        log[0] = (byte) criticalWarning;
        log[3] = (byte) spare;
        log[4] = (byte) spareThreshold;
        return new SmartLog(ByteBuffer.wrap(log), null).getHealthStatus();
    }

    @Test
    public void healthFollowsCriticalWarningAndAvailableSpare() {
        assertEquals(HealthStatus.eHEALTH_STATUS_GOOD, health(0, 100, 10));
        // Spare 19 over threshold 10 is WARN. Spare 4 is BAD even with threshold 0, and spare 30
        // under threshold 40 is BAD.
        assertEquals(HealthStatus.eHEALTH_STATUS_WARN, health(0, 19, 10));
        assertEquals(HealthStatus.eHEALTH_STATUS_BAD, health(0, 4, 0));
        assertEquals(HealthStatus.eHEALTH_STATUS_BAD, health(0, 30, 40));
        // With bit 2 of the critical warning set, the drive is BAD even with full spare.
        assertEquals(HealthStatus.eHEALTH_STATUS_BAD, health(0x04, 100, 10));
        // bit 1 (temperature) alone does not make the drive bad
        assertEquals(HealthStatus.eHEALTH_STATUS_GOOD, health(0x02, 100, 10));
    }

    @Test
    public void jsonCountsTheRowsItLists() throws Exception {
        // An all-zero log is enough here, since only the count and the list length are compared.
        JSONObject info = new SmartLog(ByteBuffer.wrap(new byte[512]), null).toJson().getJSONObject("SMARTINFO");
        assertEquals(info.getJSONArray("SMART_VALUE_LIST").length(), info.getInt("SMART_ID_COUNT"));
    }
}
