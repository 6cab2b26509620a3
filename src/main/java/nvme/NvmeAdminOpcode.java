package nvme;

/** NVMe admin command opcodes the firmware update sends. */
public enum NvmeAdminOpcode {
    eNVMeAdminOP_10h_FW_COMMIT(0x10), eNVMeAdminOP_11h_FW_DOWNLOAD(0x11);

    public final int value;

    NvmeAdminOpcode(int value) {
        this.value = value;
    }
}
