/*
 * Carries out password, user-name and data-store operations by filling 512-byte payloads with
 * fields at fixed offsets, passing them to BaseProtocol.executeCommand and turning the
 * CommandResult into a boolean. When protocol.usesHashedAuth() is true, passwords are not sent as
 * text. computeAuthHash first fetches a challenge with its own command and returns a two-round
 * digest, so each such operation issues two commands. Firmware goes out through writeBlock in 64
 * KiB chunks and SMART data through readSmartData. updateFirmware exchanges 512-byte blocks with
 * the CryptoProvider session.
 */
package portable.device;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import crypto.CryptoProvider;
import digest.DigestHelper;
import logging.Logger;
import fingerprint.FpResponse;
import controls.DeviceControls;
import security.BsaVersion;
import security.DeviceDescriptor;
import registry.DeviceModelRegistry;
import security.DeviceSession;
import security.ReturnCode;
import protocol.CommandResult;
import nvme.NvmeDataChunk;
import command.AbstractCommandSet;

class LegacyDeviceControls extends AbstractCommandSet implements DeviceControls {
    /**
     * Every device command goes through this object, and its usesHashedAuth() answer chooses
     * between the hashed and plain payload layouts.
     */
    protected BaseProtocol protocol;

    public LegacyDeviceControls(BaseProtocol baseProtocol) {
        this.protocol = baseProtocol;
    }

    //region Unimplemented
    @Override
    public boolean closeSession() {
        return false;
    }

    @Override
    public boolean getMasterUserInfo(ByteBuffer byteBuffer) {
        return false;
    }

    @Override
    public boolean setFingerprintName(int i10, String str) {
        return false;
    }

    @Override
    public boolean writeShadowArea(String str) {
        return false;
    }

    @Override
    public boolean getUserNames(String[] strArr) {
        return false;
    }

    @Override
    public boolean writeConfigAndFirmware(String str, byte[] bArr, boolean z10) {
        return false;
    }

    @Override
    public boolean supportsFeature(int i10) {
        return false;
    }

    @Override
    public boolean startSession() {
        return false;
    }

    @Override
    public boolean deleteFingerprint(int i10) {
        return false;
    }

    @Override
    public boolean cancelOperation() {
        return false;
    }

    @Override
    public boolean startEnroll(int i10) {
        return false;
    }

    @Override
    public FpResponse getStatus() {
        return FpResponse.FP_RESP_G_NONE;
    }
    //endregion

    @Override
    public boolean setDataStoreTable(String name, String password) {
        // Opcode 9 (hashed) or 4 (plain) goes at byte 0, the UTF-8 name from offset 16, and the
        // password field from offset 336. A plain password over 176 bytes runs past the buffer and
        // throws. An empty password leaves the field zero and, in hashed mode, skips the challenge
        // command.
        ByteBuffer payload = ByteBuffer.allocate(512);
        if (protocol.usesHashedAuth()) {
            payload.put(0, (byte) 9);
            payload.position(16);
            try {
                // A name longer than the 496 bytes after offset 16 makes put throw without writing
                // anything. The exception is only printed, so the command still goes out with an
                // empty name field. A name over 320 bytes reaches into the password field, which
                // is written afterwards.
                payload.put(name.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (password.length() > 0) {
                byte[] encrypted = computeAuthHash(password);
                if (encrypted == null) {
                    Logger.getInstance().error("LegacyDeviceControls", "Failed to get hash value");
                    return false;
                }
                System.arraycopy(encrypted, 0, payload.array(), 336, 32);
            }
        } else {
            payload.put(0, (byte) 4);
            payload.position(16);
            try {
                payload.put(name.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (password.length() > 0) {
                byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
                System.arraycopy(passwordBytes, 0, payload.array(), 336, passwordBytes.length);
            }
        }

        CommandResult result = protocol.executeCommand(payload, new byte[]{}, 0);

        if (result != CommandResult.SUCCESS) {
            Logger.getInstance().error("LegacyDeviceControls", "Failed to change the user name");
            return false;
        }

        return true;
    }

    @Override
    public boolean setMasterUserPassword(String password) {
        // Opcode 2 with the password at offset 272, with no hashed variant; a password over 240
        // bytes makes arraycopy throw.
        ByteBuffer payload = ByteBuffer.allocate(512);
        payload.put(0, (byte) 2);
        byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(passwordBytes, 0, payload.array(), 272, passwordBytes.length);

        CommandResult result = protocol.executeCommand(payload, new byte[]{}, 0);
        if (result != CommandResult.SUCCESS) {
            Logger.getInstance().error("LegacyDeviceControls", "Failed to set password");
            return false;
        }

        return true;
    }

    @Override
    public boolean unlockDevice(String password) {
        ByteBuffer payload = ByteBuffer.allocate(512);

        // Hashed mode puts 32 digest bytes at offset 32 and leaves byte 0 zero. Plain mode writes
        // the UTF-8 password from offset 0, and one over 512 bytes throws BufferOverflowException,
        // uncaught here.
        if (protocol.usesHashedAuth()) {
            byte[] encrypted = computeAuthHash(password);
            if (encrypted == null) {
                Logger.getInstance().error("LegacyDeviceControls", "Failed to get hash value");
                return false;
            }
            System.arraycopy(encrypted, 0, payload.array(), 32, 32);
        } else {
            payload.put(password.getBytes(StandardCharsets.UTF_8));
        }

        CommandResult result = protocol.executeCommand(payload, new byte[]{}, 0);
        return result == CommandResult.SUCCESS;
    }

    /**
     * Sends the image one chunk per writeBlock call and stops at the first failure. Example:
     * 150000 bytes gives (150000 + 65535) / 65536 = 3 chunks, the third carrying 150000 - 131072 =
     * 18928 image bytes. An empty image gives zero chunks and returns true without any call.
     */
    @Override
    public boolean writeFirmwareImage(String filePath, byte[] data) {
        int blockSize = 64 * 1024;  // 64K
        // counted from the image itself, as TcgDeviceControls does: the file also holds the package's header
        int blockCount = (data.length + blockSize - 1) / blockSize;
        // One chunk object and one header array serve every call, with only data and index
        // reassigned, so anything writeBlock keeps from an earlier call sees the later values.
        NvmeDataChunk nvmeDataChunk = new NvmeDataChunk();
        byte[] header = new byte[4];
        header[0] = 1;
        header[2] = 1;

        for (int i = 0; i < blockCount; i++) {
            byte[] payload = new byte[blockSize];
            // the last block, when partial, goes out padded with zeros
            System.arraycopy(data, i * blockSize, payload, 0, Math.min(blockSize, data.length - i * blockSize));

            nvmeDataChunk.data = ByteBuffer.wrap(payload);
            nvmeDataChunk.index = i;

            if (!protocol.writeBlock(nvmeDataChunk, ByteBuffer.wrap(header))) {
                Logger.getInstance().warn("LegacyDeviceControls", "Command failure");
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean registerUser(String name) {
        ByteBuffer payload = ByteBuffer.allocate(512);

        // The opcode goes in through a relative put, then position moves to 16 for the name. A
        // name that does not fit is handled by the same printed-only BufferOverflowException as in
        // setDataStoreTable.
        payload.put((byte) 1);
        payload.position(16);
        try {
            payload.put(name.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] noData = new byte[]{};

        CommandResult result = protocol.executeCommand(payload, noData, 0);

        if (result != CommandResult.SUCCESS) {
            Logger.getInstance().error("LegacyDeviceControls", "Failed to set user name");
            return false;
        }

        return true;
    }

    @Override
    public boolean deletePassword(String password) {
        // Hashed mode uses opcode 6 with 32 digest bytes at offset 16. Plain mode uses opcode 2,
        // the same byte setMasterUserPassword uses, with the password at 16 instead of 272; a
        // plain password over 496 bytes throws.
        ByteBuffer payload = ByteBuffer.allocate(512);

        if (protocol.usesHashedAuth()) {
            payload.put(0, (byte) 6);
            byte[] encrypted = computeAuthHash(password);
            if (encrypted == null) {
                Logger.getInstance().error("LegacyDeviceControls", "Failed to get hash value");
                return false;
            }
            System.arraycopy(encrypted, 0, payload.array(), 16, 32);
        } else {
            payload.put(0, (byte) 2);
            byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(passwordBytes, 0, payload.array(), 16, passwordBytes.length);
        }

        CommandResult result = protocol.executeCommand(payload, new byte[]{}, 0);
        if (result != CommandResult.SUCCESS) {
            Logger.getInstance().error("LegacyDeviceControls", "Failed to delete password");
            return false;
        }

        return true;
    }

    @Override
    public boolean ensureSession() {
        return true;
    }

    /**
     * Sends descriptor 1, 228, 0, 0 with a 512-byte buffer and reads bytes 8 to 11 as a big-endian
     * value through hex text. Example: 01 02 0A FF gives "01020aff", parsed as 16911103. Values
     * with the top bit set turn negative in the int cast, and FFFFFFFF gives -1, the same as the
     * failure return.
     */
    @Override
    public int getBridgeVersion() {
        ByteBuffer info = ByteBuffer.allocate(512);

        byte[] y10 = new byte[4];
        y10[0] = 1;
        y10[1] = (byte) 228;
        y10[2] = 0;

        CommandResult result = protocol.executeCommand(info, y10, 0);
        if (result != CommandResult.SUCCESS) {
            Logger.getInstance().error("LegacyDeviceControls", "Failed to get smart information");
            return -1;
        }
        StringBuilder stringBuilder = new StringBuilder();
        byte[] data = info.array();
        for (int i10 = 8; i10 < 12; i10++) {
            // The mask keeps only the low nibble: a signed byte 0xFF shifts to -1, and & 15 turns
            // that into 15.
            stringBuilder.append(Character.forDigit(data[i10] >> 4 & 15, 16));
            stringBuilder.append(Character.forDigit(15 & data[i10], 16));
        }

        return (int) Long.parseLong(stringBuilder.toString(), 16);
    }

    @Override
    public boolean releaseSession() {
        return true;
    }

    @Override
    public boolean readSmart(ByteBuffer byteBuffer, boolean thresholds) {
        byte[] y10 = new byte[4];
        y10[0] = 1;

        // Descriptor 1, 0, 0, 0 and a timeout of 0 go with the caller's buffer and the thresholds
        // flag.
        CommandResult result = protocol.readSmartData(byteBuffer, y10, 0, thresholds);
        if (result != CommandResult.SUCCESS) {
            Logger.getInstance().error("LegacyDeviceControls", "Failed to get smart information");
            return false;
        }

        return true;
    }

    @Override
    public boolean validatePassword(String password) {
        ByteBuffer payload = ByteBuffer.allocate(512);

        // Builds the same payload unlockDevice builds, and reports only the result, with no log on
        // failure.
        if (protocol.usesHashedAuth()) {
            byte[] encrypted = computeAuthHash(password);
            if (encrypted == null) {
                Logger.getInstance().error("LegacyDeviceControls", "Failed to get hash value");
                return false;
            }
            System.arraycopy(encrypted, 0, payload.array(), 32, 32);
        } else {
            payload.put(password.getBytes(StandardCharsets.UTF_8));
        }

        CommandResult result = protocol.executeCommand(payload, new byte[]{}, 0);
        return result == CommandResult.SUCCESS;
    }

    @Override
    public boolean changePassword(String oldPassword, String newPassword) {
        // Hashed mode uses opcode 5 with the old password's 32-byte digest at 16, and plain mode
        // uses opcode 1 with its UTF-8 bytes at 16. Either way the new password goes as plain
        // UTF-8 at 48, and it is copied last. A plain old password longer than 32 bytes is
        // overwritten from 48 on, and a new password over 464 bytes throws.
        ByteBuffer payload = ByteBuffer.allocate(512);

        if (protocol.usesHashedAuth()) {
            payload.put(0, (byte) 5);

            byte[] encrypted = computeAuthHash(oldPassword);
            if (encrypted == null) {
                Logger.getInstance().error("LegacyDeviceControls", "Failed to get hash value");
                return false;
            }

            System.arraycopy(encrypted, 0, payload.array(), 16, 32);
        } else {
            payload.put(0, (byte) 1);

            byte[] oldPasswordBytes = oldPassword.getBytes(StandardCharsets.UTF_8);
            System.arraycopy(oldPasswordBytes, 0, payload.array(), 16, oldPasswordBytes.length);
        }

        byte[] newPasswordBytes = newPassword.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(newPasswordBytes, 0, payload.array(), 48, newPasswordBytes.length);
        CommandResult result = protocol.executeCommand(payload, new byte[]{}, 0);
        if (result != CommandResult.SUCCESS) {
            Logger.getInstance().error("LegacyDeviceControls", "Failed to change password");
            return false;
        }

        return true;
    }

    /**
     * Returns true only if four steps all succeed. The session prepares for the model's descriptor
     * under BSA01 and fills 512 bytes, which are sent as a command payload. A second command with
     * descriptor 1, 161, 0, 1 reads 512 bytes into a fresh buffer, and the session checks those
     * bytes.
     */
    @Override
    public boolean updateFirmware(String deviceModel, String password) {
        byte[] certForVerifyLocalDevice = new byte[512];
        DeviceDescriptor descriptor = (DeviceDescriptor) DeviceModelRegistry.getDevices().get(deviceModel);

        DeviceSession session = CryptoProvider.getInstance().getSession();
        ReturnCode returnCode = session.prepare(descriptor, BsaVersion.BSA01);
        if (returnCode != ReturnCode.RETURN_SUCCESS) {
            return false;
        }

        returnCode = CryptoProvider.getInstance().getSession().read(certForVerifyLocalDevice, BsaVersion.BSA01);
        if (returnCode != ReturnCode.RETURN_SUCCESS) {
            return false;
        }

        ByteBuffer encodedDeviceInfo = ByteBuffer.wrap(certForVerifyLocalDevice);
        byte[] nullPayload = new byte[]{};
        CommandResult result = protocol.executeCommand(encodedDeviceInfo, nullPayload, 0);
        if (result != CommandResult.SUCCESS) {
            Logger.getInstance().error("LegacyDeviceControls", "Failed to get current information");
            return false;
        }

        encodedDeviceInfo = ByteBuffer.allocate(512);
        nullPayload = new byte[4];
        nullPayload[0] = 1;
        nullPayload[1] = (byte) 161;
        nullPayload[2] = 0;
        nullPayload[3] = 1;
        result = protocol.executeCommand(encodedDeviceInfo, nullPayload, 0);
        if (result != CommandResult.SUCCESS) {
            Logger.getInstance().error("LegacyDeviceControls", "Failed to get current information");
            return false;
        }

        returnCode = CryptoProvider.getInstance().getSession().check(encodedDeviceInfo.array(), ReturnCode.RETURN_FAIL);
        if (returnCode != ReturnCode.RETURN_SUCCESS) {
            return false;
        }

        return true;
    }

    @Override
    public boolean readDeviceInfo(ByteBuffer byteBuffer) {
        // The caller's buffer is sent as it is with an empty descriptor, so its size and contents
        // are up to the caller; readDataStore makes the identical call.
        CommandResult result = protocol.executeCommand(byteBuffer, new byte[]{}, 0);
        if (result != CommandResult.SUCCESS) {
            Logger.getInstance().error("LegacyDeviceControls", "Failed to get current information");
            return false;
        }

        return true;
    }

    @Override
    public boolean readDataStore(ByteBuffer byteBuffer) {
        CommandResult result = protocol.executeCommand(byteBuffer, new byte[]{}, 0);
        if (result != CommandResult.SUCCESS) {
            Logger.getInstance().error("LegacyDeviceControls", "Failed to get current information");
            return false;
        }

        return true;
    }

    /**
     * Fetches a 512-byte challenge block with its own command. It then digests the password with
     * challenge bytes 48 to 63, and digests that result followed by challenge bytes 0 to 31.
     * Example: "abc" gives a 48-byte first input of 61 62 63, 29 zeros, then the 16 challenge
     * bytes. Returns null if the command or either digest fails. Callers copy 32 bytes of the
     * result, so the digest must be at least that long.
     */
    private byte[] computeAuthHash(String password) {
        byte[] encrypted;

        ByteBuffer device_certificate_payload = ByteBuffer.allocate(512);
        CommandResult result = protocol.executeCommand(device_certificate_payload, new byte[]{}, 0);
        if (result != CommandResult.SUCCESS) {
            Logger.getInstance().error("LegacyDeviceControls", "Failed to get authentication challenge for user");
            return null;
        }

        byte[] hashPayload1 = new byte[48];
        byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
        // the password field is 32 bytes, followed by the 16-byte challenge
        System.arraycopy(passwordBytes, 0, hashPayload1, 0, Math.min(passwordBytes.length, 32));
        System.arraycopy(device_certificate_payload.array(), 48, hashPayload1, 32, 16);
        byte[] hash1 = DigestHelper.digest(hashPayload1);

        if (hash1 == null) {
            Logger.getInstance().error("LegacyDeviceControls", "Failed to calculate the first hash value");
            return null;
        }

        byte[] hashPayload2 = new byte[hash1.length + 32];
        System.arraycopy(hash1, 0, hashPayload2, 0, hash1.length);
        System.arraycopy(device_certificate_payload.array(), 0, hashPayload2, hash1.length, 32);
        byte[] hash2 = DigestHelper.digest(hashPayload2);

        if (hash2 == null) {
            Logger.getInstance().error("LegacyDeviceControls", "Failed to calculate the second hash value");
            return null;
        }

        encrypted = hash2;

        return encrypted;
    }
}
