/*
 * Builds HomeScreen under different drive states and reads which screen its fragment container
 * shows, using the id stored in the fragment's arguments. Before each test, setUp stores the setup
 * and update-server preferences, unplugs any drive left attached and disconnects the auth layer.
 * The two static helpers are also used by the splash and view screen tests.
 */
package com.samsung.samsungpssdplus.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.manager.AuthManager;
import app.storage.PreferenceStore;

import com.samsung.samsungpssdplus.PSSDApplication;
import com.samsung.samsungpssdplus.R;

import device.DeviceEvent;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.drive.StandInDrive;

@RunWith(RobolectricTestRunner.class)
@Config(application = PSSDApplication.class)
public class HomeScreenTest {
    /**
     * Throws rather than returning when the container is empty or the fragment has no arguments,
     * since findFragmentById and requireArguments are chained without checks.
     */
    static int shownScreen(BaseActivity screen) {
        return screen.getSupportFragmentManager().findFragmentById(R.id.PSSDFragmentContainer)
                .requireArguments().getInt("KEY_UPDATE_FRAGMENT_ID");
    }

    /**
     * Polls at most 500 times with a 20 ms sleep, about 10 seconds plus idle time. It returns
     * quietly when the time runs out, so the caller's assert is what reports a timeout.
     */
    static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceStore.setPreference(context, "IsSetupCompleted", true);
        // no update server: the check fails at once and the screens go on without its answer
        PreferenceStore.setPreference(context, "UpdateServerUrl", "https://127.0.0.1:1/policy");
        // the drive layer outlives a test: a drive an earlier test attached is unplugged and let go
        if (StandInDrive.get() != null) {
            StandInDrive.get().detach();
        }
        // The auth layer is disconnected too, so nothing from an earlier drive carries into the
        // next test.
        AuthManager.getInstance().disconnect(false);
    }

    @Test
    public void withNoDriveTheNoDeviceScreenShows() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        assertEquals(304, shownScreen(home));
    }

    @Test
    public void aScanThatFindsNoDriveGoesOnToTheScreenForIt() {
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        Fragment shown = home.getSupportFragmentManager().findFragmentById(R.id.PSSDFragmentContainer);
        // The scan result is passed in directly. assertNotSame shows that a new fragment replaced
        // the first, even though both carry id 304.
        home.onDeviceScanned(DeviceEvent.DEVICE_NOT_FOUND);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(shown, home.getSupportFragmentManager().findFragmentById(R.id.PSSDFragmentContainer));
        assertEquals(304, shownScreen(home));
    }

    @Test
    public void anAttachedDriveAsksForExclusiveAccessAndOkShowsTheNotGenuineScreen() throws Exception {
        // Installed before the activity is built, so the drive is already attached during setup
        // and the dialog is showing by the next line.
        StandInDrive.install();
        HomeScreen home = Robolectric.buildActivity(HomeScreen.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof HomeScreen.ExclusiveAccessDialog && dialog.isShowing());

        dialog.findViewById(R.id.popup_ok).performClick();
        // The fragment is not in place right after the click, so the test polls until the
        // container holds one before reading its id.
        runUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.PSSDFragmentContainer) != null);
        assertEquals(368, shownScreen(home));
    }
}
