/*
 * Decodes a fixed-layout SMART health log into immutable fields in the constructor, then exposes
 * them through getters and two derived views. getHealthStatus ranks the drive as bad, warn or good
 * from the warning bits and spare levels. buildSmartValueList turns each field into a five-string
 * row of byte range, description, raw value, status and critical flag, and toJson wraps those rows
 * with a matching five-column header under a SMARTINFO key. All state is set once in the
 * constructor, so the derived views can be called in any order and repeatedly.
 */
package nvme.smart;

import app.health.HealthStatus;

import android.content.Context;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartLog {

    /**
     * The single-byte fields come straight from offsets 0, 3, 4 and 5 and stay signed Java bytes;
     * temperature combines offsets 1 and 2.
     */
    private final byte criticalWarning;
    private final int temperature;
    private final byte availableSpare;
    private final byte availableSpareThreshold;
    private final byte percentageUsed;

    /**
     * Each 16-byte counter is stored as two longs: the plain field from its first 8 bytes and the
     * High field from the next 8, each decoded little-endian.
     */
    private final long dataUnitsRead;
    private final long dataUnitsReadHigh;

    private final long dataUnitsWritten;
    private final long dataUnitsWrittenHigh;

    private final long hostReadCommands;
    private final long hostReadCommandsHigh;

    private final long hostWriteCommands;
    private final long hostWriteCommandsHigh;

    private final long controllerBusyTime;
    private final long controllerBusyTimeHigh;

    private final long powerCycles;
    private final long powerCyclesHigh;

    private final long powerOnHours;
    private final long powerOnHoursHigh;

    private final long unsafeShutdowns;
    private final long unsafeShutdownsHigh;

    private final long mediaErrors;
    private final long mediaErrorsHigh;

    private final long errorLogEntries;
    private final long errorLogEntriesHigh;

    /**
     * Reads from index 0 of the buffer's backing array whatever the buffer's position, so the
     * buffer must be array-backed and hold at least 192 bytes, or the last reads throw
     * ArrayIndexOutOfBoundsException. The context argument is not read.
     */
    public SmartLog(ByteBuffer data, Context context) {
        byte[] bytes = data.array();
        this.criticalWarning = bytes[0];

        // temperature: bytes 1-2
        this.temperature = (bytes[1] & 0xff) | (bytes[2] << 8);

        this.availableSpare = bytes[3];
        this.availableSpareThreshold = bytes[4];
        this.percentageUsed = bytes[5];

        // Offsets step by 16 from 32 through 184, matching the byte ranges labelled in
        // buildSmartValueList.
        this.dataUnitsRead = readLittleEndianLong(bytes, 32);
        this.dataUnitsReadHigh = readLittleEndianLong(bytes, 40);

        this.dataUnitsWritten = readLittleEndianLong(bytes, 48);
        this.dataUnitsWrittenHigh = readLittleEndianLong(bytes, 56);

        this.hostReadCommands = readLittleEndianLong(bytes, 64);
        this.hostReadCommandsHigh = readLittleEndianLong(bytes, 72);

        this.hostWriteCommands = readLittleEndianLong(bytes, 80);
        this.hostWriteCommandsHigh = readLittleEndianLong(bytes, 88);

        this.controllerBusyTime = readLittleEndianLong(bytes, 96);
        this.controllerBusyTimeHigh = readLittleEndianLong(bytes, 104);

        this.powerCycles = readLittleEndianLong(bytes, 112);
        this.powerCyclesHigh = readLittleEndianLong(bytes, 120);

        this.powerOnHours = readLittleEndianLong(bytes, 128);
        this.powerOnHoursHigh = readLittleEndianLong(bytes, 136);

        this.unsafeShutdowns = readLittleEndianLong(bytes, 144);
        this.unsafeShutdownsHigh = readLittleEndianLong(bytes, 152);

        this.mediaErrors = readLittleEndianLong(bytes, 160);
        this.mediaErrorsHigh = readLittleEndianLong(bytes, 168);

        this.errorLogEntries = readLittleEndianLong(bytes, 176);
        this.errorLogEntriesHigh = readLittleEndianLong(bytes, 184);
    }

    /**
     * Each shift moves one bit to position 0 and the & 1 isolates it, so the result is true
     * exactly when criticalWarning & 0x1F is nonzero; for 0x20 alone it is false. Sign extension
     * of a negative byte leaves bits 0 to 4 unchanged, so it does not alter the result.
     */
    private boolean hasCriticalWarning(byte criticalWarning)
    {
        boolean hasCritical = false;
        // any of bits 0-4 set
        byte mask = 1;
        if( (criticalWarning & mask) == 1 || (criticalWarning >> 2 & 1) == 1
        || (criticalWarning >> 3 & 1) == 1 || (criticalWarning >> 1 & 1) == 1
        || (criticalWarning >> 4 & 1) == 1)
        {
            hasCritical = true;
        }
        return hasCritical;
    }

    /**
     * Puts the second argument first, so formatLabel(32, 47) gives "47:32" and formatLabel(1, 2)
     * gives "2:1".
     */
    private String formatLabel(int range1, int range2)
    {
        return String.valueOf(range2)+":"+String.valueOf(range1);
    }
    /**
     * Copies the eight bytes starting at startIndex in reverse order and reads them big-endian,
     * which yields the little-endian value. For example, bytes 05 00 00 00 00 00 00 00 become 00
     * 00 00 00 00 00 00 05 and decode to 5. A set high bit in the last byte gives a negative long.
     */
    private long readLittleEndianLong(byte[] byteArray, int startIndex) {
        byte[] reverse = new byte[8];
        // reverse
        int reverseIndex= 0;
        for (int index = 7; index >= 0; index--) {
            reverse[reverseIndex] = byteArray[startIndex + index];
            reverseIndex++;
        }
        return ByteBuffer.wrap(reverse).getLong();

    }

    public long getHostWriteCommandsHigh() {
        return hostWriteCommandsHigh;
    }

    public long getMediaErrorsHigh() {
        return mediaErrorsHigh;
    }

    public long getErrorLogEntriesHigh() {
        return errorLogEntriesHigh;
    }

    public long getPowerCyclesHigh() {
        return powerCyclesHigh;
    }

    public long getPowerOnHoursHigh() {
        return powerOnHoursHigh;
    }

    public long getUnsafeShutdownsHigh() {
        return unsafeShutdownsHigh;
    }

    /**
     * The header names and the SMART_HEADER_COUNT of 5 must stay in step with the five entries
     * each row gets in buildSmartValueList. Any exception is printed and the root is returned as
     * it stands, possibly without SMARTINFO.
     */
    public JSONObject toJson()
    {
        JSONObject smartRoot = new JSONObject();
        JSONObject smartInfo = new JSONObject();
        List<String> header = new ArrayList<>();
        header.add("Byte");
        header.add("Description");
        header.add("Raw Data");
        header.add("Status");
        header.add("Critical Param");

        try
        {
            smartInfo.put("SMART_HEADER_COUNT", 5);
            smartInfo.put("SMART_HEADER_LIST", new JSONArray(header));
            List valueList = buildSmartValueList();
            // SMART_ID_COUNT records the number of rows, fifteen as currently built.
            smartInfo.put("SMART_ID_COUNT", valueList.size());
            smartInfo.put("SMART_VALUE_LIST", new JSONArray(valueList));

            smartRoot.put("SMARTINFO", smartInfo);
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return smartRoot;
    }
    /**
     * Each stored row is a fresh copy of the shared columnList, which is cleared after every copy
     * so the next row starts empty. Clearing without copying would also empty the rows already
     * stored.
     */
    public List buildSmartValueList()
    {
        List valueList = new ArrayList();

        // The Raw Data column of this row shows this 1 or 0 flag rather than the warning byte
        // itself; for 0x04 it is 1, and the check below sets the status to CRITICAL.
        int criticalWarning = hasCriticalWarning(getCriticalWarning()) ? 1 : 0;
        String status = "OK";

        List columnList = new ArrayList();
        if((getCriticalWarning() & 0x1F) != (byte)0x00)
        {
            status = "CRITICAL";
        }
        //0
        columnList.add(String.valueOf(0));
        columnList.add("Critical Warning");
        columnList.add(String.valueOf(criticalWarning));
        columnList.add(status);
        // Only this row and the spare threshold row are flagged as critical parameters.
        columnList.add(String.valueOf(true));
        valueList.add(new ArrayList<>(columnList));
        columnList.clear();

        // temp
        columnList.add(formatLabel(1, 2));
        // The reading is shown unconverted, with a fixed OK status.
        columnList.add("Temperature (K)");
        columnList.add(String.valueOf(getTemperature()));
        columnList.add("OK");
        columnList.add(String.valueOf(false));
        valueList.add(new ArrayList<>(columnList));
        columnList.clear();

        // Available spare
        if(getAvailableSpare() < 5 || getAvailableSpare() < getAvailableSpareThreshold())
        {
            // Below 5 or below the threshold is CRITICAL. Spare 10 with threshold 10 skips this
            // branch and lands in FAIR because 10 < 20. Every branch assigns status, so the value
            // left from the warning row never carries over.
            status = "CRITICAL";
        }
        else if(getAvailableSpare() < 20)
        {
            status = "FAIR";
        }
        else
        {
            status = "OK";
        }
        columnList.add(String.valueOf(3));
        columnList.add("Available Spare");
        columnList.add(String.valueOf(getAvailableSpare()));
        columnList.add(status);
        columnList.add(String.valueOf(false));
        valueList.add(new ArrayList<>(columnList));
        columnList.clear();

        columnList.add(String.valueOf(4));
        columnList.add("Available Spare Threshold");
        columnList.add(String.valueOf(getAvailableSpareThreshold()));
        columnList.add("OK");
        columnList.add(String.valueOf(true));
        valueList.add(new ArrayList<>(columnList));
        columnList.clear();

        // Percentage Used
        columnList.add(String.valueOf(5));
        columnList.add("Percentage Used");
        columnList.add(String.valueOf(getPercentageUsed()));
        columnList.add("OK");
        columnList.add(String.valueOf(false));
        valueList.add(new ArrayList<>(columnList));
        columnList.clear();

        columnList.add(formatLabel(32, 47));
        columnList.add("Data Units Read");
        // Each counter row shows the sum of its two halves as one long, with a fixed OK status.
        columnList.add(String.valueOf(getDataUnitsRead() + getDataUnitsReadHigh()));
        columnList.add("OK");
        columnList.add(String.valueOf(false));
        valueList.add(new ArrayList<>(columnList));
        columnList.clear();

        columnList.add(formatLabel(48, 63));
        columnList.add("Data Units Written");
        columnList.add(String.valueOf(getDataUnitsWritten() + getDataUnitsWrittenHigh()));
        columnList.add("OK");
        columnList.add(String.valueOf(false));
        valueList.add(new ArrayList<>(columnList));
        columnList.clear();

        columnList.add(formatLabel(64, 79));
        columnList.add("Host Read Commands");
        columnList.add(String.valueOf(getHostReadCommands() + getHostReadCommandsHigh()));
        columnList.add("OK");
        columnList.add(String.valueOf(false));
        valueList.add(new ArrayList<>(columnList));
        columnList.clear();

        columnList.add(formatLabel(80, 95));
        columnList.add("Host Write Commands");
        columnList.add(String.valueOf(getHostWriteCommands() + getHostWriteCommandsHigh()));
        columnList.add("OK");
        columnList.add(String.valueOf(false));
        valueList.add(new ArrayList<>(columnList));
        columnList.clear();

        columnList.add(formatLabel(96, 111));
        columnList.add("Controller Busy Time");
        columnList.add(String.valueOf(getControllerBusyTime() + getControllerBusyTimeHigh()));
        columnList.add("OK");
        columnList.add(String.valueOf(false));
        valueList.add(new ArrayList<>(columnList));
        columnList.clear();

        columnList.add(formatLabel(112, 127));
        columnList.add("Power Cycles");
        columnList.add(String.valueOf(getPowerCycles() + getPowerCyclesHigh()));
        columnList.add("OK");
        columnList.add(String.valueOf(false));
        valueList.add(new ArrayList<>(columnList));
        columnList.clear();

        columnList.add(formatLabel(128, 143));
        columnList.add("Power On Hours");
        columnList.add(String.valueOf(getPowerOnHours() + getPowerOnHoursHigh()));
        columnList.add("OK");
        columnList.add(String.valueOf(false));
        valueList.add(new ArrayList<>(columnList));
        columnList.clear();

        columnList.add(formatLabel(144, 159));
        columnList.add("Unsafe Shutdowns");
        columnList.add(String.valueOf(getUnsafeShutdowns() + getUnsafeShutdownsHigh()));
        columnList.add("OK");
        columnList.add(String.valueOf(false));
        valueList.add(new ArrayList<>(columnList));
        columnList.clear();

        columnList.add(formatLabel(160, 175));
        columnList.add("Media Errors");
        columnList.add(String.valueOf(getMediaErrors() + getMediaErrorsHigh()));
        columnList.add("OK");
        columnList.add(String.valueOf(false));
        valueList.add(new ArrayList<>(columnList));
        columnList.clear();

        columnList.add(formatLabel(176, 191));
        columnList.add("Number of Error Information Log Entries");
        columnList.add(String.valueOf(getErrorLogEntries() + getErrorLogEntriesHigh()));
        columnList.add("OK");
        columnList.add(String.valueOf(false));
        // The last row needs no clear because columnList is not used again.
        valueList.add(new ArrayList<>(columnList));

        return valueList;
    }
    /**
     * Raw signed byte, compared against 5, 20 and the threshold by both buildSmartValueList and
     * getHealthStatus.
     */
    public byte getAvailableSpare() {
        return availableSpare;
    }

    public byte getAvailableSpareThreshold() {
        return availableSpareThreshold;
    }

    public byte getCriticalWarning() {
        return criticalWarning;
    }

    public long getControllerBusyTime() {
        return controllerBusyTime;
    }

    public long getDataUnitsRead() {
        return dataUnitsRead;
    }

    public long getDataUnitsWritten() {
        return dataUnitsWritten;
    }

    public long getHostReadCommands() {
        return hostReadCommands;
    }

    public long getHostWriteCommands() {
        return hostWriteCommands;
    }

    public long getMediaErrors() {
        return mediaErrors;
    }

    public long getErrorLogEntries() {
        return errorLogEntries;
    }

    public long getPowerCycles() {
        return powerCycles;
    }

    public long getPowerOnHours() {
        return powerOnHours;
    }

    public long getUnsafeShutdowns() {
        return unsafeShutdowns;
    }

    /**
     * Only bits 0, 2 and 3 of the warning byte mark the drive bad here, while any of bits 0 to 4
     * sets CRITICAL in the table. So 0x02 alone falls through to the spare checks.
     */
    public HealthStatus getHealthStatus() {
        if ((getCriticalWarning() & 0x01) == 0x01
                || (getCriticalWarning() & 0x04) == 0x04
                || (getCriticalWarning() & 0x08) == 0x08) {
            return HealthStatus.eHEALTH_STATUS_BAD;
        }
        else
        {
            if(getAvailableSpare() < 5)
            {
                return HealthStatus.eHEALTH_STATUS_BAD;
            }
            else if(getAvailableSpare() < 20)
            {
                return HealthStatus.eHEALTH_STATUS_WARN;
            }
            else
            {
                // The threshold comparison is reached only when spare is 20 or more. Spare 25 with
                // threshold 30 returns BAD, while spare 10 with threshold 30 already returned WARN
                // from the branch above.
                if(getAvailableSpareThreshold() > getAvailableSpare())
                {
                    return HealthStatus.eHEALTH_STATUS_BAD;
                }
            }
        }
        return HealthStatus.eHEALTH_STATUS_GOOD;
    }

    public byte getPercentageUsed() {
        return percentageUsed;
    }

    /**
     * Returns the combined value of bytes 1 and 2 without conversion; getTemperatureCelsius
     * derives its result from it.
     */
    public int getTemperature()
    {
        return temperature;
    }

    // converts the Kelvin reading to Celsius, 0 below freezing
    public int getTemperatureCelsius()
    {
        // Uses a whole-number offset of 273, so 300 gives 27 and exactly 273 gives 0.
        int temp = getTemperature();
        if (temp < 273)
        {
            return 0;
        }
        return temp - 273;
    }

    public long getControllerBusyTimeHigh() {
        return controllerBusyTimeHigh;
    }

    public long getDataUnitsReadHigh() {
        return dataUnitsReadHigh;
    }

    public long getDataUnitsWrittenHigh() {
        return dataUnitsWrittenHigh;
    }

    public long getHostReadCommandsHigh() {
        return hostReadCommandsHigh;
    }
}
