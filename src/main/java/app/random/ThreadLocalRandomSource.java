/*
 * Supplies the calling thread's ThreadLocalRandom as the Random for the base source, checking that
 * it is non-null before returning it.
 */
package app.random;

import checks.NullChecks;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public final class ThreadLocalRandomSource extends rng.RandomSource {
    @Override
    public Random getRandom() {
        ThreadLocalRandom current = ThreadLocalRandom.current();
        NullChecks.checkNotNull(current, "current(...)");
        return current;
    }
}
