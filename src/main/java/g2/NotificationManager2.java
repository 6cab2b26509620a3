/*
 * Holds one shared instance that keeps the system notification service and a list of registered
 * screens. register fetches the service from the screen's application context and adds the screen.
 * clear cancels the app's notifications and does nothing until init or register has run.
 */
package g2;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/** The app's notifications about the drive, and the screens that are told of them. */
public class NotificationManager2 {
    private static final NotificationManager2 INSTANCE = new NotificationManager2();
    private final List<Activity> screens = new ArrayList<>();
    private NotificationManager notificationManager;
    private NotifyMode mode = NotifyMode.NOTIFY_MODE_UNKNOWN;

    public static NotificationManager2 getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void setMode(NotifyMode mode) {
        this.mode = mode;
    }

    /** Takes down every notification the app has shown. */
    public void clear() {
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
    }

    /**
     * Each call fetches the service again and adds the screen even if it is already listed.
     * unregister removes only one entry per call.
     */
    public void register(Activity screen) {
        init(screen.getApplicationContext());
        screens.add(screen);
    }

    public void unregister(Activity screen) {
        screens.remove(screen);
    }
}
