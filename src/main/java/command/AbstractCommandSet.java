package command;

import mode.PssdMode;

/** Helpers shared by the device, its command sets and its control sets. */
public abstract class AbstractCommandSet {
    protected boolean isPrintable(byte b) {
        return b >= 0x20 && b < 0x7F;
    }

    /** The mode a drive's state byte stands for; IllegalArgumentException for a byte no mode has. */
    protected PssdMode parseLockState(byte value) {
        for (PssdMode mode : PssdMode.values()) {
            if (mode.getValue() == value) {
                return mode;
            }
        }
        throw new IllegalArgumentException("Unknown lock state " + value);
    }
}
