package app.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fingerprint.FpResponse;
import mode.PssdMode;
import standin.drive.StandInDrive;

/** Each device job from AuthManager to the stand-in drive and back. */
@RunWith(RobolectricTestRunner.class)
public class AuthManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final AuthManager auth = AuthManager.getInstance();

    /** What the app does when a drive arrives: find it, open it, read it. */
    private void connect() {
        auth.disconnect(false);
        auth.initDevice(RuntimeEnvironment.getApplication());
        assertTrue(auth.isDevicePresent());
        assertTrue(auth.hasUsbPermission());
        assertTrue(auth.acquireOwnership());
        assertTrue(auth.refreshDeviceInfo());
    }

    private void powerCycle(StandInDrive drive) {
        auth.disconnect(false);
        drive.detach();
        drive.attach();
        connect();
    }

    @Test
    public void findsAndReadsTheDrive() {
        StandInDrive.install();
        connect();
        assertEquals("Acme PSSD", auth.getDeviceInfo().getModelName());
        assertEquals("SI0000000000001", auth.getDeviceInfo().getSerialNumber());
        assertEquals("STND0101", auth.getDeviceInfo().getFirmwareVersion());
        assertEquals(PssdMode.FACTORY_RESET, auth.getCurrentMode());
        assertTrue(auth.isNvme());
    }

    @Test
    public void setPasswordLocksAtPowerOnAndUnlocksWithItOnly() {
        StandInDrive drive = StandInDrive.install();
        connect();
        assertTrue(auth.setNewPassword("secret"));
        powerCycle(drive);
        assertEquals(PssdMode.LOCK, auth.getCurrentMode());
        assertFalse(auth.unlockWithPassword("wrong"));
        assertTrue(drive.locked());
        assertTrue(auth.unlockWithPassword("secret"));
        assertFalse(drive.locked());
        assertTrue(auth.refreshDeviceInfo());
        assertEquals(PssdMode.UNLOCK_WITH_ENABLED_PWD, auth.getCurrentMode());
    }

    @Test
    public void changesThePassword() {
        StandInDrive.install();
        connect();
        assertTrue(auth.setNewPassword("old"));
        assertTrue(auth.changePassword("old", "new"));
        assertTrue(auth.verifyPassword("new"));
        assertFalse(auth.verifyPassword("old"));
    }

    @Test
    public void disablesThePassword() {
        StandInDrive drive = StandInDrive.install();
        connect();
        assertTrue(auth.setNewPassword("secret"));
        assertTrue(auth.disableSecurity("secret"));
        assertFalse(drive.lockEnabled());
        powerCycle(drive);
        assertEquals(PssdMode.UNLOCK_WITH_DISABLED_PWD, auth.getCurrentMode());
    }

    @Test
    public void registersAndRenamesTheUser() {
        StandInDrive.install();
        connect();
        assertTrue(auth.setUserName("Alice"));
        assertTrue(auth.refreshDeviceInfo());
        assertEquals("Alice", auth.getMasterUserName());
        assertEquals(PssdMode.UNLOCK_WITH_DISABLED_PWD, auth.getCurrentMode());
        assertTrue(auth.renameDevice(auth.getDeviceInfo().getSerialNumber(), "Bob"));
        assertTrue(auth.refreshDeviceInfo());
        assertEquals("Bob", auth.getMasterUserName());
    }

    @Test
    public void enrolsRenamesAndDeletesAFingerprint() {
        StandInDrive drive = StandInDrive.install(true);
        connect();
        assertTrue(auth.isFpSupported());
        assertTrue(auth.startEnrollment(1));
        assertEquals(FpResponse.FP_RESP_E_Partial, auth.getEnrollState());
        assertEquals(FpResponse.FP_RESP_E_Good, auth.getEnrollState());
        assertEquals(FpResponse.FP_RESP_E_Complete, auth.getEnrollState());
        assertTrue(auth.startFingerprintSession());
        assertTrue(auth.renameFingerprint(1, "Thumb"));
        assertTrue(auth.endFingerprintSession());
        assertTrue(auth.refreshFpInfo());
        assertEquals("Thumb", auth.getFpName(1));
        assertEquals(1, auth.getFpCount());
        assertTrue(auth.deleteFingerprint(1));
        assertFalse(drive.fingerprintEnrolled(1));
        assertTrue(auth.refreshFpInfo());
        assertEquals(0, auth.getFpCount());
    }

    @Test
    public void readsSmart() {
        StandInDrive drive = StandInDrive.install();
        connect();
        powerCycle(drive);
        ByteBuffer log = ByteBuffer.allocate(512);
        assertTrue(auth.readSmartData(log));
        log.order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2, log.getLong(112));               // power cycles
    }

    @Test
    public void writesTheDriveFirmware() throws Exception {
        StandInDrive drive = StandInDrive.install();
        connect();
        byte[] image = new byte[2 * 65536];
        new Random(7).nextBytes(image);
        File file = folder.newFile("fw.bin");
        Files.write(file.toPath(), image);
        assertTrue(auth.updateFirmware(file.getPath(), image));
        powerCycle(drive);
        assertArrayEquals(image, drive.firmwareImage());
    }
}
