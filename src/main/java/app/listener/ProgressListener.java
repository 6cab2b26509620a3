package app.listener;

/**
 * What FileCopier reports to while it copies: bytes as they are written, and a stop request it
 * polls between blocks. A copy stopped that way calls onCancelled.
 */
public interface ProgressListener {
    void onBytesCopied(long bytes);

    boolean shouldStop();

    void onCancelled();
}
