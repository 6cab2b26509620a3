/*
 * Tests PreferenceStore's static getters and setters: a missing key yields its text default parsed
 * to the requested type, stored values come back by type, and a type mismatch yields null.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {
    @Test
    public void readsStoredValuesByTypeAndParsesTheTextDefault() {
        Context context = RuntimeEnvironment.getApplication();
        // Nothing is stored yet, so "3" is parsed into Integer 3.
        assertEquals(Integer.valueOf(3), PreferenceStore.getPreference(context, "count", Integer.class, "3"));
        PreferenceStore.setPreference(context, "count", 5);
        PreferenceStore.setPreference(context, "when", 9L);
        assertEquals(Integer.valueOf(5), PreferenceStore.getPreference(context, "count", Integer.class, "3"));
        assertEquals(Long.valueOf(9), PreferenceStore.getPreference(context, "when", Long.class, "0"));
        // "count" holds an int, so asking for a Double returns null rather than the parsed
        // default.
        assertNull(PreferenceStore.getPreference(context, "count", Double.class, "0"));
    }
}
