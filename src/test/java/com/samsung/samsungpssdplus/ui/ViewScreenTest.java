/*
 * Follows the more menu from HomeScreen to ViewScreen and back. The click's intent is built into a
 * ViewScreen by hand, that screen's shown id is checked, and pressing back finishes only
 * ViewScreen.
 */
package com.samsung.samsungpssdplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.storage.PreferenceStore;

import com.samsung.samsungpssdplus.PSSDApplication;
import com.samsung.samsungpssdplus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PSSDApplication.class)
public class ViewScreenTest {
    @Test
    public void theMoreMenuOpensScreen320AndBackReturnsHome() {
        PreferenceStore.setPreference(RuntimeEnvironment.getApplication(), "IsSetupCompleted", true);
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();

        home.findViewById(R.id.moreMenu).performClick();
        // Robolectric records the started intent without launching it, so ViewScreen is built
        // below from that same intent to receive its extras.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(ViewScreen.class.getName(), started.getComponent().getClassName());
        ViewScreen view = Robolectric.buildActivity(ViewScreen.class, started).setup().get();
        assertEquals(320, HomeScreenTest.shownScreen(view));

        view.onBackPressed();
        assertTrue(view.isFinishing());
        // Back leaves HomeScreen running underneath.
        assertFalse(home.isFinishing());
    }
}
