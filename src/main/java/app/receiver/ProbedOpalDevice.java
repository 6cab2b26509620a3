package app.receiver;

import device.packet.PackedRecord;
import transport.Transport;

/** The Opal device that serves requests, taking the state a probing TcgDevice found. */
public class ProbedOpalDevice extends OpalDevice {
    public ProbedOpalDevice(Transport transport, PackedRecord state) {
        super(transport, state);
    }
}
