// The start: runs the app under Robolectric with the stand-in drive attached and the update-server
// stand-in on 127.0.0.1, and plays the JS side from standard input through JsHost, one call a line
// ("addPassword [\"secret1\"]", "attach", "detach", "later", "update"); it prints each settlement and
// event, and what the phone shows. The phone's shared storage is /tmp/start/emulated (a 19-character
// path, as /storage/emulated/0) with a few files,
// and the drive's file system is mounted as removable USB storage at /tmp/start/1234-ABCD; both start
// afresh. -Dfingerprint=true (mvn -Dfingerprint=true ...) presents the drive model with a fingerprint sensor.
package standin.js;

import app.storage.PreferenceStore;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
            JsHost.phoneStorage();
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
    }
}
