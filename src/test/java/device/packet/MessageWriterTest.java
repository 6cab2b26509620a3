/*
 * Builds a Properties call with MessageWriter and fills in the header fields after the payload. It
 * then checks the length in each header and the tokens OpalPacketReader reads back.
 */
package device.packet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import codec.ByteOps;
import drive.OpalMethod;
import drive.OpalToken;
import drive.OpalUid;

public class MessageWriterTest {
    @Test
    public void builtComPacketParsesBack() {
        MessageWriter writer = new MessageWriter(OpalUid.OPAL_SMUID_UID, OpalMethod.PROPERTIES);
        writer.writeCommand(OpalToken.STARTLIST);
        writer.writeString("MaxComPacketSize", 0);
        writer.writeVarLong(2048);
        writer.writeCommand(OpalToken.ENDLIST);
        writer.endMessage(1);
        // ComID and both session numbers are written into the headers after the payload is
        // complete.
        writer.setComId(0x07FE);
        writer.setHostSession(105);
        writer.setTperSession(0x1001);
        byte[] bytes = writer.getBuffer();

        // CALL, SMUID, Properties, [ "MaxComPacketSize" (medium atom) 2048 ], EOD, [ 0 0 0 ]: 48 bytes
        assertEquals(0x07FE, ByteOps.readUInt16(bytes, 4, 5));
        // The lengths nest. The 48-byte payload plus the 12-byte subpacket header gives the packet
        // length 60. Adding the 24-byte packet header gives the ComPacket length 84. The payload
        // starts at 20 + 24 + 12 = 56.
        assertEquals(84, ByteOps.readUInt32(bytes, 16, 19));
        assertEquals(60, ByteOps.readUInt32(bytes, 40, 43));
        assertEquals(48, ByteOps.readUInt32(bytes, 52, 55));
        assertEquals((byte) 0xF8, bytes[56]);

        OpalPacketReader reader = new OpalPacketReader();
        reader.parse(bytes);
        assertEquals(0x1001, reader.record.packet.tperSession);
        assertEquals(105, reader.record.packet.hostSession);
        // The reader counts 13 tokens: CALL, SMUID, Properties and STARTLIST, then the string at 4
        // and 2048 at 5, then ENDLIST and EOD at 7, then the five-token trailing list.
        assertEquals(13, reader.size());
        assertEquals(OpalToken.DTA_TOKENID_BYTESTRING, reader.readToken(4));
        assertEquals("MaxComPacketSize", reader.getString(4));
        assertEquals(2048, reader.getNumber(5));
        assertEquals(OpalToken.ENDOFDATA, reader.readToken(7));
    }
}
