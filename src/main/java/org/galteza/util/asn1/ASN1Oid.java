/*
 * Represents an ASN.1 object identifier as an array of integer arcs, built from dotted decimal
 * text, from an int array, or by decoding the content bytes of an encoded value. The static read
 * method decodes content from an ASN1InputStream into an unnamed instance, and canonical() can
 * then swap in the matching named constant found by reflection. contentLength and writeContent
 * override ASN1Object and must agree byte for byte, because the first reports the size of what the
 * second writes. Equality depends only on the arcs, while the optional name is used for display
 * and for matching against strings. The conversion methods map between the constants below and
 * algorithm names such as SHA-256 or SHA256withRSA, in both directions.
 */
package org.galteza.util.asn1;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * <p>An OID within the ASN.1 object repository.</p>
 */
public class ASN1Oid extends ASN1Object {

    private static final long serialVersionUID = -8391450785045990808L;

    /**
     * Arc values in order, such as {1, 2, 840}. The int[] constructor and get() both clone, and
     * the text constructor fills its own new array, so no caller holds a reference to this array.
     */
    private final int[] arcs;
    /**
     * Display name, set only by the private constructor that the constants use; it stays null for
     * instances parsed from public text, built from arrays, or decoded by read().
     */
    private final String name;

    /**
     * Clones the caller's array so that later changes to it cannot alter this OID or its hash
     * code.
     */
    public ASN1Oid(int[] arcs) {
        this.arcs = arcs.clone();
        this.name = null;
    }

    /**
     * Always leaves the name null, so toString() prints the dotted form even when the arcs match a
     * named constant; canonical() returns the named instance.
     */
    public ASN1Oid(String tmp) {
        this(tmp, (String)null);
    }

    /**
     * Searches this class's public static final fields for a constant with equal arcs and returns
     * it, so a decoded or parsed OID can gain its name. If none matches, or reflection fails, this
     * instance is returned unchanged.
     */
    public ASN1Oid canonical() {
        try {
            // getDeclaredFields makes no promise about field order, so when two constants share
            // arcs, which one is returned depends on the order reflection reports.
            final Field[] fields = ASN1Oid.class.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                if (Modifier.isStatic(fields[i].getModifiers()) && Modifier.isPublic(fields[i].getModifiers()) && Modifier.isFinal(fields[i].getModifiers())) {
                    // Passing null as the target is valid here because only static fields reach
                    // this call.
                    final Object value = fields[i].get(null);
                    // Compares arcs only, the same way equals does, so the constant's name plays
                    // no part in the match.
                    if (value instanceof ASN1Oid && Arrays.equals(((ASN1Oid)value).arcs, arcs)) {
                        return (ASN1Oid)value;
                    }
                }
            }
        } catch (RuntimeException e) {
        } catch (IllegalAccessException e) {
        }
        // Reached when nothing matched or when reflection threw; both exceptions are swallowed so
        // the lookup never fails the caller.
        return this;
    }
    
    /**
     * Parses dotted decimal text into arcs and attaches the given name. Only digits and single
     * inner dots are accepted; anything else throws IllegalArgumentException with the text in the
     * message.
     */
    private ASN1Oid(String tmp, String name) {
        if (tmp == null || tmp.length() == 0) {
            throw new IllegalArgumentException("Illegal OID " + (tmp == null ? "null" : "\"\""));
        }
        
        // place ends up as the number of dots, which fixes the number of arcs before parsing;
        // count is the index of the next arc to store.
        int place = 0;
        int count = 0;
        for (int i = 0; i < tmp.length(); i++) {
            if (tmp.charAt(i) == '.') {
                place++;
            }
        }
        // With n dots there are n + 1 arcs; for example "1.2.840" has two dots and gets three
        // slots.
        arcs = new int[place + 1];
        // last is the index just after the most recent accepted dot, and current collects the
        // digits of the arc being read.
        int last = 0;
        int current = 0;
        for (int i = 0; i < tmp.length(); i++) {
            final int chr = tmp.charAt(i);
            if (chr == '.' && i - last > 0 && i != tmp.length() - 1) { // a separator that is neither leading, doubled nor trailing
                // Stores the finished arc. For "1.2.840", the dot at index 1 stores 1, and the dot
                // at index 3 stores 2 and moves last to 4.
                arcs[count++] = current;
                last = i + 1;
                current = 0;
            } else if (chr >= '0' && chr <= '9') {
                // Builds the decimal value one digit at a time; "840" gives 8, then 84, then 840.
                current = (current * 10) + chr - '0';
            } else {
                // Reached for any character that is not a digit, and also for a dot that the
                // separator test rejected, such as the one in "1..2" or in ".1".
                throw new IllegalArgumentException("Illegal OID \"" + tmp + "\"");
            }
        }
        // The last arc has no dot after it, so it is stored once the loop ends; the separator test
        // guarantees that count equals place here.
        arcs[count] = current;
        this.name = name;
    }

    // Universal tag 6 is OBJECT IDENTIFIER, 13 is RELATIVE-OID
    @Override
    public int getType() {
        // The first arc decides the tag: {1, 2, 840} is tagged 6, while {5, 3} is tagged 13 and is
        // treated as relative.
        return arcs[0] < 3 ? 6 : 13;
    }

    /**
     * Counts the content bytes that writeContent will produce. Both methods must use the same
     * thresholds, or the length written ahead of the content will not match the content.
     */
    @Override
    int contentLength() {
        int j = 0;
        int len = 0;
        // For a tag-6 OID, the first two arcs share one byte (see writeContent), so one byte is
        // counted and the loop starts at the third arc.
        if (arcs[0] < 3) {
            len++;
            j = 2;
        }
        for (int i = j; i < arcs.length; i++) {
            // Each base-128 byte carries 7 bits, so the limits are 2^7, 2^14 and 2^21. For
            // 1.2.840.113549 the total is 1 + 2 + 3 = 6 bytes.
            if (arcs[i] < 128) {
                len++;
            } else if (arcs[i] < 16384) {
                len += 2;
            } else if (arcs[i] < 2097152) {
                len += 3;
            } else {
                len += 4;
            }
        }
        return len;
    }

    /**
     * Same polynomial as Arrays.hashCode over the arcs, so two OIDs that are equal by their arcs
     * hash alike whatever their names.
     */
    @Override
    public int hashCode() {
        int x = 1;
        for (int i = 0; i < arcs.length; i++)
            x = 31 * x + arcs[i];
        return x;
    }

    /**
     * Writes the content octets: for a tag-6 OID the first two arcs are merged into one byte, and
     * every later arc is written as big-endian base-128, with the high bit set on every byte
     * except the last.
     */
    @Override
    void writeContent(OutputStream out) throws IOException {
        int j = 0;
        if (arcs[0] < 3) {
            // Merges the first two arcs as first * 40 + second; for 1.2 this is 42 (0x2A).
            // OutputStream.write keeps only the low 8 bits of its argument.
            out.write(arcs[0] * 40 + arcs[1]);
            j = 2;
        }
        for (int i = j; i < arcs.length; i++) {
            if (arcs[i] <= 127) {
                out.write((arcs[i]) & 0x7f);
            } else if (arcs[i] <= 16383) {
                // Two-byte form, high 7 bits first with the continuation bit set. For 840 this
                // gives 840 >> 7 = 6, written as 0x86, then 840 & 0x7f = 72, written as 0x48.
                out.write(((arcs[i] >> 7) & 0x7f) | 0x80);
                out.write((arcs[i]) & 0x7f);
            } else if (arcs[i] <= 2097151) {
                // Three-byte form. For 113549 this gives 6 (0x86), then 119 (0xF7 with the
                // continuation bit), then 13 (0x0D).
                out.write(((arcs[i] >> 14) & 0x7f) | 0x80);
                out.write(((arcs[i] >> 7) & 0x7f) | 0x80);
                out.write((arcs[i]) & 0x7f);
            } else {
                // Four-byte form, used for every value from 2^21 up; only 28 bits are written.
                out.write(((arcs[i] >> 21) & 0x7f) | 0x80);
                out.write(((arcs[i] >> 14) & 0x7f) | 0x80);
                out.write(((arcs[i] >> 7) & 0x7f) | 0x80);
                out.write((arcs[i]) & 0x7f);
            }
        }
    }

    /**
     * Decodes len content bytes into an unnamed OID. type 6 splits the first byte into two arcs,
     * and any other type reads every byte as base-128 arcs. Call canonical() on the result to
     * obtain a named constant.
     */
    static ASN1Object read(ASN1InputStream in, int len, int type) throws IOException {
        // Each content byte ends at most one arc, and splitting the first byte adds one more, so
        // len + 1 slots are enough.
        int[] tmp = new int[len + 1];
        int count = 0;
        // first counts the content bytes consumed so far and keeps reading bounded by len; count
        // indexes the arc being built.
        int first = 0;
        int b;
        if (type == 6) {
            b = in.readByte();
            // Reverses first * 40 + second; for example, byte 42 gives arcs 1 and 2.
            tmp[0] = (b / 40);
            tmp[1] = (b % 40);
            first = 1;
            count = 2;
        }
        // Each pass reads one complete arc, starting from its first byte.
        while (first < len) {
            b = in.readByte();

            // Each arc is stored base-128, continuing while the high bit is set
            while (first++ < len - 1 && (b & 0x80) == 0x80) {
                tmp[count] = (tmp[count] << 7) + (b & 0x7F);
                b = in.readByte();
            }

            // The last byte of an arc must not have the high bit set
            if ((b & 0x80) == 0x80)
                throw new EOFException();
            tmp[count] = (tmp[count] << 7) + (b & 0x7F);
            count++;
        }
        // Trims the work array to the arcs actually decoded; the constructor then clones this
        // array once more.
        int[] oid = new int[count];
        System.arraycopy(tmp, 0, oid, 0, oid.length);
        return new ASN1Oid(oid);
    }

    /**
     * Returns a copy, so callers may change it without affecting this OID.
     */
    public int[] get() {
        return arcs.clone();
    }

    /**
     * Joins the arcs with dots; {1, 2, 840} gives "1.2.840". This text is what equals compares
     * with a String and what the unknown-digest error message shows.
     */
    public String toNumericString() {
        StringBuilder buf = new StringBuilder();
        for (int i = 0; i < arcs.length; i++) {
            if (i != 0) {
                buf.append('.');
            }
            buf.append(Integer.toString(arcs[i]));
        }
        return buf.toString();
    }

    /**
     * Prefers the display name, so MD5 prints as "md5", while an unnamed OID such as one from
     * read() prints in dotted form.
     */
    @Override
    public String toString() {
        return name == null ? toNumericString() : name;
    }

    /**
     * Two OIDs are equal when their arcs are equal, and names are ignored. A String is equal when
     * it matches the name or the dotted form exactly (case matters), so MD5 equals both "md5" and
     * "1.2.840.113549.2.5".
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ASN1Oid) {
            return Arrays.equals(arcs,((ASN1Oid)obj).arcs );
        } else if (obj instanceof String) {
            return obj.equals(name) || obj.equals(toNumericString());
        }
        return false;
    }

    /**
     * The named constants below are built through the private constructor, so each has a display
     * name unless it uses the one-argument form. canonical() and the name-conversion methods that
     * follow both use them.
     */
    public final static ASN1Oid GOST3410_2012_256 = new ASN1Oid("1.2.643.7.1.1.1.2","gost3410-2012-256");
    public final static ASN1Oid GOST3410_2012_512 = new ASN1Oid("1.2.643.7.1.1.1.3","gost3410-2012-512");
    public final static ASN1Oid GOST3411_2012_256 = new ASN1Oid("1.2.643.7.1.1.2.2","gost3411-2012-256");
    public final static ASN1Oid GOST3411_2012_512 = new ASN1Oid("1.2.643.7.1.1.2.3","gost3411-2012-512");
    public final static ASN1Oid RSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.1", "rsaEncryption");
    public final static ASN1Oid md2WithRSAEncryption = new ASN1Oid("1.2.840.113549.1.1.2", "md2WithRSAEncryption");
    public final static ASN1Oid md4WithRSAEncryption = new ASN1Oid("1.2.840.113549.1.1.3", "md4WithRSAEncryption");
    public final static ASN1Oid MD5WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.4", "md5WithRSAEncryption");
    public final static ASN1Oid SHA1WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.5", "sha1WithRSAEncryption");
    /**
     * Created without a name, so this OID, and the one on the next line, print in dotted form.
     */
    public final static ASN1Oid id_RSAES_OAEP = new ASN1Oid("1.2.840.113549.1.1.7");
    public final static ASN1Oid id_RSASSA_PSS = new ASN1Oid("1.2.840.113549.1.1.10");
    public final static ASN1Oid SHA256WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.11", "sha256WithRSAEncryption");
    public final static ASN1Oid SHA384WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.12", "sha384WithRSAEncryption");
    public final static ASN1Oid SHA512WITHRSAENCRYPTION = new ASN1Oid("1.2.840.113549.1.1.13", "sha512WithRSAEncryption");
    public final static ASN1Oid sha224WithRSAEncryption = new ASN1Oid("1.2.840.113549.1.1.14", "sha224WithRSAEncryption");
    public final static ASN1Oid DES_EDE3_CBC = new ASN1Oid("1.2.840.113549.3.7","des_EDE3_CBC");
    
    public final static ASN1Oid MD2 = new ASN1Oid("1.2.840.113549.2.2","md2");
    public final static ASN1Oid MD4 = new ASN1Oid("1.2.840.113549.2.4","md4");
    public final static ASN1Oid MD5 = new ASN1Oid("1.2.840.113549.2.5","md5");
    
    public final static ASN1Oid DATA = new ASN1Oid("1.2.840.113549.1.7.1","data");
    public final static ASN1Oid SIGNEDDATA = new ASN1Oid("1.2.840.113549.1.7.2","signedData");
    public final static ASN1Oid ENVELOPEDDATA = new ASN1Oid("1.2.840.113549.1.7.3","envelopedData");
    public final static ASN1Oid PKCS_9_AT_EMAILADDRESS = new ASN1Oid("1.2.840.113549.1.9.1","pkcs_9_at_emailAddress");
    public final static ASN1Oid PKCS_9_AT_CONTENTTYPE = new ASN1Oid("1.2.840.113549.1.9.3","pkcs_9_at_contentType");
    public final static ASN1Oid PKCS_9_AT_MESSAGEDIGEST = new ASN1Oid("1.2.840.113549.1.9.4","pkcs_9_at_messageDigest");
    public final static ASN1Oid ID_SIGNINGTIME = new ASN1Oid("1.2.840.113549.1.9.5", "id-signingTime");
    public final static ASN1Oid ID_COUNTERSIGNATURE = new ASN1Oid("1.2.840.113549.1.9.6","id-countersignature");
    public final static ASN1Oid ID_CT_TSTINFO = new ASN1Oid("1.2.840.113549.1.9.16.1.4","id_ct_TSTInfo");
    public final static ASN1Oid ID_AA_CONTENTHINT = new ASN1Oid("1.2.840.113549.1.9.16.2.4","id-aa-contentHint");
    public final static ASN1Oid ID_AA_SIGNINGCERTIFICATE = new ASN1Oid("1.2.840.113549.1.9.16.2.12","id-aa-signingCertificate");
    public final static ASN1Oid ID_AA_CONTENTIDENTIFIER = new ASN1Oid("1.2.840.113549.1.9.16.2.7","id-aa-contentIdentifier");
    public final static ASN1Oid ID_AA_CONTENTREFERENCE = new ASN1Oid("1.2.840.113549.1.9.16.2.10","id-aa-contentReference");
    public final static ASN1Oid ID_AA_SIGNATURETIMESTAMPTOKEN = new ASN1Oid("1.2.840.113549.1.9.16.2.14","id-aa-signatureTimeStampToken");
    /**
     * Has the same arcs as id_aa_eta_sigPolicyId, so the two compare equal and canonical() may
     * return either one.
     */
    public final static ASN1Oid ID_AA_SIGNATUREPOLICYID = new ASN1Oid("1.2.840.113549.1.9.16.2.15", "id-aa-ets-sigPolicyId");
    public final static ASN1Oid ID_AA_ETS_COMMITMENTTYPE = new ASN1Oid("1.2.840.113549.1.9.16.2.16", "id-aa-ets-commitmentType");
    public final static ASN1Oid ID_AA_ETS_SIGNERATTR = new ASN1Oid("1.2.840.113549.1.9.16.2.18", "id-aa-ets-signerAttr");
    public final static ASN1Oid ID_AA_ETS_CONTENTTIMESTAMP = new ASN1Oid("1.2.840.113549.1.9.16.2.20", "id-aa-ets-contentTimeStamp");
    public final static ASN1Oid ID_AA_ETS_CERTIFICATEREFS = new ASN1Oid("1.2.840.113549.1.9.16.2.21", "id-aa-ets-certificateRefs");
    public final static ASN1Oid ID_AA_ETS_REVOCATIONREFS = new ASN1Oid("1.2.840.113549.1.9.16.2.22", "id-aa-ets-revocationRefs");
    public final static ASN1Oid ID_AA_ETS_CERTVALUES = new ASN1Oid("1.2.840.113549.1.9.16.2.23", "id-aa-ets-certValues");
    public final static ASN1Oid ID_AA_ETS_REVOCATIONVALUES = new ASN1Oid("1.2.840.113549.1.9.16.2.24", "id-aa-ets-revocationValues");
    public final static ASN1Oid ID_AA_ETS_ESCTIMESTAMP = new ASN1Oid("1.2.840.113549.1.9.16.2.25", "id-aa-ets-escTimeStamp");
    public final static ASN1Oid ID_AA_ETS_CERTCRLTIMESTAMP = new ASN1Oid("1.2.840.113549.1.9.16.2.26", "id-aa-ets-certCRLTimestamp");
    public final static ASN1Oid ID_AA_ETS_ARCHIVETIMESTAMP = new ASN1Oid("1.2.840.113549.1.9.16.2.27", "id-aa-ets-archiveTimestamp");
    public final static ASN1Oid ID_AA_ATTRCERTIFICATEREFS = new ASN1Oid("1.2.840.113549.1.9.16.2.44", "id-aa-attrCertificateRefs");
    public final static ASN1Oid ID_AA_ATTRREVOCATIONREFS = new ASN1Oid("1.2.840.113549.1.9.16.2.45", "id-aa-attrRevocationRefss");
    public final static ASN1Oid ID_AA_SIGNINGCERTIFICATEV2 = new ASN1Oid("1.2.840.113549.1.9.16.2.47", "id-aa-signingCertificateV2");
    public final static ASN1Oid ID_AA_ETS_ARCHIVETIMESTAMPV2 = new ASN1Oid("1.2.840.113549.1.9.16.2.48", "id-aa-id-aa-ets-archiveTimestampV2");
    public final static ASN1Oid id_spq_ets_url	= new ASN1Oid("1.2.840.113549.1.9.16.5.1", "id-spq-ets-url");
    public final static ASN1Oid id_spq_ets_unotice	= new ASN1Oid("1.2.840.113549.1.9.16.5.2", "id-spq-ets-unotice");
    
    public final static ASN1Oid COMMONNAME = new ASN1Oid("2.5.4.3", "commonName");
    public final static ASN1Oid SURNAME = new ASN1Oid("2.5.4.4", "surname");
    public final static ASN1Oid SERIALNUMBER = new ASN1Oid("2.5.4.5", "serialNumber");
    public final static ASN1Oid COUNTRYNAME = new ASN1Oid("2.5.4.6", "countryName");
    public final static ASN1Oid LOCALITYNAME = new ASN1Oid("2.5.4.7", "localityName");
    public final static ASN1Oid STATEORPROVINCENAME = new ASN1Oid("2.5.4.8", "stateOrProvinceName");
    public final static ASN1Oid STREETADDRESS = new ASN1Oid("2.5.4.9", "streetAddress");
    public final static ASN1Oid ORGANIZATION = new ASN1Oid("2.5.4.10", "organization");
    public final static ASN1Oid ORGANIZATIONALUNITNAME = new ASN1Oid("2.5.4.11", "organizationalUnitName");
    public final static ASN1Oid TITLE = new ASN1Oid("2.5.4.12", "title");
    public final static ASN1Oid DESCRIPTION = new ASN1Oid("2.5.4.13", "description");
    
    public final static ASN1Oid ID_SHA1 = new ASN1Oid("1.3.14.3.2.26", "id_SHA1");
    public final static ASN1Oid sha1WithRSAEncryption_oiw = new ASN1Oid("1.3.14.3.2.29", "sha1WithRSASignature");
    public final static ASN1Oid RIPEMD160 = new ASN1Oid("1.3.36.3.2.1","ripemd160");
    public final static ASN1Oid ripemd160WithRSAEncryption = new ASN1Oid("1.3.36.3.3.1.2", "ripemd160WithRSAEncryption");
    /**
     * Unnamed like id_RSAES_OAEP; toEncryptionName still maps it to "RSA".
     */
    public final static ASN1Oid id_ea_rsa = new ASN1Oid("2.5.8.1.1");
    
    public final static ASN1Oid id_ad_caIssuers = new ASN1Oid("1.3.6.1.5.5.7.48.2", "id_ad_caIssuers");
    public final static ASN1Oid id_ad_ocsp = new ASN1Oid("1.3.6.1.5.5.7.48.1", "id_ad_ocsp");
    /**
     * Has the same arcs as ocsp_basic_response, so the two are equal and canonical() may return
     * either one.
     */
    public final static ASN1Oid id_ocsp_response = new ASN1Oid("1.3.6.1.5.5.7.48.1.1", "id_ocsp_response");
    public final static ASN1Oid id_pkix_ocsp_nocheck = new ASN1Oid("1.3.6.1.5.5.7.48.1.5", "id-pkix-ocsp-nocheck");
    public final static ASN1Oid id_qt_cps = new ASN1Oid("1.3.6.1.5.5.7.2.1", "id-qt-cps");
    public final static ASN1Oid id_qt_unotice = new ASN1Oid("1.3.6.1.5.5.7.2.2", "id-qt-unotice");
    public final static ASN1Oid id_pe_authorityInfoAccess = new ASN1Oid("1.3.6.1.5.5.7.1.1", "id-pe-authorityInfoAccess");
    
    public final static ASN1Oid id_ecdsa_with_shake256 = new ASN1Oid("1.3.6.1.5.5.7.6.33", "id-ecdsa-with-shake256");
    
/* Certificate extensions */
    
    public final static ASN1Oid PrimaryKeyUsageRestriction = new ASN1Oid("2.5.29.4","PrimaryKeyUsageRestriction");
    public final static ASN1Oid SubjectDirectoryAttributes = new ASN1Oid("2.5.29.9","SubjectDirectoryAttributes");
    
    public final static ASN1Oid SubjectKeyIdentifier = new ASN1Oid("2.5.29.14","SubjectKeyIdentifier");
    public final static ASN1Oid KeyUsage = new ASN1Oid("2.5.29.15","KeyUsage");
    public final static ASN1Oid PrivateKeyUsagePeriod = new ASN1Oid("2.5.29.16","PrivateKeyUsagePeriod");
    public final static ASN1Oid SubjectAlternativeName = new ASN1Oid("2.5.29.17","SubjectAlternativeName");
    public final static ASN1Oid IssuerAlternativeName = new ASN1Oid("2.5.29.18","IssuerAlternativeName");
    public final static ASN1Oid BasicConstraints = new ASN1Oid("2.5.29.19","BasicConstraints");
    public final static ASN1Oid CRLNumber = new ASN1Oid("2.5.29.20","CRLNumber");
    public final static ASN1Oid ReasonCode = new ASN1Oid("2.5.29.21","ReasonCode");
    public final static ASN1Oid InstructionCode = new ASN1Oid("2.5.29.23","InstructionCode");
    public final static ASN1Oid InvalidityDate = new ASN1Oid("2.5.29.24","InvalidityDate");
    public final static ASN1Oid DeltaCRLIndicator = new ASN1Oid("2.5.29.27","DeltaCRLIndicator");
    public final static ASN1Oid IssuingDistributionPoint = new ASN1Oid("2.5.29.28","IssuingDistributionPoint");
    public final static ASN1Oid CertificateIssuer = new ASN1Oid("2.5.29.29","CertificateIssuer");
    public final static ASN1Oid NameConstraints = new ASN1Oid("2.5.29.30","NameConstraints");
    public final static ASN1Oid CRLDistributionPoints = new ASN1Oid("2.5.29.31","CRLDistributionPoints");
    public final static ASN1Oid CertificatePolicies = new ASN1Oid("2.5.29.32","CertificatePolies");
    /**
     * Has one more arc than CertificatePolicies and is a different OID, because equality needs
     * arrays of the same length.
     */
    public final static ASN1Oid AnyPolicy = new ASN1Oid("2.5.29.32.0","anyPolicy");
    public final static ASN1Oid PolicyMappings = new ASN1Oid("2.5.29.33","PolicyMappings");
    public final static ASN1Oid AuthorityKeyIdentifier = new ASN1Oid("2.5.29.35","AuthorityKeyIdentifier");
    public final static ASN1Oid PolicyConstraints = new ASN1Oid("2.5.29.36","PolicyConstraints");
    public final static ASN1Oid ExtendedKeyUsage = new ASN1Oid("2.5.29.37","ExtendedKeyUsage");
    public final static ASN1Oid FreshestCRL = new ASN1Oid("2.5.29.46","FreshestCRL");
    public final static ASN1Oid InhibitAnyPolicy = new ASN1Oid("2.5.29.54","InhibitAnyPolicy");

    public final static ASN1Oid NetscapeCertificateType = new ASN1Oid("2.16.840.1.113730.1.1","NetscapeCertificateType");
    
    public final static ASN1Oid ID_KP_CODESIGNING = new ASN1Oid("1.3.6.1.5.5.7.3.3", "id_kp_codeSigning");
    public final static ASN1Oid ID_KP_OCSPSIGNING = new ASN1Oid("1.3.6.1.5.5.7.3.9", "id-kp-OCSPSigning");
    public final static ASN1Oid ID_KP_TIMESTAMPING = new ASN1Oid("1.3.6.1.5.5.7.3.8", "id_kp_timeStamping");
    public final static ASN1Oid ID_DSA = new ASN1Oid("1.2.840.10040.4.1", "id_dsa");
    public final static ASN1Oid ID_ECDSA_WITH_SHA1 = new ASN1Oid("1.2.840.10045.4.1", "ecdsa-with-SHA1");
    public final static ASN1Oid ID_ECDSAWITHSHA256 = new ASN1Oid("1.2.840.10045.4.3.2", "ecdsaWithSHA256");
    public final static ASN1Oid ID_ECDSAWITHSHA384 = new ASN1Oid("1.2.840.10045.4.3.3", "ecdsaWithSHA384");
    public final static ASN1Oid ID_ECDSAWITHSHA512 = new ASN1Oid("1.2.840.10045.4.3.4", "ecdsaWithSHA512");
    public final static ASN1Oid ID_ECPUBLICKEY = new ASN1Oid("1.2.840.10045.2.1", "id-ecPublicKey");
    public final static ASN1Oid prime256v1 = new ASN1Oid("1.2.840.10045.3.1.7", "prime256v1");
    public final static ASN1Oid ansip384r1 = new ASN1Oid("1.3.132.0.34", "ansip384r1");
    public final static ASN1Oid ansip521r1 = new ASN1Oid("1.3.132.0.35", "ansip521r1");
	public static final ASN1Oid brainpoolP256r1 = new ASN1Oid("1.3.36.3.3.2.8.1.1.7", "brainpoolP256r1");
    public static final ASN1Oid brainpoolP384r1 = new ASN1Oid("1.3.36.3.3.2.8.1.1.11", "brainpoolP384r1");
    public static final ASN1Oid brainpoolP512r1 = new ASN1Oid("1.3.36.3.3.2.8.1.1.13", "brainpoolP512r1");
    
    public final static ASN1Oid id_ed25519 = new ASN1Oid("1.3.101.112", "id-ed25519");
    public final static ASN1Oid id_ed448 = new ASN1Oid("1.3.101.113", "id-ed448");
    
    public final static ASN1Oid id_dhSinglePass_stdDH_sha256kdf_scheme = new ASN1Oid("1.3.132.1.11.1", "dhSinglePass-stdDH-sha256kdf-scheme");
    
    public final static ASN1Oid ID_AES128_ECB = new ASN1Oid("2.16.840.1.101.3.4.1.1", "id-aes128-ECB");
    public final static ASN1Oid ID_AES128_CBC = new ASN1Oid("2.16.840.1.101.3.4.1.2", "id-aes128-CBC");
    public final static ASN1Oid ID_AES128_wrap = new ASN1Oid("2.16.840.1.101.3.4.1.5", "id-aes128-wrap");
    public final static ASN1Oid ID_AES128_GCB = new ASN1Oid("2.16.840.1.101.3.4.1.6", "id-aes128-GCB");
    
    public final static ASN1Oid ID_AES256_ECB = new ASN1Oid("2.16.840.1.101.3.4.1.41", "id-aes256-ECB");
    public final static ASN1Oid ID_AES256_CBC = new ASN1Oid("2.16.840.1.101.3.4.1.42", "id-aes256-CBC");
    public final static ASN1Oid ID_AES256_wrap = new ASN1Oid("2.16.840.1.101.3.4.1.45", "id-aes256-wrap");
    public final static ASN1Oid ID_AES256_GCB = new ASN1Oid("2.16.840.1.101.3.4.1.46", "id-aes256-GCB");
    
    public final static ASN1Oid ID_SHA256 = new ASN1Oid("2.16.840.1.101.3.4.2.1", "id_sha256");
    public final static ASN1Oid ID_SHA384 = new ASN1Oid("2.16.840.1.101.3.4.2.2", "id_sha384");
    public final static ASN1Oid ID_SHA512 = new ASN1Oid("2.16.840.1.101.3.4.2.3", "id_sha512");
    public final static ASN1Oid id_sha224 = new ASN1Oid("2.16.840.1.101.3.4.2.4", "id_sha224");
    
    public final static ASN1Oid ID_SHA3_224 = new ASN1Oid("2.16.840.1.101.3.4.2.7", "id-sha3-224");
    public final static ASN1Oid ID_SHA3_256 = new ASN1Oid("2.16.840.1.101.3.4.2.8", "id-sha3-256");
    public final static ASN1Oid ID_SHA3_384 = new ASN1Oid("2.16.840.1.101.3.4.2.9", "id-sha3-384");
    public final static ASN1Oid ID_SHA3_512 = new ASN1Oid("2.16.840.1.101.3.4.2.10", "id-sha3-512");
    public final static ASN1Oid ID_SHAKE256 = new ASN1Oid("2.16.840.1.101.3.4.2.12", "id-shake256");
    public final static ASN1Oid ID_SHAKE256_LEN = new ASN1Oid("2.16.840.1.101.3.4.2.18", "id-shake256-len");
    
    public final static ASN1Oid ID_ECDSAWITHSHA3_224 = new ASN1Oid("2.16.840.1.101.3.4.3.9", "id-ecdsa-with-sha3-224");
    public final static ASN1Oid ID_ECDSAWITHSHA3_256 = new ASN1Oid("2.16.840.1.101.3.4.3.10", "id-ecdsa-with-sha3-256");
    public final static ASN1Oid ID_ECDSAWITHSHA3_384 = new ASN1Oid("2.16.840.1.101.3.4.3.11", "id-ecdsa-with-sha3-384");
    public final static ASN1Oid ID_ECDSAWITHSHA3_512 = new ASN1Oid("2.16.840.1.101.3.4.3.12", "id-ecdsa-with-sha3-512");
    public final static ASN1Oid ID_SHA3_224WITHRSA = new ASN1Oid("2.16.840.1.101.3.4.3.13", "id-rsassa-pkcs1-v1_5-with-sha3-224");
    public final static ASN1Oid ID_SHA3_256WITHRSA = new ASN1Oid("2.16.840.1.101.3.4.3.14", "id-rsassa-pkcs1-v1_5-with-sha3-256");
    public final static ASN1Oid ID_SHA3_384WITHRSA = new ASN1Oid("2.16.840.1.101.3.4.3.15", "id-rsassa-pkcs1-v1_5-with-sha3-384");
    public final static ASN1Oid ID_SHA3_512WITHRSA = new ASN1Oid("2.16.840.1.101.3.4.3.16", "id-rsassa-pkcs1-v1_5-with-sha3-512");
    
/* Adobe Acrobat-specific attributes */
    public final static ASN1Oid ADOBE_TIMESTAMPSERVICE = new ASN1Oid("1.2.840.113583.1.1.9.1","adobe_timestampservice");
    public final static ASN1Oid ADOBE_ARCHIVEREVINFO = new ASN1Oid("1.2.840.113583.1.1.9.2","adobe_archiverevinfo");
    public final static ASN1Oid ADBE_AuthennticDocumentsTrust = new ASN1Oid("1.2.840.113583.1.1.5","adbe-AuthenticDocumentsTrust");
    public final static ASN1Oid ADBE_REVOCATIONINFOARCHIVAL = new ASN1Oid("1.2.840.113583.1.1.8","adbe-revocationInfoArchival");
    public final static ASN1Oid ADBE_AuthenticDocumentsCPS = new ASN1Oid("1.2.840.113583.1.2.1","adbe-AuthenticDocumentsCPS");
    public final static ASN1Oid ADBE_TestCPS = new ASN1Oid("1.2.840.113583.1.2.2","adbe-TestCPS");
    
 /* SSL.com */
    public final static ASN1Oid ssl_com_domain_validation_policy = new ASN1Oid("1.3.6.1.4.1.38064.1.3.1.1", "ssl.com-domain-validation-policy");
    public final static ASN1Oid ssl_com_organization_validation_policy = new ASN1Oid("1.3.6.1.4.1.38064.1.3.1.2", "ssl.com-organization-validation-policy");
    
 /* Apple Sharing Certificate */
    public final static ASN1Oid APPLE_ID_SHARING_CERTIFICATE = new ASN1Oid("1.2.840.113635.100.4.7", "apple-id-sharing-certificate");
    public final static ASN1Oid APPLE_SHARING_CERTIFICATE_POLICY = new ASN1Oid("1.2.840.113635.100.5.7.1", "apple-sharing-certificate-policy");
    public final static ASN1Oid APPLE_CERTIFICATE_POLICY = new ASN1Oid("1.2.840.113635.100.5.1", "apple-certificate-policy");
    public final static ASN1Oid APPLE_EXTENSION_AAI_INTERMEDIATE = new ASN1Oid("1.2.840.113635.100.6.2.3", "apple-extension-aai-intermediate");

 /**
  * Has the same arcs as ID_AA_SIGNATUREPOLICYID, declared under another name.
  */
 public static final ASN1Oid id_aa_eta_sigPolicyId = new ASN1Oid("1.2.840.113549.1.9.16.2.15","id_aa_eta_sigPolicyId");
 public static final ASN1Oid id_aa_CMSAlgorithmProtection = new ASN1Oid("1.2.840.113549.1.9.52","id-aa-CMSAlgorithmProtection");
 /**
  * Has the same arcs as id_ocsp_response.
  */
 public static final ASN1Oid ocsp_basic_response = new ASN1Oid("1.3.6.1.5.5.7.48.1.1","ocsp_basic_response");
 
 
	/**
	 * Maps a digest OID, or a signature OID, to the name of its hash; for example both ID_SHA256
	 * and SHA256WITHRSAENCRYPTION give "SHA-256". Tests run in order and use equals, so unnamed
	 * OIDs decoded by read() match too.
	 */
	public final String toDigestName() {
		if (equals(MD5) || equals(MD5WITHRSAENCRYPTION))			return "MD5";
		if (equals(MD2) ||  equals(md2WithRSAEncryption))		return "MD2";
		if (equals(MD4) || equals(md4WithRSAEncryption))		return "MD4";
		if (equals(ID_SHA1) || equals(SHA1WITHRSAENCRYPTION) || equals(ID_ECDSA_WITH_SHA1))				return "SHA1";
		if (equals(id_sha224) || equals(sha224WithRSAEncryption))				return "SHA-224";
		if (equals(ID_SHA256) || equals(SHA256WITHRSAENCRYPTION) || equals(ID_ECDSAWITHSHA256))	return "SHA-256";
		if (equals(ID_SHA384) || equals(SHA384WITHRSAENCRYPTION) || equals(ID_ECDSAWITHSHA384))	return "SHA-384";
		if (equals(ID_SHA512) || equals(SHA512WITHRSAENCRYPTION) || equals(ID_ECDSAWITHSHA512))	return "SHA-512";
		if (equals(ID_SHA3_224) || equals(ID_ECDSAWITHSHA3_224) || equals(ID_SHA3_224WITHRSA))	return "SHA3-224";
		if (equals(ID_SHA3_256) || equals(ID_ECDSAWITHSHA3_256) || equals(ID_SHA3_256WITHRSA))	return "SHA3-256";
		if (equals(ID_SHA3_384) || equals(ID_ECDSAWITHSHA3_384) || equals(ID_SHA3_384WITHRSA))	return "SHA3-384";
		if (equals(ID_SHA3_512) || equals(ID_ECDSAWITHSHA3_512) || equals(ID_SHA3_512WITHRSA))	return "SHA3-512";
		if (equals(ID_SHAKE256) || equals(id_ecdsa_with_shake256) || equals(ID_SHAKE256_LEN))	return "SHAKE256";
		if (equals(RIPEMD160) || equals(ripemd160WithRSAEncryption))			return "RIPEMD160";
		// The GOST signature OIDs map to the GOST hash of the same size, as the other signature
		// OIDs do.
		if (equals(GOST3411_2012_256) || equals(GOST3410_2012_256))			return "GOST3411-2012-256";
		if (equals(GOST3411_2012_512) || equals(GOST3410_2012_512))			return "GOST3411-2012-512";
        // Ed25519 and Ed448 name no separate digest, so each is mapped to a fixed hash name here.
        if (equals(id_ed25519)) return "SHA-512";
        if (equals(id_ed448)) return "SHAKE256";
		
		// Unknown OIDs are reported in dotted form, not by name.
		throw new IllegalArgumentException("Unknown digest algorithm \"" + toNumericString() + "\"");
	}

	/**
	 * Maps a key or signature OID to its key algorithm family; for example every RSA signature
	 * OID, as well as rsaEncryption, gives "RSA".
	 */
	public final String toEncryptionName() {
		if (equals(RSAENCRYPTION) || equals(SHA1WITHRSAENCRYPTION) || equals(SHA256WITHRSAENCRYPTION) || equals(SHA384WITHRSAENCRYPTION) || equals(SHA512WITHRSAENCRYPTION) || equals(MD5WITHRSAENCRYPTION) || equals(ripemd160WithRSAEncryption) || equals(sha224WithRSAEncryption) || equals(md2WithRSAEncryption) || equals(md4WithRSAEncryption) || equals(ID_SHA3_224WITHRSA) || equals(ID_SHA3_256WITHRSA) || equals(ID_SHA3_384WITHRSA) || equals(ID_SHA3_512WITHRSA) || equals(sha1WithRSAEncryption_oiw) || equals(id_ea_rsa))	return "RSA";
 		if (equals(ID_DSA)) return "DSA";
		// Besides the ECDSA signature OIDs, the EC public key OID and the prime256v1 curve OID
		// also map to "ECDSA".
		if (equals(ID_ECDSA_WITH_SHA1) || equals(ID_ECDSAWITHSHA256) || equals(ID_ECDSAWITHSHA384) || equals(ID_ECDSAWITHSHA512) || equals(ID_ECDSAWITHSHA3_224) || equals(ID_ECDSAWITHSHA3_256) || equals(ID_ECDSAWITHSHA3_384) || equals(ID_ECDSAWITHSHA3_512) || equals(id_ecdsa_with_shake256) || equals(ID_ECPUBLICKEY) || equals(prime256v1)) return "ECDSA";
		// RSASSA-PSS is reported apart from "RSA"; toSignatureAlgorithmName(id, enc) returns this
		// name unchanged.
		if (equals(id_RSASSA_PSS))				return "RSASSA-PSS";
 		if (equals(GOST3410_2012_256)) return "GOST3410-2012-256";
 		if (equals(GOST3410_2012_512)) return "GOST3410-2012-512";
		if (equals(id_ed25519))				return "Ed25519";
		if (equals(id_ed448))				return "Ed448";
		
		// Uses toString(), so the message shows the name when there is one and the dotted form
		// otherwise.
		throw new IllegalArgumentException("Unknown encryption algorithm \"" + this + "\"");
	}
	
	/**
	 * Maps a signature OID to a combined name such as "SHA256withRSA". For a signature OID this
	 * gives the same result as the two-argument form built from its digest and encryption names.
	 */
	public final String toSignatureAlgorithmName() {
		if (equals(SHA1WITHRSAENCRYPTION) || equals(sha1WithRSAEncryption_oiw))		return "SHA1withRSA";
		if (equals(sha224WithRSAEncryption))		return "SHA224withRSA";
		if (equals(SHA256WITHRSAENCRYPTION))		return "SHA256withRSA";
		if (equals(SHA384WITHRSAENCRYPTION))		return "SHA384withRSA";
		if (equals(SHA512WITHRSAENCRYPTION))		return "SHA512withRSA";
		if (equals(ID_ECDSA_WITH_SHA1))		return "SHA1withECDSA";
		if (equals(ID_ECDSAWITHSHA256))		return "SHA256withECDSA";
		if (equals(ID_ECDSAWITHSHA384))		return "SHA384withECDSA";
		if (equals(ID_ECDSAWITHSHA512))		return "SHA512withECDSA";
		if (equals(ID_ECDSAWITHSHA3_224))	return "SHA3-224withECDSA";
		if (equals(ID_ECDSAWITHSHA3_256))	return "SHA3-256withECDSA";
		if (equals(ID_ECDSAWITHSHA3_384))	return "SHA3-384withECDSA";
		if (equals(ID_ECDSAWITHSHA3_512))	return "SHA3-512withECDSA";
		if (equals(id_ecdsa_with_shake256))	return "SHAKE256withECDSA";
		// The prime256v1 curve OID is treated as SHA-256 with ECDSA.
		if (equals(prime256v1))	return "SHA256withECDSA";
		if (equals(ID_SHA3_224WITHRSA))		return "SHA3-224withRSA";
		if (equals(ID_SHA3_256WITHRSA))		return "SHA3-256withRSA";
		if (equals(ID_SHA3_384WITHRSA))		return "SHA3-384withRSA";
		if (equals(ID_SHA3_512WITHRSA))		return "SHA3-512withRSA";
		if (equals(MD5WITHRSAENCRYPTION))	return "MD5withRSA";
		if (equals(id_RSASSA_PSS))			return "RSASSA-PSS";
		if (equals(id_ed25519))			return "Ed25519";
		if (equals(id_ed448))			return "Ed448";
		if (equals(GOST3410_2012_256)) return "GOST3411_2012_256withGOST3410-2012-256";
		if (equals(GOST3410_2012_512)) return "GOST3411_2012_512withGOST3410-2012-512";
		// The plain RSA key OID gives just "RSA", with no digest part.
		if (equals(RSAENCRYPTION))	return "RSA";
		
		throw new IllegalArgumentException("Unknown encryption algorithm \"" + this + "\"");
	}

/**
 * Looks up an ASN.1 OID from a digest algorithm name, for example <i>SHA-256</i>
 * @param tmp the digest algorithm name
 * @return the matching OID
 * @throws NoSuchAlgorithmException if the name is unknown
 */
	public static ASN1Oid fromDigestName(String tmp) throws NoSuchAlgorithmException {
		// Matching ignores case, and a null argument throws NullPointerException from the first
		// test. Only "SHA1" is accepted for SHA-1, so "SHA-1" falls through to the exception.
		if (tmp.equalsIgnoreCase("MD5")) return MD5;
		if (tmp.equalsIgnoreCase("MD2")) return MD2;
		if (tmp.equalsIgnoreCase("MD4")) return MD4;
		if (tmp.equalsIgnoreCase("RIPEMD160")) return RIPEMD160;
		if (tmp.equalsIgnoreCase("SHA1")) return ID_SHA1;
		// The SHA-2 names are accepted with or without the dash, so "sha-256" and "SHA256" both
		// return ID_SHA256.
		if (tmp.equalsIgnoreCase("SHA224") || tmp.equalsIgnoreCase("SHA-224")) return id_sha224;
		if (tmp.equalsIgnoreCase("SHA256") || tmp.equalsIgnoreCase("SHA-256")) return ID_SHA256;
		if (tmp.equalsIgnoreCase("SHA384") || tmp.equalsIgnoreCase("SHA-384")) return ID_SHA384;
		if (tmp.equalsIgnoreCase("SHA512") || tmp.equalsIgnoreCase("SHA-512")) return ID_SHA512;
		if (tmp.equalsIgnoreCase("SHA3-224")) return ID_SHA3_224;
		if (tmp.equalsIgnoreCase("SHA3-256")) return ID_SHA3_256;
		if (tmp.equalsIgnoreCase("SHA3-384")) return ID_SHA3_384;
		if (tmp.equalsIgnoreCase("SHA3-512")) return ID_SHA3_512;
		if (tmp.equalsIgnoreCase("SHAKE256") || tmp.equalsIgnoreCase("SHAKE-256")) return ID_SHAKE256;
		throw new NoSuchAlgorithmException("Unknown digest algorithm \"" + tmp + "\"");
	}

/**
 * Looks up an ASN.1 OID from a signature algorithm name, for example SHA256withRSA
 * @param tmp the signature algorithm name
 * @return the matching OID
 * @throws NoSuchAlgorithmException if the name is unknown
 */
	public static ASN1Oid fromSignatureAlgorithmName(String tmp) throws NoSuchAlgorithmException {
		// Each known name returns its shared constant; both "withEC" and "withECDSA" spellings are
		// accepted for elliptic-curve signatures.
		if (tmp.equalsIgnoreCase("MD5withRSA")) return MD5WITHRSAENCRYPTION;
		if (tmp.equalsIgnoreCase("SHA1withRSA")) return SHA1WITHRSAENCRYPTION;
		if (tmp.equalsIgnoreCase("SHA256withRSA")) return SHA256WITHRSAENCRYPTION;
		if (tmp.equalsIgnoreCase("SHA384withRSA")) return SHA384WITHRSAENCRYPTION;
		if (tmp.equalsIgnoreCase("SHA512withRSA")) return SHA512WITHRSAENCRYPTION;
		if (tmp.equalsIgnoreCase("RIPEMD160withRSA")) return ripemd160WithRSAEncryption;
		if (tmp.equalsIgnoreCase("SHA1withEC") || tmp.equalsIgnoreCase("SHA1withECDSA")) return ID_ECDSA_WITH_SHA1;
		if (tmp.equalsIgnoreCase("SHA256withEC") || tmp.equalsIgnoreCase("SHA256withECDSA")) return ID_ECDSAWITHSHA256;
		if (tmp.equalsIgnoreCase("SHA384withEC") || tmp.equalsIgnoreCase("SHA384withECDSA")) return ID_ECDSAWITHSHA384;
		if (tmp.equalsIgnoreCase("SHA512withEC") || tmp.equalsIgnoreCase("SHA512withECDSA")) return ID_ECDSAWITHSHA512;
		if (tmp.equalsIgnoreCase("SHA3-224withEC") || tmp.equalsIgnoreCase("SHA3-224withECDSA")) return ID_ECDSAWITHSHA3_224;
		if (tmp.equalsIgnoreCase("SHA3-256withEC") || tmp.equalsIgnoreCase("SHA3-256withECDSA")) return ID_ECDSAWITHSHA3_256;
		if (tmp.equalsIgnoreCase("SHA3-384withEC") || tmp.equalsIgnoreCase("SHA3-384withECDSA")) return ID_ECDSAWITHSHA3_384;
		if (tmp.equalsIgnoreCase("SHA3-512withEC") || tmp.equalsIgnoreCase("SHA3-512withECDSA")) return ID_ECDSAWITHSHA3_512;
		if (tmp.equalsIgnoreCase("SHAKE256withEC") || tmp.equalsIgnoreCase("SHAKE256withECDSA")) return id_ecdsa_with_shake256;
		if (tmp.equalsIgnoreCase("SHA3-224withRSA")) return ID_SHA3_224WITHRSA;
		if (tmp.equalsIgnoreCase("SHA3-256withRSA")) return ID_SHA3_256WITHRSA;
		if (tmp.equalsIgnoreCase("SHA3-384withRSA")) return ID_SHA3_384WITHRSA;
		if (tmp.equalsIgnoreCase("SHA3-512withRSA")) return ID_SHA3_512WITHRSA;
		if (tmp.equalsIgnoreCase("Ed25519")) return id_ed25519;
		if (tmp.equalsIgnoreCase("Ed448")) return id_ed448;
		// Any other text is tried as dotted decimal, so "1.2.840.113549.1.1.10" returns a new,
		// unnamed OID equal to id_RSASSA_PSS, while text such as "RSASSA-PSS" fails to parse.
		try {
			return new ASN1Oid(tmp);
		} catch (Exception e) {
			// Turns the parser's IllegalArgumentException, or any other failure, into the checked
			// exception this method declares.
			throw new NoSuchAlgorithmException("Unknown signature algorithm name \"" + tmp + "\"");
		}
	}

/**
 * Builds a signature algorithm name from a digest OID and a key encryption OID, for example SHA256withRSA
 * @param id the digest algorithm OID
 * @param enc the key encryption algorithm OID
 * @return the signature algorithm name
 * @throws IllegalArgumentException if either OID is unknown
 */
	public static String toSignatureAlgorithmName(ASN1Oid id, ASN1Oid enc) throws NoSuchAlgorithmException {
		// Both lookups run first, so an id that is not a known digest throws even when enc would
		// short-circuit below.
		String dig = id.toDigestName();
		String enc2 = enc.toEncryptionName();
		// These algorithms are named without a digest part, so the digest name is discarded.
		if (enc2.equals("RSASSA-PSS") || enc2.equals("Ed25519") || enc2.equals("Ed448")) {
			return enc2;
		} else if (!dig.equals(enc2)) {
			if (dig.startsWith("SHA-")) {
				// Drops the dash after "SHA" so that SHA-2 names match the combined form: with
				// ID_SHA256 and RSAENCRYPTION, "SHA-256" and "RSA" give "SHA256withRSA".
				// "SHA3-256" has no dash right after "SHA", so it gives "SHA3-256withECDSA".
				dig = "SHA" + dig.substring(4);
			} 
			return dig + "with" + enc2;
		} else {
			// When the digest and encryption names coincide, the name is returned once rather than
			// as "XwithX".
			return dig;
		}
	}

	}
