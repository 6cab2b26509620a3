/*
 * Frames SCSI command blocks for a USB storage bridge and moves them over one of two transports.
 * On the Bulk-Only path a 31-byte command wrapper, an optional data phase and a 13-byte status
 * wrapper go through bulk endpoints 6 (out) and 5 (in). On the UAS path a 32-byte command IU is
 * either handed to UasStreamController with four pipe addresses or exchanged with status and data
 * IUs over endpoints 1 to 4. Both paths report a CommandResult. Connection, endpoints, file
 * descriptor, transport type and the encrypted-model flag all come from the DeviceInfo given to
 * the constructor.
 */
package portable.device;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import logging.Logger;
import app.device.DeviceInfo;
import transport.Transport;
import uas.UasStreamController;
import nvme.NvmeAdminOpcode;
import nvme.NvmeDataChunk;
import protocol.CommandResult;
import protocol.ProtocolInfo;
import command.AbstractCommandSet;

public class BaseProtocol extends AbstractCommandSet implements Transport {
    /**
     * Set once in the constructor and never replaced; every accessor below reads through it.
     */
    private final DeviceInfo device;

    /**
     * Constructs a new BaseProtocol with the given device.
     *
     * @param device The device to associate with this protocol.
     */
    public BaseProtocol(DeviceInfo device) {
        this.device = device;
    }

    /**
     * Reads the Bulk-Only status wrapper from endpoints[5] and maps its status byte at offset 12:
     * 0 gives SUCCESS, 2 gives ABORT, and any other value, such as 1, gives ERROR. A failed
     * transfer (-1), a null connection or a null status endpoint also gives ERROR.
     */
    private CommandResult readCommandStatus(UsbDeviceConnection connection, UsbEndpoint[] endpoints, int timeout) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(13);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        if (connection == null || endpoints[5] == null) {
            return CommandResult.ERROR;
        }
        if (connection.bulkTransfer(endpoints[5], byteBuffer.array(), byteBuffer.capacity(), timeout) == -1) {
            Logger.getInstance().error("BaseProtocol", "Failed to command status");
            return CommandResult.ERROR;
        }
        if (byteBuffer.get(12) == 2) {
            Logger.getInstance().error("BaseProtocol", "Abort status");
            return CommandResult.ABORT;
        }
        return byteBuffer.get(12) == 0 ? CommandResult.SUCCESS : CommandResult.ERROR;
    }

    /**
     * Compares fixed bytes of a status IU: offset 15 must equal 18, offset 16 must equal 112, and
     * offsets 18, 28 and 29 must be zero; the offsets that count are the indexed ones, not those
     * in the variable names. sendUasCommand consults it only when the status byte at offset 6 is
     * 2.
     */
    private boolean isStatusOk(byte[] data) {
        int expected17 = 18;
        if (data[15] != expected17) {
            return false;
        }

        int expected18 = 112;
        if (data[16] != expected18) {
            return false;
        }

        int expected20 = 0;
        if (data[18] != expected20) {
            return false;
        } else if (data[28] != expected20) {
            return false;
        } else if (data[29] != expected20) {
            return false;
        }

        return true;
    }

    protected int getFileDescriptor() {
        return device.getFileDescriptor();
    }

    protected boolean isConnected() {
        return device.isConnected();
    }

    public boolean sendNvmeCommand(byte[] command, NvmeAdminOpcode opcode) {
        return false;
    }

    public boolean writeBlock(NvmeDataChunk nvmeDataChunk, ByteBuffer byteBuffer) {
        return false;
    }

    protected UsbDeviceConnection getConnection() {
        return device.getConnection();
    }

    public CommandResult readSmartData(ByteBuffer buffer, byte[] cmd, int timeout, boolean thresholds) {
        return null;
    }

    public boolean readBbVersion(ByteBuffer byteBuffer) {
        return false;
    }

    public boolean readBridgeConfig(ByteBuffer byteBuffer) {
        return false;
    }

    public boolean relink() {
        return false;
    }

    public boolean writeBridgeConfig(ByteBuffer byteBuffer) {
        return false;
    }

    public boolean writeBridgeFirmware(byte[] image, boolean isSmartOn) {
        return false;
    }

    public boolean readSmartLog(ByteBuffer byteBuffer) {
        return false;
    }

    /**
     * When true, LegacyDeviceControls replaces passwords with a challenge-based digest instead of
     * sending them as plain UTF-8.
     */
    public boolean usesHashedAuth() {
        return device.isEncryptedModel();
    }

    /**
     * Runs one Bulk-Only transaction: the command wrapper goes out on endpoints[6]. If outData has
     * capacity, a data phase follows, out on endpoints[6] when writeTransfer is true and in on
     * endpoints[5] otherwise. The status wrapper is then read through readCommandStatus. outData's
     * capacity is both the advertised transfer length and the number of bytes moved.
     */
    @Override
    public CommandResult sendBulkOnlyCommand(UsbDeviceConnection connection, UsbEndpoint[] endpoints, ByteBuffer outData, ByteBuffer cdb, boolean writeTransfer, int timeout) {
        // Command block wrapper signature "USBC" (little endian)
        int USBC = 1128420181;
        // Layout: signature, a tag fixed at 10, data length (each 4 bytes), flags, LUN, CDB
        // length, then 16 CDB bytes, 31 in all.
        ByteBuffer scsiWrapper = ByteBuffer.allocate(31);
        scsiWrapper.order(ByteOrder.LITTLE_ENDIAN);
        scsiWrapper.putInt(USBC);
        scsiWrapper.putInt(10);
        if (outData != null) {
            scsiWrapper.putInt(outData.capacity());
        } else {
            scsiWrapper.putInt(0);
        }

        int flagsDeviceToHost = 128;
        byte dsType = 0;
        byte flags = 0;
        // Bit 7 of the flags byte marks a device-to-host transfer, so reads set 128 and writes
        // leave it 0.
        if (writeTransfer) {
            scsiWrapper.put(flags);//USBC[12]
        } else {
            scsiWrapper.put((byte)flagsDeviceToHost);//USBC[12]
        }

        scsiWrapper.put(dsType);//LUN
        // USBC[14] CDB Length(16byte)
        byte cdbLength = 16;
        scsiWrapper.put(cdbLength);

        byte[] cdbArray = cdb.array();

        // The 15 header bytes leave exactly 16 for the CDB. A longer cdb array throws
        // BufferOverflowException, while a shorter one leaves trailing zeros and the length byte
        // still says 16.
        scsiWrapper.put(cdbArray);
        // The check comes after the wrapper is built, so a missing connection yields ABORT without
        // any transfer.
        if (connection == null) {
            return CommandResult.ABORT;
        }

        int result = connection.bulkTransfer(endpoints[6], scsiWrapper.array(), scsiWrapper.capacity(), timeout);
        // Even when the wrapper fails to go out, the status wrapper is still read and its result
        // returned.
        if (result == -1) {
            Logger.getInstance().error("BaseProtocol", "sendSmartLogCommand() Failed to send scsi command wrapper data");
            return readCommandStatus(connection, endpoints, timeout);
        } else {
            // With no data phase the code waits 2000 ms before reading status; an interrupt is
            // only printed.
            if (outData == null || outData.capacity() == 0) {
                try {
                    Thread.sleep(2000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                UsbEndpoint endpoint = writeTransfer ? endpoints[6] : endpoints[5];
                // A failed data transfer is retried once with the same buffer. If the retry also
                // fails, the status wrapper is still read, but its result is discarded and ERROR
                // is returned.
                if (connection.bulkTransfer(endpoint, outData.array(), outData.capacity(), timeout) == -1) {
                    Logger.getInstance().error("BaseProtocol", "sendSmartLogCommand() Failed to read payload data in attempt 1");
                    if (connection.bulkTransfer(endpoint, outData.array(), outData.capacity(), timeout) == -1) {
                        if (writeTransfer) {
                            Logger.getInstance().error("BaseProtocol", "sendSmartLogCommand() Failed to send payload data");
                        } else {
                            Logger.getInstance().error("BaseProtocol", "sendSmartLogCommand() Failed to read payload data in attempt 2");
                        }
                        readCommandStatus(connection, endpoints, timeout);
                        return CommandResult.ERROR;
                    }
                }
            }
        }


        // Reached after a successful data phase, a successful retry, or the no-data wait.
        return readCommandStatus(connection, endpoints, timeout);
    }

    /**
     * Sends one CDB as UAS information units. With isUAS true, the whole exchange goes to
     * UasStreamController through fd, and timeout is not used. Otherwise the command, status and
     * data IUs are moved one at a time with bulkTransfer. outData must be non-null on the isUAS
     * path, and on the other path whenever the device answers with a read- or write-ready IU.
     */
    @Override
    public CommandResult sendUasCommand(UsbDeviceConnection connection,
                            UsbEndpoint[] endpoints,
                            int fd,
                            boolean isUAS,
                            ByteBuffer outData,
                            ByteBuffer cdb,
                            boolean writeTransfer,
                            int timeout) {

        // The 16 header bytes written below leave room for exactly 16 CDB bytes in this 32-byte
        // buffer; a longer cdb array makes put throw BufferOverflowException.
        ByteBuffer CommnadUAIU = ByteBuffer.allocate(32);
        // Set when the data phase fails; it only turns an otherwise good final status into ERROR.
        int errorFlag = 0;
        byte IUId = 1;
        byte res = 0;
        byte packetID = 1;

        CommnadUAIU.put(IUId);   //IU ID(Command UAIU-0x01)
        CommnadUAIU.put(res);
        CommnadUAIU.put(res);
        CommnadUAIU.put(packetID);   //Tag
        // remaining header bytes are zero
        CommnadUAIU.put(res);
        CommnadUAIU.put(res);
        CommnadUAIU.put(res);
        CommnadUAIU.put(res);
        CommnadUAIU.put(res);
        CommnadUAIU.put(res);
        CommnadUAIU.put(res);
        CommnadUAIU.put(res);
        CommnadUAIU.put(res);
        CommnadUAIU.put(res);
        CommnadUAIU.put(res);
        CommnadUAIU.put(res);
        CommnadUAIU.put(cdb.array());


        if (isUAS) {
            UsbEndpoint commandPipe_number2 = endpoints[2];
            UsbEndpoint statusPipe_number3 = endpoints[3];
            UsbEndpoint dataOutPipe_number4 = endpoints[4];
            UsbEndpoint dataInPipe_number1 = endpoints[1];

            if (commandPipe_number2 == null || statusPipe_number3 == null || dataOutPipe_number4 == null || dataInPipe_number1 == null) {
                return CommandResult.ERROR;
            }

            byte pipeId_number2 = (byte) commandPipe_number2.getAddress();
            byte pipeId_number3 = (byte) statusPipe_number3.getAddress();
            byte pipeId_number4 = (byte) dataOutPipe_number4.getAddress();
            byte pipeId_number1 = (byte) dataInPipe_number1.getAddress();
            // Pipe addresses are passed in the order command, status, data-out, data-in, taken
            // from endpoints 2, 3, 4 and 1.
            byte[] pipeId_array = {pipeId_number2, pipeId_number3, pipeId_number4, pipeId_number1};

            UasStreamController uasStreamController = UasStreamController.getInstance();

            int cmd_result = uasStreamController.transfer(fd, pipeId_array, CommnadUAIU.array(), outData.array(), writeTransfer);

            // Any negative return from the controller is ERROR; a non-negative one is SUCCESS with
            // no status inspection here.
            if (cmd_result < 0) {
                Logger.getInstance().error("BaseProtocol", "UAS USB 3.0 send uas stream fail");
                return CommandResult.ERROR;
            } else {
                return CommandResult.SUCCESS;
            }

        } else {
            if (connection == null) {
                return CommandResult.ABORT;
            }

            // In this branch the endpoint roles differ from the stream path: 1 carries the command
            // IU, 2 the status IUs, 3 read data and 4 write data.
            int cmd_result = connection.bulkTransfer(endpoints[1], CommnadUAIU.array(), CommnadUAIU.capacity(), timeout);
            if (cmd_result < 0) {
                Logger.getInstance().error("BaseProtocol", "Fail to communicate with USB device(UAS) - 1");
                return CommandResult.ERROR;
            }

            int senseIu = 0;
            ByteBuffer statusIU = ByteBuffer.allocate(64);
            cmd_result = connection.bulkTransfer(endpoints[2], statusIU.array(), statusIU.capacity(), timeout);
            if (cmd_result < 0) {
                Logger.getInstance().error("BaseProtocol", "Fail to communicate with USB device(UAS) - 2");
                return CommandResult.ERROR;
            }

            // Byte 0 of the first IU picks the next step. 3 is already the final sense IU. 6 asks
            // for data in to outData, and 7 for data out from it. Any other value skips the data
            // phase and still gets a second status read.
            switch (statusIU.array()[0]) {
                case 3:
                    senseIu = 1;
                    Logger.getInstance().debug("BaseProtocol", "SenseIU");
                    break;
                case 6:
                    Logger.getInstance().debug("BaseProtocol", "ReadReadyIU");
                    cmd_result = connection.bulkTransfer(endpoints[3], outData.array(), outData.capacity(), timeout);
                    if (cmd_result < 0) {
                        errorFlag = 1;
                        Logger.getInstance().error("BaseProtocol", "Fail to communicate with USB device(UAS) - 3");
                    }
                    break;
                case 7:
                    Logger.getInstance().debug("BaseProtocol", "WriteReadyIU");
                    cmd_result = connection.bulkTransfer(endpoints[4], outData.array(), outData.capacity(), timeout);
                    if (cmd_result < 0) {
                        errorFlag = 1;
                        Logger.getInstance().error("BaseProtocol", "Fail to communicate with USB device(UAS) - 4");
                    }
                    break;
            }

            // After a data phase or an unrecognised first IU, the final status IU is read into the
            // same 64-byte buffer, overwriting the first.
            if (senseIu == 0) {
                cmd_result = connection.bulkTransfer(endpoints[2], statusIU.array(), statusIU.capacity(), timeout);
                if (cmd_result < 0) {
                    Logger.getInstance().error("BaseProtocol", "Fail to communicate with USB device(UAS) - 5");
                    return CommandResult.ERROR;
                }
            }
            byte[] status = statusIU.array();
            // The final IU must be a sense IU (byte 0 equal to 3); its byte 6 holds the command
            // status.
            if (status[0] != 3) {
                Logger.getInstance().error("BaseProtocol", "Unknown sts");
                return CommandResult.ERROR;
            }
            // A nonzero status is SUCCESS only when it is 2 and isStatusOk accepts the fixed
            // bytes, and then a failed data phase goes unreported. Example: status 2 with matching
            // bytes gives SUCCESS even when errorFlag is 1.
            if (status[6] != 0) {
                return (status[6] == 2 && isStatusOk(status)) ? CommandResult.SUCCESS : CommandResult.ERROR;
            }

            // A zero status still becomes ERROR if the data transfer failed.
            if (errorFlag != 0) {
                return CommandResult.ERROR;
            } else {
                return CommandResult.SUCCESS;
            }
        }
    }

    public int getHealthValue() {
        return -1;
    }

    protected UsbEndpoint[] getEndpoints() {
        return device.getEndpoints();
    }

    protected ProtocolInfo getProtocolInfo() {
        return device.getTransportType();
    }

    @Override
    public boolean readDeviceData(ByteBuffer byteBuffer) {
        return false;
    }

    @Override
    public CommandResult executeCommand(ByteBuffer buffer, byte[] cmd, int param) {
        return null;
    }
}
