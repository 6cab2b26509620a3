// The start: runs the app under Robolectric with the stand-in drive attached and the update-server
// stand-in on 127.0.0.1, and plays the JS side from standard input through JsHost, one call a line
// ("addPassword [\"secret1\"]", "attach", "detach"); it prints each settlement and event. The phone's
// shared storage is /tmp/start/emulated (a 19-character path, as /storage/emulated/0) with a few files,
// and the drive's file system is mounted as removable USB storage at /tmp/start/1234-ABCD; both start
// afresh. -Dfingerprint=true (mvn -Dfingerprint=true ...) presents the drive model with a fingerprint sensor.
package standin.js;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.provider.Settings;
import app.storage.PreferenceStore;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;
import standin.drive.StandInDrive;
import standin.server.StandInServer;

public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Session.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            StandInServer server = StandInServer.start();
            PreferenceStore.setPreference(RuntimeEnvironment.getApplication(), "UpdateServerUrl", server.url());
            storage();
            StandInDrive.install(Boolean.getBoolean("fingerprint"));
            JsHost host = new JsHost(System.out::println);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                try {
                    host.handle(line);
                } catch (Exception e) {
                    System.out.println("error " + (e.getCause() != null ? e.getCause() : e));
                }
            }
            server.stop();
        }

        private static void storage() throws Exception {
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
}
