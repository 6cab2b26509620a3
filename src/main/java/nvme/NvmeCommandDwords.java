package nvme;

/** The sixteen dwords of an NVMe submission queue entry. */
public class NvmeCommandDwords {
    public final int[] dwords = new int[16];
}
