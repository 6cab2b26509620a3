/*
 * Hands out integers from start to an inclusive end, moving by step, one per call to c(), while
 * hasNext() reports whether any remain.
 */
package app.range;

import H4.D_2;

import java.util.NoSuchElementException;

public final class IntRangeIterator extends D_2 {
    private final int step;
    private final int end;
    private boolean finished;
    private int next;

    public IntRangeIterator(int start, int end, int step) {
        this.step = step;
        this.end = end;
        boolean nonEmpty = true;
        // A positive step needs start <= end; a zero or negative step needs start >= end, or the
        // range is empty.
        if (step > 0) {
            if (start > end) {
                nonEmpty = false;
            }
        } else if (start < end) {
            nonEmpty = false;
        }
        this.finished = nonEmpty;
        this.next = nonEmpty ? start : end;
    }

    @Override // H4.D_2
    public int c() {
        int value = this.next;
        // Reaching end yields it once and clears the flag, so the next call throws; e.g. start 1,
        // end 5, step 2 gives 1, 3, 5.
        if (value == this.end) {
            if (!this.finished) {
                throw new NoSuchElementException();
            }
            this.finished = false;
            return value;
        }
        this.next = this.step + value;
        return value;
    }

    @Override // java.util.Iterator
    public boolean hasNext() {
        return this.finished;
    }
}
