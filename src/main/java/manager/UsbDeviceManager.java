/*
 * Opens, probes and closes USB storage devices through a UsbHost backend, and lists attached ones
 * that match a vendor ID, a registered product ID and a product name. open checks permission,
 * claims interface 0, reads the configuration descriptor to map bulk endpoints into slots 1 to 6
 * on the DeviceInfo, builds a BaseProtocol transport and then probes with a SCSI INQUIRY, first
 * over BOT and then over UAS. If both probes fail, it switches to a UAS alternate interface and
 * allocates streams on USB 3.x links. close undoes that state: it frees streams, re-reads
 * descriptors, resets devices marked write-protected and releases interface 0. One shared instance
 * serves all callers.
 */
package manager;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import host.UsbHost;
import logging.Logger;
import api.DeviceManager;
import app.device.DeviceInfo;
import fingerprint.FpException;
import transport.Transport;
import usb.UsbDeviceInfo;
import portable.device.AndroidUsbHost;
import portable.device.BaseProtocol;
import portable.device.PortableDevice;
import protocol.CommandResult;
import protocol.ProtocolInfo;
import protocol.VendorRegistry;

/**
 * The backend is bound to the Context given on the first getInstance call. transport is replaced
 * on every open that reaches the transport step, so with several devices it refers to the last one
 * opened.
 */
public class UsbDeviceManager implements DeviceManager {
    private Transport transport;
    private static UsbDeviceManager instance;
    private UsbHost backend;

    private UsbDeviceManager(Context context) {
        backend = new AndroidUsbHost(context);
    }

    /**
     * Sends a 5-byte SCSI INQUIRY and returns the first protocol under which the command succeeds.
     * A disconnected device gives FAIL without any transfer. Both attempts use an 8000 timeout and
     * the same buffers.
     */
    private ProtocolInfo detectProtocol(DeviceInfo device) {
        if (!device.isConnected()) {
            return ProtocolInfo.FAIL;
        }

        byte[] getInterfaceData = new byte[10];
        // Standard GET_INTERFACE request reading one byte, the interface's current alternate
        // setting, into the first array element.
        int ret = device.getConnection().controlTransfer(0x81, 10, 0, 0, getInterfaceData, 1, 10);
        if (ret < 0) {
            Logger.getInstance().error("DeviceManager", "Fail to issue GetInterface");
            // A failed request is treated as alternate setting 0, so the BOT attempt below still
            // runs.
            getInterfaceData[0] = 0;
        }

        // The 48-byte reply buffer matches the allocation length in the CDB; the reply is not
        // examined, only whether the command succeeds.
        ByteBuffer inquiryData = ByteBuffer.allocate(48);
        // The CDB buffer is 12 bytes; only the first 5 are filled and the rest stay zero.
        ByteBuffer cdb = ByteBuffer.allocate(12);

        // SCSI INQUIRY with an allocation length of 48
        byte[] cmd = {
                (byte) 0x12,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 0x00,
                (byte) 48
        };

        cdb.put(cmd);

        // Index 0 is unused so the array indices match the endpoint map keys set by
        // readInterfaceDescriptors: 1 to 4 for UAS pipes, 5 and 6 for BOT in and out.
        UsbEndpoint[] endpoints = new UsbEndpoint[7];
        endpoints[1] = device.getEndpoint(1);
        endpoints[2] = device.getEndpoint(2);
        endpoints[3] = device.getEndpoint(3);
        endpoints[4] = device.getEndpoint(4);
        endpoints[5] = device.getEndpoint(5);
        endpoints[6] = device.getEndpoint(6);

        // When the current alternate setting is 1, the BOT attempt is skipped and only UAS is
        // tried; a BOT failure falls through to UAS.
        if (getInterfaceData[0] != 1) {
            Logger.getInstance().info("DeviceManager", "Try with BOT");
            if (device.getTransport().sendBulkOnlyCommand(device.getConnection(), endpoints, inquiryData, cdb, false, 8000) == CommandResult.SUCCESS) {
                return ProtocolInfo.BOT;
            }
        }

        Logger.getInstance().info("DeviceManager", "Try with UAS");
        if (device.getTransport().sendUasCommand(device.getConnection(), endpoints, device.getFileDescriptor(), device.usesUasStreams(), inquiryData, cdb, false, 8000) == CommandResult.SUCCESS) {
            return ProtocolInfo.UAS;
        }

        return ProtocolInfo.FAIL;
    }

    /**
     * Frees the bulk streams on the UAS endpoints, passing addresses in the order of map keys 2,
     * 3, 4 then 1, the same order preUasSetup allocates them in; callers treat a negative result
     * as failure.
     */
    private int postUasSetup(DeviceInfo device) {
        byte[] endpoints = {
                (byte) device.getEndpoint(2).getAddress(),
                (byte) device.getEndpoint(3).getAddress(),
                (byte) device.getEndpoint(4).getAddress(),
                (byte) device.getEndpoint(1).getAddress(),
        };

        return backend.freeStreams(device.getFileDescriptor(), device.getUasInterfaceId(), endpoints);
    }

    /**
     * Counterpart of postUasSetup: allocates streams for the same four endpoints in the same
     * order; open calls it only on USB 3.x links.
     */
    private int preUasSetup(DeviceInfo device) {
        byte[] endpoints = {
                (byte) device.getEndpoint(2).getAddress(),
                (byte) device.getEndpoint(3).getAddress(),
                (byte) device.getEndpoint(4).getAddress(),
                (byte) device.getEndpoint(1).getAddress(),
        };

        return backend.allocateStreams(device.getFileDescriptor(), device.getUasInterfaceId(), endpoints);
    }

    /**
     * Re-reads the device descriptor (18 bytes), the configuration descriptor header (9 bytes) and
     * up to 255 bytes of the full configuration descriptor. Returns how many of the three requests
     * succeeded, 0 to 3.
     */
    private int issueDescriptorRequests(DeviceInfo device) {
        byte[] buffer = new byte[256];
        int ret;
        int cmdCount = 0;

        ret = device.getConnection().controlTransfer(0x80, 6, 256, 0, buffer, 18, 10);
        if (ret < 0) {
            Logger.getInstance().error("DeviceManager", "Error on issuing GetDescriptor Device");
        } else {
            cmdCount++;
        }

        ret = device.getConnection().controlTransfer(0x80, 6, 512, 0, buffer, 9, 10);
        if (ret < 0) {
            Logger.getInstance().error("DeviceManager", "Error on issuing GetDescriptor Device");
        } else {
            cmdCount++;
        }

        ret = device.getConnection().controlTransfer(0x80, 6, 512, 0, buffer, 255, 10);
        if (ret < 0) {
            Logger.getInstance().error("DeviceManager", "Error on issuing GetDescriptor Device");
        } else {
            cmdCount++;
        }

        return cmdCount;
    }

    private void readInterfaceDescriptors(DeviceInfo device) {
        int ret = 0, configsize = 0;
        int descLen = 0;
        byte[] buffer1 = new byte[256];
        byte[] buffer2 = null;
        Map<Integer, UsbEndpoint> endpointsMap = new HashMap<>();

        // GET_DESCRIPTOR for the device descriptor; byte 3 is the high byte of bcdUSB, so 3 marks
        // a USB 3.x link, and mode 3 enables stream handling later in open and close.
        ret = device.getConnection().controlTransfer(0x80, 6, 256, 0, buffer1, 18, 10);
        if (ret < 0) {
            Logger.getInstance().error("DeviceManager", "Error on issuing GetDescriptor Device");
        } else if (buffer1[3] == 0x03) {
            Logger.getInstance().info("DeviceManager", "USB 3.x is connected.");
            device.setMode(3);
        }

        // The 9-byte configuration header carries wTotalLength in bytes 2 and 3; on failure
        // buffer1 is nulled so the full read is skipped.
        ret = device.getConnection().controlTransfer(0x80, 6, 512, 0, buffer1, 9, 10);
        if (ret < 0) {
            Logger.getInstance().error("DeviceManager", "Error on issuing GetDescriptor 1");
            buffer1 = null;
        }

        if (buffer1 != null) {
            // Little-endian total length: bytes 0x2C, 0x00 give 44 and reuse the 256-byte buffer;
            // bytes 0x20, 0x01 give 288, which needs a new 289-byte buffer.
            configsize = (((int) buffer1[3]) & 0xFF) << 8;
            configsize += ((int) buffer1[2]) & 0xFF;
            buffer2 = buffer1;
            if (configsize > 255) {
                buffer2 = new byte[configsize + 1];
            }

            ret = device.getConnection().controlTransfer(0x80, 6, 512, 0, buffer2, configsize, 10);
            if (ret < 0) {
                Logger.getInstance().error("DeviceManager", "Error on issuing GetDescriptor 2");
                buffer2 = null;
            } else {
                // descLen bounds every parse step below, so a short reply limits parsing to the
                // bytes actually returned.
                descLen = Math.min(ret, buffer2.length);
            }
        }

        // Only interfaces with protocol 0x62 (UAS) or 0x50 (BOT) are examined; a bulk endpoint
        // from a later interface overwrites an earlier one under the same key.
        for (UsbInterface intf : device.getInterfaces()) {
            boolean isUasInterface = false;

            if (intf.getInterfaceProtocol() == 0x62) {
                Logger.getInstance().info("DeviceManager", "Checking interface - UAS");
                isUasInterface = true;

                if (buffer2 == null) {
                    Logger.getInstance().info("DeviceManager", "Endpoint for UAS will be set as default");
                } else {
                    Logger.getInstance().info("DeviceManager", "Endpoint for UAS will be set based on get descriptor data");
                }
            } else if (intf.getInterfaceProtocol() == 0x50) {
                Logger.getInstance().info("DeviceManager", "Checking interface - BOT");
                isUasInterface = false;
            } else {
                Logger.getInstance().info("DeviceManager", "Unknown protocol");
                continue;
            }

            for (int i = 0; i < intf.getEndpointCount(); i++) {
                UsbEndpoint endpoint = intf.getEndpoint(i);

                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (isUasInterface) {
                        if (buffer2 == null) {
                            // No descriptor data: assign pipes by endpoint number
                            switch (endpoint.getEndpointNumber()) {
                                case 2:
                                    endpointsMap.put(4, endpoint);
                                    break;
                                case 3:
                                    endpointsMap.put(2, endpoint);
                                    break;
                                case 4:
                                    endpointsMap.put(1, endpoint);
                                    break;
                                default:
                                    endpointsMap.put(3, endpoint);
                                    break;
                            }
                        } else {
                            Logger.getInstance().info("DeviceManager", "GetDescriptor Successfully");
                            // Parsing starts after the 9-byte configuration descriptor and walks
                            // descriptors by their length byte.
                            int offset = 9;
                            int epNum = 0;

                            // Skip to the UAS interface descriptor
                            while (true) {
                                if (offset >= descLen)
                                    break;
                                // The length is read as a signed byte; a zero or negative value
                                // stops the walk, so offset never stalls or moves backwards.
                                int len = buffer2[offset];
                                if (len <= 0)
                                    break;
                                // Matches an interface descriptor (type 0x04) whose protocol byte
                                // at offset 7 is 0x62. If none is found, offset reaches descLen
                                // and the loop below does nothing.
                                if ((offset + 7 < descLen) && (buffer2[offset + 1] == 0x04) && (buffer2[offset + 7] == 0x62))
                                    break;
                                offset += len;
                            }

                            // Match the pipe usage descriptors that follow to this endpoint
                            while (offset + 2 < descLen && buffer2[offset] > 0) {
                                switch ((int) buffer2[offset + 1]) {
                                    case 0x05:
                                        // Endpoint descriptor: the low four bits of the address
                                        // are the endpoint number, and epNum stays nonzero only
                                        // when it is this endpoint, so the next pipe usage
                                        // descriptor applies to it.
                                        epNum = ((int) buffer2[offset + 2]) & 0xF;
                                        if (epNum != endpoint.getEndpointNumber())
                                            epNum = 0;
                                        break;
                                    // Pipe usage descriptor: byte 2 is the pipe ID, stored under
                                    // the same key for 2, 3 or 4 and under key 1 otherwise. epNum
                                    // is then cleared, so one endpoint descriptor pairs with at
                                    // most one pipe usage descriptor.
                                    case 0x24:
                                        if (epNum > 0) {
                                            switch ((int) buffer2[offset + 2]) {
                                                case 2:
                                                    endpointsMap.put(2, endpoint);
                                                    break;
                                                case 3:
                                                    endpointsMap.put(3, endpoint);
                                                    break;
                                                case 4:
                                                    endpointsMap.put(4, endpoint);
                                                    break;
                                                default:
                                                    endpointsMap.put(1, endpoint);
                                                    break;
                                            }
                                        }

                                        epNum = 0;
                                }

                                // The loop condition requires this length byte to be positive, so
                                // offset always grows.
                                offset += buffer2[offset];
                            }
                        }
                    } else {
                        // BOT bulk endpoints go to key 5 for IN and key 6 for OUT, whatever their
                        // endpoint number.
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            endpointsMap.put(5, endpoint);
                        } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            endpointsMap.put(6, endpoint);
                        }
                    }
                }
            }
        }

        // Keys with no matching endpoint stay absent from the map.
        device.setEndpoints(endpointsMap);
    }

    /**
     * Lazily creates the single instance; the Context is used only on the first call and ignored
     * afterwards, and synchronized keeps concurrent first calls from creating two.
     */
    public static synchronized UsbDeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new UsbDeviceManager(context);
        }

        return instance;
    }

    @Override
    public boolean isPermitted(DeviceInfo device) {
        return backend.hasPermission(device.getUsbDevice());
    }

    @Override
    public void requestPermission(DeviceInfo device, PendingIntent permissionIntent) {
        backend.requestPermission(device.getUsbDevice(), permissionIntent);
    }

    /**
     * Returns true when the device is already connected or ends up claimed and probed. Each false
     * return after the connection is opened first closes it and resets the DeviceInfo. A failure
     * in initTransport is logged and rethrown as a new FpException.
     */
    @Override
    public boolean open(DeviceInfo device) {
        int ret = 0;
        long time1, time2;

        boolean hasPermission = isPermitted(device);

        if (!hasPermission) {
            Logger.getInstance().error("DeviceManager", "Has no permission");
            return false;
        }

        // An already connected device counts as opened, but only after the permission check.
        if (device.isConnected()) {
            Logger.getInstance().error("DeviceManager", "Device opened already");
            return true;
        }

        // Interfaces are fetched before opening, so a device with none fails without a connection
        // being made.
        device.setInterfaces(backend.getInterfaces(device.getUsbDevice()));
        if (!device.hasInterfaces()) {
            return false;
        }

        device.setConnection(backend.openDevice(device.getUsbDevice()));
        if (!device.isConnected()) {
            Logger.getInstance().error("DeviceManager", "Failed to open the device");
            return false;
        }

        time1 = System.currentTimeMillis();
        // The claim is timed; one taking over 3000 milliseconds marks the device write-protected,
        // resets it and claims again.
        boolean ifaceStatus = device.claimInterface(0, true);
        if (!ifaceStatus) {
            Logger.getInstance().error("DeviceManager", "Failed to claimed the interface");
            device.getConnection().close();
            device.reset();
            return false;
        }

        time2 = System.currentTimeMillis();

        if ((time2 - time1) > 3000) {
            Logger.getInstance().info("DeviceManager", "Too long time to claim the interface diffTime:" + (time2 - time1));

            device.setWriteProtected(true);

            // If the reset fails, the write-protected flag is cleared again so close will not
            // reset; the second claim is attempted either way.
            if (resetDevice(device) < 0) {
                Logger.getInstance().error("DeviceManager", "Reset failure before claiming interface");
                device.setWriteProtected(false);
            }

            ifaceStatus = device.claimInterface(0, true);
            if (!ifaceStatus) {
                Logger.getInstance().error("DeviceManager", "Failed to claimed the interface");
                device.getConnection().close();
                device.reset();
                return false;
            }
        }

        // Endpoints are mapped here, before detectProtocol reads them by keys 1 to 6.
        readInterfaceDescriptors(device);

        transport = new BaseProtocol(device);
        try {
            ((PortableDevice) device).initTransport(transport);
        } catch (FpException e) {
            Logger.getInstance().error("DeviceManager", "INVALID PSSD");
            throw new FpException();
        }

        // A BOT result leaves the transport type unchanged; only UAS is recorded, and FAIL starts
        // the alternate interface search below.
        ProtocolInfo detectedProtocol = detectProtocol(device);

        if (detectedProtocol == ProtocolInfo.FAIL) {
            int i;

            UsbInterface[] interfaces = device.getInterfaces();
            // Looks for the first interface with protocol 0x62 that can be selected; if selecting
            // it fails, open stops at once. On a USB 3.x link a failed stream allocation frees the
            // streams and moves on to the next UAS interface, while success or a non-3.x link
            // breaks out with i at that interface.
            for (i = 0; i < interfaces.length; i++) {
                boolean status = interfaces[i].getInterfaceProtocol() == 0x62;
                if (status) {
                    status = device.setInterface(i);
                    if (status) {
                        Logger.getInstance().info("DeviceManager", String.format("Change to UAS inf %d", i));
                        device.setTransportType(ProtocolInfo.UAS);
                    } else {
                        Logger.getInstance().error("DeviceManager", String.format("Failed to change to uas inf %d", i));
                        device.releaseInterface(0);
                        device.getConnection().close();
                        device.reset();
                        return false;
                    }

                    if (device.getMode() == 3) {
                        device.setUasStreams(true, interfaces[i].getId());
                        ret = preUasSetup(device);
                        if (ret >= 0) {
                            Logger.getInstance().info("DeviceManager", "USB 3.0 SS is enabled");
                        } else {
                            // The interface skipped here keeps the UAS transport type set above; a
                            // later UAS interface may still be selected.
                            postUasSetup(device);
                            Logger.getInstance().error("DeviceManager", "UAS USB 3.0 pre operation fail.");
                            continue;
                        }
                    }

                    break;
                }
            }

            // i reaches the array length only when no UAS interface was kept, so interface 0 is
            // released, the connection closed and open fails.
            if (i == interfaces.length) {
                Logger.getInstance().info("DeviceManager", "Couldn't find UAS Interface but BOT communication is failed also");
                boolean status = device.releaseInterface(0);
                if (!status) {
                    Logger.getInstance().error("DeviceManager", "Failed to release the interface");
                }

                device.getConnection().close();
                device.reset();
                return false;
            }
        } else if (detectedProtocol == ProtocolInfo.UAS) {
            device.setTransportType(detectedProtocol);
        }

        return true;
    }

    @Override
    public boolean close(DeviceInfo device, boolean willRelink) {
        int ret = 0;
        int count = 0;

        if (!device.isConnected()) {
            return false;
        }

        if (device.getTransportType() == ProtocolInfo.UAS) {
            if (device.getMode() == 3) {
                if (postUasSetup(device) < 0) {
                    Logger.getInstance().error("DeviceManager", "UAS USB 3.0 post operation fail.");
                }
            }

            if (!willRelink) {
                // Repeats while fewer than three requests succeed, up to four calls in all: count
                // is tested before it is incremented, so checks at 0, 1 and 2 allow a repeat and 3
                // stops.
                do {
                    ret = issueDescriptorRequests(device);
                } while ((ret < 3) && (count++ < 3));
            } else {
                Logger.getInstance().info("DeviceManager", "Relinking is in progress. no need to issue GetDesc");
            }
        }

        // A device marked write-protected during a slow claim in open is reset before interface 0
        // is released.
        if (device.isWriteProtected()) {
            if (resetDevice(device) < 0) {
                Logger.getInstance().error("DeviceManager", "Reset failure before releasing interface");
            }
        }

        boolean status = device.releaseInterface(0);
        if (!status) {
            Logger.getInstance().error("DeviceManager", "Failed to release the interface");
        }

        device.reset();
        return true;
    }

    @Override
    public List listPortableSsds() {
        List<PortableDevice> devices = new ArrayList<>();
        HashMap<String, UsbDeviceInfo> usbDeviceList = backend.getDevices();

        if (usbDeviceList != null) {
            for (UsbDeviceInfo deviceInfo : usbDeviceList.values()) {
                if (deviceInfo.getVendorId() != 1256) {
                    continue;
                }

                Iterator<Map.Entry<Integer, String>> itr = VendorRegistry.getVendors().entrySet().iterator();
                while (itr.hasNext()) {
                    Map.Entry<Integer, String> entry = itr.next();
                    if (entry.getKey() == deviceInfo.getProductId() &&
                            (String.valueOf(deviceInfo.getDevice().getProductName()).contains("Portable SSD") ||
                                    String.valueOf(deviceInfo.getDevice().getProductName()).contains("PSSD"))) {
                        devices.add(new PortableDevice(deviceInfo, entry.getValue()));
                    }
                }
            }
        }

        return devices;
    }

    /**
     * Resets through the device's file descriptor; open and close treat a negative result as
     * failure.
     */
    public int resetDevice(DeviceInfo device) {
        return backend.resetDevice(device.getFileDescriptor());
    }

}
