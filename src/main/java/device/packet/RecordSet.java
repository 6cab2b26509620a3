package device.packet;

import protocol.BaseRecord;

/**
 * Container in which keys 1-8 each hand the same buffer and offset to one fixed sub-record. Key
 * order never shifts where a sub-record reads.
 */
public class RecordSet extends BaseRecord {
    private byte[] header = new byte[]{1, 2, 3, 4, 5, 6, 7, 8};
    /**
     * Sub-records are created once and reused, so any field a later parse does not reach keeps its
     * earlier value.
     */
    private ActivityRecord activity = new ActivityRecord();
    private HeartRecord heart = new HeartRecord();
    private MotionRecord motion = new MotionRecord();
    private SleepRecord sleep = new SleepRecord();
    private DistanceRecord distance = new DistanceRecord();
    private StepRecord step = new StepRecord();
    private CalorieRecord calorie = new CalorieRecord();
    private SummaryRecord summary = new SummaryRecord();

    @Override
    public int parseField(byte key, byte[] buf, int offset) {
        // Keys do not follow field order: 1 is motion, 2 heart, 3 activity, 4 sleep, 5 distance, 6
        // step, 7 calorie, 8 summary.
        switch(key) {
            case 1:
                this.motion.parse(buf, offset);
                // extent is added to, never reset here, so it sums the parsed lengths of every
                // sub-record handled on top of its prior value.
                this.extent += this.motion.parsedLength();
                break;
            case 2:
                this.heart.parse(buf, offset);
                this.extent += this.heart.parsedLength();
                break;
            case 3:
                this.activity.parse(buf, offset);
                this.extent += this.activity.parsedLength();
                break;
            case 4:
                this.sleep.parse(buf, offset);
                this.extent += this.sleep.parsedLength();
                break;
            case 5:
                this.distance.parse(buf, offset);
                this.extent += this.distance.parsedLength();
                break;
            case 6:
                this.step.parse(buf, offset);
                this.extent += this.step.parsedLength();
                break;
            case 7:
                this.calorie.parse(buf, offset);
                this.extent += this.calorie.parsedLength();
                break;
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

    public SummaryRecord getSummary() {
        return this.summary;
    }

    public SleepRecord getSleep() {
        return this.sleep;
    }

    public ActivityRecord getActivity() {
        return this.activity;
    }

    public HeartRecord getHeart() {
        return this.heart;
    }

    public CalorieRecord getCalorie() {
        return this.calorie;
    }

    public StepRecord getStep() {
        return this.step;
    }

    public DistanceRecord getDistance() {
        return this.distance;
    }

    public MotionRecord getMotion() {
        return this.motion;
    }
}
