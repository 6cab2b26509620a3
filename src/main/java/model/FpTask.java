package model;

/**
 * A fingerprint request: the argument is an Integer slot for FP_TASK_DELETE and the password
 * String for the security-off types.
 */
public class FpTask {
    private final FpTaskType type;
    private final Object argument;

    public FpTask(FpTaskType type, Object argument) {
        this.type = type;
        this.argument = argument;
    }

    public FpTaskType getType() {
        return type;
    }

    public Object getArgument() {
        return argument;
    }
}
