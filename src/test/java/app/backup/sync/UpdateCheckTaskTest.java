package app.backup.sync;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import app.device.DeviceInfo;
import app.device.util.CommonUtils;
import app.listener.TaskCallback;
import java.lang.reflect.Proxy;
import java.util.Map;
import mode.PssdMode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTaskTest {
    private final DeviceInfo drive = (DeviceInfo) Proxy.newProxyInstance(DeviceInfo.class.getClassLoader(),
            new Class<?>[]{DeviceInfo.class}, (proxy, method, args) -> Map.of("getModelName", "Acme PSSD",
                    "getFirmwareVersion", "STND0101", "getSerialNumber", "SI1", "getRb", 0, "getPssdMode", PssdMode.LOCK,
                    "getBbVersionString", "20240501010800", "getSareaVersion", 2L).get(method.getName()));

    private JSONArray check(StandInServer server) throws Exception {
        String[] reply = new String[1];
        UpdateCheckTask task = new UpdateCheckTask(server.url(), RuntimeEnvironment.getApplication());
        task.setRequestJson(CommonUtils.buildDiskReportJson(drive, "1.0.1").toString());
        task.setListener(new TaskCallback() {
            public void onTaskDone(String result) { reply[0] = result; }
            public void onError(String error) { reply[0] = error; }
        });
        task.execute();
        for (int i = 0; i < 500 && reply[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        JSONObject ssd = new JSONObject(reply[0]).getJSONArray("SSDLIST").getJSONObject(0);
        assertEquals(1, ssd.getInt("GENUINE"));
        return ssd.getJSONArray("SSDFUNCLIST");
    }

    @Test
    public void theServerListsANewerDriveFirmwareAndNotAnEqualOne() throws Exception {
        StandInServer server = StandInServer.start();
        try {
            JSONArray functions = check(server);
            assertEquals(1, functions.length());
            assertEquals("STND0102", functions.getJSONObject(0).getString("VER"));
            server.catalogue.getJSONObject("MODELS").getJSONObject("Acme PSSD").put("FWUP", "STND0101");
            assertEquals(0, check(server).length());
        } finally {
            server.stop();
        }
    }
}
