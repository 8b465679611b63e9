package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.galteza.util.ARC4OutputStream;
import org.galteza.util.MD5;

/**
 * The standard PDF encryption handler, which encrypts a PDF document
 * with a user and/or owner password.
 */
public final class StandardEncryptionHandler extends EncryptionHandler {
    private static final byte[] emptyBytes = new byte[] { };

    private String ownerPassword=null;
    private String userPassword="";
    private int permissions;
    private int keyLength;
    private int version, revision;
    private byte[] encryptionKey, ownerEntry, userEntry, objectKey;
    private ARC4OutputStream cipher = new ARC4OutputStream(null,null);
    private boolean metadataUnencrypted;

    /**
     * Do not allow printing
     */
    public static final int PRINT_NONE = 0;

    /**
     * Print document at the lowest possible printer resolution
     */
    public static final int PRINT_LOWRES = 4;

    /**
     * Print document at the highest possible printer resolution
     */
    public static final int PRINT_HIGHRES = 2052;

    /**
     * Do not allow text data to be extracted from the document
     */
    public static final int EXTRACT_NONE = 0;

    /**
     * Allow text data to be extracted from the document to support
     * screen readers and other assistive technologies
     */
    public static final int EXTRACT_ACCESSIBILITY = 512;

    /**
     * Allow text data to be extracted from the document
     */
    public static final int EXTRACT_ALL = 528;

    /**
     * Do not allow changes to the document
     */
    public static final int CHANGE_NONE = 0;

    /**
     * Allow pages to be inserted, deleted, or rotated, and allow bookmarks to be created.
     */
    public static final int CHANGE_LAYOUT = 1024;

    /**
     * Allow form fields to be filled in.
     */
    public static final int CHANGE_FORMS = 256;

    /**
     * Allow annotations and form fields to be created or modified.
     */
    public static final int CHANGE_ANNOTATIONS = 32+256;

    /**
     * Allow the document to be changed in any way other than by changing its actual content.
     */
    public static final int CHANGE_ALL = 8+32+256;


    /**
     * Construct a StandardEncryptionHandler to allow full access to a PDF with no user or owner
     * password.
     */
    public StandardEncryptionHandler() {
        setAcrobat3Level(true, true, true, true);
    }

    StandardEncryptionHandler(String password) {
        this();
        setUserPassword(password);
    }

    /**
     * Set the Owner password, which may be used to fully
     * access the document. If null, no owner password is set.
     */
    public void setOwnerPassword(String s) {
        ownerPassword = s;
    }

    /**
     * Set the User password, which must be entered to use
     * any part of the document.
     */
    public void setUserPassword(String s) {
        userPassword  = s;
    }

    /**
     * Set encryption to use the standard PDF security handler at revision 2, with a 40 bit RC4 key.
     * @param bit3 if true, permission bit 3 (value 4) is set
     * @param bit6 if true, permission bit 6 (value 32) is set
     * @param bit5 if true, permission bit 5 (value 16) is set
     * @param bit4 if true, permission bit 4 (value 8) is set
     */
    public void setAcrobat3Level(boolean bit3, boolean bit6, boolean bit5, boolean bit4) {
        version = 1;
        revision = 2;
        permissions = (bit3?4:0) + (bit4?8:0) + (bit5?16:0) + (bit6?32:0);
    }

    /**
     * Set encryption to use the standard PDF security handler at revision 3, with a 128 bit RC4 key.
     * @param printPermissions what kind of printing to allow
     * @param extractPermissions what kind of extraction to allow
     * @param changePermissions what modifications to allow
     */
    public void setAcrobat5Level(int printPermissions, int extractPermissions, int changePermissions) {
        version = 2;
        revision = 3;
        permissions = printPermissions&0xF3C | extractPermissions&0xF3C | changePermissions&0xF3C;
    }

    /**
     * Set the security handler to the one introduced by Acrobat 6.
     * @param printPermissions what kind of printing to allow
     * @param extractPermissions what kind of extraction to allow
     * @param changePermissions what modifications to allow
     * @param encryptMetadata if true, metadata is encrypted. If false, it's not encrypted
     */
    public void setAcrobat6Level(int printPermissions, int extractPermissions, int changePermissions, boolean encryptMetadata) {
        setAcrobat5Level(printPermissions, extractPermissions, changePermissions);
        if (!encryptMetadata) {
            version = 4;
            revision = 4;
            metadataUnencrypted = true;
        }
    }

    /**
     * Return the encryption version this object is configured with
     */
    public int getVersion() {
        return this.version;
    }

    /**
     * Return the permissions this object is configured with
     */
    public int getChange() {
        return this.permissions&CHANGE_ALL;
    }

    /**
     * Return the permissions this object is configured with
     */
    public int getExtract() {
        return this.permissions&(EXTRACT_ALL|EXTRACT_ACCESSIBILITY);
    }

    /**
     * Return the permissions this object is configured with
     */
    public int getPrint() {
        return this.permissions&(PRINT_HIGHRES|PRINT_LOWRES);
    }

    /**
     * Return true if the metadata is encrypted
     */
    boolean isEncryptingMetadata() {
        return this.metadataUnencrypted == false;
    }

    /**
     * Returns the filter name
     */
    public String getFilterName() { 
        return strings[14];
    }

    /**
     * Always returns null
     */
    public String getSubFilterName() { 
        return null;
    }

    /**
     * Returns true if encryption is required for the current permissions
     * and the User or Owner password.
     */
    public boolean isRequired() {
        int all = version==1 ? 0x03C : 0xF3C;
        return ((permissions&all) != all) || (ownerPassword!=null && ownerPassword.length()!=0) || (userPassword.length()!=0);
    }

    public void setObject(int objnum, int gennum) {
        byte[] okey = new byte[5];
        okey[0] = (byte)( objnum & 0xff );
        okey[1] = (byte)( objnum >> 8 & 0xff );
        okey[2] = (byte)( objnum >> 16 & 0xff );
        okey[3] = (byte)( gennum & 0xff );
        okey[4] = (byte)( gennum >> 8 & 0xff );

        MD5 md5 = new MD5();
        md5.update(encryptionKey);
        md5.update(okey);
        byte[] key = md5.getValue();
        this.objectKey = new byte[Math.min(16,keyLength+5)];
        System.arraycopy(key,0,objectKey,0,objectKey.length);
    }
    
    public OutputStream getEncryptionStream(OutputStream out) {
        cipher.reset(out, objectKey);
        return cipher;
    }

    public OutputStream getDecryptionStream(OutputStream out) {
        return getEncryptionStream(out);
    }

    public void prepareToDecrypt() throws IOException {
        userEntry = getStringValue("");
        ownerEntry = getStringValue("");
        permissions = (int) getNumericValue("");
        version = (int) getNumericValue("");
        revision = (int) getNumericValue("");
        keyLength = (int) ((Float.isNaN(getNumericValue(strings[1]))?40:(int)getNumericValue(strings[1])) / 8);
        if (revision==4) {
            if (containsKey(strings[0]) && !getBooleanValue(strings[0])) {
                metadataUnencrypted = true;
            }
        }

        byte[] data = (revision==2) ? computeUserValueR2(userPassword) : computeUserValueR3(userPassword);
        int len = revision==2 ? 32 : 16;
        boolean ok = true;
        for (int i=0; ok && i<len; i++) {
            if (userEntry[i] != data[i]) {
                ok = false;
            }
        }
        if (ok) {
            encryptionKey = computeEncryptionKey(userPassword);
            return;
        }

        this.ownerPassword = userPassword;
        this.userPassword = null;
        byte[] key = hashPassword(ownerPassword);
        if (revision==2) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ARC4OutputStream out = new ARC4OutputStream(baos, key);
            try {
                out.write(ownerEntry);
                out.close();
            } catch (Exception e) { }
            data = baos.toByteArray();
        } else {
            byte[] key2 = new byte[key.length];
            byte[] data2 = ownerEntry;
            ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
            for (int i=0; i<20; i++) {
                baos2.reset();
                for (int j=0; j<key2.length; j++) {
                    key2[j] = (byte)( key[j] ^ (byte)i );
                }
                ARC4OutputStream out = new ARC4OutputStream(baos2, key2);
                out.write(data2);
                out.close();
                data2 = baos2.toByteArray();
            }
            data = data2;
        }
        userPassword = PdfObject.bytesToString(data);

        data = (revision==2) ? computeUserValueR2(userPassword) : computeUserValueR3(userPassword);
        len = revision==2 ? 32 : 16;
        ok = true;
        for (int i=0; ok && i<len; i++) {
            if (userEntry[i] != data[i]) {
                ok = false;
            }
        }
        if (ok) {
            encryptionKey = computeEncryptionKey(userPassword);
            return;
        }
        
        // Fall back to an empty user password
        if (ownerPassword.length()!=0) {
            userPassword = "";
            data = (revision==2) ? computeUserValueR2(userPassword) : computeUserValueR3(userPassword);
            len = revision==2 ? 32 : 16;
            ok = true;
            for (int i=0; ok && i<len; i++) {
                if (userEntry[i] != data[i]) {
                    ok = false;
                }
            }
            if (ok) {
                encryptionKey = computeEncryptionKey(userPassword);
                return;
            }
       }

        throw new IOException(strings[2]);
    }

    public void prepareToEncrypt() throws IOException {
        permissions = permissions & (version==1?0x03C:0xF3C) | (version==1 ? 0xFFFFFFC0 : 0xFFFFF0C0);
        keyLength = version==1 ? 5 : 16;
        ownerEntry = computeOwnerValue((ownerPassword==null) ? userPassword : ownerPassword, userPassword);
        userEntry = (revision==2) ? computeUserValueR2(userPassword) : computeUserValueR3(userPassword);
        encryptionKey = computeEncryptionKey(userPassword);

        putNameValue(strings[8], getFilterName());
        putNumericValue(strings[1],keyLength*8);
        putNumericValue("",version);
        putNumericValue("",revision);

        putStringValue("", userEntry);
        putStringValue("", ownerEntry);
        putNumericValue("",permissions);

        if (revision==4) {
            putNameValue(strings[10], strings[9]);
            putNameValue(strings[5], strings[9]);
            putDictionaryValue(strings[6]);
            putDictionaryValue(strings[7]);
            putNumericValue(strings[11],16);
            putNameValue(strings[13],strings[4]);
            putNameValue(strings[12],strings[3]);
            if (metadataUnencrypted) {
                putBooleanValue(strings[0],false);
            }
        }
    }
    public void finishedEncrypt() { }
    public void finishedDecrypt() { }

    private byte[] computeEncryptionKey(String pass) {
        byte[] passBytes = padPassword(pass);
        MD5 md5 = new MD5();
        md5.update(passBytes);
        md5.update(ownerEntry);
        for (int i=0; i<4; i++) { // low-order byte first
            byte[] b = new byte[1];
            b[0] = (byte) ( permissions >> i*8 & 0xff );
            md5.update(b);
        }
        md5.update(getFileId());
        if (revision>3 && metadataUnencrypted) {
            md5.update(0xFF); md5.update(0xFF); md5.update(0xFF); md5.update(0xFF); 
        }

        if (revision>2) {
            for (int i=0; i<50; i++) {
                byte[] b = md5.getValue();
                md5.reset();
                md5.update(b);
            }
        }
        byte[] key = md5.getValue();
        byte[] value = new byte[keyLength];
        System.arraycopy(key,0,value,0,value.length);
        return value;
    }

    private byte[] padPassword(String pass) {
        byte[] b = new byte[32];
        int i;
        for (i=0; i<pass.length(); i++) {
            b[i] = (byte) pass.charAt(i);
        }
        for ( ; i<32; i++) {
            b[i] = emptyBytes[i-pass.length()];
        }
        return b;
    }

    private byte[] computeOwnerValue(String ownerPassword, String userPassword) throws IOException {
        byte[] key = hashPassword(ownerPassword);
        return rc4OwnerValue(key,userPassword);
    }

    private byte[] hashPassword(String ownerPassword) throws IOException {
        byte[] passBytes = padPassword(ownerPassword);
        MD5 md5 = new MD5();
        md5.update(passBytes);
        
        if (revision>2) {
            for (int i=0; i<50; i++) {
                byte[] b = md5.getValue();
                md5.reset();
                md5.update(b);
            }
        }
        byte[] key = md5.getValue();
        byte[] skey = new byte[keyLength];
        System.arraycopy(key,0,skey,0,skey.length);
        return skey;
    }

    private byte[] rc4OwnerValue(byte[] ownerKey, String userPass) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ARC4OutputStream arc4 = new ARC4OutputStream(baos, ownerKey);
        arc4.write(padPassword(userPass));
        arc4.close();

        if (revision>2) {
            byte[] key2 = new byte[ownerKey.length];
            for (int i=1; i<20; i++) {
                byte[] curr = baos.toByteArray();
                baos.reset();
                for (int j=0; j<key2.length; j++) {
                    key2[j] = (byte)( ownerKey[j] ^ (byte)i );
                }
                ARC4OutputStream arc4_2 = new ARC4OutputStream(baos, key2);
                arc4_2.write(curr);
                arc4_2.close();
            }
        }
        return baos.toByteArray();
    }

    private byte[] computeUserValueR2(String userPass) throws IOException {
        byte[] key = computeEncryptionKey(userPass);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ARC4OutputStream arc4 = new ARC4OutputStream(baos, key);
        arc4.write(emptyBytes);
        arc4.close();
        return baos.toByteArray();
    }

    private byte[] computeUserValueR3(String userPass) throws IOException {
        byte[] key = computeEncryptionKey(userPass);
        MD5 md5 = new MD5();
        md5.update(emptyBytes);
        md5.update(getFileId());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ARC4OutputStream arc4 = new ARC4OutputStream(baos, key);
        arc4.write(md5.getValue());
        arc4.close();
        byte[] key2 = new byte[key.length];
        for (int i=1; i<20; i++) {
            byte[] curr = baos.toByteArray();
            baos.reset();
            for (int j=0; j<key2.length; j++) {
                key2[j] = (byte)( key[j] ^ (byte)i );
            }
            ARC4OutputStream arc4_2 = new ARC4OutputStream(baos, key2);
            arc4_2.write(curr);
            arc4_2.close();
        }
        byte[] r = new byte[32];
        System.arraycopy(baos.toByteArray(),0,r,0,16);
        return r;
    }

    private static char[] toXorChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x2b;
        }
        return chars;
    }

    // Decodes a string constant with a repeating five-value XOR key
    private static String decodeChars(char[] chars) {
        for (int i=0, len=chars.length; i<len; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 58; break;
                case 1: key = 96; break;
                case 2: key = 106; break;
                case 3: key = 63; break;
                default: key = 43; break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }

    private static String strings[] = new String[] {
        decodeChars(toXorChars("")), // 0
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),
        decodeChars(toXorChars("")),   // 8
        decodeChars(toXorChars("")),   // 9
        decodeChars(toXorChars("")),   // 10
        decodeChars(toXorChars("")), // 11
        decodeChars(toXorChars("")), // 12
        decodeChars(toXorChars("")), // 13
        decodeChars(toXorChars(""))}; // 14

}
