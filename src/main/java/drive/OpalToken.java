/*
 * Maps Opal token names to the integer codes that getValue returns.
 */
package drive;

public enum OpalToken {
    /**
     * Values repeat across groups: OPAL_FALSE, TABLE, HOSTPROPERTIES, WHERE and
     * TCG_END_TRANSACTION_COMMIT are all 0x00, so an integer cannot be mapped back to a single
     * constant.
     */
    OPAL_TRUE(0x01),
    OPAL_FALSE(0x00),
    OPAL_BOOLEAN_EXPR(0x03),

    TABLE(0x00),
    STARTROW(0x01),
    ENDROW(0x02),
    STARTCOLUMN(0x03),
    ENDCOLUMN(0x04),
    VALUES(0x01),

    COMMONNAME(0x02),
    ENABLED(0x05),
    PIN(0x03),
    RANGESTART(0x03),
    RANGELENGTH(0x04),
    READLOCKENABLED(0x05),
    WRITELOCKENABLED(0x06),
    READLOCKED(0x07),
    WRITELOCKED(0x08),

    ACTIVEKEY(0x0a),
    MAXRANGES(0x04),
    MBRENABLE(0x01),
    MBRDONE(0x02),
    HOSTPROPERTIES(0x00),

    /**
     * These codes all fall in 0xe0 to 0xff, above the small column and flag codes.
     */
    DTA_TOKENID_BYTESTRING(0xe0),
    DTA_TOKENID_SINT(0xe1),
    DTA_TOKENID_UINT(0xe2),
    DTA_TOKENID_TOKEN(0xe3),
    STARTLIST(0xf0),
    ENDLIST(0xf1),
    STARTNAME(0xf2),
    ENDNAME(0xf3),
    CALL(0xf8),
    ENDOFDATA(0xf9),
    ENDOFSESSION(0xfa),
    STARTTRANSACTON(0xfb),
    ENDTRANSACTON(0xfc),
    EMPTYATOM(0xff),
    WHERE(0x00),

    TCG_END_TRANSACTION_COMMIT(0x00),
    TCG_END_TRANSACTION_ROLLBACK(0x01);

    private int value;

    OpalToken(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }
}
