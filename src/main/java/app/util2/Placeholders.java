/*
 * Static helpers that mostly do nothing: named hands back its task unchanged, consume ignores its
 * argument, both finders return null and isEnabled returns false, while checkCause passes th and
 * the text "th" to j_2.f.
 */
package app.util2;

import V4.j_2;

public final class Placeholders {

    public static final Placeholders INSTANCE = new Placeholders();

    private Placeholders() {}

    public static final Runnable named(Runnable task, String name) {
        return task;
    }

    public static final void consume(Object value) {
    }

    public static final Object findByName(String namePart) {
        return null;
    }

    public static final Object findIn(Object obj, String name) {
        return null;
    }

    public static final boolean isEnabled() {
        return false;
    }

    public static final void checkCause(Object obj, Throwable th) {
        j_2.f(th, "th");
    }
}
