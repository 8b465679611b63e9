package org.galteza.util.asn1;

import java.util.Calendar;

/**
 * The TSTInfo of an RFC 3161 time-stamp token: version, policy, messageImprint, serialNumber,
 * genTime and optional fields.
 */
public class TSTInfo extends ASN1Sequence {

    private static final long serialVersionUID = -1795031870942273658L;

    TSTInfo(ASN1Sequence seq) {
        super(seq.values);
    }

    /**
     * Return the time at which the time-stamp was made (genTime)
     */
    public Calendar getTime() {
        return ((ASN1String)get(4)).getCalendar();
    }

}
