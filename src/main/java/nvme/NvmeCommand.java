package nvme;

import java.nio.ByteBuffer;

/** An NVMe admin command to prepare: buffer takes its 64-byte submission entry. */
public class NvmeCommand {
    public NvmeAdminOpcode opcode;
    public ByteBuffer buffer;
    public int length;
    /** Transfer size and offset in bytes (firmware download). */
    public int size;
    public int offset;
}
