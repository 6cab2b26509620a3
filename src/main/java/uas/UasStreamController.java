package uas;

/**
 * USB 3 stream transfers for UAS, which need the kernel's usbfs stream ioctls. Android's Java USB
 * API has no stream pipes and nothing in the tree provides them, so every call reports failure (-1)
 * and callers take their failure path (plain bulk transfers, BOT).
 */
public final class UasStreamController {
    private static final UasStreamController INSTANCE = new UasStreamController();

    private UasStreamController() {
    }

    public static UasStreamController getInstance() {
        return INSTANCE;
    }

    public int transfer(int fd, byte[] pipeIds, byte[] commandIu, byte[] data, boolean write) {
        return -1;
    }

    public int getStatus(int fd) {
        return -1;
    }

    /** Allocates streams on the endpoints of the interface (setup). */
    public int write(int fd, int interfaceId, byte[] endpoints) {
        return -1;
    }

    /** Frees the streams set up by write. */
    public int read(int fd, int interfaceId, byte[] endpoints) {
        return -1;
    }

    public int reset(int fd) {
        return -1;
    }
}
