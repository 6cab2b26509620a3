/*
 * Counts outstanding operations and lets a thread wait until the count reaches zero. awaitIdle
 * polls every 100 ms under the object's monitor. If the count stays unchanged for 8 seconds,
 * awaitIdle forces it to zero and returns rather than waiting forever.
 */
package app.device.util;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PendingCounter {

  private final AtomicInteger pendingCount;
  private volatile long lastChangeTime = System.currentTimeMillis();

  public PendingCounter(int count) {
    pendingCount = new AtomicInteger(count);
  }

  public synchronized void awaitIdle() throws InterruptedException {
    long timeoutMillis = TimeUnit.SECONDS.toMillis(8);
    long lastSeenCount = 0;

    while (true) {
      long currentCount = pendingCount.get();
      if (currentCount == 0) {
        return;          // normal exit
      }

      if (currentCount == lastSeenCount) {
        // same value, stuck
        if (System.currentTimeMillis() - lastChangeTime >= timeoutMillis) {
          pendingCount.set(0);
          return;        // forced reset → exit
        }
      } else {
        // value changed, reset timer
        lastSeenCount = currentCount;
        lastChangeTime = System.currentTimeMillis();
      }
      // wait releases the monitor so countUp and countDown can run, and countDown's notifyAll at
      // zero ends the wait early.
      wait(100);
    }
  }

  public synchronized void countDown() {
    pendingCount.decrementAndGet();
    // A negative count is not idle for awaitIdle. It stalls until the 8-second reset.
    if (pendingCount.get() <= 0) {
      notifyAll();
    }
  }

  public synchronized void countUp() {
    pendingCount.incrementAndGet();
  }
}
