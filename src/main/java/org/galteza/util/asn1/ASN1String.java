package org.galteza.util.asn1;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.BitSet;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * The ASN.1 string types: octet and bit strings, the character strings, and the two time types
 * (UTCTime and GeneralizedTime). The content octets are kept exactly as read, so an object read
 * from a stream is written back byte for byte.
 */
public class ASN1String extends ASN1Object {

    private static final long serialVersionUID = 6012874021537745201L;

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private final int type;
    private final byte[] data;

    private ASN1String(int type, byte[] data) {
        this.type = type;
        this.data = data;
    }

    /**
     * Create an OCTET STRING holding the given bytes
     */
    public ASN1String(byte[] octets) {
        this(TYPE_OCTETSTRING, octets);
    }

    /**
     * Create a BIT STRING of nbits bits, where bit n of the BitSet is bit n of the string
     * (counted from the most significant bit of the first byte).
     */
    public ASN1String(BitSet bits, int nbits) {
        this(TYPE_BITSTRING, new byte[1 + (nbits + 7) / 8]);
        data[0] = (byte)((8 - nbits % 8) % 8);
        for (int i=0;i<nbits;i++) {
            if (bits.get(i)) {
                data[1 + i/8] |= 0x80 >> (i%8);
            }
        }
    }

    /**
     * Create a time: a UTCTime (YYMMDDhhmmssZ) if utc is true, otherwise a GeneralizedTime
     * (YYYYMMDDhhmmssZ). Either way the time is written in UTC.
     */
    public ASN1String(Calendar cal, boolean utc) {
        this(utc ? TYPE_UTCTIME : TYPE_GENERALIZEDTIME, format(cal, utc ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'").getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Create a BIT STRING holding all the bits of the given bytes
     */
    public static ASN1String newBitString(byte[] bytes) {
        byte[] b = new byte[bytes.length + 1];
        System.arraycopy(bytes, 0, b, 1, bytes.length);
        return new ASN1String(TYPE_BITSTRING, b);
    }

    /**
     * Read len content bytes of the given type. An indefinite length (-1) is a constructed
     * string: its segments are read up to the end-of-contents marker and joined.
     */
    static ASN1Object readValue(ASN1InputStream in, int len, int type) throws IOException {
        if (len < 0) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ASN1Object o;
            while ((o = in.readObject()) != null) {
                out.write(((ASN1String)o).data);
            }
            return new ASN1String(type, out.toByteArray());
        }
        byte[] b = new byte[len];
        if (in.readFully(b, 0, len) < len) {
            throw new EOFException();
        }
        return new ASN1String(type, b);
    }

    public int getType() {
        return type;
    }

    int contentLength() {
        return data.length;
    }

    void writeContent(OutputStream out) throws IOException {
        out.write(data);
    }

    /**
     * Return the content bytes (for a BIT STRING, including the leading unused-bits byte)
     */
    public byte[] getBytes() {
        return data.clone();
    }

    /**
     * Return the bits of a BIT STRING as bytes, without the leading unused-bits byte
     */
    public byte[] getBitStringContent() {
        byte[] b = new byte[data.length - 1];
        System.arraycopy(data, 1, b, 0, b.length);
        return b;
    }

    /**
     * Parse the content bytes as an encoded ASN.1 object, as when an OCTET STRING wraps one.
     */
    public ASN1Object getEncodedObject() {
        return ASN1Object.fromEncoded(data);
    }

    /**
     * Return the time held by a UTCTime or GeneralizedTime. Seconds, fractions of a second and
     * the zone ("Z" or +hhmm/-hhmm) are optional; a time with no zone is taken as UTC. A UTCTime
     * year below 50 is in the 21st century.
     */
    public Calendar getCalendar() {
        String s = new String(data, StandardCharsets.US_ASCII);
        int p = 0;
        int year;
        if (type == TYPE_UTCTIME) {
            year = Integer.parseInt(s.substring(0, 2));
            year += year < 50 ? 2000 : 1900;
            p = 2;
        } else {
            year = Integer.parseInt(s.substring(0, 4));
            p = 4;
        }
        int[] f = new int[4];     // month, day, hour, minute
        for (int i=0;i<4;i++, p+=2) {
            f[i] = Integer.parseInt(s.substring(p, p+2));
        }
        int sec = 0, ms = 0;
        if (p + 2 <= s.length() && Character.isDigit(s.charAt(p))) {
            sec = Integer.parseInt(s.substring(p, p+2));
            p += 2;
        }
        if (p < s.length() && (s.charAt(p) == '.' || s.charAt(p) == ',')) {
            int q = ++p;
            while (p < s.length() && Character.isDigit(s.charAt(p))) {
                p++;
            }
            ms = (int)Math.round(Double.parseDouble("0." + s.substring(q, p)) * 1000);
        }
        Calendar cal = new GregorianCalendar(UTC);
        cal.clear();
        cal.set(year, f[0] - 1, f[1], f[2], f[3], sec);
        cal.set(Calendar.MILLISECOND, ms);
        if (p < s.length() && s.charAt(p) != 'Z') {
            int offset = Integer.parseInt(s.substring(p+1, p+3)) * 60 + (p + 5 <= s.length() ? Integer.parseInt(s.substring(p+3, p+5)) : 0);
            cal.add(Calendar.MINUTE, s.charAt(p) == '-' ? offset : -offset);
        }
        return cal;
    }

    /**
     * Format a Calendar as ISO 8601 in UTC, for example "2024-03-01T12:00:00Z".
     */
    public static String formatCalendar(Calendar cal) {
        return format(cal, "yyyy-MM-dd'T'HH:mm:ss'Z'");
    }

    private static String format(Calendar cal, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(UTC);
        return sdf.format(cal.getTime());
    }

    /**
     * OCTET and BIT STRINGs are shown as lower-case hex; the character and time types as text.
     */
    public String toString() {
        if (type == TYPE_OCTETSTRING || type == TYPE_BITSTRING) {
            StringBuilder sb = new StringBuilder(data.length * 2);
            for (int i=0;i<data.length;i++) {
                sb.append(Character.forDigit((data[i]>>4)&15, 16));
                sb.append(Character.forDigit(data[i]&15, 16));
            }
            return sb.toString();
        }
        Charset cs;
        switch (type) {
            case TYPE_UTF8STRING: cs = StandardCharsets.UTF_8; break;
            case TYPE_BMPSTRING: cs = StandardCharsets.UTF_16BE; break;
            case TYPE_UNIVERSALSTRING: cs = Charset.forName("UTF-32BE"); break;
            default: cs = StandardCharsets.ISO_8859_1;
        }
        return new String(data, cs);
    }

}
