package app.receiver;

import drive.OpalDataType;
import drive.OpalMethod;
import drive.OpalStatusCode;
import drive.OpalTables;
import drive.OpalToken;
import drive.OpalUid;
import drive.OpalUintValue;

import device.packet.MessageWriter;
import device.packet.OpalPacketReader;

import logging.Logger;
import codec.ByteOps;

import java.util.ArrayList;

/**
 * OPAL Security Session class - used for everything that goes down a session
 */
public class OpalSession implements OpalTables {

    // result of the last command execution
    private OpalStatusCode status;

    // session ids and the security protocol the commands go to
    private long spSessionId;
    private long hostSessionId;
    private byte securityProtocol;

    private final String className = OpalSession.class.getName();
    private final TcgDevice device;

    /**
     * Construct default opal session object
     *
     * @param device: TCG device used to execute the commands
     */
    public OpalSession(TcgDevice device) {
        this.spSessionId = 0L;
        this.hostSessionId = 0L;
        this.securityProtocol = 0x01;
        this.device = device;
    }

    /**
     * Begin an unauthenticated session - no authority and not challenge data
     *
     * @param SPUID: OPAL defined UID of the Security Provider interested in
     * @return OPAL_SUCCESS - if the session was established successfully, else OPAL-FAILURE
     */
    public OpalStatusCode startSession(OpalUid SPUID) {
        /** begin an anonymous session */
        return startSessionWithAuth(SPUID, null, OpalUid.OPAL_UID_HEXFF, true);
    }

    /**
     * Begin a session, authenticated when challenge data is given
     *
     * @param spUid   OPAL defined UID of the Security Provider interested in
     * @param hostChallenge Authentication data, if no authentication set to null
     * @param auth_uid   authority UID to authenticate to, if no authentication set to 0xff
     * @return OPAL_SUCCESS - if the session was established successfully, else an error status
     */
    public OpalStatusCode startSessionWithAuth(OpalUid spUid, String hostChallenge,
                                               OpalUid auth_uid, boolean opalV200) {
        OpalStatusCode retval;
        MessageWriter wRespBuf;
        OpalPacketReader rRespBuf;
        ArrayList list = new ArrayList<>();

        // Nine bytes: a BYTESTRING8 type byte followed by the 8 UID bytes of the authority. The
        // same list is sent here as named value 3 or passed on to authenticate.
        list.add((byte) OpalDataType.BYTESTRING8.getValue());
        for(int i = 0; i < 8; ++i) {
            list.add(OpalTables.uidTable[auth_uid.ordinal()][i]);
        }

        retval = status = OpalStatusCode.FAIL; // default error
        wRespBuf = new MessageWriter();
        rRespBuf =  new OpalPacketReader();

        /** CALL UID InvokingId MethodId */
        wRespBuf.writeCall(OpalUid.OPAL_SMUID_UID, OpalMethod.STARTSESSION);

        /**param list */
        wRespBuf.writeCommand(OpalToken.STARTLIST);

        wRespBuf.writeVarLong(105L);

        /** SP (invoking id) */
        wRespBuf.writeHandle(spUid);

        /** write 1 for read-write, 0 for read-only */
        wRespBuf.writeSymbol((OpalUintValue.UINT_01));

        /** write challenge data if present */
        if ((hostChallenge != null) && (!device.isEnterprise())) {
            wRespBuf.writeCommand(OpalToken.STARTNAME);
            wRespBuf.writeSymbol(OpalUintValue.UINT_00);
            wRespBuf.writeString(hostChallenge, 0);
            wRespBuf.writeCommand(OpalToken.ENDNAME);

            wRespBuf.writeCommand(OpalToken.STARTNAME);
            wRespBuf.writeSymbol(OpalUintValue.UINT_03);
            wRespBuf.writeByteList(list);
            wRespBuf.writeCommand(OpalToken.ENDNAME);
        }

        // The timeout is a named parameter added only on an Enterprise device.
        if (device.isEnterprise()) {
            /* session timeout */
            wRespBuf.writeCommand(OpalToken.STARTNAME);
            wRespBuf.writeString("SessionTimeout", 0);
            wRespBuf.writeVarLong(0x0000EA60);
            wRespBuf.writeCommand(OpalToken.ENDNAME);
        }
        wRespBuf.writeCommand(OpalToken.ENDLIST);

        wRespBuf.endMessage(1);

        /** execute the cmd */

        retval = status = execute(wRespBuf, rRespBuf);

        /** save the HSN and TSN */
        if (retval == OpalStatusCode.SUCCESS) {
            // A reply shorter than 5 bytes is rejected before the session ids are read from it.
            if (rRespBuf.size() < 5) {
                Logger.getInstance().error(className,"Response value is invalid");
                return OpalStatusCode.RESPONSE_OVERFLOW;
            }

            // Both ids are stored before any later call, because execute stamps them on every
            // outgoing packet, including the authenticate call just below.
            hostSessionId = ByteOps.toLong(rRespBuf.readBytes(4));
            spSessionId = ByteOps.toLong(rRespBuf.readBytes(5));

            // On Enterprise, the authenticate result is returned as is, and the method status check
            // below is skipped.
            if ((hostChallenge != null) && (device.isEnterprise())) {
                return authenticate(list, hostChallenge, opalV200);
            }

            /**
             * Check the method status, the end of session token maybe present in the seq, so it needs
             * to be at the correct position (-4).
             */
            if (rRespBuf.getNumber(rRespBuf.size() - 4) != OpalStatusCode.SUCCESS.getValue()) {
                Logger.getInstance().error(className, "method status code " + retval);
                retval = OpalStatusCode.FAIL;
            }
        }
        else
            Logger.getInstance().error(className,"Session start failed");

        return retval;
    }

    /**
     * executes the command stored in writer,
     * returns reponse in the reader object provided
     *
     * @param writer writer object, must be initialized with legal value
     * @param reader reader object, must be initialized
     * @return OPAL_SUCCESS - iff we get a successful response from the device
     * OPAL_INVALID_PARAMETER - iff writer is null
     * OPAL_FAILURE - otherwise
     */
    public OpalStatusCode execute(MessageWriter writer, OpalPacketReader reader) {

        boolean sent;
        OpalStatusCode retval;

        if (writer == null) {
            return OpalStatusCode.INVALID_PARAMETER;
        }

        /** set tsn and hsn */
        writer.setHostSession(hostSessionId);
        writer.setTperSession(spSessionId);
        writer.setComId(device.state.baseComId);
        // securityProtocol is passed unchanged on every call. A false return leaves the reader
        // unchecked and yields FAIL.
        sent = device.sendCommand(writer, reader, securityProtocol);


        if (!sent) {
            Logger.getInstance().error(className, "Failed to exec cmd " + sent);
            return OpalStatusCode.FAIL;
        }
        // All three header fields of the reply must be non-empty before any token is inspected.
        if (0 != reader.record.comPacket.length
                && 0 != reader.record.packet.length
                && 0 != reader.record.subPacket.length) {

            /** check for a valid response */
            if (OpalToken.ENDOFSESSION == reader.readToken(0)) {
                retval = OpalStatusCode.SUCCESS;
            }
            else if ((OpalToken.ENDLIST == reader.readToken(reader.size() - 1))
                    && (OpalToken.STARTLIST == reader.readToken(reader.size() - 5))) {
                if (reader.getNumber(reader.size() - 4) != OpalStatusCode.SUCCESS.getValue()) {
                    Logger.getInstance().error(className, "method status code " + sent);
                    retval = OpalStatusCode.FAIL;
                }
                else {
                    retval = OpalStatusCode.SUCCESS;
                }
            }
            else {
                retval = OpalStatusCode.FAIL;
                Logger.getInstance().error(className,"Method Status missing");
            }
        }
        else {
            retval = OpalStatusCode.FAIL;
            Logger.getInstance().error(className,"One or more header fields have 0 length");
        }

        return retval;
    }

    /**
     * Sends the authenticate call inside an open session. The method is EAUTHENTICATE on Enterprise,
     * else AUTHENTICATE.
     */
    public OpalStatusCode authenticate(ArrayList list, String hostChallenge, boolean opalV200) {
        if (hostChallenge == null) {
            return OpalStatusCode.INVALID_PARAMETER;
        }

        OpalStatusCode retval;
        MessageWriter wrresp;
        OpalPacketReader rdresp;

        retval = OpalStatusCode.FAIL;
        wrresp = new MessageWriter();
        rdresp = new OpalPacketReader();

        //* CALL UID InvokingID MethodId */
        wrresp.writeCall(OpalUid.OPAL_THISSP_UID, (device.isEnterprise() ? OpalMethod.EAUTHENTICATE : OpalMethod.AUTHENTICATE));

        /* call param */
        wrresp.writeCommand(OpalToken.STARTLIST);

        wrresp.writeByteList(list);

        /* if the challege data is present,add it to the command's list */
        if (!hostChallenge.isEmpty() && hostChallenge.charAt(0) != 0x0) {
            wrresp.writeCommand(OpalToken.STARTNAME);

            // The challenge name is the string "Challenge" on Enterprise, otherwise the uint 0.
            if (device.isEnterprise()) {
                wrresp.writeString("Challenge", 0);
            } else {
                wrresp.writeSymbol(OpalUintValue.UINT_00);
            }

            wrresp.writeString(hostChallenge, 0);
            wrresp.writeCommand(OpalToken.ENDNAME);
        }
        wrresp.writeCommand(OpalToken.ENDLIST);

        wrresp.endMessage(1);

        /* execute the command */
        retval = status = execute(wrresp, rdresp);

        if (retval == OpalStatusCode.SUCCESS) {
            /** if authentication failed, then return an error */
            if (rdresp.getNumber(1) == 0) {
                retval = OpalStatusCode.FAIL;
                Logger.getInstance().error(className, "Session Authenticate failed (response = false)");
            }
        }
        else
            Logger.getInstance().error(className, "Session Authenticate failed");

        return retval;
    }

    /**
     * End the current session, no checks made if, its an authenticated session or not.
     */
    public void endSession() {
        OpalPacketReader rdresp =  new OpalPacketReader();
        MessageWriter wrresp = new MessageWriter();

        wrresp.reset();
        wrresp.writeCommand(OpalToken.ENDOFSESSION);
        // Only the ENDOFSESSION token is sent, closed with 0 rather than the 1 that method calls
        // use. A failure is logged and kept in status.
        wrresp.endMessage(0);

        status = execute(wrresp, rdresp);
        if (status != OpalStatusCode.SUCCESS) {
            Logger.getInstance().error(className, "EndSession Failed");
        }
    }

}
