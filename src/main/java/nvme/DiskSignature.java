package nvme;

import java.security.SecureRandom;

/** The 32-bit disk signature stamped into the MBR (bytes 440..443) of a shadow-area image. */
public class DiskSignature {
    public int generate() {
        return new SecureRandom().nextInt();
    }
}
