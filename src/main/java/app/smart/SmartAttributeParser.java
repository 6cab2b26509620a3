/*
 * Turns a raw SMART attribute table and its matching threshold table into display rows and a few
 * summary values, all computed once in the constructor. Each of up to 30 fixed 12-byte slots with
 * a nonzero id becomes a row of eight strings, in the same order as the headers toJson writes.
 * Each row's status comes from the threshold, the normalized value or the raw count, depending on
 * the id. While scanning, id 179 sets the health status, 241 the total bytes written and 190 the
 * airflow temperature; the getters and toJson only read what the constructor left behind.
 */
package app.smart;

import app.health.HealthStatus;

import android.content.Context;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SmartAttributeParser {
    /**
     * Rows in table order, each an eight-string list: id, name, threshold, current, worst, raw,
     * status and critical flag.
     */
    private final List attributes = new ArrayList();
    /**
     * Stays UNKNOWN unless an id 179 entry is found; a later 179 entry overwrites an earlier one.
     */
    private HealthStatus healthStatus = HealthStatus.eHEALTH_STATUS_UNKNOWN;
    private long totalBytesWritten = 0;
    private int airflowTemperature = 0;

    public SmartAttributeParser(ByteBuffer attributeBuffer, ByteBuffer thresholdBuffer, Context context) {
        // array() needs array-backed buffers. The id byte at offset+2 is read for all 30 slots, so
        // at least 351 bytes are needed, and a filled slot 29 reads up to index 360.
        byte[] attributeBytes = attributeBuffer.array();
        byte[] thresholdBytes = thresholdBuffer.array();
        // One scratch row is reused for every entry; see the copy below.
        ArrayList row = new ArrayList();
        // up to 30 attribute entries of 12 bytes each
        for (int i = 0; i < 30; i++) {
            int offset = i * 12;
            // Java bytes are signed, so ids above 127 arrive negative; a zero id marks an empty
            // slot and is skipped.
            int id = attributeBytes[offset + 2];
            if (id != 0) {
                byte[] rawBytes = new byte[6];
                // Only negative ids get here, since zero was filtered out; e.g. byte 0xBB reads as
                // -69 and becomes 187.
                if (id <= 0) {
                    id += 256;
                }
                // The six raw bytes sit at offset+7 through offset+12, least significant first.
                System.arraycopy(attributeBytes, offset + 7, rawBytes, 0, 6);
                String rawValue = toUnsignedDecimal(rawBytes);
                String name = attributeName(id);
                // The threshold is read from the same slot offset in the threshold table; its id
                // is not checked against this one.
                int threshold = thresholdBytes[offset + 3];
                if (threshold < 0) {
                    threshold += 256;
                }
                int current = attributeBytes[offset + 5];
                if (current < 0) {
                    current += 256;
                }
                int worst = attributeBytes[offset + 6];
                if (worst < 0) {
                    worst += 256;
                }
                String status = "OK";
                // Default rule: CRITICAL when the normalized current value is below the threshold,
                // e.g. threshold 10 and current 5; equal values stay OK.
                String valueStatus = threshold > current ? "CRITICAL" : "OK";
                // For 187 and 195 any nonzero raw count is CRITICAL, whatever the threshold; six
                // raw bytes top out at 2^48-1, so parseLong cannot overflow.
                if (id != 187 && id != 195) {
                    // For 241 the normalized value alone decides: below 24 is CRITICAL, 24 to 33
                    // FAIR, 34 and up OK, whatever the threshold.
                    if (id == 241) {
                        if (current >= 24) {
                            if (current < 34) {
                                valueStatus = "FAIR";
                            } else {
                                valueStatus = "OK";
                            }
                        } else {
                            valueStatus = "CRITICAL";
                        }
                    }
                } else {
                    valueStatus = Long.parseLong(rawValue) > 0 ? "CRITICAL" : "OK";
                }
                boolean criticalParam;
                // Id 179 treats its normalized value as a reserve level that drives both the
                // parser-wide health and this row's status, ignoring valueStatus; e.g. current 12
                // gives WARN and FAIR, and 20 or more gives GOOD with the initial OK.
                if (id == 179) {
                    int reserveValue = current;
                    criticalParam = true;
                    if (reserveValue < 5) {
                        this.healthStatus = HealthStatus.eHEALTH_STATUS_BAD;
                        status = "CRITICAL";
                    } else if (reserveValue < 20) {
                        this.healthStatus = HealthStatus.eHEALTH_STATUS_WARN;
                        status = "FAIR";
                    } else {
                        this.healthStatus = HealthStatus.eHEALTH_STATUS_GOOD;
                    }
                } else {
                    if (id == 241) {
                        // raw value counts 512-byte sectors
                        this.totalBytesWritten = unpackLittleEndian(rawBytes, 0, 5) * 512;
                    } else if (id == 190) {
                        // Only the lowest raw byte is kept, as a signed byte, so the value ranges
                        // from -128 to 127.
                        this.airflowTemperature = rawBytes[0];
                    }
                    criticalParam = false;
                    status = valueStatus;
                }
                // The column order here must match the header list in toJson.
                row.add(String.valueOf(id));
                row.add(name);
                row.add(String.valueOf(threshold));
                row.add(String.valueOf(current));
                row.add(String.valueOf(worst));
                row.add(rawValue);
                row.add(status);
                row.add(String.valueOf(criticalParam));
                // A copy is stored because row is cleared and reused for the next slot; storing
                // row itself would leave every entry pointing at one emptied list.
                this.attributes.add(new ArrayList(row));
                row.clear();
            }
        }
    }

    /**
     * Reads bytes least significant first, shifting byte i left by 8*i; e.g. {0x10, 0x27, 0, 0, 0,
     * 0} gives 0x2710, returned as "10000". BigInteger keeps the result non-negative for any
     * length.
     */
    private String toUnsignedDecimal(byte[] bytes) {
        BigInteger result = BigInteger.ZERO;
        for (int i = 0; i < bytes.length; i++) {
            int unsigned = bytes[i];
            if (unsigned < 0) {
                unsigned += 256;
            }
            BigInteger part = BigInteger.valueOf(unsigned);
            BigInteger shifted = part.shiftLeft(i * 8);
            result = result.or(shifted);
        }
        return result.toString();
    }

    /**
     * Builds a root object whose SMARTINFO entry holds the headers, their fixed count of 8, the
     * row count and the rows. The count and list must stay in step with the row layout. If any put
     * fails, the stack trace is printed and root comes back empty, since SMARTINFO is added last.
     */
    public JSONObject toJson() {
        JSONObject root = new JSONObject();
        JSONObject smartInfo = new JSONObject();
        ArrayList headers = new ArrayList();
        headers.add("ID");
        headers.add("Description");
        headers.add("Threshold");
        headers.add("Current Value");
        headers.add("Worst Value");
        headers.add("Raw Data");
        headers.add("Status");
        headers.add("Critical Param");
        try {
            smartInfo.put("SMART_HEADER_COUNT", 8);
            smartInfo.put("SMART_HEADER_LIST", new JSONArray(headers));
            smartInfo.put("SMART_ID_COUNT", getAttributes().size());
            smartInfo.put("SMART_VALUE_LIST", new JSONArray(getAttributes()));
            root.put("SMARTINFO", smartInfo);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return root;
    }

    /**
     * Combines bytes from..to inclusive into a long, least significant first. Each byte shifts by
     * its absolute index times 8, so a nonzero from leaves the low bits empty rather than starting
     * at bit 0; e.g. bytes {0x00, 0x02} over 0..1 give 512. Java reduces long shift counts modulo
     * 64, so indices past 7 wrap onto lower bits.
     */
    public long unpackLittleEndian(byte[] bytes, int from, int to) {
        long result = 0;
        while (from <= to) {
            // The value is held as a long so that shifts of up to 56 bits are not cut to an int.
            long value = bytes[from];
            if (value < 0) {
                value += 256;
            }
            result |= value << (from * 8);
            from++;
        }
        return result;
    }

    /**
     * Maps an id to its display label; ids not listed, such as 14 or 255, fall back to "Vendor
     * Specific".
     */
    public String attributeName(int id) {
        switch (id) {
            case 1:
                return "Raw Read Error Rate";
            case 2:
                return "Throughput Performance";
            case 3:
                return "Spin Up Time";
            case 4:
                return "Start/Stop Count";
            case 5:
                return "Reallocated Sector Count";
            case 6:
                return "Read Channel Margin";
            case 7:
                return "Seek Error Rate";
            case 8:
                return "Seek Time Performance";
            case 9:
                return "Power-on Hours";
            case 10:
                return "Spin Retry Count";
            case 11:
                return "Drive Calibration Retry Count";
            case 12:
                return "Power-on Count";
            case 13:
                return "Soft Read Error Rate";
            case 18:
                return "Reported Uncorrectable Errors";
            case 170:
                return "Unused Reserved Block Count (chip)";
            case 171:
                return "Program Fail Count (chip)";
            case 172:
                return "Erase Fail Count (chip)";
            case 173:
                return "Wear Leveling Count";
            case 174:
                return "Unexpected Power Loss Count";
            case 175:
                return "Program Fail Count (chip)";
            case 176:
                return "Erase Fail Count (chip)";
            case 177:
                return "Wear Leveling Count";
            case 178:
                return "Used Reserved Block Count (FCPU) - Warranty";
            case 179:
                return "Used Reserved Block Count (total)";
            case 180:
                return "Unused Reserved Block Count (total) - Warranty";
            case 181:
                return "Program Fail Count (total)";
            case 182:
                return "Erase Fail Count (total)";
            case 183:
                return "Runtime Bad Count (total)";
            case 184:
                return "Error Detection";
            case 187:
                return "Uncorrectable Error Count";
            case 188:
                return "Command Timeout";
            case 189:
                return "High Fly Writes";
            case 190:
                return "Airflow Temperature";
            case 191:
                return "Mechanical Shock";
            case 192:
                return "Power off Retract Cycle";
            case 193:
                return "Load/Unload Cycle Count";
            case 194:
                return "Temperature";
            case 195:
                return "ECC Error Rate";
            case 196:
                return "Reallocation Event Count";
            case 197:
                return "Current Pending Sector Count";
            case 198:
                return "Off-Line Uncorrectable Sector Count";
            case 199:
                return "CRC Error Count";
            case 200:
                return "Write Error Rate";
            case 201:
                return "Soft Read Errors";
            case 202:
                return "Data Address Mark Errors";
            case 203:
                return "Run Out Cancel";
            case 204:
                return "Soft ECC Correction";
            case 205:
                return "Thermal Asperity Rate";
            case 206:
                return "Flying Height";
            case 207:
                return "Spin High Current";
            case 208:
                return "Spin Buzz";
            case 209:
                return "Offline Seek Performance";
            case 211:
                return "Vibration During Write";
            case 212:
                return "Shock During Write";
            case 220:
                return "Disk Shift";
            case 221:
                return "G-Sense Error Rate";
            case 222:
                return "Loaded Hours";
            case 223:
                return "Load/Unload Retry Count";
            case 224:
                return "Load Friction";
            case 225:
                return "Load/Unload cycle count";
            case 226:
                return "Load-in Time";
            case 227:
                return "Torque Amplification Count";
            case 228:
                return "Power-off Retract Count";
            case 230:
                return "GMR Head Amplitude";
            case 231:
                return "Hard Disk Temperature";
            case 232:
                return "Unused Reserved Block Count (chip)";
            case 233:
                return "Normalized Media Wear-out";
            case 234:
                return "Sata Phy Error Count";
            case 235:
                return "POR Recovery Count";
            case 236:
                return "Average Program Erase Count";
            case 237:
                return "Maximum Program Erase Count";
            case 238:
                return "Retiring Block Count";
            case 240:
                return "Head Flying Hours";
            case 241:
                return "Total LBAs Written";
            case 242:
                return "Total LBAs Read";
            case 249:
                return "NAND GB Written";
            case 250:
                return "Read Error Retry Rate";
            case 254:
                return "Free Fall Event Count";
            default:
                return "Vendor Specific";
        }
    }

    /**
     * UNKNOWN when no id 179 entry was seen.
     */
    public HealthStatus getHealthStatus() {
        return this.healthStatus;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes show up in later toJson output.
     */
    public List getAttributes() {
        return this.attributes;
    }

    /**
     * Zero when no id 190 entry was seen.
     */
    public int getAirflowTemperature() {
        return this.airflowTemperature;
    }

    /**
     * Zero when no id 241 entry was seen.
     */
    public long getTotalBytesWritten() {
        return this.totalBytesWritten;
    }
}
