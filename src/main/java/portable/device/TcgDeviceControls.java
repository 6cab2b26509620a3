/*
 * Drives a storage device's security, fingerprint and firmware functions through a BaseProtocol
 * transport. The constructor probes the drive with a TcgDevice and requires it to be started,
 * synced and to report a ComID. It then swaps in a ProbedOpalDevice built from the probed state,
 * and the Opal calls afterwards go through that session object. The password, unlock, registration
 * and data-store methods share one pattern: startSession, startTransaction, a run of set calls,
 * then endTransaction with commit or rollback. Fingerprint commands send a small payload with a
 * five-byte header straight through the transport, and firmware download and commit first fill
 * 64-byte NVMe command blocks via dispatchNvmeCommand.
 */
package portable.device;

import app.receiver.ProbedOpalDevice;
import app.receiver.TcgDevice;
import drive.AtaCommand;
import drive.FingerprintCommand;
import drive.OpalStatusCode;
import drive.OpalToken;
import drive.OpalUid;
import logging.Logger;
import mode.PssdMode;
import fingerprint.FpException;
import fingerprint.FpResponse;
import controls.DeviceControls;
import security.BsaVersion;
import security.DeviceDescriptor;
import registry.DeviceModelRegistry;
import security.ReturnCode;
import crypto.CryptoProvider;
import nvme.DiskSignature;
import protocol.CommandResult;
import nvme.NvmeAdminOpcode;
import nvme.NvmeCommand;
import nvme.NvmeCommandDwords;
import nvme.NvmeDataChunk;
import command.AbstractCommandSet;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * DeviceControls over a BaseProtocol transport: Opal session work goes through session,
 * fingerprint and firmware commands straight through transport.
 */
class TcgDeviceControls extends AbstractCommandSet implements DeviceControls {
    /**
     * Carries every raw exchange: fingerprint commands, NVMe firmware blocks, bridge config, SMART
     * reads and the stack reset. Both session objects are also built on it.
     */
    private final BaseProtocol transport;
    /**
     * Assigned twice in the constructor, each time with new, so after a successful construction it
     * holds the ProbedOpalDevice and is not null.
     */
    private TcgDevice session;
    /**
     * Last fingerprint status that getStatus reported. It starts at FP_RESP_G_NONE and is compared
     * against each new read so that repeats are not reported.
     */
    private FpResponse lastStatus;
    /**
     * Becomes true after the first successful resetStack in ensureSession and is never cleared, so
     * at most one reset succeeds over the object's life.
     */
    private boolean stackResetDone;

    /**
     * Any FpException from the probe, including the ones thrown below for a failed start, sync or
     * ComID check, is printed and replaced by a fresh FpException. Callers therefore learn only
     * that the device could not be opened.
     */
    public TcgDeviceControls(BaseProtocol protocol) {
        this.lastStatus = FpResponse.FP_RESP_G_NONE;
        this.stackResetDone = false;
        this.transport = protocol;
        try {
            this.session = new TcgDevice(this.transport);
            this.session.start();
            // Both started and synced must hold before the ComID is even tested.
            if (!this.session.isStarted() || !this.session.isSynced()) {
                throw new FpException();
            }
            if (!this.session.hasComId()) {
                throw new FpException();
            }
            // The probing receiver's state is handed to the ProbedOpalDevice that serves all
            // later calls.
            this.session = new ProbedOpalDevice(this.transport, this.session.getState());
            // The second start() runs on the ProbedOpalDevice built from the first receiver's
            // state.
            this.session.start();
        } catch (FpException e) {
            e.printStackTrace();
            throw new FpException();
        }
    }

    /**
     * Fills the 64-byte command block of an NVMe firmware command in place. Commit and download
     * opcodes go to their prepare methods, and any other opcode gives ERROR. Callers send the
     * buffer only after SUCCESS.
     */
    private CommandResult dispatchNvmeCommand(final NvmeCommand nvmeCommand) {
        final CommandResult success = CommandResult.SUCCESS;
        switch (nvmeCommand.opcode) {
            case eNVMeAdminOP_10h_FW_COMMIT: {
                if (this.prepareFwCommit(nvmeCommand)) {
                    return success;
                }
                break;
            }
            case eNVMeAdminOP_11h_FW_DOWNLOAD: {
                if (this.prepareFwDownload(nvmeCommand)) {
                    return success;
                }
                break;
            }
            default: {
                return CommandResult.ERROR;
            }
        }
        // Reached only when a prepare method rejected the command (wrong length, null buffer or,
        // for download, zero size).
        return CommandResult.ERROR;
    }

    /**
     * Sends the commit or rollback token, then ends the session with endSession. Paths that fail at
     * startTransaction call endSession directly, since no transaction is open yet.
     */
    private void endTransaction(final OpalToken opalToken) {
        this.session.endTransaction(opalToken);
        this.session.endSession();
    }

    /**
     * prepareFwCommit writes through the wrapped buffer into this same array. The array handed to
     * sendNvmeCommand therefore already holds the encoded dwords.
     */
    private boolean commitFirmwareImage() {
        final NvmeCommand nvmeCommand = new NvmeCommand();
        final byte[] array = new byte[64];
        nvmeCommand.opcode = NvmeAdminOpcode.eNVMeAdminOP_10h_FW_COMMIT;
        nvmeCommand.buffer = ByteBuffer.wrap(array);
        nvmeCommand.length = 64;
        if (this.dispatchNvmeCommand(nvmeCommand) == CommandResult.SUCCESS) {
            return this.transport.sendNvmeCommand(array, nvmeCommand.opcode);
        }
        Logger.getInstance().info("TCGDeviceControls", "NVMe Command failure");
        return false;
    }

    // Polls the fingerprint status up to 300 times, 100 ms apart.
    private boolean pollStatusReady() {
        int n = 0;
        while (true) {
            final ByteBuffer allocate = ByteBuffer.allocate(4);
            final byte[] array = new byte[5];
            array[0] = 2;
            array[1] = -16;
            array[4] = (byte) AtaCommand.IF_RECV.getValue();
            // Each try reads the four-byte status with the same header that getStatus uses. A
            // transport failure ends polling at once with false.
            if (CommandResult.SUCCESS != this.transport.executeCommand(allocate, array, FingerprintCommand.FP_CMD_CHECK_STATUS.getValue())) {
                return false;
            }
            final int n2 = allocate.get(0);
            // Cancelled counts as ready just like Success, so callers of this method cannot tell
            // the two apart.
            if (n2 == FpResponse.FP_RESP_G_Cancelled.getValue() || n2 == FpResponse.FP_RESP_G_Success.getValue()) {
                return true;
            }
            // The count is checked before sleeping, so the 300th failing read returns without a
            // final wait. That makes 299 sleeps of 100 ms, about 30 seconds in all.
            if (++n >= 300) {
                return false;
            }
            try {
                // An interrupt is printed and polling goes on with the next read.
                Thread.sleep(100L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes the commit command into the first 64 bytes of nvmeCommand.buffer. Each dword is
     * byte-swapped before the big-endian IntBuffer stores it, so it lands little-endian in the
     * buffer. Example: an opcode value of 0x10 swaps to 0x10000000, which the IntBuffer writes as
     * bytes 10 00 00 00.
     */
    private boolean prepareFwCommit(final NvmeCommand nvmeCommand) {
        if (nvmeCommand.length != 64 || nvmeCommand.buffer == null) {
            return false;
        }
        final NvmeCommandDwords nvmeCommandDwords = new NvmeCommandDwords();
        nvmeCommandDwords.dwords[0] = swapBytes(NvmeAdminOpcode.eNVMeAdminOP_10h_FW_COMMIT.value);
        final int[] dwords = nvmeCommandDwords.dwords;
        final int n = 10;
        // The OR is applied before the swap, so bit 3 is set in host order and then converted
        // along with the rest of the dword.
        dwords[n] |= 0x8;
        nvmeCommandDwords.dwords[n] = swapBytes(nvmeCommandDwords.dwords[n]);
        final ByteBuffer allocate = ByteBuffer.allocate(64);
        allocate.asIntBuffer().put(nvmeCommandDwords.dwords);
        // The length check above guarantees 64 here, matching the 64-byte staging buffer that the
        // copy reads from.
        System.arraycopy(allocate.array(), 0, nvmeCommand.buffer.array(), 0, nvmeCommand.length);
        return true;
    }

    // Reverses the byte order of a 32-bit value.
    private static int swapBytes(final int n) {
        // Example: 0x11223344 becomes 0x44332211. Each mask isolates one byte, and each shift
        // moves it to the mirrored position.
        return ((n & 0xFF) << 24 | (n & 0xFF00) << 8 | (n & 0xFF0000) >> 8) | (n & 0xFF000000) >> 24;
    }

    /**
     * Sends a 512-byte IF_SEND block and reads a 512-byte reply through IF_RECV with the same
     * header bytes, passing the ComID as the executeCommand parameter both times. It returns true
     * only when reply byte 7 is 2 and the little-endian int at offset 12 is 0.
     */
    private boolean resetStack() {
        final ByteBuffer allocate = ByteBuffer.allocate(512);
        allocate.order(ByteOrder.LITTLE_ENDIAN);
        final int blockSize = this.session.getComId();
        // The ComID is stored high byte first at offsets 0 and 1, whatever the buffer's order,
        // because single bytes are put one at a time. Example: a ComID of 0x07FE gives 07 FE.
        allocate.put((byte) ((blockSize & 0xFF00) >> 8));
        allocate.put((byte) (blockSize & 0xFF));
        // Offsets 2 to 6 stay zero and byte 7 gets 2. The reply check at the end looks for 2 at
        // that same offset.
        allocate.position(7);
        allocate.put((byte) 2);
        final byte[] array = new byte[5];
        array[0] = 2;
        array[1] = 2;
        array[4] = (byte) AtaCommand.IF_SEND.getValue();
        if (CommandResult.SUCCESS != this.transport.executeCommand(allocate, array, blockSize)) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to reset the stack");
            return false;
        }
        // clear() resets position and limit without zeroing data, so the request buffer is reused
        // for the reply.
        allocate.clear();
        array[0] = 2;
        array[1] = 2;
        array[4] = (byte) AtaCommand.IF_RECV.getValue();
        allocate.order(ByteOrder.LITTLE_ENDIAN);
        if (CommandResult.SUCCESS != this.transport.executeCommand(allocate, array, blockSize)) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to reset the stack");
            return false;
        }
        allocate.position(7);
        // getInt(12) is absolute and uses the little-endian order set above, so bytes 12 to 15
        // must all be zero.
        return allocate.get() == 2 && allocate.getInt(12) == 0;
    }

    /**
     * Builds a download command for one chunk. Dword 10 holds the chunk size in 4-byte units minus
     * one, and dword 11 holds the offset in 4-byte units, each swapped like the commit command.
     * Example: a 65536-byte chunk at offset 131072 gives 16383 (0x3FFF) and 32768 (0x8000). A zero
     * size is rejected because 0 / 4 - 1 would be -1.
     */
    private boolean prepareFwDownload(final NvmeCommand nvmeCommand) {
        if (nvmeCommand.length != 64 || nvmeCommand.size == 0 || nvmeCommand.buffer == null) {
            return false;
        }
        final NvmeCommandDwords nvmeCommandDwords = new NvmeCommandDwords();
        nvmeCommandDwords.dwords[0] = swapBytes(NvmeAdminOpcode.eNVMeAdminOP_11h_FW_DOWNLOAD.value);
        nvmeCommandDwords.dwords[10] = swapBytes(nvmeCommand.size / 4 - 1);
        nvmeCommandDwords.dwords[11] = swapBytes(nvmeCommand.offset / 4);
        final ByteBuffer allocate = ByteBuffer.allocate(64);
        allocate.asIntBuffer().put(nvmeCommandDwords.dwords);
        System.arraycopy(allocate.array(), 0, nvmeCommand.buffer.array(), 0, nvmeCommand.length);
        return true;
    }

    @Override
    public boolean getMasterUserInfo(final ByteBuffer byteBuffer) {
        if (this.session == null || byteBuffer == null) {
            Logger.getInstance().error("TCGDeviceControls", "TCG device is null");
            return false;
        }
        if (this.session.readDataStore(byteBuffer, 0, 144) != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDeviceControls", "getDeviceMasterUserInfo operation failed");
            return false;
        }
        return true;
    }

    /**
     * Writes the mode's value as one byte through the byte overload of setDataStore with 2 and 1.
     * It opens no session, and every caller in this class runs it inside an already open
     * transaction, rolling back when it fails.
     */
    public boolean setPssdMode(final PssdMode pssdMode) {
        if (this.session == null) {
            Logger.getInstance().error("TCGDeviceControls", "TCG Device is null");
            return false;
        }
        if (this.session.setDataStore((byte) pssdMode.getValue(), 2, 1) != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDeviceControls", "Set pssd mode command failed");
            return false;
        }
        return true;
    }

    @Override
    public boolean readDeviceInfo(final ByteBuffer byteBuffer) {
        // initialize() must succeed before the state is copied. The copy goes into byteBuffer's
        // backing array, so a direct buffer would throw UnsupportedOperationException, and the
        // buffer's position is not moved.
        if (!this.session.initialize()) {
            return false;
        }
        this.session.getState().copyTo(byteBuffer.array());
        return true;
    }

    @Override
    public boolean closeSession() {
        if (this.session == null) {
            Logger.getInstance().error("TCGDeviceControls", "TCG device is null");
            return false;
        }
        if (OpalStatusCode.SUCCESS != this.session.endSession()) {
            Logger.getInstance().error("TCGDeviceControls", "TCG session unable to close");
            return false;
        }
        return true;
    }

    /**
     * An empty label is replaced by getMsidPin() before the session opens; a null argument fails at
     * once.
     */
    @Override
    public boolean setDataStoreTable(final String s, String label) {
        if (this.session == null || s == null || label == null) {
            Logger.getInstance().error("TCGDeviceControls", "TCG device is null");
            return false;
        }
        if (label.equals("")) {
            label = this.session.getMsidPin();
        }
        final OpalStatusCode success = OpalStatusCode.SUCCESS;
        // The session authenticates as Admin1 on the locking SP with the label. If the start
        // fails, there is nothing to end.
        if (success != this.session.startSession(OpalUid.OPAL_LOCKINGSP_UID, OpalUid.OPAL_ADMIN1_UID, label)) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to create session");
            return false;
        }
        if (success != this.session.startTransaction()) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to create transaction");
            this.session.endSession();
            return false;
        }
        final OpalToken tcg_END_TRANSACTION_COMMIT = OpalToken.TCG_END_TRANSACTION_COMMIT;
        // The string goes to the same 16 and 128 range that registerUser writes and readDataStore
        // reads back.
        if (success != this.session.setDataStore(s, 16, 128)) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to set DataStoreTable");
            this.endTransaction(OpalToken.TCG_END_TRANSACTION_ROLLBACK);
            return false;
        }
        this.endTransaction(tcg_END_TRANSACTION_COMMIT);
        return true;
    }

    /**
     * One transaction, opened with the label from getMsidPin(): set the Admin1 password, the two
     * flag calls, MBR enable, MBR done and the PSSD mode. A failure after startTransaction rolls back every
     * step before it.
     */
    @Override
    public boolean setMasterUserPassword(final String s) {
        Logger.getInstance().info("TCGDeviceControls", "setMasterUserPassword called");

        if (this.session == null || s == null) {
            return false;
        }
        // Only logged: an already enabled MBR does not stop the sequence.
        if (this.session.isMbrEnabled()) {
            Logger.getInstance().error("TCGDeviceControls", "Security is enabled already");
        }
        // The session is opened with the MSID value from getMsidPin(), not with any password the
        // caller gives.
        final String label = this.session.getMsidPin();
        if (label == null) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to get Default Password");
            return false;
        }
        final OpalStatusCode success = OpalStatusCode.SUCCESS;
        if (success != this.session.startSession(OpalUid.OPAL_LOCKINGSP_UID, OpalUid.OPAL_ADMIN1_UID, label)) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to start session");
            return false;
        }
        // These progress messages are logged at error level.
        Logger.getInstance().error("TCGDeviceControls", "Started session");
        if (success != this.session.startTransaction()) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to start transaction");
            this.session.endSession();
            return false;
        }
        Logger.getInstance().error("TCGDeviceControls", "Started transaction");
        final OpalToken tcg_END_TRANSACTION_COMMIT = OpalToken.TCG_END_TRANSACTION_COMMIT;
        // The Admin1 pin becomes s first. The later steps still run on the session opened with the
        // old label, inside the same transaction.
        if (success != this.session.setPin(s, "Admin1")) {
            Logger.getInstance().error("TCGDeviceControls", "SetPassword failed");
            this.endTransaction(OpalToken.TCG_END_TRANSACTION_ROLLBACK);
            return false;
        }
        // deletePassword makes the same setLocked(false, false) call but passes false, false to
        // setLockingEnabled.
        if (success != this.session.setLockingEnabled(true, true)) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to change Lock status");
            this.endTransaction(OpalToken.TCG_END_TRANSACTION_ROLLBACK);
            return false;
        }
        if (success != this.session.setLocked(false, false)) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to change Lock enable status");
            this.endTransaction(OpalToken.TCG_END_TRANSACTION_ROLLBACK);
            return false;
        }
        if (success != this.session.setMbrEnable(OpalToken.OPAL_TRUE)) {
            Logger.getInstance().error("TCGDeviceControls", "SetMBREnable failed");
            this.endTransaction(OpalToken.TCG_END_TRANSACTION_ROLLBACK);
            return false;
        }
        Logger.getInstance().error("TCGDeviceControls", "MBR Enable");
        if (success != this.session.setMbrDone(OpalToken.OPAL_TRUE)) {
            Logger.getInstance().error("TCGDeviceControls", "SetMBRDone failed");
            this.endTransaction(OpalToken.TCG_END_TRANSACTION_ROLLBACK);
            return false;
        }
        Logger.getInstance().error("TCGDeviceControls", "MBR Done");
        // setPssdMode writes inside the open transaction, so its write is committed or rolled back
        // together with the steps above.
        if (!this.setPssdMode(PssdMode.UNLOCK_WITH_ENABLED_PWD)) {
            Logger.getInstance().error("TCGDeviceControls", "SetPSSDMode failed");
            this.endTransaction(OpalToken.TCG_END_TRANSACTION_ROLLBACK);
            return false;
        }
        Logger.getInstance().error("TCGDeviceControls", "All done");
        this.endTransaction(tcg_END_TRANSACTION_COMMIT);
        return true;
    }

    /**
     * Runs only when isMbrEnabled() is true and isMbrDone() is false, the exact state
     * deletePassword refuses. The password s opens the session itself.
     */
    @Override
    public boolean unlockDevice(final String s) {
        if (this.session == null || s == null) {
            return false;
        }
        if (!this.session.isMbrEnabled() || this.session.isMbrDone()) {
            Logger.getInstance().error("TCGDeviceControls", "Lock state is invalid");
            return false;
        }
        final OpalStatusCode success = OpalStatusCode.SUCCESS;
        if (success != this.session.startSession(OpalUid.OPAL_LOCKINGSP_UID, OpalUid.OPAL_ADMIN1_UID, s)) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to start session");
            return false;
        }
        if (success != this.session.startTransaction()) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to start transaction");
            this.session.endSession();
            return false;
        }
        final OpalToken tcg_END_TRANSACTION_COMMIT = OpalToken.TCG_END_TRANSACTION_COMMIT;
        // Here the MBR done flag is set before the lock values, the reverse of the order
        // setMasterUserPassword uses for these two calls.
        if (success != this.session.setMbrDone(OpalToken.OPAL_TRUE)) {
            Logger.getInstance().error("TCGDeviceControls", "Command Failed");
            this.endTransaction(OpalToken.TCG_END_TRANSACTION_ROLLBACK);
            return false;
        }
        if (success != this.session.setLocked(false, false)) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to change lock status");
            this.endTransaction(OpalToken.TCG_END_TRANSACTION_ROLLBACK);
            return false;
        }
        // No message is logged on this path; setPssdMode logs its own failure.
        if (!this.setPssdMode(PssdMode.UNLOCK_WITH_ENABLED_PWD)) {
            this.endTransaction(OpalToken.TCG_END_TRANSACTION_ROLLBACK);
            return false;
        }
        this.endTransaction(tcg_END_TRANSACTION_COMMIT);
        return true;
    }

    @Override
    public boolean writeFirmwareImage(final String s, final byte[] array) {
        // The image goes out in 64 KiB chunks and a last chunk holding what is left: a 200000-byte
        // image gives 3 whole chunks and one of 3392 bytes. The count comes from the image itself,
        // since the file s also holds the package's header; an empty image goes straight to the
        // commit.
        final int n = (array.length + 65535) / 65536;
        // One chunk object is reused for every iteration, and its data and index are replaced
        // before each writeBlock.
        final NvmeDataChunk nvmeDataChunk = new NvmeDataChunk();
        for (int i = 0; i < n; ++i) {
            // For the last chunk, array.length - i * 65536 is the remainder. For every earlier
            // chunk it is at least 65536, so min keeps those chunks full.
            final byte[] array2 = new byte[Math.min(65536, array.length - i * 65536)];
            System.arraycopy(array, i * 65536, array2, 0, array2.length);
            nvmeDataChunk.data = ByteBuffer.wrap(array2);
            nvmeDataChunk.index = i;
            final NvmeCommand nvmeCommand = new NvmeCommand();
            final byte[] array3 = new byte[64];
            nvmeCommand.opcode = NvmeAdminOpcode.eNVMeAdminOP_11h_FW_DOWNLOAD;
            nvmeCommand.buffer = ByteBuffer.wrap(array3);
            nvmeCommand.length = 64;
            nvmeCommand.size = array2.length;
            // This is the chunk's byte offset in the image, which prepareFwDownload divides by 4.
            nvmeCommand.offset = nvmeDataChunk.index * 65536;
            if (this.dispatchNvmeCommand(nvmeCommand) != CommandResult.SUCCESS) {
                Logger.getInstance().info("TCGDeviceControls", "NVMe Command failure");
                return false;
            }
            // writeBlock receives both the data and the 64-byte command block that
            // dispatchNvmeCommand filled. Any failure returns before the commit, with the earlier
            // chunks already sent.
            if (!this.transport.writeBlock(nvmeDataChunk, nvmeCommand.buffer)) {
                Logger.getInstance().info("TCGDeviceControls", "Command failure");
                return false;
            }
        }
        // The commit runs only after every chunk was written.
        return this.commitFirmwareImage();
    }

    @Override
    public boolean setFingerprintName(final int i, final String s) {
        if (this.session == null) {
            Logger.getInstance().error("TCGDeviceControls", "TCG device is null");
            return false;
        }
        if (OpalStatusCode.SUCCESS != this.session.setCommonName(i, s)) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to set fingerprint name " + s + " at " + i);
            return false;
        }
        return true;
    }

    @Override
    public boolean registerUser(final String s) {
        if (this.session == null || s == null) {
            Logger.getInstance().error("TCGDeviceControls", "TCG device is null");
            return false;
        }
        final String label = this.session.getMsidPin();
        if (label == null) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to get default password");
            return false;
        }
        final OpalStatusCode success = OpalStatusCode.SUCCESS;
        if (success != this.session.startSession(OpalUid.OPAL_LOCKINGSP_UID, OpalUid.OPAL_ADMIN1_UID, label)) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to create session");
            return false;
        }
        if (success != this.session.startTransaction()) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to create transaction");
            this.session.endSession();
            return false;
        }
        final OpalToken tcg_END_TRANSACTION_COMMIT = OpalToken.TCG_END_TRANSACTION_COMMIT;
        if (success != this.session.setDataStore(s, 16, 128)) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to set DataStoreTable");
            this.endTransaction(OpalToken.TCG_END_TRANSACTION_ROLLBACK);
            return false;
        }
        if (!this.setPssdMode(PssdMode.UNLOCK_WITH_DISABLED_PWD)) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to set PSSD Mode");
            this.endTransaction(OpalToken.TCG_END_TRANSACTION_ROLLBACK);
            return false;
        }
        this.endTransaction(tcg_END_TRANSACTION_COMMIT);
        return true;
    }

    @Override
    public boolean writeShadowArea(final String s) {
        final File file = new File(s);
        if (!file.exists()) {
            Logger.getInstance().error("TCGDeviceControls", "SArea image doesn't exist");
            return false;
        }
        // The image is a whole number of MiB followed by an 8-byte header and a trailer.
        final long n = file.length() % 1048576L;
        // n2 is the body length that both beginShadowArea and verifyShadowArea receive.
        final long n2 = file.length() - n;
        final byte[] array = new byte[8];
        try (RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r")) {
            // A remainder under 8 bytes makes this size negative, for example -8 for an image of
            // exactly 2 MiB: the NegativeArraySizeException is caught below and the write fails.
            final byte[] array2 = new byte[(int) (n - 8L)];
            // file.length() - n equals n2, the first byte after the body, where the header starts.
            randomAccessFile.seek(file.length() - n);
            randomAccessFile.read(array, 0, 8);
            // With a remainder of exactly 8 there is no trailer, and array2 stays empty.
            if (n - 8L > 0L) {
                randomAccessFile.read(array2, 0, array2.length);
            }
            // Rewinds so the block loop reads the body from its first byte.
            randomAccessFile.seek(0L);
            if (OpalStatusCode.SUCCESS == this.session.beginShadowArea(n2)) {
                Logger.getInstance().info("TCGDeviceControls", "Shadow area begin success");
                // Because n2 is a whole number of MiB, it divides evenly into 32 KiB blocks. A
                // file under 1 MiB gives n2 = 0, and no block is written before endShadowArea.
                for (int i = 0; i < n2; i += 32768) {
                    final byte[] array3 = new byte[32768];
                    randomAccessFile.read(array3, 0, array3.length);
                    if (i == 0) {
                        // Stamp a disk signature into bytes 440..443 of the first block.
                        final int signature = new DiskSignature().generate();
                        final ByteBuffer allocate = ByteBuffer.allocate(4);
                        // ByteBuffer writes big-endian by default, so a signature of 0x12345678
                        // lands as 12 34 56 78 in bytes 440 to 443.
                        allocate.putInt(signature);
                        array3[440] = allocate.array()[0];
                        array3[441] = allocate.array()[1];
                        array3[442] = allocate.array()[2];
                        array3[443] = allocate.array()[3];
                    }
                    // Each block is addressed by its byte offset in the body: 0, 32768, 65536 and
                    // so on.
                    if (OpalStatusCode.SUCCESS == this.session.writeShadowAreaBlock(i, array3)) {
                        Logger.getInstance().info("TCGDeviceControls", "Shadow area write success");
                    } else {
                        Logger.getInstance().error("TCGDeviceControls", "Failed to write SArea image");
                        return false;
                    }
                }
                final OpalStatusCode success = OpalStatusCode.SUCCESS;
                if (success != this.session.endShadowArea()) {
                    Logger.getInstance().error("TCGDeviceControls", "Failed to end SArea flashing");
                    return false;
                }
                Logger.getInstance().info("TCGDeviceControls", "Shadow area end success");
                if (success != this.session.verifyShadowArea(n2)) {
                    Logger.getInstance().error("TCGDeviceControls", "Failed to verify SArea image");
                    return false;
                }
                Logger.getInstance().info("TCGDeviceControls", "Shadow area verify success");
                // The header and trailer read earlier are passed only at this last step.
                if (success != this.session.finishShadowArea(array, array2)) {
                    Logger.getInstance().error("TCGDeviceControls", "Failed to finish the updating image");
                    return false;
                }
                Logger.getInstance().info("TCGDeviceControls", "Shadow area finish success");
                return true;
            } else {
                Logger.getInstance().error("TCGDeviceControls", "Failed to begin SArea write");
            }
        } catch (Exception ex) {
            // File errors and the negative trailer size both end up here. Each is logged with its
            // message, and the method returns false.
            Logger.getInstance().error("TCGDeviceControls", ex.getMessage());
        }
        return false;
    }

    @Override
    public boolean getUserNames(final String[] array) {
        if (this.session == null) {
            Logger.getInstance().error("TCGDeviceControls", "TCG device is null");
            return false;
        }
        if (OpalStatusCode.SUCCESS != this.session.startSession(OpalUid.OPAL_LOCKINGSP_UID, OpalUid.OPAL_UID_HEXFF, null)) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to start session");
            return false;
        }
        for (int i = 0; i < 4; ++i) {
            // Each slot is reset to "" first, so a disabled slot, or one whose read fails, is left
            // empty.
            array[i] = "";
            final byte[] array2 = new byte[1];
            final OpalStatusCode success = OpalStatusCode.SUCCESS;
            if (success != this.session.getUserEnabled(array2, i)) {
                Logger.getInstance().error("TCGDeviceControls", "Failed to get used enabled for user " + i);
                this.session.endSession();
                return false;
            }
            String commonName = this.session.getCommonName(i);
            if (array2[0] != 0) {
                if (commonName == null) {
                    Logger.getInstance().error("TCGDeviceControls", "Failed to get user common name for user " + i);
                    this.session.endSession();
                    return false;
                }
                if (commonName.equals("")) {
                    // Example: an enabled slot 2 with an empty name is named Fingerprint 3. That
                    // name is returned even when saving it fails.
                    commonName = "Fingerprint " + (i + 1);
                    if (success != this.session.setCommonName(i, commonName)) {
                        Logger.getInstance().error("TCGDeviceControls", "Failed to set user common name for user " + i);
                    }
                }
                array[i] = commonName;
            } else if (commonName != null && commonName.length() != 0 && success != this.session.setCommonName(i, "")) {
                Logger.getInstance().error("TCGDeviceControls", "Failed to set user common name for user " + i);
            }
        }
        this.session.endSession();
        return true;
    }

    /**
     * s opens the session; the Admin1 password is then set back to the value from getMsidPin(), in
     * the same transaction as the lock and PSSD changes. The label is fetched before the session
     * opens, so a null label changes nothing. Any exception is printed and reported as false.
     */
    @Override
    public boolean deletePassword(final String s) {
        try {
            if (this.session == null || s == null) {
                Logger.getInstance().error("TCGDeviceControls", "cannot delete password failed");
                return false;
            }
            if (this.session.isMbrEnabled() && !this.session.isMbrDone()) {
                Logger.getInstance().error("TCGDeviceControls", "Device is locked");
                return false;
            }
            final String label = this.session.getMsidPin();
            if (label == null) {
                Logger.getInstance().error("TCGDeviceControls", "Failed to get default password");
                return false;
            }
            final OpalStatusCode success = OpalStatusCode.SUCCESS;
            if (success != this.session.startSession(OpalUid.OPAL_LOCKINGSP_UID, OpalUid.OPAL_ADMIN1_UID, s)) {
                Logger.getInstance().error("TCGDeviceControls", "Failed to start session");
                return false;
            }
            if (success != this.session.startTransaction()) {
                Logger.getInstance().error("TCGDeviceControls", "Failed to start transaction");
                this.session.endSession();
                return false;
            }
            final OpalToken tcg_END_TRANSACTION_COMMIT = OpalToken.TCG_END_TRANSACTION_COMMIT;
            // The steps undo setMasterUserPassword: MBR enable off, lock values, locking disabled,
            // the Admin1 pin back to the label, and PSSD mode back to UNLOCK_WITH_DISABLED_PWD.
            if (success != this.session.setMbrEnable(OpalToken.OPAL_FALSE)) {
                Logger.getInstance().error("TCGDeviceControls", "Command Failed");
                this.endTransaction(OpalToken.TCG_END_TRANSACTION_ROLLBACK);
                return false;
            }
            if (success != this.session.setLocked(false, false)) {
                Logger.getInstance().error("TCGDeviceControls", "Failed to change Lock Status");
                this.endTransaction(OpalToken.TCG_END_TRANSACTION_ROLLBACK);
                return false;
            }
            if (success != this.session.setLockingEnabled(false, false)) {
                Logger.getInstance().error("TCGDeviceControls", "Failed to change LockEnabledStatus");
                this.endTransaction(OpalToken.TCG_END_TRANSACTION_ROLLBACK);
                return false;
            }
            // The pin is set to the same label that setMasterUserPassword and registerUser open
            // their sessions with.
            if (success != this.session.setPin(label, "Admin1")) {
                Logger.getInstance().error("TCGDeviceControls", "Failed to set password");
                this.endTransaction(OpalToken.TCG_END_TRANSACTION_ROLLBACK);
                return false;
            }
            if (!this.setPssdMode(PssdMode.UNLOCK_WITH_DISABLED_PWD)) {
                this.endTransaction(OpalToken.TCG_END_TRANSACTION_ROLLBACK);
                return false;
            }
            this.endTransaction(tcg_END_TRANSACTION_COMMIT);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean ensureSession() {
        if (OpalStatusCode.SUCCESS != this.session.startSession(OpalUid.OPAL_LOCKINGSP_UID, OpalUid.OPAL_UID_HEXFF, null)) {
            if (!this.stackResetDone && this.resetStack()) {
                this.stackResetDone = true;
                return this.ensureSession();
            }
            Logger.getInstance().error("TCGDeviceControls", "Failed to start session");
            return false;
        }
        return true;
    }

    @Override
    public boolean writeConfigAndFirmware(final String s, final byte[] array, final boolean b) {
        final ByteBuffer allocate = ByteBuffer.allocate(128);
        if (!this.transport.readBridgeConfig(allocate)) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to read config file");
            return false;
        }
        if (!this.transport.writeBridgeConfig(allocate)) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to write config file");
            return false;
        }
        if (!this.transport.writeBridgeFirmware(array, b)) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to write bridge firmware");
            return false;
        }
        return true;
    }

    @Override
    public int getBridgeVersion() {
        return this.transport.getHealthValue();
    }

    /**
     * Returns true whatever endSession reports.
     */
    @Override
    public boolean releaseSession() {
        this.session.endSession();
        return true;
    }

    @Override
    public boolean startEnroll(final int value) {
        final ByteBuffer allocate = ByteBuffer.allocate(4);
        final byte[] array = new byte[5];
        array[0] = 2;
        array[1] = -16;
        array[4] = (byte) AtaCommand.IF_SEND.getValue();
        allocate.order(ByteOrder.LITTLE_ENDIAN);
        allocate.putInt(value);
        return CommandResult.SUCCESS == this.transport.executeCommand(allocate, array, FingerprintCommand.FP_CMD_START_ENROLL.getValue());
    }

    @Override
    public boolean startSession() {
        if (this.session == null) {
            Logger.getInstance().error("TCGDeviceControls", "TCG device is null");
            return false;
        }
        if (OpalStatusCode.SUCCESS != this.session.startSession(OpalUid.OPAL_LOCKINGSP_UID, OpalUid.OPAL_UID_HEXFF, null)) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to start session");
            return false;
        }
        return true;
    }

    @Override
    public boolean supportsFeature(final int n) {
        return false;
    }

    @Override
    public boolean cancelOperation() {
        final byte[] array = new byte[512];
        final ByteBuffer allocate = ByteBuffer.allocate(512);
        final byte[] array2 = new byte[5];
        array2[0] = 2;
        array2[1] = -16;
        array2[4] = (byte) AtaCommand.IF_SEND.getValue();
        allocate.put(array);
        return CommandResult.SUCCESS == this.transport.executeCommand(allocate, array2, FingerprintCommand.FP_CMD_CANCEL.getValue()) && this.pollStatusReady();
    }

    @Override
    public boolean readSmart(final ByteBuffer byteBuffer, final boolean thresholds) {
        return this.transport.readSmartLog(byteBuffer);
    }

    @Override
    public boolean validatePassword(final String s) {
        if (this.session == null || s == null) {
            return false;
        }
        if (this.session.startSession(OpalUid.OPAL_LOCKINGSP_UID, OpalUid.OPAL_ADMIN1_UID, s) != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDeviceControls", "validateDevicePassword operation failed");
            return false;
        }
        this.session.endSession();
        return true;
    }

    @Override
    public boolean deleteFingerprint(final int value) {
        final ByteBuffer allocate = ByteBuffer.allocate(4);
        final byte[] array = new byte[5];
        array[0] = 2;
        array[1] = -16;
        array[4] = (byte) AtaCommand.IF_SEND.getValue();
        allocate.order(ByteOrder.LITTLE_ENDIAN);
        allocate.putInt(value);
        return CommandResult.SUCCESS == this.transport.executeCommand(allocate, array, FingerprintCommand.FP_CMD_DELETE.getValue()) && this.pollStatusReady();
    }

    @Override
    public FpResponse getStatus() {
        final FpResponse fp_RESP_E_Redundant = FpResponse.FP_RESP_E_Redundant;
        final ByteBuffer allocate = ByteBuffer.allocate(4);
        final byte[] array = new byte[5];
        array[0] = 2;
        array[1] = -16;
        array[4] = (byte) AtaCommand.IF_RECV.getValue();
        if (CommandResult.SUCCESS != this.transport.executeCommand(allocate, array, FingerprintCommand.FP_CMD_CHECK_STATUS.getValue())) {
            return FpResponse.FP_RESP_G_NONE;
        }
        final FpResponse fromCode = fp_RESP_E_Redundant.fromCode(allocate.get(0));
        // Only report a status when it changed since the last poll.
        if (this.lastStatus != fromCode) {
            Logger.getInstance().info("TCGDeviceControls", "Status Code: " + fromCode.getValue());
            // Example: reads of Success, Success, Cancelled return Success, FP_RESP_G_NONE,
            // Cancelled.
            return this.lastStatus = fromCode;
        }
        return FpResponse.FP_RESP_G_NONE;
    }

    @Override
    public boolean changePassword(final String s, final String s2) {
        if (this.session == null || s == null || s2 == null) {
            Logger.getInstance().error("TCGDeviceControls", "change pwd failed");
            return false;
        }
        final OpalStatusCode success = OpalStatusCode.SUCCESS;
        if (success != this.session.startSession(OpalUid.OPAL_LOCKINGSP_UID, OpalUid.OPAL_ADMIN1_UID, s)) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to start session");
            return false;
        }
        if (success != this.session.startTransaction()) {
            Logger.getInstance().error("TCGDeviceControls", "Failed to start transaction");
            this.session.endSession();
            return false;
        }
        final OpalToken tcg_END_TRANSACTION_COMMIT = OpalToken.TCG_END_TRANSACTION_COMMIT;
        if (success != this.session.setPin(s2, "Admin1")) {
            Logger.getInstance().error("TCGDeviceControls", "Change Password failed");
            this.endTransaction(OpalToken.TCG_END_TRANSACTION_ROLLBACK);
            return false;
        }
        this.endTransaction(tcg_END_TRANSACTION_COMMIT);
        return true;
    }

    @Override
    public boolean updateFirmware(final String s, final String s2) {
        final byte[] array = new byte[512];
        final byte[] array2 = new byte[512];
        BsaVersion bsaVersion = BsaVersion.BSA01;
        DeviceDescriptor deviceDescriptor = (DeviceDescriptor) DeviceModelRegistry.getDevices().get(s);
        if (s.equals("Samsung Portable SSD T9") && !s2.equals("32")) {
            deviceDescriptor = DeviceDescriptor.PICCOLO_T9;
            bsaVersion = BsaVersion.BSA02;
        }
        if (CryptoProvider.getInstance().getSession().prepare(deviceDescriptor, bsaVersion) != ReturnCode.RETURN_SUCCESS) {
            return false;
        }
        if (CryptoProvider.getInstance().getSession().read(array, bsaVersion) != ReturnCode.RETURN_SUCCESS) {
            return false;
        }
        // The copy keeps the block from the crypto session intact for verify, while only the sent
        // copy gets the BSA02 bytes.
        System.arraycopy(array, 0, array2, 0, 512);
        final BsaVersion bsa02 = BsaVersion.BSA02;
        if (bsaVersion == bsa02) {
            array2[2] = 1;
            array2[3] = 1;
        }
        final ByteBuffer wrap = ByteBuffer.wrap(array2);
        final byte[] array3 = new byte[5];
        array3[0] = 3;
        array3[1] = -2;
        array3[4] = (byte) AtaCommand.IF_SEND.getValue();
        wrap.order(ByteOrder.LITTLE_ENDIAN);
        // Both transfers use the same header bytes, apart from the direction byte at index 4, and
        // the same parameter 3.
        if (CommandResult.SUCCESS != this.transport.executeCommand(wrap, array3, 3)) {
            return false;
        }
        final ByteBuffer allocate = ByteBuffer.allocate(512);
        array3[0] = 3;
        array3[1] = -2;
        array3[4] = (byte) AtaCommand.IF_RECV.getValue();
        allocate.order(ByteOrder.LITTLE_ENDIAN);
        if (CommandResult.SUCCESS != this.transport.executeCommand(allocate, array3, 3)) {
            return false;
        }
        return (bsaVersion == bsa02) ? (CryptoProvider.getInstance().getSession().verify(array, allocate.array()) == ReturnCode.RETURN_SUCCESS) : (CryptoProvider.getInstance().getSession().check(allocate.array(), ReturnCode.RETURN_FAIL) == ReturnCode.RETURN_SUCCESS);
    }

    @Override
    public boolean readDataStore(final ByteBuffer byteBuffer) {
        if (this.session == null || byteBuffer == null) {
            Logger.getInstance().error("TCGDeviceControls", "TCG device is null");
            return false;
        }
        if (OpalStatusCode.SUCCESS != this.session.readDataStore(byteBuffer, 16, 128)) {
            Logger.getInstance().error("TCGDeviceControls", "Command Failed");
            return false;
        }
        return true;
    }
}
