/*
 * Builds SCSI command blocks for a USB bridge and sends each one through either the UAS or the
 * Bulk-Only helper inherited from BaseProtocol, choosing per call from getProtocolInfo(). Most
 * commands wrap an ATA command in a 16-byte ATA PASS THROUGH block. That block is filled one put
 * at a time, so the order of the puts sets each field's offset. writeBlock, readSmartData and
 * executeCommand take their flags and counts from caller arrays or buffer sizes, while relink and
 * readDeviceData go through executeCommand. Bridge configuration and firmware calls defer to
 * BaseProtocol, and a call succeeds only when the helper returns CommandResult.SUCCESS.
 */
package portable.device;

import drive.AtaCommand;

import java.nio.ByteBuffer;

import nvme.NvmeDataChunk;
import protocol.CommandResult;
import protocol.ProtocolInfo;

import transport.Transport;
import app.device.DeviceInfo;
import logging.Logger;

class SatPioProtocol extends BaseProtocol {
    private final Transport transport;
    public SatPioProtocol(final DeviceInfo device, final Transport transport) {
        super(device);
        this.transport = transport;
    }

    @Override
    public boolean writeBlock(final NvmeDataChunk chunk, final ByteBuffer apiResponse) {
        final boolean blockSuccessful;
        // Byte 2 of apiResponse's backing array sets the transfer flag: any non-zero value makes
        // multipleBlocks true. array() needs a buffer with an accessible backing array and throws
        // otherwise.
        final byte firmwareRevision = apiResponse.array()[2];
        final boolean multipleBlocks = firmwareRevision != 0x0;

        final ByteBuffer dataBuffer = chunk.data;

        // ByteBuffer.allocate zero-fills, and this method writes all 16 bytes in order, so byte
        // positions follow the sequence of puts.
        final ByteBuffer satCommandCdb = ByteBuffer.allocate(16);
        satCommandCdb.put((byte)0x85); //ATA PASS THROUGH (16)
        satCommandCdb.put((byte)0x08);
        satCommandCdb.put((byte)0x0e); //T_LENGTH and BYTE_BLOCK. 0: no data transferred. 1: length in features field. 2: length in sector count field. 3: length in TPSIU field.
        satCommandCdb.put((byte)0x00);
        satCommandCdb.put((byte)0x03);
        satCommandCdb.put((byte)0x00);
        satCommandCdb.put((byte)0x80);
        satCommandCdb.put((byte)0x00);
        satCommandCdb.put((byte)0x00);
        satCommandCdb.put((byte)0x00);
        // The block offset assumes 65536 bytes per chunk. For index 3 that is 196608 bytes, >>9
        // gives 384 blocks of 512 bytes, and the byte cast keeps the low 8 bits, 0x80.
        satCommandCdb.put((byte)((chunk.index * 65536) >> 9)); //buffer offset in 512-byte blocks (7:0)
        satCommandCdb.put((byte)0x00);
        // Shifting by 17 is the 512-byte block count shifted a further 8 bits, so index 3 gives 1
        // here. Together with the low byte above, only 16 bits of offset are sent, so chunk
        // indexes of 512 and above wrap around.
        satCommandCdb.put((byte)((chunk.index * 65536) >> 17)); //buffer offset (15:8)
        satCommandCdb.put((byte)0x00);
        satCommandCdb.put((byte)0x92); //COMMAND
        satCommandCdb.put((byte)0x0); //CONTROL

        // UAS devices take sendUasCommand, which also needs the file descriptor and connection
        // state; every other protocol value falls back to the Bulk-Only helper with the same
        // buffer, CDB, flag and timeout value.
        if (getProtocolInfo() == ProtocolInfo.UAS) {
            blockSuccessful = sendUasCommand(getConnection(), getEndpoints(), getFileDescriptor(), isConnected(), dataBuffer, satCommandCdb, multipleBlocks, 8000) == CommandResult.SUCCESS;
        } else {
            blockSuccessful = sendBulkOnlyCommand(getConnection(), getEndpoints(), dataBuffer, satCommandCdb, multipleBlocks, 8000) == CommandResult.SUCCESS;
        }

        return blockSuccessful;
    }

    @Override
    public CommandResult readSmartData(final ByteBuffer dataBuffer, byte[] ataCommandBlock, final int timeout, final boolean thresholds) {
        // ataCommandBlock must hold at least three bytes. Byte 1 becomes the sector count field,
        // and any non-zero byte 2 sets the multiple-block transfer flag.
        final int secCnt = ataCommandBlock[1];
        final boolean multipleBlocks = ataCommandBlock[2] != 0x0;

        /*Build CDB*/
        final ByteBuffer satCommandCdb = ByteBuffer.allocate(16);
        satCommandCdb.put((byte)0x85); //ATA PASS THROUGH (16)
        satCommandCdb.put((byte)0x08);
        satCommandCdb.put((byte)0x0E); //T_LENGTH and BYTE_BLOCK. 0: no data transferred. 1: length in features field. 2: length in sector count field. 3: length in TPSIU field.
        satCommandCdb.put((byte)0x00);
        // thresholds only chooses which of two feature values goes into byte 4; the rest of the
        // block is identical for both reads.
        if (!thresholds) {
            satCommandCdb.put((byte) 0xD0);
        } else {
            satCommandCdb.put((byte) 0xD1);
        }
        satCommandCdb.put((byte)0x00);
        // Number of 512-byte blocks the buffer holds, cut to one byte: a 512-byte buffer gives 1,
        // while a 131072-byte buffer gives 256, which wraps to 0.
        satCommandCdb.put((byte)(dataBuffer.capacity()/512));
        satCommandCdb.put((byte)0x00);
        satCommandCdb.put((byte)secCnt);
        satCommandCdb.put((byte)0x00);
        satCommandCdb.put((byte)0x4F);
        satCommandCdb.put((byte)0x00);
        satCommandCdb.put((byte)0xC2);
        satCommandCdb.put((byte)0x00);
        satCommandCdb.put((byte)0xB0); //COMMAND
        satCommandCdb.put((byte)0x0); //CONTROL

        // The helper's CommandResult is returned as it is instead of being reduced to a boolean,
        // so callers can tell the kinds of failure apart.
        if (getProtocolInfo() == ProtocolInfo.UAS) {
            return sendUasCommand(getConnection(), getEndpoints(), getFileDescriptor(), isConnected(), dataBuffer, satCommandCdb, multipleBlocks, 8000);
        } else {
            return sendBulkOnlyCommand(getConnection(), getEndpoints(), dataBuffer, satCommandCdb, multipleBlocks, 8000);
        }
    }

    @Override
    public boolean readBbVersion(ByteBuffer dataBuffer) {
        boolean success;

        // A six-byte block with no ATA pass-through wrapper, sent with the transfer flag false.
        final ByteBuffer satCommandCdb = ByteBuffer.allocate(6);
        satCommandCdb.put((byte)0xE4);
        satCommandCdb.put((byte)0x07);
        satCommandCdb.put((byte)0x00);
        satCommandCdb.put((byte)0x07);
        satCommandCdb.put((byte)0xF0);
        satCommandCdb.put((byte)0x0);

        if (getProtocolInfo() == ProtocolInfo.UAS) {
            success = sendUasCommand(getConnection(), getEndpoints(), getFileDescriptor(), isConnected(), dataBuffer, satCommandCdb, false, 8000) == CommandResult.SUCCESS;
        } else {
            success = sendBulkOnlyCommand(getConnection(), getEndpoints(), dataBuffer, satCommandCdb, false, 8000) == CommandResult.SUCCESS;
        }
        return success;
    }

    @Override
    public boolean readBridgeConfig(ByteBuffer dataBuffer) {
        return super.readBridgeConfig(dataBuffer);
    }

    @Override
    public boolean relink() {
        boolean resetSuccessful;


        // Relink goes through the generic executeCommand path with a 512-byte scratch buffer and
        // an empty command array. Any result other than SUCCESS is logged under the SATProtocol
        // tag and returned as false.
        resetSuccessful = executeCommand(ByteBuffer.allocate(512), new byte[]{}, 0) == CommandResult.SUCCESS;
        if(!resetSuccessful) {
            Logger.getInstance().error("SATProtocol", "Failed to relink");
        }
        return resetSuccessful;
    }

    @Override
    public boolean writeBridgeConfig(ByteBuffer dataBuffer) {
        return super.writeBridgeConfig(dataBuffer);
    }

    @Override
    public boolean writeBridgeFirmware(byte[] image, boolean isSmartOn) {
        return super.writeBridgeFirmware(image, isSmartOn);
    }

    @Override
    public boolean readDeviceData(final ByteBuffer identifyBuffer) {
        boolean identifySuccess;

        // identifyBuffer receives whatever data executeCommand transfers. Success and failure are
        // both logged before the boolean is returned.
        CommandResult cmdResult = executeCommand(identifyBuffer, new byte[]{}, 0);

        if (cmdResult == CommandResult.SUCCESS) {
            identifySuccess = true;
            Logger.getInstance().info("SATProtocol", "GET DEV II Passed in SAT");

        } else {
            identifySuccess = false;
            Logger.getInstance().error("SATProtocol", "Failed to get identify data");
        }

        return identifySuccess;
    }

    /**
     * When cmd[0] is 1, a compact form with its flags in cmd[1..3] is used; any other value treats
     * cmd[1..4] as raw register bytes for a general pass-through block.
     */
    @Override
    public CommandResult executeCommand(final ByteBuffer apiCommandBuffer, byte[] cmd, int multipleBlocks) {
        if (cmd[0] == 0x1) {
            // The compact form needs at least four bytes: cmd[1] is a count or command byte,
            // cmd[2] picks the extended variant, and cmd[3] picks the register layout below.
            final int secCnt = cmd[1];
            final boolean useExt = cmd[2] != 0x0;
            final boolean multipleBlock = cmd[3] != 0x0;
            final ByteBuffer satCommandCdb = ByteBuffer.allocate(16);
            satCommandCdb.put((byte)0x85); //ATA PASS THROUGH (16)
            // useExt switches the protocol byte, the transfer byte and the feature byte together.
            // It is also the transfer flag handed to the transport helper.
            if (useExt) {
                satCommandCdb.put((byte)0x0A);
                satCommandCdb.put((byte)0x06); //T_LENGTH and BYTE_BLOCK. 0: no data transferred. 1: length in features field. 2: length in sector count field. 3: length in TPSIU field.
                satCommandCdb.put((byte)0x00);
                satCommandCdb.put((byte)0xD6);
            } else {
                satCommandCdb.put((byte)0x08);
                satCommandCdb.put((byte)0x0E); //T_LENGTH and BYTE_BLOCK. 0: no data transferred. 1: length in features field. 2: length in sector count field. 3: length in TPSIU field.
                satCommandCdb.put((byte)0x00);
                satCommandCdb.put((byte)0xD5);
            }
            satCommandCdb.put((byte)0x00);
            satCommandCdb.put((byte)(apiCommandBuffer.capacity()/512));
            satCommandCdb.put((byte)0x00);
            // With multipleBlock set, secCnt goes into the sector count slot and fixed register
            // bytes follow. Without it, every register stays zero and secCnt itself is written
            // into the command slot at byte 14.
            if (multipleBlock) {
                satCommandCdb.put((byte)secCnt);
                satCommandCdb.put((byte)0x00);
                satCommandCdb.put((byte)0x4F);
                satCommandCdb.put((byte)0x00);
                satCommandCdb.put((byte)0xC2);
                satCommandCdb.put((byte)0x00);
                satCommandCdb.put((byte)0xB0); //COMMAND
                satCommandCdb.put((byte) 0x0); //CONTROL
            } else {
                satCommandCdb.put((byte)0x0);
                satCommandCdb.put((byte)0x00);
                satCommandCdb.put((byte)0x00);
                satCommandCdb.put((byte)0x00);
                satCommandCdb.put((byte)0x00);
                satCommandCdb.put((byte)0x00);
                satCommandCdb.put((byte)secCnt); //COMMAND
                satCommandCdb.put((byte) 0x0); //CONTROL
            }
            if (getProtocolInfo() == ProtocolInfo.UAS) {
                return sendUasCommand(getConnection(), getEndpoints(), getFileDescriptor(), isConnected(), apiCommandBuffer, satCommandCdb, useExt, 8000);
            } else {
                return sendBulkOnlyCommand(getConnection(), getEndpoints(), apiCommandBuffer, satCommandCdb, useExt, 8000);
            }
        }

        // General form: cmd[4] is the command byte and is checked against IF_SEND and IF_RECV to
        // pick the protocol and transfer bytes, while cmd[1] fills the feature byte at offset 4.
        final ByteBuffer satCommandCdb = ByteBuffer.allocate(16);
        satCommandCdb.put((byte)0x85); //ATA PASS THROUGH (16)
        boolean isDataInTransfer = false;

        if (cmd[4] == AtaCommand.IF_SEND.getValue()) {
            satCommandCdb.put((byte)0x0A);
            satCommandCdb.put((byte)0x06); //T_LENGTH and BYTE_BLOCK. 0: no data transferred. 1: length in features field. 2: length in sector count field. 3: length in TPSIU field.
            satCommandCdb.put((byte)0x00);
            satCommandCdb.put(cmd[1]);
            // Only IF_SEND sets the flag passed to the helpers; IF_RECV leaves it false.
            isDataInTransfer = true;
        } else if (cmd[4] == AtaCommand.IF_RECV.getValue()) {
            satCommandCdb.put((byte)0x08);
            satCommandCdb.put((byte)0x0E); //T_LENGTH and BYTE_BLOCK. 0: no data transferred. 1: length in features field. 2: length in sector count field. 3: length in TPSIU field.
            satCommandCdb.put((byte)0x00);
            satCommandCdb.put(cmd[1]);
        }

        satCommandCdb.put((byte)0x00);
        // Block count works as in the compact form: capacity divided by 512, cut to one byte.
        satCommandCdb.put((byte)(apiCommandBuffer.capacity()/512));
        satCommandCdb.put((byte)0x00);
        satCommandCdb.put((byte)0x00);
        satCommandCdb.put((byte)0x00);
        // cmd[2] and cmd[3] land at offsets 10 and 12 with zero bytes between them, and cmd[4]
        // goes to offset 14. Offset 15 is never written and keeps the zero from allocate.
        satCommandCdb.put((byte)cmd[2]);
        satCommandCdb.put((byte)0x00);
        satCommandCdb.put((byte)cmd[3]);
        satCommandCdb.put((byte)0x00);
        satCommandCdb.put((byte)cmd[4]);

        CommandResult cmdResult = CommandResult.SUCCESS;

        if (getProtocolInfo() == ProtocolInfo.UAS) {
            cmdResult = sendUasCommand(getConnection(), getEndpoints(), getFileDescriptor(), isConnected(), apiCommandBuffer, satCommandCdb, isDataInTransfer, 8000);
        } else {
            cmdResult = sendBulkOnlyCommand(getConnection(), getEndpoints(), apiCommandBuffer, satCommandCdb, isDataInTransfer, 8000);
        }

        return cmdResult;
    }

}
