/*
 * Drives AndroidWrapperModule through JsHost, where each Promise resolution, rejection and event
 * becomes a text line in host.lines. result clears the lines, makes the call and returns the text
 * after the first "resolve <method> " prefix. Setup runs in order: AuthManager's shared instance
 * is disconnected, StandInDrive is installed, a host is created and the USB receiver is
 * registered. connect reads the dashboard the way the JS side does, and powerCycle replugs first.
 * As asserted here, ERROR 1 means accepted and 2 means refused, while fingerprint calls report a
 * boolean.
 */
package com.braleno;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbManager;
import app.manager.AuthManager;
import mode.PssdMode;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.drive.StandInDrive;
import standin.js.JsHost;

/** Each device job from the module, as the JS side calls it, to the stand-in drive and back. */
@RunWith(RobolectricTestRunner.class)
public class AndroidWrapperModuleTest {
    private StandInDrive drive;
    private JsHost host;

    @Before
    public void attachDrive() throws Exception {
        // AuthManager is a singleton, so disconnecting stops a connection from an earlier test
        // carrying over.
        AuthManager.getInstance().disconnect(false);
        drive = StandInDrive.install();
        // The line callback does nothing; the tests read host.lines instead.
        host = new JsHost(line -> { });
        // Registering the receiver lets the later plug events reach the module.
        host.call("registerUsbReceiver", new JSONArray());
    }

    /** Calls method and returns what its Promise resolved with. */
    private String result(String method, Object... args) throws Exception {
        // Clearing first means only this call's lines are searched; a call that rejects or never
        // settles ends in an AssertionError listing them.
        host.lines.clear();
        host.call(method, new JSONArray(args));
        for (String line : host.lines) {
            if (line.startsWith("resolve " + method + " ")) {
                return line.substring(("resolve " + method + " ").length());
            }
        }
        throw new AssertionError(method + " did not resolve: " + host.lines);
    }

    private JSONObject call(String method, Object... args) throws Exception {
        return new JSONObject(result(method, args));
    }

    /** What the JS side does first: find the drive, then open it and read its dashboard. */
    private JSONObject connect() throws Exception {
        // checkDevice resolves with the bare text "true", not JSON.
        assertEquals("true", result("checkDevice"));
        return call("checkUpdateAndGetPSSDInfo", false, false);
    }

    /**
     * Unplugging and replugging resets the drive's unlocked state, so connect afterwards sees the
     * mode the drive starts in.
     */
    private JSONObject powerCycle() throws Exception {
        host.plug(false);
        host.plug(true);
        return connect();
    }

    @Test
    public void dashboardReadsTheDrive() throws Exception {
        JSONObject info = connect();
        assertEquals("Acme PSSD", info.getString("MODEL_NAME"));
        assertEquals("SI0000000000001", info.getString("SERIAL_NUMBER"));
        assertEquals("STND0101", info.getString("FIRMWARE"));
        // PSSD_MODE 1 is the factory-reset state with no password yet.
        assertEquals(1, info.getInt("PSSD_MODE"));              // factory reset: no password yet
        assertEquals(0, info.getInt("HEALTH_STATUS"));
        assertFalse(info.getBoolean("IS_SAMSUNG_GENUINE"));     // the stand-in holds no maker's key
    }

    @Test
    public void attachingTheDriveTellsTheHost() throws Exception {
        // Unplugging first makes the next plug a fresh arrival, and clearing in between means only
        // that plug's event can match.
        host.plug(false);
        host.lines.clear();
        host.plug(true);
        assertTrue(host.lines.toString(), host.lines.stream().anyMatch(l -> l.startsWith("event onCallbackInvoked DeviceArrived")));
    }

    @Test
    public void checkDeviceAndTheDashboardFollowThePlug() throws Exception {
        // The dashboard counts the drive even before any checkDevice; after unplugging, both
        // checkDevice and DEVICE_COUNT report none.
        assertEquals(1, call("checkUpdateAndGetPSSDInfo", false, false).getInt("DEVICE_COUNT"));
        assertEquals("true", result("checkDevice"));          // after another call read the drive
        host.plug(false);
        assertEquals("false", result("checkDevice"));
        assertEquals(0, call("checkUpdateAndGetPSSDInfo", false, true).getInt("DEVICE_COUNT"));
    }

    @Test
    public void grantedUsbPermissionKeepsTheDriveOpen() throws Exception {
        connect();
        ((AndroidWrapperModule) host.module).mUsbHostPermissionIntent.send(host.application, 0,
                new Intent().putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));     // as UsbManager answers
        host.settle();
        assertTrue(AuthManager.getInstance().isInterfaceOpen());
    }

    @Test
    public void registersWithAPasswordThatUnlocksTheDriveAfterPowerOnAndAWrongOneIsRefused() throws Exception {
        connect();
        // Registering with a password enables locking. After a power cycle the drive is in LOCK
        // mode; a wrong unlock leaves it locked and the right one opens it.
        assertEquals(1, call("initScreen_securityEnabledWithPassword", "secret1", "Alice").getInt("ERROR"));
        assertEquals(1, call("validatePassword", "secret1").getInt("ERROR"));
        assertEquals(2, call("validatePassword", "wrong").getInt("ERROR"));
        assertEquals(PssdMode.LOCK.getValue(), powerCycle().getInt("PSSD_MODE"));
        assertEquals(2, call("unlockPssd", "wrong").getInt("ERROR"));
        assertTrue(drive.locked());
        assertEquals(1, call("unlockPssd", "secret1").getInt("ERROR"));
        assertFalse(drive.locked());
    }

    @Test
    public void addsAndChangesThePassword() throws Exception {
        connect();
        // Registers without security, so a password is added separately before it can be changed.
        assertEquals(1, call("initScreen_disableSecurity", "Alice").getInt("ERROR"));
        assertEquals(1, call("addPassword", "old").getInt("ERROR"));
        assertEquals(2, call("changePassword", "wrong", "new").getInt("ERROR"));
        assertEquals(1, call("changePassword", "old", "new").getInt("ERROR"));
        assertEquals(1, call("validatePassword", "new").getInt("ERROR"));
        assertEquals(2, call("validatePassword", "old").getInt("ERROR"));
    }

    @Test
    public void disablesThePassword() throws Exception {
        connect();
        call("initScreen_securityEnabledWithPassword", "secret1", "Alice");
        // After disabling, the drive comes back from a power cycle as UNLOCK_WITH_DISABLED_PWD.
        assertEquals(1, call("disablePassword", "secret1").getInt("ERROR"));
        assertFalse(drive.lockEnabled());
        assertEquals(PssdMode.UNLOCK_WITH_DISABLED_PWD.getValue(), powerCycle().getInt("PSSD_MODE"));
    }

    @Test
    public void registersThenRenamesTheUser() throws Exception {
        connect();
        assertEquals(1, call("initScreen_disableSecurity", "Alice").getInt("ERROR"));
        // connect is called again so the dashboard is read after the rename.
        assertEquals("Alice", connect().getString("MASTER_USER_NAME"));
        assertEquals(1, call("renameDevice", "Bob", "SI0000000000001").getInt("ERROR"));
        assertEquals("Bob", connect().getString("MASTER_USER_NAME"));
    }

    @Test
    public void enrolsRenamesAndRemovesAFingerprint() throws Exception {
        drive = StandInDrive.install(true);
        connect();
        // startEnroll reports success as ERROR false, while renameFP and removeFP report it as
        // ERROR true.
        assertFalse(call("startEnroll", 1).getBoolean("ERROR"));
        int state;
        // Polls the enroll state until it reads COMPLETED.
        do {
            state = call("getEnrollState").getInt("FP_STATE");
        } while (state != model.FpState.COMPLETED.getValue() && host.lines.size() < 10);
        assertTrue(drive.fingerprintEnrolled(1));
        assertTrue(call("renameFP", 1, "Thumb").getBoolean("ERROR"));
        // FP_NAMES is indexed by slot, so slot 1's name is at index 1.
        assertEquals("Thumb", connect().getJSONArray("FP_NAMES").getString(1));
        assertTrue(call("removeFP", 1).getBoolean("ERROR"));
        assertFalse(drive.fingerprintEnrolled(1));
    }

    @Test
    public void smartReportsTheDrivesLog() throws Exception {
        connect();
        powerCycle();
        // Row 10 of the SMART list holds the name in column 1 and the value in column 2; connect
        // plus one power cycle gives 2 power cycles.
        JSONArray values = call("smart").getJSONObject("SMARTINFO").getJSONArray("SMART_VALUE_LIST");
        assertEquals("Power Cycles", values.getJSONArray(10).getString(1));
        assertEquals("2", values.getJSONArray(10).getString(2));   // the power cycle above counts
    }
}
