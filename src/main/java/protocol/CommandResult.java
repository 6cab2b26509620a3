package protocol;

/** Outcome of one command sent to the drive. */
public enum CommandResult {
    SUCCESS, ERROR, ABORT
}
