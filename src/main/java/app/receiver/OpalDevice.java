/*
 * Drives an Opal self-encrypting drive by building token-stream method calls with MessageWriter,
 * running them through an OpalSession, and reading each reply into the shared replyReader. The
 * session field is the shared state: table, locking, PIN and data-store calls need startSession to
 * have opened it, and they return FAIL or INVALID_PARAMETER while it is null. startSession first
 * reads the MSID PIN through getMsidPin, which caches it in msidPassword after one AdminSP read.
 * Shadow-area calls also send raw 512-byte IF_SEND buffers, and sendCommand does the low-level
 * send and then polls for the receive. start runs exchangeProperties, which sets bufferSize and
 * maxIndTokenSize from the device's reply.
 */
package app.receiver;

import drive.AtaCommand;
import drive.OpalMethod;
import drive.OpalStatusCode;
import drive.OpalTables;
import drive.OpalToken;
import drive.OpalUid;

import device.packet.PackedRecord;
import device.packet.MessageWriter;
import device.packet.OpalPacketReader;
import device.packet.ComPacketHeaders;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import logging.Logger;
import transport.Transport;
import protocol.CommandResult;

/**
 * Opal device wrapper class
 */
public abstract class OpalDevice extends TcgDevice implements OpalTables {
    /**
     * Cache for the MSID PIN. The empty string means it has not been read yet, and getMsidPin only
     * keeps a non-empty value.
     */
    private String msidPassword = "";

    /**
     * Constructor
     *
     * @param transport transport
     * @param device    Device
     */
    public OpalDevice(Transport transport, PackedRecord device) {
        super(transport, device);
        // All commands share this reader, and each reply overwrites the previous one. Read results
        // from replyReader before issuing the next command.
        this.replyReader = new OpalPacketReader();
    }

    /**
     * Create and send a get table command
     *
     * @param table       table
     * @param startColumn first column
     * @param endColumn   last column
     * @return status
     */
    private OpalStatusCode getTable(OpalUid table, OpalToken startColumn, OpalToken endColumn) {
        // Nothing is sent without an open session, and the method returns FAIL. setTable and the
        // public table calls below use the same guard.
        if (session == null) {
            Logger.getInstance().error("TCGDevOpal", "Session is not ready");
            return OpalStatusCode.FAIL;
        }
        // The call carries one cell block naming the first and last column, both inclusive. For
        // example, getTable(user, ENABLED, ENABLED) asks for just the ENABLED column of that user
        // row. The reply replaces replyReader's contents, so callers read it straight after this
        // returns.
        MessageWriter writer = new MessageWriter();
        writer.writeCall(table, OpalMethod.GET);
        writer.writeCommand(OpalToken.STARTLIST);  // *  [
        writer.writeCommand(OpalToken.STARTLIST);  // * [
        writer.writeCommand(OpalToken.STARTNAME);  // * startName
        writer.writeCommand(OpalToken.STARTCOLUMN);
        writer.writeVarLong(startColumn.getValue());
        writer.writeCommand(OpalToken.ENDNAME);  // * stopname
        writer.writeCommand(OpalToken.STARTNAME);  // * startName
        writer.writeCommand(OpalToken.ENDCOLUMN);
        writer.writeVarLong(endColumn.getValue());
        writer.writeCommand(OpalToken.ENDNAME); // * stopname
        writer.writeCommand(OpalToken.ENDLIST); // * ]
        writer.writeCommand(OpalToken.ENDLIST); // * ]
        writer.endMessage(1);
        OpalStatusCode status = session.execute(writer, replyReader);
        if (status != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDevOpal", "Failed to send getTable command");
        }
        return status;
    }

    /**
     * Create and send a set table message
     *
     * @param table  table
     * @param column column
     * @param value  value to set
     * @return status
     */
    private OpalStatusCode setTable(OpalUid table, OpalToken column, ArrayList value) {
        if (session == null) {
            Logger.getInstance().error("TCGDevOpal", "Session is not ready");
            return OpalStatusCode.FAIL;
        }
        // The call is a Set whose Values list holds a single column/value pair.
        MessageWriter writer = new MessageWriter();
        writer.writeCall(table, OpalMethod.SET);
        writer.writeCommand(OpalToken.STARTLIST);  // *  [
        writer.writeCommand(OpalToken.STARTNAME);  // * startName
        writer.writeCommand(OpalToken.VALUES);
        writer.writeCommand(OpalToken.STARTLIST);  // * [
        writer.writeCommand(OpalToken.STARTNAME);  // * startName
        writer.writeCommand(column);
        if (column == OpalToken.PIN) {
            // PIN values are sent as a string of the raw bytes
            StringBuilder password = new StringBuilder();
            // The raw list is read as Byte, so any other element type throws ClassCastException
            // here.
            for (Byte b : (ArrayList<Byte>) value) {
                // Masking with 0xFF maps each signed byte to a char from 0 to 255, so the string
                // has one char per byte. For example, byte -1 becomes char 255.
                password.append((char) (b & 0xFF));
            }
            String p = password.toString();
            writer.writeString(p, p.length());
        } else {
            // Columns other than PIN send the list through writeByteList unchanged.
            writer.writeByteList(value);
        }
        writer.writeCommand(OpalToken.ENDNAME); // * stopname
        writer.writeCommand(OpalToken.ENDLIST); // * ]
        writer.writeCommand(OpalToken.ENDNAME); // * stopname
        writer.writeCommand(OpalToken.ENDLIST); // * ]
        writer.endMessage(1);
        OpalStatusCode status = session.execute(writer, replyReader);
        if (status != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDevOpal", "Failed to set table");
        }
        return status;
    }

    /**
     * Update table value
     *
     * @param table  table
     * @param column column
     * @param value  value
     * @return status
     */
    private OpalStatusCode updateTable(OpalUid table, OpalToken column, OpalToken value) {
        // Adds only a log line on failure. The write itself happens in updateTableByte and
        // setTable, so it needs an open session.
        OpalStatusCode status = updateTableByte(table, column, value);
        if (status != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDevOpal", "Unable to update table");
        }
        return status;
    }

    /**
     * Update table value
     *
     * @param table  table
     * @param column column
     * @param value  value
     * @return status
     */
    private OpalStatusCode updateTableByte(OpalUid table, OpalToken column, OpalToken value) {
        ArrayList payload = new ArrayList();
        // The token's value is cast to byte, so only its low 8 bits are sent as the one-element
        // payload. The MBR columns used by the callers are not PIN, so setTable writes this list
        // with writeByteList.
        payload.add((byte) value.getValue());
        return setTable(table, column, payload);
    }

    /**
     * Map a user index to its UID
     *
     * @param index user index
     * @return user UID
     */
    private OpalUid userUidForIndex(int index) {
        // Indexes 0 to 3 map to users 1 to 4. Any other index, including a negative one, falls
        // back to user 1 with no error, so index 7 reads or writes user 1.
        switch (index) {
            case 0:
                return OpalUid.OPAL_USER1_UID;
            case 1:
                return OpalUid.OPAL_USER2_UID;
            case 2:
                return OpalUid.OPAL_USER3_UID;
            case 3:
                return OpalUid.OPAL_USER4_UID;
            default:
                return OpalUid.OPAL_USER1_UID;
        }
    }

    /**
     * Read MSID-PIN column
     *
     * @return success status
     */
    private OpalStatusCode readMsidPin() {
        // Uses its own AdminSP session, which is always ended and cleared, whether or not the read
        // succeeds. The reply stays in replyReader for getMsidPin to read.
        session = new OpalSession(this);
        // The session is started on the AdminSP with no authority or password passed.
        OpalStatusCode status = session.startSession(OpalUid.OPAL_ADMINSP_UID);
        if (status != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDevOpal", "Failed to start session");
            // The session object is ended even though its start failed, and it is then dropped.
            session.endSession();
            session = null;
            return status;
        }
        // Asks for only the PIN column of the MSID C_PIN row.
        status = getTable(OpalUid.OPAL_C_PIN_MSID, OpalToken.PIN, OpalToken.PIN);
        if (status != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDevOpal", "Failed to get table");
        }
        session.endSession();
        session = null;
        return status;
    }

    @Override
    public OpalStatusCode endSession() {
        // FAIL only tells the caller that no session was open. Otherwise the session is ended, the
        // field is cleared and SUCCESS is returned.
        if (session != null) {
            session.endSession();
            session = null;
            return OpalStatusCode.SUCCESS;
        }
        return OpalStatusCode.FAIL;
    }

    @Override
    public OpalStatusCode setCommonName(int user, String name) {
        if (session == null) {
            Logger.getInstance().error("TCGDevOpal", "Session is not ready");
            return OpalStatusCode.FAIL;
        }
        MessageWriter writer = new MessageWriter();
        // The user row comes from userUidForIndex, so an out-of-range index writes user 1's
        // CommonName.
        writer.writeCall(userUidForIndex(user), OpalMethod.SET);
        writer.writeCommand(OpalToken.STARTLIST);  // * [
        writer.writeCommand(OpalToken.STARTNAME);  // * startName
        writer.writeCommand(OpalToken.VALUES);
        writer.writeCommand(OpalToken.STARTLIST);  // * [
        writer.writeCommand(OpalToken.STARTNAME);  // * startName
        writer.writeCommand(OpalToken.COMMONNAME);
        // The length passed is the UTF-8 byte count, not the char count. For example, "Zoë" is 3
        // chars but 4 bytes, so 4 is passed. A null name throws NullPointerException here, after
        // the call header has been written.
        writer.writeString(name, name.getBytes(StandardCharsets.UTF_8).length);
        writer.writeCommand(OpalToken.ENDNAME); // * stopname
        writer.writeCommand(OpalToken.ENDLIST); // * ]
        writer.writeCommand(OpalToken.ENDNAME); // * stopname
        writer.writeCommand(OpalToken.ENDLIST); // * ]
        writer.endMessage(1);
        OpalStatusCode status = session.execute(writer, replyReader);
        if (status != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDevOpal", "Failed to Set Locking status");
        }
        return status;
    }

    @Override
    public OpalStatusCode writeShadowAreaBlock(int offset, byte[] bytes) {
        // Uses the same five-byte shape as sendCommand with fixed values and the IF_SEND opcode
        // last. The whole bytes array is sent outside any session, and only the transport result
        // decides SUCCESS or FAIL.
        byte[] cmd = {
                0x02,
                (byte) 0xFD,
                0x00,
                0x00,
                (byte) AtaCommand.IF_SEND.getValue(),
        };
        CommandResult result = transport.executeCommand(ByteBuffer.wrap(bytes), cmd, 4);
        if (CommandResult.SUCCESS != result) {
            return OpalStatusCode.FAIL;
        }
        return OpalStatusCode.SUCCESS;
    }

    @Override
    public OpalStatusCode beginShadowArea(long sizeInBytes) {
        // Also fills the MSID cache, so the getMsidPin call inside startSession below is served
        // from msidPassword without a second AdminSP read.
        String defaultPassword = getMsidPin();
        if (defaultPassword == null) {
            Logger.getInstance().error("TCGDevOpal", "Failed to get Default Password");
            return OpalStatusCode.FAIL;
        }
        OpalStatusCode status = startSession(OpalUid.OPAL_LOCKINGSP_UID, OpalUid.OPAL_ADMIN1_UID, defaultPassword);
        // A failed session start is only logged. The next write then returns FAIL, because
        // startSession clears session on failure.
        if (status != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDevOpal", "Failed to start session");
        }
        // Writes byte 0x00 at data-store offset 3 with length 1. finishShadowArea later writes
        // 0x01 at the same offset.
        status = setDataStore((byte) 0x00, 3, 1);
        if (status != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDevOpal", "Failed to set the status of Shadow Area");
            endSession();
            return OpalStatusCode.FAIL;
        }
        // The zero-filled 512-byte buffer gets 0x01 at offset 0, a 4-byte little-endian int at
        // offset 16 and 0x01 at offset 32. The rest stays zero.
        ByteBuffer buffer = ByteBuffer.allocate(512);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        byte[] shift = new byte[15];
        Arrays.fill(shift, (byte) 0);
        buffer.put((byte) 0x01);
        buffer.put(shift);
        // The size is sent in whole MiB, with the remainder dropped by integer division. For
        // example, 268435456 bytes gives 256, stored as 00 01 00 00, and 1.5 MiB gives 1.
        buffer.putInt((int) (sizeInBytes / (1024 * 1024)));
        shift = new byte[12];
        Arrays.fill(shift, (byte) 0);
        buffer.put(shift);
        buffer.put((byte) 0x01);
        byte[] cmd = {
                0x02,
                (byte) 0xFD,
                0x00,
                0x00,
                (byte) AtaCommand.IF_SEND.getValue(),
        };
        // The session is ended on both the failure and the success path. On success the returned
        // status is the SUCCESS from setDataStore.
        CommandResult result = this.transport.executeCommand(buffer, cmd, 3);
        if (CommandResult.SUCCESS != result) {
            endSession();
            return OpalStatusCode.FAIL;
        }
        endSession();
        return status;
    }

    @Override
    public OpalStatusCode endTransaction(OpalToken transactionCode) {
        OpalStatusCode status;
        if (session == null) {
            Logger.getInstance().error("TCGDevOpal", "Session is not ready");
            return OpalStatusCode.FAIL;
        }
        MessageWriter writer = new MessageWriter();
        // The message is a bare token stream with no method call: ENDTRANSACTON, then the commit
        // or rollback token.
        writer.reset();
        writer.writeCommand(OpalToken.ENDTRANSACTON);
        if (transactionCode == OpalToken.TCG_END_TRANSACTION_COMMIT) {
            Logger.getInstance().info("TCGDevOpal", "End transaction commit");
            writer.writeCommand(OpalToken.TCG_END_TRANSACTION_COMMIT);
        } else if (transactionCode == OpalToken.TCG_END_TRANSACTION_ROLLBACK) {
            Logger.getInstance().info("TCGDevOpal", "End transaction rollback");
            writer.writeCommand(OpalToken.TCG_END_TRANSACTION_ROLLBACK);
        } else {
            Logger.getInstance().info("TCGDevOpal", "Unknown transactionCode " + transactionCode);
            return OpalStatusCode.FAIL;
        }
        writer.endMessage(0);
        status = session.execute(writer, replyReader);
        // The outcome is decided by comparing the writer's request buffer with its reply buffer.
        if (!Arrays.equals(writer.getBuffer(), writer.getReplyBuffer())) {
            Logger.getInstance().error("TCGDevOpal", "Failed to commit transaction");
            return OpalStatusCode.FAIL;
        }
        return OpalStatusCode.SUCCESS;
    }

    @Override
    public OpalStatusCode startSession(OpalUid sp, OpalUid authority, String password) {
        // This must run before session is assigned below, because reading the MSID on a
        // cache miss sets session to null.
        String defaultPassword = getMsidPin();
        if (defaultPassword == null) {
            return OpalStatusCode.FAIL;
        }
        OpalStatusCode status;
        // A new session object replaces the field. The MSID read above has already left it null.
        session = new OpalSession(this);
        // A null password goes to the second branch and is passed on as null. Both branches pass
        // false as the last argument.
        if (password != null && password.equals(defaultPassword)) {
            status = session.startSessionWithAuth(
                    sp,
                    defaultPassword,
                    authority,
                    false);
        } else {
            status = session.startSessionWithAuth(
                    sp,
                    password,
                    authority,
                    false);
        }
        // On failure the session is ended and cleared, so later table calls see null and return
        // FAIL.
        if (status != OpalStatusCode.SUCCESS) {
            session.endSession();
            session = null;
        }
        return status;
    }

    @Override
    public OpalStatusCode setDataStore(Object data, int offset, int length) {
        OpalStatusCode status;
        // Null data fails before the session check, so no session is needed to get this result.
        if (data == null) return OpalStatusCode.FAIL;
        if (session == null) {
            Logger.getInstance().error("TCGDevOpal", "Session is not ready");
            return OpalStatusCode.FAIL;
        }
        MessageWriter writer = new MessageWriter();
        // Builds a Set on the data-store table with Where set to offset and Values set to data.
        // For example, setDataStore((byte) 1, 3, 1) writes one tagged byte at offset 3.
        writer.writeCall(OpalUid.OPAL_DATA_STORE_TABLE, OpalMethod.SET);
        writer.writeCommand(OpalToken.STARTLIST);
        writer.writeCommand(OpalToken.STARTNAME);
        writer.writeCommand(OpalToken.WHERE);
        writer.writeVarLong(offset);
        writer.writeCommand(OpalToken.ENDNAME);
        writer.writeCommand(OpalToken.STARTNAME);
        writer.writeCommand(OpalToken.VALUES);
        // A String is written with the given length. Any other non-null value must be a Byte, or
        // the cast throws ClassCastException.
        if (data instanceof String) {
            writer.writeString((String) data, length);
        } else {
            writer.writeTaggedByte((Byte) data, length);
        }
        writer.writeCommand(OpalToken.ENDNAME);
        writer.writeCommand(OpalToken.ENDLIST);
        writer.endMessage(1);
        status = session.execute(writer, replyReader);
        if (status != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDevOpal", "Failed to set table");
        }
        return status;
    }

    @Override
    public OpalStatusCode setPin(String pin, String administrator) {
        // Null arguments give INVALID_PARAMETER, and this check runs before the session check.
        if (pin == null || administrator == null) {
            return OpalStatusCode.INVALID_PARAMETER;
        }
        if (session == null) {
            Logger.getInstance().error("TCGDevOpal", "Session is not ready");
            return OpalStatusCode.FAIL;
        }
        // Each char is cast to byte, which keeps only its low 8 bits. 'A' (0x41) stays 0x41, but
        // U+0141 also becomes 0x41. setTable's PIN branch then turns these bytes back into chars
        // from 0 to 255.
        ArrayList name = new ArrayList(pin.length());
        for (int i = 0; i < pin.length(); i++) {
            name.add(i, (byte) pin.charAt(i));
        }
        // Writes the PIN column of the Admin1 C_PIN row.
        OpalStatusCode status = setTable(OpalUid.OPAL_C_PIN_ADMIN1, OpalToken.PIN, name);
        if (status != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDevOpal", "Failed to Set Table");
        }
        return status;
    }

    @Override
    public OpalStatusCode readDataStore(ByteBuffer bytes, int offset, int count) {
        OpalStatusCode status;
        // A null buffer gives INVALID_PARAMETER. array() then needs a heap buffer that is not
        // read-only, or it throws UnsupportedOperationException or ReadOnlyBufferException, and
        // this happens before the session check.
        if (bytes == null) return OpalStatusCode.INVALID_PARAMETER;
        byte[] buffer = bytes.array();
        if (session == null) {
            Logger.getInstance().error("TCGDevOpal", "Session is not ready");
            // With no session this method returns INVALID_PARAMETER, unlike FAIL from the other
            // table calls.
            return OpalStatusCode.INVALID_PARAMETER;
        }
        MessageWriter writer = new MessageWriter();
        writer.writeCall(OpalUid.OPAL_DATA_STORE_TABLE, OpalMethod.GET);
        writer.writeCommand(OpalToken.STARTLIST);  // *  [
        writer.writeCommand(OpalToken.STARTLIST);  // * [
        writer.writeCommand(OpalToken.STARTNAME);  // * startName
        writer.writeCommand(OpalToken.STARTROW);
        writer.writeVarLong(offset);
        writer.writeCommand(OpalToken.ENDNAME);  // * stopname
        writer.writeCommand(OpalToken.STARTNAME);  // * startName
        writer.writeCommand(OpalToken.ENDROW);
        // The end row is inclusive. For example, offset 8 with count 4 asks for rows 8 to 11.
        writer.writeVarLong(offset + count - 1);
        writer.writeCommand(OpalToken.ENDNAME); // * stopname
        writer.writeCommand(OpalToken.ENDLIST); // * ]
        writer.writeCommand(OpalToken.ENDLIST); // * ]
        writer.endMessage(1);
        status = session.execute(writer, replyReader);
        if (status != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDevOpal", "Failed to send getTable command");
            return status;
        }
        // Reply token 1 is copied into the array backing bytes. The buffer's position and limit
        // are not changed here.
        replyReader.copyBytes(1, buffer);
        return status;
    }

    @Override
    public OpalStatusCode setLockingEnabled(boolean rLocked, boolean wLocked) {
        if (session == null) {
            Logger.getInstance().error("TCGDevOpal", "Session is not ready");
            return OpalStatusCode.FAIL;
        }
        MessageWriter writer = new MessageWriter();
        // Both flags go to the global locking range row in one Set call.
        writer.writeCall(OpalUid.OPAL_LOCKINGRANGE_GLOBAL, OpalMethod.SET);
        writer.writeCommand(OpalToken.STARTLIST);  // *  [
        writer.writeCommand(OpalToken.STARTNAME);  // * startName
        writer.writeCommand(OpalToken.VALUES);
        writer.writeCommand(OpalToken.STARTLIST);  // * [
        writer.writeCommand(OpalToken.STARTNAME);  // * startName
        writer.writeCommand(OpalToken.READLOCKENABLED);
        // Booleans are sent as 1 or 0. For example, (true, false) sends ReadLockEnabled=1 and
        // WriteLockEnabled=0.
        writer.writeVarLong(rLocked ? 1 : 0);
        writer.writeCommand(OpalToken.ENDNAME); // * stopname
        writer.writeCommand(OpalToken.STARTNAME);  // * startName
        writer.writeCommand(OpalToken.WRITELOCKENABLED);
        writer.writeVarLong(wLocked ? 1 : 0);
        writer.writeCommand(OpalToken.ENDNAME); // * stopname
        writer.writeCommand(OpalToken.ENDLIST); // * ]
        writer.writeCommand(OpalToken.ENDNAME); // * stopname
        writer.writeCommand(OpalToken.ENDLIST); // * ]
        writer.endMessage(1);
        // The log line is written before the command is sent, so it appears even when the set
        // fails.
        Logger.getInstance().info("TCGDevOpal", "Locked status RL: " + rLocked + ", WL: " + wLocked);
        OpalStatusCode status = session.execute(writer, replyReader);
        if (status != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDevOpal", "Failed to set lock status");
        }
        return status;
    }

    @Override
    public OpalStatusCode getUserEnabled(byte[] out, int index) {
        if (session == null) {
            Logger.getInstance().error("TCGDevOpal", "Session is not ready");
            return OpalStatusCode.FAIL;
        }
        OpalStatusCode status;
        // An out-of-range index reads user 1's row, as userUidForIndex falls back to it.
        OpalUid user = userUidForIndex(index);
        status = getTable(user, OpalToken.ENABLED, OpalToken.ENABLED);
        // On a failed read out keeps whatever the caller passed in and the status is returned.
        if (OpalStatusCode.SUCCESS == status) {
            // The value comes from reply token 4 of the getTable reply.
            replyReader.copyBytes(4, out);
        }
        return status;
    }

    @Override
    public OpalStatusCode finishShadowArea(byte[] header, byte[] trailer) {
        ByteBuffer buffer = ByteBuffer.allocate(512);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        // Layout: 0x03 at offset 0, then 47 zero bytes, then header starting at offset 48, with trailer
        // directly after it. header and trailer together must fit in 464 bytes or put throws
        // BufferOverflowException.
        buffer.put((byte) 0x03);
        // For example, a 32-byte header and a 16-byte trailer fill bytes 0 to 95, and the rest of
        // the 512 stays zero.
        byte[] empty = new byte[47];
        Arrays.fill(empty, (byte) 0x00);
        buffer.put(empty); // * Add empty space
        buffer.put(header);
        buffer.put(trailer);
        byte[] cmd = {
                0x02,
                (byte) 0xFD,
                0x00,
                0x00,
                (byte) AtaCommand.IF_SEND.getValue(),
        };
        // The raw transfer runs before any session is opened, so a failure here returns with no
        // session to end.
        CommandResult result = this.transport.executeCommand(buffer, cmd, 3);
        if (CommandResult.SUCCESS != result) {
            return OpalStatusCode.FAIL;
        }
        OpalStatusCode status;
        // The MSID is read again here, usually from the cache already filled by beginShadowArea.
        String defaultPassword = getMsidPin();
        if (defaultPassword == null) {
            Logger.getInstance().error("TCGDevOpal", "Failed to get Default Password");
            return OpalStatusCode.FAIL;
        }
        status = startSession(OpalUid.OPAL_LOCKINGSP_UID, OpalUid.OPAL_ADMIN1_UID, defaultPassword);
        // As in beginShadowArea, a failed session start is only logged, and the writes below then
        // fail.
        if (status != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDevOpal", "Failed to start session");
        }
        // The header bytes are decoded as UTF-8 text and written at data-store offset 4 with
        // length 8. The byte written at offset 3 follows only after this succeeds.
        status = setDataStore(new String(header, StandardCharsets.UTF_8), 4, 8);
        if (status != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDevOpal", "Failed to set the status of Shadow Area");
            endSession();
            return OpalStatusCode.FAIL;
        }
        // Writes 0x01 at offset 3, where beginShadowArea wrote 0x00.
        status = setDataStore((byte) 0x01, 3, 1);
        if (status != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDevOpal", "Failed to set the status of Shadow Area");
            endSession();
            return OpalStatusCode.FAIL;
        }
        // Ends the session opened by startSession above.
        endSession();
        return status;
    }

    /**
     * Execute a command and wait on a response.
     *
     * @param command  - the command to execute.
     * @param response - the response that has been received.
     * @param protocol - the security protocol
     * @return true for success otherwise false
     */
    @Override
    public boolean sendCommand(MessageWriter command, OpalPacketReader response, byte protocol) {
        // A null command sends nothing and returns false.
        if (command == null) {
            return false;
        }
        boolean ok = false;
        boolean timeout = false;
        int comId = getComId();
        // ByteBuffer.wrap shares the writer's array without copying it, so the bytes sent are the
        // writer's current buffer.
        ByteBuffer payload = ByteBuffer.wrap(command.getBuffer());
        // The ComID is sent as two bytes, low byte first. For example, 2048 (0x0800) gives
        // 0x00 then 0x08, so only sizes up to 65535 survive the split.
        byte[] cmd = {0x02, protocol, (byte) (comId & 0xff), (byte) ((comId & 0xff00) >> 8), (byte) AtaCommand.IF_SEND.getValue()};
        // The ComID is also passed as the third argument of the transport call.
        CommandResult result = transport.executeCommand(payload, cmd, comId);
        if (result != CommandResult.SUCCESS) {
            Logger.getInstance().error("TCGDevOpal", "Command failed on send " + result);
        } else {
            ByteBuffer buffer;
            ComPacketHeaders headers = new ComPacketHeaders();
            // Poll for the reply until the device has data ready
            do {
                // Only the opcode byte changes to IF_RECV. The protocol and ComID bytes stay as
                // they were sent.
                cmd[4] = (byte) AtaCommand.IF_RECV.getValue();
                // The reply buffer is zeroed before each poll, so bytes from an earlier poll are
                // not parsed as part of the new reply.
                Arrays.fill(command.getReplyBuffer(), (byte) 0x00);
                buffer = ByteBuffer.wrap(command.getReplyBuffer());
                result = transport.executeCommand(buffer, cmd, comId);
                headers.parse(buffer.array());
            } while (0 != headers.comPacket.outstandingData &&
                    0 == headers.comPacket.minTransfer);
            // Only the result of the last receive in the loop is checked.
            if (result != CommandResult.SUCCESS) {
                Logger.getInstance().error("TCGDevOpal", "Command failed on recv" + timeout);
            } else {
                ok = true;
                // ok becomes true only here, after the final reply buffer is parsed into response.
                response.parse(buffer.array());
            }
        }
        return ok;
    }

    @Override
    public OpalStatusCode verifyShadowArea(long length) {
        return OpalStatusCode.SUCCESS;
    }

    @Override
    public OpalStatusCode setMbrDone(OpalToken done) {
        // Goes through updateTable and setTable, so it needs an open session. Only the low byte of
        // done's value is sent.
        OpalStatusCode status = updateTable(OpalUid.OPAL_MBRCONTROL, OpalToken.MBRDONE, done);
        if (status != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDevOpal", "Failed to SetMBRDone: " + done + "with Error: " + status);
        }
        return status;
    }

    @Override
    public OpalStatusCode setLocked(boolean rLocked, boolean wLocked) {
        if (session == null) {
            Logger.getInstance().error("TCGDevOpal", "Session is not ready");
            return OpalStatusCode.FAIL;
        }
        MessageWriter writer = new MessageWriter();
        // Same message shape as setLockingEnabled, but it writes the ReadLocked and WriteLocked
        // columns of the global range.
        writer.writeCall(OpalUid.OPAL_LOCKINGRANGE_GLOBAL, OpalMethod.SET);
        writer.writeCommand(OpalToken.STARTLIST);  // *  [
        writer.writeCommand(OpalToken.STARTNAME);  // * startName
        writer.writeCommand(OpalToken.VALUES);
        writer.writeCommand(OpalToken.STARTLIST);  // * [
        writer.writeCommand(OpalToken.STARTNAME);  // * startName
        writer.writeCommand(OpalToken.READLOCKED);
        // For example, (false, true) sends ReadLocked=0 and WriteLocked=1.
        writer.writeVarLong(rLocked ? 1 : 0);
        writer.writeCommand(OpalToken.ENDNAME); // * stopname
        writer.writeCommand(OpalToken.STARTNAME);  // * startName
        writer.writeCommand(OpalToken.WRITELOCKED);
        writer.writeVarLong(wLocked ? 1 : 0);
        writer.writeCommand(OpalToken.ENDNAME); // * stopname
        writer.writeCommand(OpalToken.ENDLIST); // * ]
        writer.writeCommand(OpalToken.ENDNAME); // * stopname
        writer.writeCommand(OpalToken.ENDLIST); // * ]
        writer.endMessage(1);
        Logger.getInstance().info("TCGDevOpal", "Locked status RL: " + rLocked + ", WL: " + wLocked);
        OpalStatusCode status = session.execute(writer, replyReader);
        if (status != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDevOpal", "Failed to set lock status");
        }
        return status;
    }

    @Override
    public String getMsidPin() {
        OpalStatusCode status;
        // A cache hit returns with no device I/O and leaves any open session alone.
        if (msidPassword.length() != 0) {
            return msidPassword;
        }
        // On a cache miss, readMsidPin replaces session and leaves it null, so any session
        // open before this call is lost.
        status = readMsidPin();
        if (status != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDevOpal", "Failed to get MSID Password");
            return null;
        }
        // A reply too short to hold the PIN token gives null, and the cache stays empty, so the
        // next call reads again.
        if (replyReader.size() < 4) {
            return null;
        }
        // The PIN is taken from token 4 of the getTable reply that readMsidPin leaves in
        // replyReader.
        msidPassword = replyReader.getString(4);
        // An empty PIN is also reported as null. msidPassword stays empty, so the next call reads
        // the device again.
        if (msidPassword.length() == 0) {
            return null;
        }
        return msidPassword;
    }

    @Override
    public OpalStatusCode setMbrEnable(OpalToken enable) {
        // Same path as setMbrDone, writing the MBRENABLE column of the MBR control row.
        OpalStatusCode status = updateTable(OpalUid.OPAL_MBRCONTROL, OpalToken.MBRENABLE, enable);
        if (status != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDevOpal", "Failed to Set MBR Enable with Error: " + status);
        }
        return status;
    }

    @Override
    public String getCommonName(int index) {
        String out = null;
        // Fixed 100-byte zeroed buffer. Only the bytes copyBytes puts in it become the name.
        byte[] value = new byte[100];
        if (session == null) {
            Logger.getInstance().error("TCGDevOpal", "Session is not ready");
            return null;
        }
        OpalStatusCode status;
        OpalUid user = userUidForIndex(index);
        status = getTable(user, OpalToken.COMMONNAME, OpalToken.COMMONNAME);
        if (OpalStatusCode.SUCCESS == status) {
            // On a failed read, value stays all zeros and a string is still built below.
            replyReader.copyBytes(4, value);
        }
        // Strip trailing zero bytes
        int i = value.length - 1;
        // The loop stops at index 0, so at least one byte is kept. For example, "Ann" followed by
        // zeros ends with i = 2 and gives a 3-byte string, while an all-zero buffer gives a
        // one-char string holding U+0000, not null.
        while (i > 0) {
            if (value[i] == 0x00) {
                i--;
                continue;
            }
            break;
        }

        out = new String(value, 0, i + 1, StandardCharsets.UTF_8);
        return out;
    }

    @Override
    public OpalStatusCode startTransaction() {
        if (session == null) {
            Logger.getInstance().error("TCGDevOpal", "Session is not ready");
            return OpalStatusCode.FAIL;
        }
        // status starts as SUCCESS, and its numeric value is written as the argument after
        // STARTTRANSACTON.
        OpalStatusCode status = OpalStatusCode.SUCCESS;

        MessageWriter writer = new MessageWriter();
        writer.reset();
        writer.writeCommand(OpalToken.STARTTRANSACTON);
        writer.writeVarLong(status.getValue());
        writer.endMessage(0);
        session.execute(writer, replyReader);
        // The result comes from comparing the writer's reply buffer with its request buffer, as in
        // endTransaction.
        if (!Arrays.equals(writer.getReplyBuffer(), writer.getBuffer())) {
            Logger.getInstance().error("TCGDevOpal", "Failed to finish transaction");
            status = OpalStatusCode.FAIL;
        }
        return status;
    }

    @Override
    public void start() {
        // super.start() runs first, and the properties exchange follows it.
        super.start();
        // A failed exchange is only logged. start still completes, and bufferSize and maxIndTokenSize
        // keep their earlier values.
        if (exchangeProperties() != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error("TCGDevOpal", "Properties exchange failed");
        }
    }

    @Override
    public OpalStatusCode endShadowArea() {
        // The zero-filled 512-byte buffer holds only 0x02 in its first byte. The same slot holds
        // 0x01 in beginShadowArea and 0x03 in finishShadowArea.
        ByteBuffer buffer = ByteBuffer.allocate(512);
        buffer.put((byte) 0x02);
        byte[] cmd = {
                0x02,
                (byte) 0xFD,
                0x00,
                0x00,
                (byte) AtaCommand.IF_SEND.getValue(),
        };
        // No session is opened or needed, and only the transport result decides SUCCESS or FAIL.
        CommandResult result = this.transport.executeCommand(buffer, cmd, 3);
        if (CommandResult.SUCCESS != result) {
            return OpalStatusCode.FAIL;
        }
        return OpalStatusCode.SUCCESS;
    }

    /**
     * Opens its own session object and always ends and clears it, so session is null on
     * return.
     */
    protected OpalStatusCode exchangeProperties() {
        int v = 0;
        OpalStatusCode status = OpalStatusCode.SUCCESS;
        // The writer starts with a Properties call on the session manager UID.
        MessageWriter writer = new MessageWriter(OpalUid.OPAL_SMUID_UID, OpalMethod.PROPERTIES);
        writer.writeCommand(OpalToken.STARTLIST);  // *  [
        writer.writeCommand(OpalToken.STARTNAME);  // * startName
        writer.writeCommand(OpalToken.HOSTPROPERTIES);  // * [Properties=
        writer.writeCommand(OpalToken.STARTLIST);  // * [
        writer.writeCommand(OpalToken.STARTNAME);  // * startName
        // Each host property is a name string followed by its value: 2048, 2028, 1992, and 1 for
        // each of the last three.
        writer.writeString("MaxComPacketSize", 0);  // * [ MaxComPacketSize =
        writer.writeVarLong(2048);
        writer.writeCommand(OpalToken.ENDNAME);  // * stopname
        writer.writeCommand(OpalToken.STARTNAME);  // * startName
        writer.writeString("MaxPacketSize", 0);  // * [ MaxPacketSize =
        writer.writeVarLong(2028);
        writer.writeCommand(OpalToken.ENDNAME);  // * stopname
        writer.writeCommand(OpalToken.STARTNAME);  // * startName
        writer.writeString("MaxIndTokenSize", 0);  // * [ MaxIndTokenSize =
        writer.writeVarLong(1992);
        writer.writeCommand(OpalToken.ENDNAME);  // * stopname
        writer.writeCommand(OpalToken.STARTNAME);  // * startName
        writer.writeString("MaxPackets", 0);  // * [ MaxPackets  =
        writer.writeVarLong(1);
        writer.writeCommand(OpalToken.ENDNAME);  // * stopname
        writer.writeCommand(OpalToken.STARTNAME);  // * startName
        writer.writeString("MaxSubpackets", 0);  // * [ MaxSubpackets=
        writer.writeVarLong(1);
        writer.writeCommand(OpalToken.ENDNAME);  // * stopname
        writer.writeCommand(OpalToken.STARTNAME);  // * startName
        writer.writeString("MaxMethods", 0);  // * [ MaxMethods   =
        writer.writeVarLong(1);
        writer.writeCommand(OpalToken.ENDNAME);  // * stopname
        writer.writeCommand(OpalToken.ENDLIST); // * ]
        writer.writeCommand(OpalToken.ENDNAME); // * stopname
        writer.writeCommand(OpalToken.ENDLIST); // * ]
        writer.endMessage(1);
        // The reply goes into a fresh responseFrame, so replyReader keeps its earlier contents.
        responseFrame = new OpalPacketReader();
        // A new session object replaces the field without ending any session held before.
        session = new OpalSession(this);
        status = session.execute(writer, responseFrame);
        if (OpalStatusCode.SUCCESS == status) {
            // Marked only when execute succeeds. On failure the state, bufferSize and
            // maxIndTokenSize are left unchanged.
            state.propertiesExchanged = 1;
            // Read back the negotiated sizes from the name/value pairs
            while (v < responseFrame.size()) {
                // At each STARTNAME the name token is at v+1 and its value at v+2. A name that is
                // not a byte string stops the scan.
                if (OpalToken.STARTNAME == responseFrame.readToken(v)) {
                    if (OpalToken.DTA_TOKENID_BYTESTRING != responseFrame.readToken(v + 1)) {
                        break;
                    }
                    // Names match without regard to case. The first MaxIndTokenSize pair ends the
                    // scan, so a MaxComPacketSize after it is not read.
                    if (0 == responseFrame.getString(v + 1).compareToIgnoreCase("MaxComPacketSize")) {
                        bufferSize = responseFrame.getNumber(v + 2);
                    } else if (0 == responseFrame.getString(v + 1).compareToIgnoreCase("MaxIndTokenSize")) {
                        maxIndTokenSize = responseFrame.getNumber(v + 2);
                        break;
                    }
                    // Skips the name and value so that, with the v++ below, scanning resumes at
                    // the pair's ENDNAME. A pair starting at 10 moves v to 13.
                    v += 2;
                }
                v++;
            }
        }
        // Runs whether or not execute succeeded, leaving session null on return.
        session.endSession();
        session = null;
        return status;
    }
}
