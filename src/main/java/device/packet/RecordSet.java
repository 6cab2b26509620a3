/*
 * Holds one instance of each of eight record types and parses them on demand. For each key,
 * parseField passes the buffer and the same offset it received to one sub-record's parse, then
 * adds that record's parsedLength to its own extent. The offset is not advanced between keys, so
 * every sub-record reads from the same starting byte. The getters expose the held instances
 * themselves, so callers see the values filled in by the latest parse.
 */
package device.packet;

import protocol.BaseRecord;

public class RecordSet extends BaseRecord {
    /**
     * The eight keys that fieldKeys returns. The switch below gives them their meaning, not the
     * order of the fields.
     */
    private byte[] header = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
    private ActivityRecord activity = new ActivityRecord();
    private LockingFeature locking = new LockingFeature();
    private TperFeature tper = new TperFeature();
    private EnterpriseFeature enterprise = new EnterpriseFeature();
    private DistanceRecord distance = new DistanceRecord();
    private OpalV2Feature opalV2 = new OpalV2Feature();
    private OpalV1Feature opalV1 = new OpalV1Feature();
    private SummaryRecord summary = new SummaryRecord();

    @Override
    public int parseField(byte key, byte[] buf, int offset) {
        // Keys do not follow field order: 1 is tper, 2 locking, 3 activity, 4 enterprise, 5
        // distance, 6 opalV2, 7 opalV1, 8 summary.
        switch(key) {
            case 1:
                this.tper.parse(buf, offset);
                // extent grows by each parsed sub-record's length, so after all eight keys it
                // holds their total added to whatever it started with.
                this.extent += this.tper.parsedLength();
                break;
            case 2:
                this.locking.parse(buf, offset);
                this.extent += this.locking.parsedLength();
                break;
            case 3:
                this.activity.parse(buf, offset);
                this.extent += this.activity.parsedLength();
                break;
            case 4:
                this.enterprise.parse(buf, offset);
                this.extent += this.enterprise.parsedLength();
                break;
            case 5:
                this.distance.parse(buf, offset);
                this.extent += this.distance.parsedLength();
                break;
            case 6:
                this.opalV2.parse(buf, offset);
                this.extent += this.opalV2.parsedLength();
                break;
            case 7:
                this.opalV1.parse(buf, offset);
                this.extent += this.opalV1.parsedLength();
                break;
            // Unknown keys change nothing, neither the fields nor extent.
            default:
                break;
            case 8:
                this.summary.parse(buf, offset);
                this.extent += this.summary.parsedLength();
        }

        return 0;
    }

    @Override
    public byte[] fieldKeys() {
        byte[] template = this.header;
        return (byte[]) template.clone();
    }

    /**
     * Returns the live record rather than a copy, so changes made through it stay in this set.
     */
    public SummaryRecord getSummary() {
        return this.summary;
    }

    public EnterpriseFeature getEnterprise() {
        return this.enterprise;
    }

    public ActivityRecord getActivity() {
        return this.activity;
    }

    public LockingFeature getLocking() {
        return this.locking;
    }

    public OpalV1Feature getOpalV1() {
        return this.opalV1;
    }

    public OpalV2Feature getOpalV2() {
        return this.opalV2;
    }

    public DistanceRecord getDistance() {
        return this.distance;
    }

    public TperFeature getTper() {
        return this.tper;
    }
}
