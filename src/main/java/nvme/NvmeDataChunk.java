package nvme;

import java.nio.ByteBuffer;

/** One 64 KiB piece of a firmware image (the last may be shorter) and its index in the image. */
public class NvmeDataChunk {
    public ByteBuffer data;
    public int index;
}
