package app.receiver;

import java.nio.ByteBuffer;

import device.packet.MessageWriter;
import device.packet.OpalPacketReader;
import device.packet.PackedRecord;
import drive.AtaCommand;
import drive.OpalStatusCode;
import drive.OpalToken;
import drive.OpalUid;
import protocol.CommandResult;
import transport.Transport;

/**
 * A TPer reached through a transport: Level-0 discovery and the state it reports. This class only
 * probes; the Opal methods are sent by OpalDevice and fail here.
 */
public class TcgDevice {
    protected final Transport transport;
    protected PackedRecord state;
    protected OpalSession session;
    protected OpalPacketReader replyReader;
    protected OpalPacketReader responseFrame;
    /** The TPer's MaxComPacketSize and MaxIndTokenSize from the properties exchange. */
    protected long bufferSize = MessageWriter.SIZE;
    protected long maxIndTokenSize;
    private boolean started;

    public TcgDevice(Transport transport) {
        this(transport, new PackedRecord());
    }

    public TcgDevice(Transport transport, PackedRecord state) {
        this.transport = transport;
        this.state = state;
    }

    public void start() {
        started = initialize();
    }

    /** Runs Level-0 discovery (IF-RECV, protocol 1, ComID 1) and keeps what it reports in state. */
    public boolean initialize() {
        ByteBuffer buffer = ByteBuffer.allocate(512);
        byte[] cmd = {0x02, 0x01, 0x01, 0x00, (byte) AtaCommand.IF_RECV.getValue()};
        return transport.executeCommand(buffer, cmd, 1) == CommandResult.SUCCESS && state.readDiscovery(buffer.array());
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isSynced() {
        return state.syncSupported != 0;
    }

    /** An Opal or Enterprise SSC named its base ComID. */
    public boolean hasComId() {
        return state.baseComId != 0;
    }

    /** The TPer speaks the Enterprise SSC (string-named parameters, EAUTHENTICATE). */
    public boolean isEnterprise() {
        return state.enterprise != 0;
    }

    /** A password is set (MBR shadowing enabled). */
    public boolean isMbrEnabled() {
        return state.mbrEnabled != 0;
    }

    /** Unlocked since power-on (MBR done). */
    public boolean isMbrDone() {
        return state.mbrDone != 0;
    }

    /** The ComID that commands go to. */
    public int getComId() {
        return state.baseComId;
    }

    public PackedRecord getState() {
        return state;
    }

    public boolean sendCommand(MessageWriter command, OpalPacketReader response, byte protocol) {
        return false;
    }

    public String getMsidPin() {
        return null;
    }

    public String getCommonName(int index) {
        return null;
    }

    public OpalStatusCode endSession() {
        return OpalStatusCode.FAIL;
    }

    public OpalStatusCode startTransaction() {
        return OpalStatusCode.FAIL;
    }

    public OpalStatusCode endTransaction(OpalToken transactionCode) {
        return OpalStatusCode.FAIL;
    }

    public OpalStatusCode startSession(OpalUid sp, OpalUid authority, String password) {
        return OpalStatusCode.FAIL;
    }

    public OpalStatusCode setCommonName(int user, String name) {
        return OpalStatusCode.FAIL;
    }

    public OpalStatusCode setDataStore(Object data, int offset, int length) {
        return OpalStatusCode.FAIL;
    }

    public OpalStatusCode setPin(String pin, String authority) {
        return OpalStatusCode.FAIL;
    }

    public OpalStatusCode readDataStore(ByteBuffer bytes, int offset, int count) {
        return OpalStatusCode.FAIL;
    }

    public OpalStatusCode setLockingEnabled(boolean readLockEnabled, boolean writeLockEnabled) {
        return OpalStatusCode.FAIL;
    }

    public OpalStatusCode setLocked(boolean readLocked, boolean writeLocked) {
        return OpalStatusCode.FAIL;
    }

    public OpalStatusCode getUserEnabled(byte[] out, int index) {
        return OpalStatusCode.FAIL;
    }

    public OpalStatusCode setMbrEnable(OpalToken enable) {
        return OpalStatusCode.FAIL;
    }

    public OpalStatusCode setMbrDone(OpalToken done) {
        return OpalStatusCode.FAIL;
    }

    public OpalStatusCode beginShadowArea(long sizeInBytes) {
        return OpalStatusCode.FAIL;
    }

    public OpalStatusCode writeShadowAreaBlock(int offset, byte[] bytes) {
        return OpalStatusCode.FAIL;
    }

    public OpalStatusCode endShadowArea() {
        return OpalStatusCode.FAIL;
    }

    public OpalStatusCode verifyShadowArea(long length) {
        return OpalStatusCode.FAIL;
    }

    public OpalStatusCode finishShadowArea(byte[] header, byte[] trailer) {
        return OpalStatusCode.FAIL;
    }
}
