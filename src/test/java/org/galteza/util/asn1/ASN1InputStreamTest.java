/*
 * Encodes a nested structure to DER, parses it back with ASN1InputStream, and checks that
 * re-encoding gives identical bytes and that each element keeps its value. A second test parses a
 * UTCTime and a GeneralizedTime that carry a two-digit year, a time-zone offset and fractional
 * seconds.
 */
package org.galteza.util.asn1;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.util.BitSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class ASN1InputStreamTest {

    @Test
    void derRoundTripOfNestedStructure() throws Exception {
        Calendar time = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // clear() zeroes the milliseconds, so the round trip of a whole-second time can be
        // compared exactly.
        time.clear();
        time.set(2031, Calendar.MARCH, 4, 5, 6, 7);
        BitSet bits = new BitSet();
        bits.set(0);
        bits.set(9);
        ASN1Sequence inner = new ASN1Sequence(new ASN1Integer(-129), new ASN1String(bits, 10));
        ASN1Sequence seq = new ASN1Sequence(new ASN1Object[] {
            new ASN1Integer(new BigInteger("123456789012345678901234567890")),
            ASN1Boolean.TRUE,
            ASN1Oid.SHA256WITHRSAENCRYPTION,
            new ASN1Set(new ASN1String(new byte[300])),
            new ASN1TaggedObject(0, true, new ASN1String(time, false)),
            new ASN1TaggedObject(1, false, inner),
            ASN1Object.NULL });
        byte[] der = seq.getEncoded();
        // -129 is 0xFF7F in two's complement, so it takes tag 2, length 2 and two content bytes.
        assertArrayEquals(new byte[] { 2, 2, (byte)0xFF, 0x7F }, inner.get(0).getEncoded());

        ASN1Sequence back = (ASN1Sequence)new ASN1InputStream(der).readObject();
        assertArrayEquals(der, back.getEncoded());
        assertEquals(new BigInteger("123456789012345678901234567890"), ((ASN1Integer)back.get(0)).get());
        assertSame(ASN1Boolean.TRUE, back.get(1));
        assertEquals("sha256WithRSAEncryption", ((ASN1Oid)back.get(2)).canonical().toString());
        assertEquals(300, ((ASN1String)back.getSet(3).get(0)).getBytes().length);
        ASN1String t = (ASN1String)back.getTaggedObject(0).get();
        assertEquals("20310304050607Z", t.toString());
        assertEquals(time.getTimeInMillis(), t.getCalendar().getTimeInMillis());
        ASN1Sequence in = back.getTaggedObject(1).getImplicitSequence();
        assertEquals(-129, ((ASN1Integer)in.get(0)).intValue());
        // Ten bits with bits 0 and 9 set give 6 unused bits, then 0x80 (bit 0 is the top bit of
        // the first byte), then 0x40.
        assertEquals("068040", in.get(1).toString());
        assertSame(ASN1Object.NULL, back.get(6));
    }

    @Test
    void timesWithOffsetsAndFractions() {
        // A UTCTime of 11 bytes with no seconds; the two-digit year 49 is read as 2049.
        ASN1String utc = (ASN1String)ASN1Object.fromEncoded(new byte[] { 0x17, 0x0B, '4', '9', '1', '2', '3', '1', '2', '3', '5', '9', 'Z' });
        assertEquals("2049-12-31T23:59:00Z", ASN1String.formatCalendar(utc.getCalendar()));
        byte[] g = "\u0018\u001520000101003000.5+0130".getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
        Calendar cal = ((ASN1String)ASN1Object.fromEncoded(g)).getCalendar();
        // Half past midnight at +01:30 is 23:00 on the previous day in UTC; formatCalendar drops
        // the half second, which the next line checks separately.
        assertEquals("1999-12-31T23:00:00Z", ASN1String.formatCalendar(cal));
        assertEquals(500, cal.get(Calendar.MILLISECOND));
    }
}
