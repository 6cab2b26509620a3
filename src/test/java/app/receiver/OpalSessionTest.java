/*
 * Tests OpalSession against TcgDevice subclasses whose sendCommand ignores the command and parses
 * a prebuilt MessageWriter buffer into the response, so each test scripts the drive's replies. The
 * first test checks that a start-session reply with a non-zero method status becomes FAIL. The
 * second checks that an enterprise drive refusing an empty password during authentication still
 * yields a status.
 */
package app.receiver;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.packet.MessageWriter;
import device.packet.OpalPacketReader;
import device.packet.PackedRecord;
import drive.OpalMethod;
import drive.OpalStatusCode;
import drive.OpalToken;
import drive.OpalUid;

@RunWith(RobolectricTestRunner.class)
public class OpalSessionTest {
    @Test
    public void sessionStartWithNonZeroMethodStatusIsRefused() {
        // The reply is a two-value list and an end-of-data token, then the method status list:
        // NOT_AUTHORIZED followed by two zeros.
        MessageWriter reply = new MessageWriter(OpalUid.OPAL_SMUID_UID, OpalMethod.STARTSESSION);
        reply.writeCommand(OpalToken.STARTLIST);
        reply.writeVarLong(105);
        reply.writeVarLong(1);
        reply.writeCommand(OpalToken.ENDLIST);
        reply.writeCommand(OpalToken.ENDOFDATA);
        reply.writeCommand(OpalToken.STARTLIST);
        reply.writeVarLong(OpalStatusCode.NOT_AUTHORIZED.getValue());
        reply.writeVarLong(0);
        reply.writeVarLong(0);
        reply.writeCommand(OpalToken.ENDLIST);
        reply.endMessage(0);
        // Built with null; only sendCommand is used, and it fills the response from the scripted
        // reply.
        TcgDevice tper = new TcgDevice(null) {
            @Override
            public boolean sendCommand(MessageWriter command, OpalPacketReader response, byte protocol) {
                response.parse(reply.getBuffer());
                return true;
            }
        };

        // A non-zero method status is reported as FAIL, not as NOT_AUTHORIZED.
        assertEquals(OpalStatusCode.FAIL, new OpalSession(tper).startSession(OpalUid.OPAL_ADMINSP_UID));
    }

    @Test
    public void emptyPasswordOnAnEnterpriseDriveGetsAStatus() {
        MessageWriter started = new MessageWriter(OpalUid.OPAL_SMUID_UID, OpalMethod.STARTSESSION);
        started.writeCommand(OpalToken.STARTLIST);
        started.writeVarLong(105);
        started.writeVarLong(1);
        started.writeCommand(OpalToken.ENDLIST);
        started.endMessage(1);
        MessageWriter refused = new MessageWriter();  // Authenticate's answer: [ false ]
        refused.writeCommand(OpalToken.STARTLIST);
        refused.writeVarLong(0);
        refused.writeCommand(OpalToken.ENDLIST);
        refused.endMessage(1);
        // The enterprise field set to 1 is what makes the device take the enterprise path.
        PackedRecord enterprise = new PackedRecord();
        enterprise.enterprise = 1;
        TcgDevice tper = new TcgDevice(null, enterprise) {
            private int calls;

            @Override
            public boolean sendCommand(MessageWriter command, OpalPacketReader response, byte protocol) {
                // The first command gets the session-start reply; every later command gets the
                // refusal.
                response.parse((calls++ == 0 ? started : refused).getBuffer());
                return true;
            }
        };

        assertEquals(OpalStatusCode.FAIL, new OpalSession(tper)
                .startSessionWithAuth(OpalUid.OPAL_LOCKINGSP_UID, "", OpalUid.OPAL_ADMIN1_UID, false));
    }
}
