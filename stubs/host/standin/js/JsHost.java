// Plays React Native's part for the app under Robolectric, its Android host here: it launches
// MagicianActivity in MagicianApplication, gets the module from the application's ReactNativeHost
// packages as React Native does, calls its @ReactMethods with JSON arguments, reports every Promise
// settlement and every event the module emits, and starts the services the app asks for, as Android
// would. After each input line it reports what the phone now shows: the activities the app started,
// a popup it newly shows, its activity finishing; "later" and "update" tap the popup's buttons. The
// start (Start) and the tests both go through it; the older UI's launcher runs services through it.
package standin.js;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.braleno.MagicianActivity;
import com.braleno.MagicianApplication;
import com.braleno.NativeWrapperModuleSpec;
import com.braleno.R;
import com.facebook.react.BaseReactPackage;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableNativeArray;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;
import standin.drive.StandInDrive;

public class JsHost {
    public final MagicianApplication application = (MagicianApplication) RuntimeEnvironment.getApplication();
    public final MagicianActivity activity = Robolectric.buildActivity(MagicianActivity.class).setup().get();
    public final ReactApplicationContext context = new ReactApplicationContext(application);
    public final NativeWrapperModuleSpec module;
    /** Every line reported so far: "resolve …", "reject …", "event …" and what the phone shows. */
    public final List<String> lines = new ArrayList<>();
    private final Consumer<String> out;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private Dialog reportedPopup;
    private boolean finishedReported;

    public JsHost(Consumer<String> out) throws Exception {
        this.out = out;
        context.onHostResume(activity);
        Method getPackages = ReactNativeHost.class.getDeclaredMethod("getPackages");
        getPackages.setAccessible(true);
        NativeWrapperModuleSpec found = null;
        for (Object pkg : (List<?>) getPackages.invoke(application.getReactNativeHost())) {
            Object candidate = ((BaseReactPackage) pkg).getModule(NativeWrapperModuleSpec.NAME, context);
            if (candidate != null) found = (NativeWrapperModuleSpec) candidate;
        }
        module = found;
        module.setEventEmitterCallback(args -> {
            Map<?, ?> body = (Map<?, ?>) args[1];
            report("event " + args[0] + " " + body.get("name") + " " + body.get("body"));
        });
        settle();
    }

    private synchronized void report(String line) {
        lines.add(line);
        out.accept(line);
    }

    /**
     * Handles one input line: "method [json args]", "attach" / "detach" for the user's hand, or
     * "later" / "update" for a tap on the popup's button; then reports what the phone shows.
     */
    public void handle(String line) throws Exception {
        line = line.trim();
        if (line.isEmpty()) return;
        if (line.equals("attach") || line.equals("detach")) {
            plug(line.equals("attach"));
        } else if (line.equals("later") || line.equals("update")) {
            Dialog popup = ShadowDialog.getLatestDialog();
            if (popup == null || !popup.isShowing()) {
                report("error no popup");
                return;
            }
            popup.findViewById(line.equals("later") ? R.id.splash_popup_later : R.id.splash_popup_update).performClick();
            settle();
        } else {
            int space = line.indexOf(' ');
            String name = space < 0 ? line : line.substring(0, space);
            call(name, new JSONArray(space < 0 ? "[]" : line.substring(space + 1)));
        }
        // Robolectric keeps one queue of started activities, whichever context started them.
        for (Intent started; (started = shadowOf(application).getNextStartedActivity()) != null; ) {
            report("activity " + describe(started));
        }
        Dialog popup = ShadowDialog.getLatestDialog();
        if (popup != null && popup.isShowing() && popup != reportedPopup) {
            reportedPopup = popup;
            report("popup " + texts(popup.getWindow().getDecorView()));
        }
        if (activity.isFinishing() && !finishedReported) {
            finishedReported = true;
            report("finished");
        }
    }

    /** An activity intent as "action data", or with its component or package when it carries no data. */
    public static String describe(Intent intent) {
        return intent.getAction() + " " + (intent.getData() != null ? intent.getData()
                : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getPackage());
    }

    /** The texts of the visible TextViews under view, in layout order, joined by " | ". */
    public static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        List<String> texts = new ArrayList<>();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String text = texts(((ViewGroup) view).getChildAt(i));
            if (!text.isEmpty()) texts.add(text);
        }
        return String.join(" | ", texts);
    }

    /** Calls the @ReactMethod name with args, a trailing Promise supplied here, then waits for it all to settle. */
    public void call(String name, JSONArray args) throws Exception {
        Method method = null;
        for (Method m : NativeWrapperModuleSpec.class.getMethods()) {
            if (m.getName().equals(name)) method = m;
        }
        if (method == null) throw new IllegalArgumentException("no method " + name);
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = types[i] == Promise.class ? promise(name) : convert(types[i], args.opt(i));
        }
        method.invoke(module, values);
        settle();
    }

    private static Object convert(Class<?> type, Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (type == double.class) return ((Number) value).doubleValue();
        if (type == int.class) return ((Number) value).intValue();
        if (type == boolean.class) return value;
        if (type == ReadableArray.class) return array((JSONArray) value);
        return value.toString();
    }

    private static WritableNativeArray array(JSONArray json) {
        WritableNativeArray array = new WritableNativeArray();
        for (int i = 0; i < json.length(); i++) {
            Object value = json.opt(i);
            if (value instanceof JSONArray) value = array((JSONArray) value);
            else if (value instanceof Number) value = ((Number) value).doubleValue();
            else if (value == JSONObject.NULL) value = null;
            array.add(value);
        }
        return array;
    }

    private Promise promise(String name) {
        return new Promise() {
            public void resolve(Object value) { report("resolve " + name + " " + value); }
            public void reject(String message) { report("reject " + name + " " + message); }
            public void reject(String code, String message) { report("reject " + name + " " + code + " " + message); }
            public void reject(String code, Throwable error) { report("reject " + name + " " + code + " " + error); }
        };
    }

    /** Unplugs or plugs the stand-in drive, with the broadcast Android sends. */
    public void plug(boolean attach) throws InterruptedException {
        plugDrive(attach);
        settle();
    }

    /** Unplugs or plugs the stand-in drive and sends the broadcast Android sends, without waiting. */
    public static void plugDrive(boolean attach) {
        UsbManager usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager.class);
        if (attach) StandInDrive.get().attach();
        for (UsbDevice device : new ArrayList<>(usb.getDeviceList().values())) {
            if (!attach) StandInDrive.get().detach();
            Intent intent = new Intent(attach ? UsbManager.ACTION_USB_DEVICE_ATTACHED : UsbManager.ACTION_USB_DEVICE_DETACHED);
            intent.putExtra(UsbManager.EXTRA_DEVICE, device);
            RuntimeEnvironment.getApplication().sendBroadcast(intent);
        }
    }

    public void settle() throws InterruptedException {
        settle(services, lines::size);
    }

    /**
     * Runs the main looper and the services the app starts or stops until the background work
     * (task threads) has ended and nothing new has happened for a while; news counts what the
     * caller reports.
     */
    public static void settle(Map<Class<?>, ServiceController<? extends Service>> services, IntSupplier news)
            throws InterruptedException {
        int quiet = 0;
        for (int round = 0; round < 6000 && quiet < 5; round++) {
            int before = news.getAsInt();
            boolean busy = runServices(services) | busyThreads();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            quiet = busy || news.getAsInt() != before ? 0 : quiet + 1;
            Thread.sleep(10);
        }
    }

    private static boolean runServices(Map<Class<?>, ServiceController<? extends Service>> services) {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            any = true;
            try {
                Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> service = services.get(type);
                if (service == null) services.put(type, service = Robolectric.buildService(type, intent).create());
                service.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            any = true;
            for (Class<?> type : new ArrayList<>(services.keySet())) {
                if (type.getName().equals(intent.getComponent().getClassName())) services.remove(type).destroy();
            }
        }
        for (Class<?> type : new ArrayList<>(services.keySet())) {
            if (shadowOf(services.get(type).get()).isStoppedBySelf()) services.remove(type).destroy();
        }
        return any;
    }

    private static boolean busyThreads() {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            Thread.State state = thread.getState();
            if ((name.startsWith("pool-") || name.startsWith("Thread-")) && state != Thread.State.WAITING
                    && state != Thread.State.TERMINATED && state != Thread.State.NEW) {
                return true;
            }
        }
        return false;
    }

    /** The phone's shared storage and the drive's USB volume as Start describes them, afresh; ANDROID_ID, StatFs. */
    public static void phoneStorage() throws Exception {
        Path start = Paths.get("/tmp/start");
        if (Files.exists(start)) Files.walk(start).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        File phone = new File("/tmp/start/emulated"), usb = new File("/tmp/start/1234-ABCD");
        for (String name : new String[]{"DCIM/Camera/a.jpg", "DCIM/Camera/b.jpg", "Documents/notes.txt"}) {
            File file = new File(phone, name);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("file " + name).getBytes());
        }
        usb.mkdirs();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e0c3d2b4f6e7a");
        ShadowEnvironment.setExternalStorageDirectory(phone.toPath());
        ShadowEnvironment.addExternalDir(phone.getPath());
        ShadowStatFs.registerStats(phone, (int) (phone.getTotalSpace() >> 12), (int) (phone.getFreeSpace() >> 12),
                (int) (phone.getUsableSpace() >> 12));
        ShadowStorageManager volumes = shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class));
        volumes.addStorageVolume(new StorageVolumeBuilder("emulated;0", phone, "Internal shared storage", UserHandle.of(0),
                Environment.MEDIA_MOUNTED).setIsPrimary(true).setIsEmulated(true).build());
        volumes.addStorageVolume(new StorageVolumeBuilder("public:8,1", usb, "USB Storage", UserHandle.of(0),
                Environment.MEDIA_MOUNTED).setIsRemovable(true).setFsUuid(usb.getName()).build());
    }
}
