package fingerprint;

/** Thrown when a drive cannot be driven: its transport or control set could not be set up. */
public class FpException extends RuntimeException {
}
