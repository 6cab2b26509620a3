/*
 * Runs SplashScreen's update check against a local server whose address is stored as
 * UpdateServerUrl, and checks whether the screen shows UpdatePopup or goes on to HomeScreen. A
 * fresh server is started before each test and stopped after it. check sets the app's versionName,
 * builds the screen and waits for either outcome. Two tests skip the server and hand
 * onServerResponse a JSON answer directly.
 */
package com.samsung.samsungpssdplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import app.storage.PreferenceStore;

import com.samsung.samsungpssdplus.PSSDApplication;
import com.samsung.samsungpssdplus.R;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = PSSDApplication.class)
public class SplashScreenTest {
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        PreferenceStore.setPreference(RuntimeEnvironment.getApplication(), "UpdateServerUrl", server.url());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Runs the splash check with the app at versionName; the server's catalogue offers installer 1.0.1. */
    private SplashScreen check(String versionName) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The version is set through the shadow package manager before the screen is built, so the
        // screen already sees it when its check runs.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = versionName;
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Advancing the main looper clock by 1.5 seconds lets delayed work on it run; the poll
        // that follows then waits until an activity start or a dialog shows up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        HomeScreenTest.runUntil(() -> shadowOf(splash).peekNextStartedActivity() != null || ShadowDialog.getLatestDialog() != null);
        return splash;
    }

    private static String started(SplashScreen splash) {
        // getNextStartedActivity removes the intent it returns. With nothing started, next is null
        // and the following line throws.
        Intent next = shadowOf(splash).getNextStartedActivity();
        return next.getComponent().getClassName();
    }

    @Test
    public void aNewerInstallerShowsTheUpdatePopupAndLaterOpensHome() throws Exception {
        SplashScreen splash = check("1.0.0");
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof SplashScreen.UpdatePopup);
        assertEquals("New version: 1.0.1", ((TextView) popup.findViewById(R.id.splash_popup_update_new_version)).getText().toString());

        popup.findViewById(R.id.splash_popup_later).performClick();
        assertEquals(HomeScreen.class.getName(), started(splash));
    }

    @Test
    public void aTwoDigitPartCountsAsNewer() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.9";
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // This compares 1.0.10 with 1.0.9. As text the last parts compare "10" below "9", so the
        // expected popup means the parts are compared as numbers, 10 > 9.
        splash.onServerResponse("{\"MSG\":\"R2\",\"COMMON\":[{\"FUNCNAME\":\"INSTALLER\",\"VER\":\"1.0.10\"}]}");
        assertTrue(ShadowDialog.getLatestDialog() instanceof SplashScreen.UpdatePopup);
    }

    @Test
    public void anAnswerWithoutMsgOpensHome() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // An empty object carries no MSG field and still leads on to HomeScreen.
        splash.onServerResponse("{}");
        assertEquals(HomeScreen.class.getName(), started(splash));
    }

    @Test
    public void noNewerInstallerOpensHome() throws Exception {
        SplashScreen splash = check("1.0.1");
        assertEquals(HomeScreen.class.getName(), started(splash));
        // With equal versions, 1.0.1 on both sides, no popup is shown at all.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
