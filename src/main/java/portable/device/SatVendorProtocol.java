/*
 * Controls a USB bridge through vendor-specific SCSI command blocks rather than ATA pass-through,
 * choosing per call between UAS and Bulk-Only sends from getProtocolInfo(). Version,
 * configuration, relink, SMART log, health and identify requests each build one CDB and report
 * whether the send returned SUCCESS. NVMe commands and block writes run a fixed three-stage
 * sequence on one reused 16-byte CDB buffer, stop at the first failed stage and return the last
 * stage's outcome. executeCommand sends generic requests through sendVendorCommand, which packs a
 * 12-byte CDB from the caller's command array and buffer size.
 */
package portable.device;

import drive.AtaCommand;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import nvme.NvmeAdminOpcode;
import nvme.NvmeDataChunk;
import protocol.CommandResult;
import protocol.ProtocolInfo;

import transport.Transport;
import app.device.DeviceInfo;

class SatVendorProtocol extends BaseProtocol {
    /**
     * Used for the sends in sendVendorCommand, sendNvmeCommand, writeBlock, readBbVersion, relink
     * and readDeviceData; the other methods call the helpers inherited from BaseProtocol.
     */
    private final Transport transport;

    public SatVendorProtocol(final DeviceInfo device, final Transport transport) {
        super(device);
        this.transport = transport;
    }

    /**
     * Packs 12 bytes in this order: opCode, cmd[1], the low 16 bits of subOpCode high byte first,
     * cdwThree, a reserved zero, the buffer capacity as an int, and two more zeros. A null buffer
     * returns ERROR before anything is sent. The transfer flag is true only when cmd[4] equals
     * IF_SEND, so cmd must hold at least five bytes.
     */
    private CommandResult sendVendorCommand(final ByteBuffer apiCommandBuffer, final byte[] cmd, byte opCode, byte cdwThree, final int subOpCode) {
        if (apiCommandBuffer == null) {
            return CommandResult.ERROR;
        }
        boolean multipleBlock = false;

        if (cmd[4] == AtaCommand.IF_SEND.getValue()) {
            multipleBlock = true;
        }

        final ByteBuffer satCommandCdb = ByteBuffer.allocate(12);
        satCommandCdb.put(opCode); //COMMAND
        satCommandCdb.put(cmd[1]); //SUBCOMMAND
        // For example, subOpCode 0x0123 writes 0x01 and then 0x23; any bits above 16 are dropped.
        satCommandCdb.put((byte)((subOpCode & 0xFF00) >> 8)); //MODE (15:8)
        satCommandCdb.put((byte)(subOpCode & 0xFF)); //MODE (7:0)
        satCommandCdb.put(cdwThree); //FLAGS
        satCommandCdb.put((byte) 0x0); //RESERVED
        // ByteBuffer is big-endian by default, so a 4096-byte buffer writes 00 00 10 00.
        satCommandCdb.putInt(apiCommandBuffer.capacity()); //ALLOCATION LENGTH
        satCommandCdb.put((byte) 0x0); //RESERVED
        satCommandCdb.put((byte) 0x0); //CONTROL

        if (getProtocolInfo() == ProtocolInfo.UAS) {
            return transport.sendUasCommand(getConnection(), getEndpoints(), getFileDescriptor(), isConnected(), apiCommandBuffer, satCommandCdb, multipleBlock, 8000);
        } else {
            return transport.sendBulkOnlyCommand(getConnection(), getEndpoints(), apiCommandBuffer, satCommandCdb, multipleBlock, 8000);
        }
    }

    /**
     * Runs three commands in order. The first sends cmd as its data with the transfer flag set,
     * the second sends no data buffer, and the third exchanges a zero-filled 16-byte buffer with
     * the flag cleared. A failure in either of the first two returns false at once, and the
     * method's result is the outcome of the third.
     */
    @Override
    public boolean sendNvmeCommand(final byte[] cmd, final NvmeAdminOpcode command) {
        CommandResult result;
        final ByteBuffer satCommandCdb = ByteBuffer.allocate(16);
        // wrap does not copy; the data buffer is backed by cmd's own array.
        final ByteBuffer dataBuffer = ByteBuffer.wrap(cmd);

        {
            satCommandCdb.put((byte) 0xEA); //OPCODE
            satCommandCdb.put((byte) 0x5A);
            satCommandCdb.put((byte) 0x80);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x40);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);

            if (getProtocolInfo() == ProtocolInfo.UAS) {
                result = transport.sendUasCommand(getConnection(), getEndpoints(), getFileDescriptor(), isConnected(), dataBuffer, satCommandCdb, true, 8000);
            } else {
                result = transport.sendBulkOnlyCommand(getConnection(), getEndpoints(), dataBuffer, satCommandCdb, true, 8000);
            }
            if (result != CommandResult.SUCCESS) {
                return false;
            }
        }

        ((Buffer) satCommandCdb).clear();

        {
            // The CDB buffer was rewound by clear(), which resets position and limit but keeps the
            // old bytes. Each stage writes all 16 bytes, so nothing from the previous stage is
            // left over.
            satCommandCdb.put((byte) 0xEB); //OPCODE
            satCommandCdb.put((byte) 0x5A);
            satCommandCdb.put((byte) 0x81);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);

            if (getProtocolInfo() == ProtocolInfo.UAS) {
                // A null data buffer: this stage carries only the command block.
                result = transport.sendUasCommand(getConnection(), getEndpoints(), getFileDescriptor(), isConnected(), null, satCommandCdb, true, 8000);
            } else {
                result = transport.sendBulkOnlyCommand(getConnection(), getEndpoints(), null, satCommandCdb, true, 8000);
            }

            if (result != CommandResult.SUCCESS) {
                return false;
            }
        }
        ((Buffer) satCommandCdb).clear();

        {
            satCommandCdb.put((byte) 0xEB); //OPCODE
            satCommandCdb.put((byte) 0x5A);
            satCommandCdb.put((byte) 0x82);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x10);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);

            // Response area for the final stage: 16 zeroed bytes, sent with the transfer flag
            // false.
            final byte[] blankBuffer = new byte[16];
            final ByteBuffer padding = ByteBuffer.wrap(blankBuffer);

            boolean identifySuccessful;
            if (getProtocolInfo() == ProtocolInfo.UAS) {
                identifySuccessful = transport.sendUasCommand(getConnection(), getEndpoints(), getFileDescriptor(), isConnected(), padding, satCommandCdb, false, 8000) == CommandResult.SUCCESS;
            } else {
                identifySuccessful = transport.sendBulkOnlyCommand(getConnection(), getEndpoints(), padding, satCommandCdb, false, 8000) == CommandResult.SUCCESS;
            }
            return identifySuccessful;
        }
    }

    /**
     * Same three-stage shape as sendNvmeCommand, but each CDB carries 0x2 at offset 4. Stage one
     * transfers apiResponse, stage two transfers chunk.data with its capacity encoded in the
     * block, and stage three exchanges a 16-byte zero buffer and decides the result. A failure in
     * either earlier stage returns false.
     */
    @Override
    public boolean writeBlock(NvmeDataChunk chunk, ByteBuffer apiResponse) {
        final ByteBuffer satCommandCdb = ByteBuffer.allocate(16);
        boolean blockSuccessful;

        final ByteBuffer dataBuffer = chunk.data;

        {
            satCommandCdb.put((byte) 0xEA); //OPCODE
            satCommandCdb.put((byte) 0x5A);
            satCommandCdb.put((byte) 0x80);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x2);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x40);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);

            CommandResult result;
            if (getProtocolInfo() == ProtocolInfo.UAS) {
                result = transport.sendUasCommand(getConnection(), getEndpoints(), getFileDescriptor(), isConnected(), apiResponse, satCommandCdb, true, 8000);
            } else {
                result = transport.sendBulkOnlyCommand(getConnection(), getEndpoints(), apiResponse, satCommandCdb, true, 8000);
            }
            if (result != CommandResult.SUCCESS) {
                return false;
            }

            ((Buffer) satCommandCdb).clear();
        }

        {
            // Stage two reuses the buffer cleared at the end of stage one.
            satCommandCdb.put((byte) 0xEA); //OPCODE
            satCommandCdb.put((byte) 0x5A);
            satCommandCdb.put((byte) 0x81);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x2);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            // Capacity goes in as a big-endian int at offsets 10 to 13, so a 65536-byte chunk
            // writes 00 01 00 00. The two zeros after it complete the 16 bytes.
            satCommandCdb.putInt(dataBuffer.capacity());
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);

            final CommandResult result;
            if (getProtocolInfo() == ProtocolInfo.UAS) {
                result = transport.sendUasCommand(getConnection(), getEndpoints(), getFileDescriptor(), isConnected(), dataBuffer, satCommandCdb, true, 8000);
            } else {
                result = transport.sendBulkOnlyCommand(getConnection(), getEndpoints(), dataBuffer, satCommandCdb, true, 8000);
            }

            if (result != CommandResult.SUCCESS) {
                return false;
            }
            ((Buffer) satCommandCdb).clear();
        }

        {
            satCommandCdb.put((byte) 0xEB); //OPCODE
            satCommandCdb.put((byte) 0x5A);
            satCommandCdb.put((byte) 0x82);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x2);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x10);
            satCommandCdb.put((byte) 0x0);
            satCommandCdb.put((byte) 0x0);

            // Same 16-byte zeroed response area as the final NVMe stage; its send result is the
            // method's return value.
            final byte[] blankBuffer = new byte[16];
            final ByteBuffer padding = ByteBuffer.wrap(blankBuffer);

            if (getProtocolInfo() == ProtocolInfo.UAS) {
                blockSuccessful = transport.sendUasCommand(getConnection(), getEndpoints(), getFileDescriptor(), isConnected(), padding, satCommandCdb, false, 8000) == CommandResult.SUCCESS;
            } else {
                blockSuccessful = transport.sendBulkOnlyCommand(getConnection(), getEndpoints(), padding, satCommandCdb, false, 8000) == CommandResult.SUCCESS;
            }

            return blockSuccessful;
        }
    }

    /**
     * The same six-byte block as the pass-through variant, sent through the stored transport with
     * the transfer flag false.
     */
    @Override
    public boolean readBbVersion(ByteBuffer dataBuffer) {
        boolean success;
        final ByteBuffer satCommandCdb = ByteBuffer.allocate(6);
        satCommandCdb.put((byte)0xE4); //OPCODE
        satCommandCdb.put((byte)0x07); //SCT
        satCommandCdb.put((byte)0x00); //SCR
        satCommandCdb.put((byte)0x07); //MODE
        satCommandCdb.put((byte)0xF0); //PAGE NUMBER
        satCommandCdb.put((byte)0x0); //CONTROL

        if (getProtocolInfo() == ProtocolInfo.UAS) {
            success = transport.sendUasCommand(getConnection(), getEndpoints(), getFileDescriptor(), isConnected(), dataBuffer, satCommandCdb, false, 8000) == CommandResult.SUCCESS;
        } else {
            success = transport.sendBulkOnlyCommand(getConnection(), getEndpoints(), dataBuffer, satCommandCdb, false, 8000) == CommandResult.SUCCESS;
        }

        return success;
    }

    @Override
    public boolean readBridgeConfig(ByteBuffer dataBuffer) {
        // Only the opcode is set; the other 15 bytes keep the zeros from allocate.
        final ByteBuffer satCommandCdb = ByteBuffer.allocate(16);
        satCommandCdb.put((byte)0xE0); //OPCODE
        boolean success;

        if (getProtocolInfo() == ProtocolInfo.UAS) {
            success = sendUasCommand(getConnection(), getEndpoints(), getFileDescriptor(), isConnected(), dataBuffer, satCommandCdb, false, 8000) == CommandResult.SUCCESS;
        } else {
            success = sendBulkOnlyCommand(getConnection(), getEndpoints(), dataBuffer, satCommandCdb, false, 8000) == CommandResult.SUCCESS;
        }
        return success;
    }

    /**
     * A null data buffer is passed, so only the six-byte block is sent and success depends on the
     * send result alone.
     */
    @Override
    public boolean relink() {
        boolean resetSuccessful;
        final ByteBuffer satCommandCdb = ByteBuffer.allocate(6);
        satCommandCdb.put((byte)0xE8); //OPCODE
        satCommandCdb.put((byte)0x00); //FEATURES (15:8)
        satCommandCdb.put((byte)0x00); //FEATURES (7:0)
        satCommandCdb.put((byte)0x00); //COUNT (15:8)
        satCommandCdb.put((byte)0x00); //COUNT (7:0)
        satCommandCdb.put((byte)0x00); //NSID,CS,I,DEVICE
        if (getProtocolInfo() == ProtocolInfo.UAS) {
            resetSuccessful = transport.sendUasCommand(getConnection(), getEndpoints(), getFileDescriptor(), isConnected(), null, satCommandCdb, true, 8000) == CommandResult.SUCCESS;
        } else {
            resetSuccessful = transport.sendBulkOnlyCommand(getConnection(), getEndpoints(), null, satCommandCdb, true, 8000) == CommandResult.SUCCESS;
        }
        return resetSuccessful;
    }

    @Override
    public boolean writeBridgeConfig(ByteBuffer dataBuffer) {
        boolean success;
        // Built like readBridgeConfig with a different opcode, but the transfer flag is true so
        // dataBuffer is sent as data.
        final ByteBuffer satCommandCdb = ByteBuffer.allocate(16);
        satCommandCdb.put((byte)0xE1); //OPCODE

        if (getProtocolInfo() == ProtocolInfo.UAS) {
            success = sendUasCommand(getConnection(), getEndpoints(), getFileDescriptor(), isConnected(), dataBuffer, satCommandCdb, true, 8000) == CommandResult.SUCCESS;
        } else {
            success = sendBulkOnlyCommand(getConnection(), getEndpoints(), dataBuffer, satCommandCdb, true, 8000) == CommandResult.SUCCESS;
        }
        return success;
    }

    @Override
    public boolean writeBridgeFirmware(final byte[] image, boolean isSmartOn) {
        boolean success;
        final ByteBuffer satCommandCdb = ByteBuffer.allocate(16);
        // The payload is image.length + 4 bytes: two length bytes, the image, one marker byte and
        // one checksum byte, which fills the buffer exactly.
        final ByteBuffer dataBuffer = ByteBuffer.allocate(image.length + 4);
        // Length goes low byte first, unlike the big-endian ints elsewhere. A length of 300 writes
        // 0x2C and then 0x01, and only the low 16 bits are kept.
        dataBuffer.put((byte) (image.length & 0xFF));
        dataBuffer.put((byte) ((image.length >> 8) & 0xFF));
        dataBuffer.put(image);
        if (isSmartOn) {
            dataBuffer.put((byte) 0x4B); //ON
        } else {
            dataBuffer.put((byte) 0x5A); //OFF
        }

        // The checksum is the sum of the image bytes modulo 256 and leaves out the length and
        // marker bytes. Byte arithmetic wraps, so an image of 0x80 and 0x90 sums to 0x110 and
        // stores 0x10.
        byte checkSum = 0;
        for (byte smartByte : image) {
            byte add = (byte) (checkSum + smartByte);
            checkSum = (byte) (add & 0xFF);
        }
        dataBuffer.put(checkSum);

        // The CDB carries only the opcode; everything else travels in the payload.
        satCommandCdb.put((byte)0xE3); //OPCODE
        if (getProtocolInfo() == ProtocolInfo.UAS) {
            success = sendUasCommand(getConnection(), getEndpoints(), getFileDescriptor(), isConnected(), dataBuffer, satCommandCdb, true, 8000) == CommandResult.SUCCESS;
        } else {
            success = sendBulkOnlyCommand(getConnection(), getEndpoints(), dataBuffer, satCommandCdb, true, 8000) == CommandResult.SUCCESS;
        }
        return success;
    }

    @Override
    public boolean readSmartLog(ByteBuffer dataBuffer) {
        boolean success;

        // Eight bytes are set and the other eight keep the zeros from allocate.
        final ByteBuffer satCommandCdb = ByteBuffer.allocate(16);
        satCommandCdb.put((byte)0xE6); //OPCODE
        satCommandCdb.put((byte)0x02); //SCT
        satCommandCdb.put((byte)0x00); //SCR
        satCommandCdb.put((byte)0x02); //MODE
        satCommandCdb.put((byte)0x00); //SPEC ACTION
        satCommandCdb.put((byte)0x00); //HOST AWAKE
        satCommandCdb.put((byte)0x00); //FORCE SLUMBER
        satCommandCdb.put((byte)0x7F); //PAGE NUMBER
        if (getProtocolInfo() == ProtocolInfo.UAS) {
            success = sendUasCommand(getConnection(), getEndpoints(), getFileDescriptor(), isConnected(), dataBuffer, satCommandCdb, false, 8000) == CommandResult.SUCCESS;
        } else {
            success = sendBulkOnlyCommand(getConnection(), getEndpoints(), dataBuffer, satCommandCdb, false, 8000) == CommandResult.SUCCESS;
        }
        return success;
    }

    /** Reads the health value as a big-endian 32-bit number at offset 3076 of the returned page.
     * Returns -1 if the command fails.
     */
    @Override
    public int getHealthValue() {
        int value = 0;

         final ByteBuffer satCommandCdb = ByteBuffer.allocate(16);
         // Fixed 4096-byte response buffer, so offsets 3076 through 3079 always lie inside it.
         final ByteBuffer dataBuffer = ByteBuffer.allocate(4096);
         final CommandResult result;
         satCommandCdb.put((byte) 0xE6);
         satCommandCdb.put((byte) 0x06);
         satCommandCdb.put((byte) 0x00);
         satCommandCdb.put((byte) 0x01);
         satCommandCdb.put((byte) 0x00);
         satCommandCdb.put((byte) 0x00);
         satCommandCdb.put((byte) 0x00);
         satCommandCdb.put((byte) 0x00);


         if (getProtocolInfo() == ProtocolInfo.UAS) {
             result = sendUasCommand(getConnection(), getEndpoints(), getFileDescriptor(), isConnected(), dataBuffer, satCommandCdb, false, 8000);
         } else {
             result = sendBulkOnlyCommand(getConnection(), getEndpoints(), dataBuffer, satCommandCdb, false, 8000);
         }

         if (result != CommandResult.SUCCESS) {
             return -1;
         }

         final byte[] data = dataBuffer.array();
         // Each pass shifts the value left 8 bits and ORs in the next byte, masked to stop sign
         // extension. Bytes 00 00 01 2C give 300.
         for (int i = 0; i < 4; i++) {
             value = (value << 8) | (data[3076 + i] & 0xFF);
         }
         return value;
    }

    @Override
    public boolean readDeviceData(final ByteBuffer identifyBuffer) {
        final ByteBuffer satCommandCdb = ByteBuffer.allocate(6);
        satCommandCdb.put((byte)0x12); //OPCODE
        satCommandCdb.put((byte)0x01); //EVPD
        satCommandCdb.put((byte)0xFF); //PAGE CODE
        // Capacity is masked to 16 bits and written high byte first: 4096 gives 0x10 0x00, while
        // 70000 wraps to 4464 and gives 0x11 0x70.
        satCommandCdb.put((byte)((identifyBuffer.capacity() & 0xffffL) >> 8 & 0xFF)); //ALLOCATION LENGTH
        satCommandCdb.put((byte)((identifyBuffer.capacity() & 0xffffL) & 0xFF)); //ALLOCATION LENGTH
        satCommandCdb.put((byte)0x0); //CONTROL

        boolean identifySuccessful;
        if (getProtocolInfo() == ProtocolInfo.UAS) {
            identifySuccessful = transport.sendUasCommand(getConnection(), getEndpoints(), getFileDescriptor(), isConnected(), identifyBuffer, satCommandCdb, false, 8000) == CommandResult.SUCCESS;
        } else {
            identifySuccessful = transport.sendBulkOnlyCommand(getConnection(), getEndpoints(), identifyBuffer, satCommandCdb, false, 8000) ==CommandResult.SUCCESS;
        }
        return identifySuccessful;
    }

    /**
     * cmd[4] equal to IF_RECV picks opcode 0xA2 and anything else picks 0xB5. The flags byte is
     * always zero, and the int multipleBlocks argument becomes the 16-bit mode field rather than a
     * flag. Inside sendVendorCommand the transfer flag is worked out again from cmd[4] and is set
     * only for IF_SEND.
     */
    @Override
    public CommandResult executeCommand(final ByteBuffer apiCommandBuffer, byte[] cmd, final int multipleBlocks) {
        final boolean multipleBlock = cmd[4] == AtaCommand.IF_RECV.getValue();
        return sendVendorCommand(apiCommandBuffer, cmd, multipleBlock ? (byte) 0xA2 : (byte) 0xB5, (byte) 0x00, multipleBlocks);
    }
}
