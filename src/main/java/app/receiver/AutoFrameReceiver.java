package app.receiver;

import device.packet.PackedRecord;
import transport.Transport;

/** The Opal device that serves requests, taking the state a probing FrameReceiver found. */
public class AutoFrameReceiver extends OpalDevice {
    public AutoFrameReceiver(Transport transport, PackedRecord state) {
        super(transport, state);
    }
}
