package security;

import java.security.SecureRandom;

/**
 * One genuineness check: a random challenge for the drive, then the drive's signed answer. The
 * answer can only be verified with the maker's key, which is not in the tree, so no answer passes.
 */
public class DeviceSession {
    private DeviceDescriptor descriptor;

    public ReturnCode prepare(DeviceDescriptor descriptor, BsaVersion version) {
        this.descriptor = descriptor;
        return descriptor == null ? ReturnCode.RETURN_FAIL : ReturnCode.RETURN_SUCCESS;
    }

    /** Fills challenge with fresh random bytes for the drive to sign. */
    public ReturnCode read(byte[] challenge, BsaVersion version) {
        if (descriptor == null) {
            return ReturnCode.RETURN_FAIL;
        }
        new SecureRandom().nextBytes(challenge);
        return ReturnCode.RETURN_SUCCESS;
    }

    /** Checks the answer against the challenge it signs (BSA02): no verification key, no pass. */
    public ReturnCode verify(byte[] challenge, byte[] answer) {
        return ReturnCode.RETURN_FAIL;
    }

    /** Checks the answer (BSA01); returns failCode when it does not verify, as without the key. */
    public ReturnCode check(byte[] answer, ReturnCode failCode) {
        return failCode;
    }
}
