// Stands in for the phone's launcher for the older native UI (com.samsung.samsungpssdplus): starts
// it under Robolectric with PSSDApplication as the application and SplashScreen as its first
// screen, with the stand-in drive attached and the update-server stand-in answering, and tells on
// the console which screen each step shows. Run by the README's second command.
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.storage.PreferenceStore;

import com.samsung.samsungpssdplus.PSSDApplication;
import com.samsung.samsungpssdplus.R;
import com.samsung.samsungpssdplus.ui.HomeScreen;
import com.samsung.samsungpssdplus.ui.SplashScreen;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.drive.StandInDrive;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = PSSDApplication.class)
public class OldUiLauncher {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(OldUiLauncher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            PreferenceStore.setPreference(RuntimeEnvironment.getApplication(), "UpdateServerUrl", server.url());
            PreferenceStore.setPreference(RuntimeEnvironment.getApplication(), "IsSetupCompleted", true);
            StandInDrive.install();
            System.out.println("Stand-in drive attached; update server at " + server.url());

            SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
            System.out.println("SplashScreen: splash animation playing");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            Intent next = waitForNext(splash);
            if (next == null && ShadowDialog.getLatestDialog() != null) {
                System.out.println("SplashScreen: update popup shown; choosing Later");
                ShadowDialog.getLatestDialog().findViewById(R.id.splash_popup_later).performClick();
                next = shadowOf(splash).getNextStartedActivity();
            }

            HomeScreen home = Robolectric.buildActivity(HomeScreen.class, next).setup().get();
            System.out.println("HomeScreen: " + shown(home));
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof HomeScreen.ExclusiveAccessDialog && dialog.isShowing()) {
                System.out.println("HomeScreen: exclusive-access dialog shown; choosing OK");
                dialog.findViewById(R.id.popup_ok).performClick();
                for (int i = 0; i < 500 && shown(home).equals("no screen yet"); i++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
                System.out.println("HomeScreen: " + shown(home));
            }
        } finally {
            server.stop();
        }
    }

    private static Intent waitForNext(Activity splash) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(splash).getNextStartedActivity();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (next != null || (dialog != null && dialog.isShowing())) {
                return next;
            }
            Thread.sleep(20);
        }
        return null;
    }

    private static String shown(FragmentActivity screen) {
        Fragment fragment = screen.getSupportFragmentManager().findFragmentById(R.id.PSSDFragmentContainer);
        return fragment == null ? "no screen yet" : "screen " + fragment.requireArguments().getInt("KEY_UPDATE_FRAGMENT_ID");
    }
}
