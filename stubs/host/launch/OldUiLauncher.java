// Stands in for the phone's launcher for the older native UI (com.samsung.samsungpssdplus): starts
// it under Robolectric with PSSDApplication as the application and SplashScreen as its first
// screen, with the stand-in drive attached and the update-server stand-in answering. Standard input
// plays the user's hand, a line each: "tap <id>" clicks the view R.id.<id> of the showing dialog,
// else of the top screen; "back" presses Back on either; "detach" / "attach" unplug / plug the
// drive. After each line the phone runs as Android would (the main looper, the services through
// JsHost, each screen started on top and each finished one gone), and the launcher prints what it
// shows: the top screen and its fragment id, a showing dialog's texts, a new toast, an activity
// started outside the app, or "closed". Run by the README's second command.
package launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.storage.PreferenceStore;

import com.samsung.samsungpssdplus.PSSDApplication;
import com.samsung.samsungpssdplus.R;
import com.samsung.samsungpssdplus.ui.SplashScreen;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.drive.StandInDrive;
import standin.js.JsHost;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = PSSDApplication.class)
public class OldUiLauncher {
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** The task's screens, the top one last; all but the top one are stopped. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final Set<Activity> stopped = new HashSet<>();
    private int toasts;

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
            // The first-run screen that sets it is not in the tree (README).
            PreferenceStore.setPreference(RuntimeEnvironment.getApplication(), "IsSetupCompleted", true);
            StandInDrive.install();
            System.out.println("Stand-in drive attached; update server at " + server.url());

            screens.add(Robolectric.buildActivity(SplashScreen.class).setup());
            // The splash screen waits 1500 ms before its version check.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            run();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                try {
                    handle(line.trim());
                    run();
                } catch (Exception e) {
                    System.out.println("error " + e.getMessage());
                }
            }
        } finally {
            server.stop();
        }
    }

    private void handle(String line) throws Exception {
        Dialog dialog = showingDialog();
        if (line.equals("attach") || line.equals("detach")) {
            JsHost.plugDrive(line.equals("attach"));
        } else if (line.equals("back") && dialog != null) {
            dialog.onBackPressed();
        } else if (line.equals("back")) {
            top().onBackPressed();
        } else if (line.startsWith("tap ")) {
            String name = line.substring(4).trim();
            View view = null;
            try {
                int id = R.id.class.getField(name).getInt(null);
                view = dialog != null ? dialog.findViewById(id) : top().findViewById(id);
            } catch (NoSuchFieldException e) {
                // reported below
            }
            if (view == null) throw new IllegalArgumentException("no view " + name);
            view.performClick();
        } else {
            throw new IllegalArgumentException("unknown input " + line);
        }
    }

    /** Lets the phone run until nothing more happens, then prints what it shows. */
    private void run() throws Exception {
        do {
            JsHost.settle(services, screens::size);
        } while (moveScreens());
        if (screens.isEmpty()) {
            System.out.println("closed");
            return;
        }
        Activity top = top();
        Fragment fragment = top instanceof FragmentActivity
                ? ((FragmentActivity) top).getSupportFragmentManager().findFragmentById(R.id.PSSDFragmentContainer) : null;
        System.out.println(top.getClass().getSimpleName()
                + (fragment == null ? "" : " screen " + fragment.requireArguments().getInt("KEY_UPDATE_FRAGMENT_ID")));
        Dialog dialog = showingDialog();
        if (dialog != null) System.out.println("dialog " + JsHost.texts(dialog.getWindow().getDecorView()));
        if (ShadowToast.shownToastCount() > toasts) System.out.println("toast " + ShadowToast.getTextOfLatestToast());
        toasts = ShadowToast.shownToastCount();
    }

    /**
     * Launches each activity a screen started on top (one outside the app is printed), and lets
     * each finished screen go; the screen left on top is started again. Tells whether anything moved.
     */
    private boolean moveScreens() throws ClassNotFoundException {
        boolean moved = false;
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; moved = true) {
            if (intent.getComponent() == null) {
                System.out.println("activity " + JsHost.describe(intent));
                continue;
            }
            if (!screens.isEmpty() && stopped.add(top())) screens.get(screens.size() - 1).pause().stop();
            screens.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
        }
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!screens.get(i).get().isFinishing()) continue;
            moved = true;
            ActivityController<? extends Activity> gone = screens.remove(i);
            if (!stopped.remove(gone.get())) gone.pause().stop();
            gone.destroy();
        }
        if (!screens.isEmpty() && stopped.remove(top())) {
            screens.get(screens.size() - 1).restart().resume();
            moved = true;
        }
        return moved;
    }

    private Activity top() {
        if (screens.isEmpty()) throw new IllegalStateException("no screen");
        return screens.get(screens.size() - 1).get();
    }

    /** The dialog showing over the top screen, if any. */
    private Dialog showingDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || screens.isEmpty()) return null;
        Context owner = dialog.getContext();
        while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        return owner == top() ? dialog : null;
    }
}
