/*
 * Tests the update jobs against StandInServer and StandInDrive. Each test starts the server and
 * stores its URL under "UpdateServerUrl" before the host is created; the After method stops the
 * server. Tests edit server.catalogue between calls to change what is offered, and server.transit
 * to alter downloaded bytes. firmwareUpdate returns the first entry flagged isFirmwareUpdate, or
 * null if there is none.
 */
package com.braleno;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import app.manager.AuthManager;
import app.storage.PreferenceStore;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import standin.drive.StandInDrive;
import standin.js.JsHost;
import standin.server.StandInServer;

/** The update jobs from the module to the update-server stand-in and the stand-in drive. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private StandInServer server;
    private StandInDrive drive;
    private JsHost host;

    @Before
    public void start() throws Exception {
        AuthManager.getInstance().disconnect(false);
        server = StandInServer.start();
        // Stored before the host and module exist.
        PreferenceStore.setPreference(RuntimeEnvironment.getApplication(), "UpdateServerUrl", server.url());
        drive = StandInDrive.install();
        host = new JsHost(line -> { });
        host.call("registerUsbReceiver", new JSONArray());
    }

    @After
    public void stop() {
        server.stop();
    }

    /** Calls method and returns what its Promise resolved with. */
    private String call(String method, Object... args) throws Exception {
        host.lines.clear();
        host.call(method, new JSONArray(args));
        for (String line : host.lines) {
            if (line.startsWith("resolve " + method + " ")) return line.substring(("resolve " + method + " ").length());
        }
        throw new AssertionError(method + " did not resolve: " + host.lines);
    }

    private JSONObject firmwareUpdate() throws Exception {
        // Scans the Updates array from checkUpdates for the firmware entry.
        JSONArray updates = new JSONObject(call("checkUpdates")).getJSONArray("Updates");
        for (int i = 0; i < updates.length(); i++) {
            if (updates.getJSONObject(i).getBoolean("isFirmwareUpdate")) return updates.getJSONObject(i);
        }
        return null;
    }

    @Test
    public void updateChecksListTheDrivesNewerFirmwareOnly() throws Exception {
        // checkUpdates may be the app's first call to the drive layer
        assertEquals("STND0102_0108_00000002", firmwareUpdate().getString("newVersion"));
        assertTrue(dashboardWithUpdateCheck().getBoolean("IS_FW_UPDATE_AVAILABLE"));
        // With both flags true the dashboard also reports the update.
        assertTrue(new JSONObject(call("checkUpdateAndGetPSSDInfo", true, true)).getBoolean("IS_FW_UPDATE_AVAILABLE"));
        JSONObject model = server.catalogue.getJSONObject("MODELS").getJSONObject("Acme PSSD");
        // The catalogue's firmware for this model now matches the drive's STND0101, so no firmware
        // update is offered.
        model.put("FWUP", "STND0101").put("BB", "20240501010700").put("SAREA", "00000001");
        assertEquals(null, firmwareUpdate());
        assertFalse(dashboardWithUpdateCheck().getBoolean("IS_FW_UPDATE_AVAILABLE"));
    }

    /** The dashboard with its update check (UpdateChecker) on. */
    private JSONObject dashboardWithUpdateCheck() throws Exception {
        return new JSONObject(call("checkUpdateAndGetPSSDInfo", true, false));
    }

    @Test
    public void softwareCheckOffersOnlyANewerInstallerAndLaterEndsIt() throws Exception {
        // The same version as the app: no COMMON entries and no dialog.
        server.catalogue.put("INSTALLER", "1.0.0");        // the app's own version
        JSONObject reply = new JSONObject(call("checkForSoftwareUpdates", false));
        assertEquals(0, reply.getJSONArray("COMMON").length());
        assertEquals(null, ShadowDialog.getLatestDialog());

        server.catalogue.put("INSTALLER", "1.0.1");
        // Called without the helper because the Promise settles only after the popup's button is
        // pressed.
        host.call("checkForSoftwareUpdates", new JSONArray().put(false));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertNotNull(popup);
        popup.findViewById(R.id.splash_popup_later).performClick();
        host.settle();
        // Pressing Later resolves the pending call with LATER_OPTION.
        assertTrue(host.lines.toString(), host.lines.contains("resolve checkForSoftwareUpdates LATER_OPTION"));
    }

    @Test
    public void anOlderInstallerIsNoUpdateWhenTheAppsVersionHasATwoDigitPart() throws Exception {
        // Compared part by part as numbers, 10 beats 9, so 1.9.0 is older than 1.10.0; as text,
        // "1.9.0" would sort higher.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo("com.braleno")
                .versionName = "1.10.0";
        server.catalogue.put("INSTALLER", "1.9.0");
        host.call("checkForSoftwareUpdates", new JSONArray().put(false));
        assertEquals(null, ShadowDialog.getLatestDialog());
        JSONArray updates = new JSONObject(call("checkUpdates")).getJSONArray("Updates");
        assertEquals(updates.toString(), 1, updates.length());          // the firmware only
    }

    @Test
    public void updateFirmwareWritesTheNewImagesAndReportsProgress() throws Exception {
        firmwareUpdate();
        // The update resolves with ERROR FULL and emits progress events along the way.
        assertEquals("{\"ERROR\":\"FULL\"}", call("updateFirmware"));
        assertTrue(host.lines.stream().anyMatch(l -> l.startsWith("event onCallbackInvoked FirmwareUpdateProgress")));
        // The drive is replugged before its stored image is compared with
        // StandInServer.image("STND0102", 2 * 65536 + 4096), that is 135,168 bytes.
        host.plug(false);
        host.plug(true);
        assertArrayEquals(StandInServer.image("STND0102", 2 * 65536 + 4096), drive.firmwareImage());
        // checkDevice comes first, as in the module's usual order, and then the dashboard shows
        // the new SAREA version.
        call("checkDevice");
        assertEquals("00000002", new JSONObject(call("checkUpdateAndGetPSSDInfo", false, false)).getString("SAREA_VERSION"));
    }

    @Test
    public void aPackageWhoseHashDoesNotMatchFailsTheUpdate() throws Exception {
        firmwareUpdate();
        // Flips the lowest bit of the last byte of a copy of what is sent, so the package no
        // longer matches its hash and the update resolves FAILED.
        server.transit = bytes -> {
            bytes = bytes.clone();
            bytes[bytes.length - 1] ^= 1;
            return bytes;
        };
        assertEquals("{\"ERROR\":\"FAILED\"}", call("updateFirmware"));
    }
}
