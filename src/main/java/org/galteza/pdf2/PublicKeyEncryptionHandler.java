package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

import org.galteza.util.ARC4InputStream;
import org.galteza.util.ARC4OutputStream;
import org.galteza.util.Tuple2;
import org.galteza.util.asn1.ASN1InputStream;
import org.galteza.util.asn1.ASN1Object;
import org.galteza.util.asn1.ASN1Oid;
import org.galteza.util.asn1.ASN1String;
import org.galteza.util.asn1.ContentInfo;
import org.galteza.util.asn1.EnvelopedData;
import org.galteza.util.asn1.KeyAgreeRecipientInfo;
import org.galteza.util.asn1.RecipientInfo;

/**
 * Public-key (Adobe.PubSec) security handler. One instance either decrypts or encrypts, fixed by
 * the constructor; methods for the other direction throw IllegalStateException.
 */
public class PublicKeyEncryptionHandler extends EncryptionHandler {

	/** Encryption method constant: 128-bit RC4 stream encryption, written
	 * with the <code>adbe.pkcs7.s4</code> SubFilter. */
	public static final int METHOD_RC4_3DES128_OLD=5;
	/** Encryption method constant: 128-bit RC4 stream encryption, written
	 * with the <code>adbe.pkcs7.s5</code> SubFilter. */
	public static final int METHOD_RC4_3DES128=6;
	/** Encryption method constant: 128-bit AES encryption. */
	public static final int METHOD_AES128=8;
	/** Encryption method constant: 256-bit AES encryption. */
	public static final int METHOD_AES256=11;
	/** Encryption method constant: 256-bit AES-GCM encryption. */
	public static final int METHOD_AES256_GCM=32003;

	private KeyStore keyStore;
	private String alias;
	// Key settings used when decrypting
	private transient KeyStore.ProtectionParameter protection;
	
	/**
	 * Each certificate appears at most once, paired with its normalised permission mask from
	 * addRecipient.
	 */
	private List<Tuple2<X509Certificate,Integer>> recipients;
	/**
	 * Only set when decrypting, from bytes 20 to 23 of the recipient seed that was decrypted.
	 */
	private int permissions;
	private int keyLength;
	/**
	 * Versions 2 and 3 put Recipients at the top level with SubFilter adbe.pkcs7.s4. Versions 4
	 * and up put them in a crypt filter with adbe.pkcs7.s5.
	 */
	private int version;
	/**
	 * Internal cipher code: 0 is V2 (RC4), 1 is AESV2, 2 is AESV3, 3 is AESV4. The same mapping is
	 * used in prepareToDecrypt, prepareToEncrypt, getDescription and declareFeatures.
	 */
	private int method;
	private boolean encryptMetadata;
	private boolean decrypting;
	/**
	 * The file key, keyLength bytes long. Set only by prepareToDecrypt or prepareToEncrypt, so no
	 * stream can be made before one of them runs.
	 */
	private transient byte[] key;
	/**
	 * A single RC4 stream is reset for every object, so a stream returned by getEncryptionStream
	 * stops being valid once the next call is made.
	 */
	private ARC4OutputStream encryptStream;
	private static final byte[] AES_SALT = new byte[] {0x73,0x41,0x6c,0x54}; // "sAlT"

	/**
	 * Create a <code>PublicKeyEncryptionHandler</code> which will be used to decrypt objects. Before
	 * it is used, a call to {@link #setDecryptionKey(KeyStore,String,char[])} or to
	 * {@link #setDecryptionKey(KeyStore,String,KeyStore.ProtectionParameter)} must be made
	 * to setup the key that will be used to decrypt the document.
	 */
	public PublicKeyEncryptionHandler() {
		decrypting=true;
		method=0;
	}
	
	/**
	 * Create a <code>PublicKeyEncryptionHandler</code> which will be used to decrypt objects.
	 * @see #setDecryptionKey(KeyStore,String,char[])
	 */
	public PublicKeyEncryptionHandler(KeyStore keyStore, String alias, char[] protection) throws GeneralSecurityException {
		this();
		setDecryptionKey(keyStore, alias,protection);
	}
	
	/**
	 * Create a <code>PublicKeyEncryptionHandler</code> which will be used to encrypt objects
	 * with the specified <code>METHOD_</code> constant.
	 */
	public PublicKeyEncryptionHandler(int method) {
		// The value 7 is accepted and handled exactly like METHOD_AES128.
		if (method==7) {
			method=METHOD_AES128;
		}
		if (method==METHOD_RC4_3DES128_OLD) {
			this.version=2;
			this.keyLength=16;
			this.method=0;
		} else if (method==METHOD_RC4_3DES128) {
			this.version=4;
			this.keyLength=16;
			this.method=0;
		} else if (method==METHOD_AES128) {
			this.version=4;
			this.keyLength=16;
			try {
				// This probe makes a missing AES provider fail here, at construction, instead of
				// later when the file is written.
				Cipher.getInstance("AES");
				this.method=1; 
			} catch (Exception e) {
				throw new IllegalArgumentException("AES cipher not available",e);
			}
		} else if (method==METHOD_AES256) {
			this.version=5;
			this.keyLength=32;
			try {
				Cipher.getInstance("AES");
				this.method=2;
			} catch (Exception e) {
				throw new IllegalArgumentException("AES cipher not available",e);
			}
		} else if (method==METHOD_AES256_GCM) {
			this.version=6;
			this.keyLength=32;
			try {
				Cipher.getInstance("AES");
				this.method=3;
			} catch (Exception e) {
				throw new IllegalArgumentException("AES cipher not available",e);
			}
		} else {
			throw new IllegalArgumentException("Unknown method "+method);
		}
		this.decrypting = false;
		this.encryptMetadata = true;
		this.recipients = new ArrayList<Tuple2<X509Certificate,Integer>>(1);
	}

	/**
	 * Determine whether the metadata of the returned PDF file will be encrypted.
	 * The default value is <code>true</code>.
	 */
	public void setEncryptedMetadata(boolean e) {
		if (decrypting) {
			throw new IllegalStateException("This method can only be called when encrypting");
		}
		if (e!=encryptMetadata) {
			encryptMetadata = e;
			// Any change to the flag raises a version below 4 to 4. EncryptMetadata is written only in the
			// crypt-filter layout, so a version 2 handler would otherwise drop it.
			if (version<4) {
				version = 4;
			}
		}
	}
	
	/**
	 * If this <code>PublicKeyEncryptionHandler</code> will be used to decrypt an existing document, 
	 * a call to this method must be made to set the password. The KeyStore must contain an entry
	 * corresponding to one of the recipients of the encrypted document.
	 * @param ks the KeyStore containing the decryption Key and Certificate
	 * @param alias the alias within the KeyStore that identifies the certificate.
	 * If null, then the first recipient found in the document with a matching key in the KeyStore will be used.
	 * @param password the password to access the key in the KeyStore, if required
	 */
	public void setDecryptionKey(KeyStore ks, String alias, char[] password) throws GeneralSecurityException {
		if (!decrypting) {
			throw new IllegalStateException("This method can only be called when decrypting");
		}
		if (password==null) {
			password=new char[0];
		}
		setDecryptionKey(ks, alias, new KeyStore.PasswordProtection(Arrays.copyOf(password, password.length)));
	}

	/**
	 * If this <code>PublicKeyEncryptionHandler</code> will be used to decrypt an existing document, 
	 * a call to this method must be made to set the password. The KeyStore must contain an entry
	 * corresponding to one of the recipients of the encrypted document.
	 * @param ks the KeyStore containing the decryption Key and Certificate
	 * @param alias the alias within the KeyStore that identifies the certificate.
	 * If null, then the first recipient found in the document with a matching key in the KeyStore will be used.
	 * @param protection the KeyStore Protection parameter to access the key in the KeyStore, if required
	 */
	public void setDecryptionKey(KeyStore ks, String alias, KeyStore.ProtectionParameter protection) throws GeneralSecurityException {
		if (!decrypting) {
			throw new IllegalStateException("This method can only be called when decrypting");
		}
		this.keyStore = ks;
		this.alias = alias;
		if (protection==null) {
			protection = new KeyStore.PasswordProtection(new char[0]);
		}
		this.protection = protection;
	}
	
	/**
	 * Specify a recipient of this document when encrypting. Each recipient is specified by a certificate
	 * with an RSA or EC key, and permission bits which are combined into a single mask.
	 * Bits 1, 2, 7 and 8 are always set, bits 3-6 and 9-12 are kept as given and all other bits are cleared.
	 * Adding the same certificate twice with different permissions is an error.
	 * @param cert the X509Certificate corresponding to a recipient
	 * @param perm1 permission bits
	 * @param perm2 permission bits
	 * @param perm3 permission bits
	 */
	public void addRecipient(X509Certificate cert, int perm1, int perm2, int perm3) {
		// The change is marked before the decrypting check, so the mark is made even when the call
		// then throws.
		markChanged();
		if (decrypting) {
			throw new IllegalStateException("Cannot add recipients to decryption handler");
		}
		String algorithm = cert.getPublicKey().getAlgorithm();
		if (!"RSA".equals(algorithm) && !"EC".equals(algorithm)) {
			throw new IllegalArgumentException("PDF PublicKeyEncryption only supports RSA and EC keys, not "+algorithm);
		}
		// Example: passing all zeros gives 0xC3, because bits 1, 2, 7 and 8 are set (1+2+64+128).
		// Bits 13 to 32 are always cleared.
		int perm = perm1 | perm2 | perm3;
		for (int i=1; i<=32; i++) {
			int bit = 1<<(i-1);
			if (i==1) {
				perm |= bit; // Always set
			} else if (i==2) {
				perm |= bit; // Always set
			} else if (i==7 || i==8) {
				perm |= bit; // Always set
			} else if ((i>=2 && i<=6) || (i>=9 && i<=12)) {
				// Permission bits kept as given
			} else {
				// Remaining bits are cleared
				perm &= ~bit;
			}
		}
		for (Tuple2<X509Certificate,Integer> recipient : recipients) {
			if (cert.equals(recipient.a)) {
				// Adding the same certificate with the same mask is a no-op.
				if (perm==recipient.b) {
					return;
				} else {
					throw new IllegalArgumentException("Recipient already specified with different permissions");
				}
			}
		}
		recipients.add(new Tuple2<X509Certificate,Integer>(cert,perm));
	}

	/**
	 * Returns the permissions mask (bits 4,6,9,11) affecting changing the documents.
	 */
	public int getChange() {
		// 0x528 is 0x8 + 0x20 + 0x100 + 0x400, which are bits 4, 6, 9 and 11.
		return permissions & 0x528;
	}
	
	/**
	 * Returns the permissions mask (bits 5,10 only) affecting extracting content from the document.
	 */
	public int getExtract() {
		// 0x210 is 0x10 + 0x200, which are bits 5 and 10.
		return permissions & 0x210;
	}
	
	/**
	 * Returns the permissions mask (bits 3,12) indicating whether the user
	 * has permission to print the document. If <code>getPrint()!=0</code>, then printing is allowed,
	 * otherwise it isn't.
	 */
	public int getPrint() {
		// 0x804 is 0x4 + 0x800, which are bits 3 and 12.
		return permissions & 0x804;
	}

	/**
	 * Return whether the named right ("Print", "Extract" or "Assemble") is granted
	 */
	@Override
	public boolean hasRight(String right) {
		if ("Print".equals(right)) {
			return getPrint()!=0;
		} else if ("Extract".equals(right)) {
			// Extract needs both bits 5 and 10.
			return getExtract()==0x210;
		} else if ("Assemble".equals(right)) {
			// Assemble needs all four change bits, or bit 11 alone.
			return getChange()==0x528 || getChange()==0x400; 
		} else {
			return super.hasRight(right);
		}
	}

	/**
	 * Returns <code>Adobe.PubSec</code>
	 */
	@Override
	public String getFilterName() {
		return "Adobe.PubSec";
	}
	
	/**
	 * Return the SubFilterName, such as "<code>adbe.pkcs7.s4</code>"
	 * or null if decrypting.
	 */
	@Override
	public String getSubFilterName() {
		if (decrypting) {
			return null;
		}
		return version==2 || version==3 ? "adbe.pkcs7.s4" : "adbe.pkcs7.s5";
	}

	/**
	 * Return a short description of the type of encryption used, such as "<code>128-bit AES</code>"
	 */
	public String getDescription() {
		if (method==0) {
			return "128-bit DES";
		} else if (method==1) {
			return "128-bit AES";
		} else if (method==2) {
			return "256-bit AES";
		} else if (method==3) {
			return "256-bit AES-GCM";
		}
		return "Unknown";
	}

	/**
	 * Return whether this is an encrypting handler and so it requires a recipient to be set
	 */
	@Override
	public boolean isRequired() {
		return !decrypting;
	}
	
	/**
	 * Return <code>true</code> if the file metadata is encrypted, depending 
	 * on the value of the <code>EncryptMetadata</code> entry in the CryptFilter
	 */
	@Override
	public boolean isMetadataEncrypted() {
		return encryptMetadata;
	}
	
	/**
	 * Return the length of an encrypted (input) stream
	 */
	@Override
	public int getEncryptedStreamLength(int inlen) {
		if (method==0) {
			return inlen;
		} else if (method==1) {
			// CBC output is padded up to the next multiple of 16, plus 16 more bytes. For example,
			// 20 bytes gives 20+12+16=48. An exact multiple still gains a full pad block: 32 gives
			// 32+16+16=64.
			return inlen + (16-(inlen%16)) + 16;
		} else if (method==2) {
			return inlen + (16-(inlen%16)) + 16;
		} else if (method==3) {
			// For GCM the overhead is a fixed 28 bytes, whatever the input length.
			return inlen + 12 + 16;
		} else {
			throw new IllegalStateException();
		}
	}

	/**
	 * AES-256 methods (2 and 3) use the file key as it is. The others take MD5 of the key, the low
	 * 3 bytes of num and the low 2 bytes of gen, both little-endian, plus the salt for AES-128.
	 * For example, num 0x012345 with gen 0 adds the bytes 45 23 01 00 00.
	 */
	private byte[] deriveObjectKey(int num, int gen) throws NoSuchAlgorithmException {
		byte[] k;
		if (method==2 || method==3) {
			k = key;
		} else {
			byte[] extra = new byte[] {
				(byte)(num&0xFF), (byte)((num>>8)&0xFF), (byte)((num>>16)&0xFF),
				(byte)(gen&0xFF), (byte)((gen>>8)&0xFF)
			};
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(key);
			md5.update(extra);
			if (method==1) {
				md5.update(AES_SALT);
			}
			k = md5.digest();
		}
		return k;
	}
	
	/**
	 * Apply an encryption filter to the passed-in stream, using appropriate
	 * algorithm
	 */
	@Override
	public OutputStream getEncryptionStream(OutputStream enc, int num, int gen) {
		if (decrypting) {
			throw new IllegalStateException("This filter can only be used for encryption");
		}
		try {
			int keylen;
			if (method==0 || method==1) {
				// The object key is cut to keyLength+5 bytes, but never more than 16. A 16-byte
				// key gives 16, and a 5-byte (40-bit) key gives 10.
				keylen = Math.min(16,keyLength + 5);
			} else if (method==2 || method==3) {
				keylen = 32;
			} else {
				throw new IllegalStateException();
			}
			byte[] k = deriveObjectKey(num,gen);
			if (method==1 || method==2 || method==3) {
				int ealgo;
				if (method==3) {
					ealgo = 4047;
				} else {
					ealgo = 3260;
				}
				return AesStreams.wrapEncryptingOutput(enc, ealgo, k, 0, keylen);
			} else {
				if (encryptStream==null) {
					encryptStream = new ARC4OutputStream(null,null);
				}
				encryptStream.reset(enc, k, 0, keylen);
				return encryptStream;
			}
		} catch (Exception e) {
			throw PdfObject.wrap(e);
		}
	}

	/**
	 * Apply an decryption filter to the passed-in stream, using appropriate
	 * algorithm
	 */
	@Override
	public InputStream getDecryptionStream(InputStream enc, int num, int gen) {
		if (!decrypting) {
			throw new IllegalStateException("This filter can only be used for decryption");
		}
		try {
			int keylen;
			if (method==0 || method==1) {
				keylen = Math.min(16,keyLength + 5);
			} else if (method==2 || method==3) {
				// With keyLength 32 this gives 32, the same value the encrypting side uses.
				keylen = Math.min(32,keyLength + 5);
			} else {
				throw new IllegalStateException();
			}
			byte[] k = deriveObjectKey(num,gen);
			if (method==1 || method==2 || method==3) {
				int ealgo;
				if (method==3) {
					ealgo = 4047;
				} else {
					ealgo = 3260;
				}
				return AesStreams.wrapDecryptingInput(enc, ealgo, k, 0, keylen);
			} else {
				return new ARC4InputStream(enc,k,0,keylen);
			}
		} catch (Exception e) {
			throw PdfObject.wrap(e);
		}
	}

	/**
	 * Called once the encrypted PDF has been parsed, and before any of its Objects
	 * are decrypted.
	 */
	@Override
	public void prepareToDecrypt() throws IOException {
		version = (int)getNumericValue("V");
		String subfilter = containsKey("SubFilter") ? getNameValue("SubFilter") : null;
		PdfArray pdfRecipients;
		if (version==2 || version==3) {
			// When Length is missing the key is 5 bytes (40-bit).
			if (!Float.isNaN(getNumericValue("Length"))) {
				int n = (int)getNumericValue("Length");
				keyLength = n / 8;
			} else {
				keyLength = 5;
			}
			method = 0;
			pdfRecipients = getRoot().getArray("Recipients");
			encryptMetadata = true;
		} else {
			// Crypt filter based encryption
			String stdcfname = getRoot().getName("StmF").stringValue();
			TypedDictionary stdcf = getRoot().getDictionary("CF").getDictionary(stdcfname);
			pdfRecipients = stdcf.getArray("Recipients");
			// A missing EncryptMetadata entry means true. prepareToEncrypt writes the entry only
			// when it is false.
			encryptMetadata = stdcf.containsKey("EncryptMetadata") ? stdcf.getBoolean("EncryptMetadata").booleanValue() : true;
			// A missing CFM becomes "None", which is rejected below.
			String cfm = stdcf.getName("CFM")!=null ? stdcf.getName("CFM").stringValue() : "None";
			if (cfm.equals("V2")) {
				method = 0;
				keyLength = 16;
			} else if (cfm.equals("AESV2")) {
				method = 1;
				keyLength = 16;
			} else if (cfm.equals("AESV3")) {
				method = 2;
				keyLength = 32;
			} else if (cfm.equals("AESV4")) {
				method = 3;
				keyLength = 32;
			} else {
				throw new IOException("Unsupported Encryption Algorithm from CFM \""+cfm+"\"");
			}
		}

		List<X500Principal> issuers = new ArrayList<X500Principal>();
		List<java.math.BigInteger> serialnumbers = new ArrayList<java.math.BigInteger>();
		// Collect the listed recipients; entries that can't be parsed are skipped
		for (int i=0;i<pdfRecipients.length();i++) {
			byte[] bytes = pdfRecipients.getString(i).getBytes();
			try {
				collectRecipients(bytes, issuers, serialnumbers);
			} catch (Exception e) {
			}
		}
		X500Principal[] possibleIssuers = issuers.toArray(new X500Principal[0]);
		BigInteger[] possibleSerialnumbers = serialnumbers.toArray(new BigInteger[0]);
		// This hook runs before the KeyStore check, so an override may still call
		// setDecryptionKey.
		if (!chooseRecipient(possibleIssuers, possibleSerialnumbers)) {
			throw new PasswordException("No valid recipient specified");
		}
		
		if (keyStore==null) {
			throw new PasswordException("KeyStore not specified");
		}

		byte[] decryptedpdfrecipients = null;		
		GeneralSecurityException decryptionexception = null;
		// The first recipient string that decrypts wins. If none does, the last exception seen
		// becomes the cause of the PasswordException.
		for (int i=0;i<pdfRecipients.length();i++) {
			byte[] bytes = pdfRecipients.getString(i).getBytes();
			try {
				decryptedpdfrecipients = decryptEnvelopedData(new ByteArrayInputStream(bytes), keyStore, alias, protection);
			} catch (GeneralSecurityException e) {
				decryptionexception = e;
			}
			if (decryptedpdfrecipients!=null) {
				// Found a match, now populate permissions
				this.permissions = ((decryptedpdfrecipients[20]&0xFF)<<24)+((decryptedpdfrecipients[21]&0xFF)<<16)+((decryptedpdfrecipients[22]&0xFF)<<8)+(decryptedpdfrecipients[23]&0xFF);
				break;
			}
		}

		if (decryptedpdfrecipients==null) {
			PasswordException e = new PasswordException("Private Key not found or can't be decoded");
			if (decryptionexception!=null) {
				e.initCause(decryptionexception);
			}
			throw e;
		}

		// Now we generate the final key
    	MessageDigest md;
		try {
			// This must pick the same digest as prepareToEncrypt: SHA-256 for the 32-byte AES-256
			// methods, SHA-1 otherwise.
			if (keyLength==32) {
				md = MessageDigest.getInstance("SHA-256");
			} else {
				md = MessageDigest.getInstance("SHA1");
			}
		} catch (NoSuchAlgorithmException e) {
			throw PdfObject.wrap(e);
		}
		// The digest input order must match prepareToEncrypt exactly: the seed, then every
		// recipient string in array order, then four 0xFF bytes when metadata is not encrypted.
		md.update(decryptedpdfrecipients,0,20); // 20 byte randomCount
		for (int i=0;i<pdfRecipients.length();i++) {
			md.update(pdfRecipients.getString(i).getBytes());
		}
		if (!encryptMetadata) {
			md.update((byte)0xFF);
			md.update((byte)0xFF);
			md.update((byte)0xFF);
			md.update((byte)0xFF);
		}
		byte[] shakey = md.digest();
		// The digest is truncated to keyLength. SHA-1 gives 20 bytes, of which 16 are kept for
		// 128-bit. SHA-256 gives 32, all of which are kept.
		key = new byte[keyLength];
		System.arraycopy(shakey, 0, key, 0, key.length);
	}

	/**
	 * Called just before a document is decrypted, to provide the chance to choose the KeyStore
	 * entry to be used to decrypt the document, based on the issuers and serial numbers
	 * listed in the document.
	 * @return true to continue decrypting the document, false to throw a PasswordException
	 */
	protected boolean chooseRecipient(X500Principal[] issuers, BigInteger[] serialnumbers) {
		return true;
	}

	/**
	 * Write any encryption-related information to the output stream
	 * in preparation for encrypting. Throws an exception if no recipient
	 * had been specified using {@link #addRecipient}
	 */
	@Override
	public void prepareToEncrypt() throws IOException {
		// Filter and SubFilter are written before the empty-recipient check, so they are already
		// in the dictionary when that check throws.
		putNameValue("Filter", getFilterName());
		putNameValue("SubFilter", getSubFilterName());

		if (recipients.isEmpty()) {
			throw new IllegalStateException("No Recipients specified");
		}

		MessageDigest md;
		try {
			if (method==2 || method==3) {
		    	md = MessageDigest.getInstance("SHA-256");
			} else {
		    	md = MessageDigest.getInstance("SHA1");
			}
		} catch (NoSuchAlgorithmException e) {
			throw PdfObject.wrap(e);
		}
        // Generate the "simple key" which is hashed & encrypted in each recipient, and which is used to make the final key
        SecureRandom random = new SecureRandom();
        // The same 20 random bytes are shared by every recipient group. They start the digest that
        // yields the file key.
        byte rawkey[] = new byte[20];
        random.nextBytes(rawkey);
        md.update(rawkey);

        PdfArray pdfRecipients = new PdfArray(recipients.size());
        // Recipients with identical masks share one enveloped string. For example, A(p1), B(p2),
        // C(p1) gives [A,C] and then [B], in order of first appearance. The set marks each
        // recipient so it lands in exactly one group.
        BitSet processed = new BitSet();
        for (int i=0;i<recipients.size();i++) {
         	if (processed.get(i)) {
          		continue;
        	}
        	Tuple2<X509Certificate,Integer> recipient = recipients.get(i);
    		X509Certificate cert = recipient.a;
    		int perms = recipient.b;
    		List<X509Certificate> certs = new ArrayList<X509Certificate>();
    		for (int n=0; n<recipients.size(); n++) {
    			Tuple2<X509Certificate, Integer> r2 = recipients.get(n);
    			X509Certificate cert2 = r2.a;
    			int perms2 = r2.b;
    			if (perms==perms2) {
    				certs.add(cert2);
    				processed.set(n);
    			}
    		}
			// The layout is 20 seed bytes followed by the mask, big-endian, which is what
			// prepareToDecrypt reads back at offsets 20 to 23.
			byte[] wholekey = new byte[24];
	        System.arraycopy(rawkey, 0, wholekey, 0, rawkey.length);
			wholekey[20] = (byte)((perms >> 24) & 0xFF);
			wholekey[21] = (byte)((perms >> 16) & 0xFF);
			wholekey[22] = (byte)((perms >> 8) & 0xFF);
			wholekey[23] = (byte)(perms & 0xFF);
			try {
				byte[] encrypted = encryptEnvelopedData(wholekey, certs);
				PDFString pdfstring = new PDFString(encrypted);
				pdfstring.setBinary(true);
				pdfRecipients.add(pdfstring);
				// Each string is hashed in the same order it is added to the array, which is the
				// order the decrypting side hashes them.
				md.update(encrypted);
			} catch (GeneralSecurityException e) {
				IOException ioe = new IOException("Error Encrypting");
				ioe.initCause(e);
				throw ioe;
			}
		}
		putNumericValue("V", version);
		if (version==2 || version==3) {
			putNumericValue("Length", keyLength*8);
			putNumericValue("R", 131905.0F);
			getRoot().put("Recipients", pdfRecipients);
		} else {
			if (version==4) {
				putNumericValue("R", 131102.0F);
			} else if (version==5) {
				putNumericValue("R", 131105.0F);
			} else if (version!=6) {
				throw new IllegalStateException("Unsupported version "+version);
			}
			String cfm;
			int length;
			switch (method) {
			case 0:
				length = 128; cfm = "V2"; break;
			case 1:
				length = 128; cfm = "AESV2"; break;
			case 2:
				length = 256; cfm = "AESV3"; break;
			case 3:
				length = 256; cfm = "AESV4"; break;
			default:
				throw new IllegalStateException("Unsupported method "+method);
			}
			putNameValue("StmF", "DefaultCryptFilter");
			putNameValue("StrF", "DefaultCryptFilter");
			putDictionaryValue("CF");
			putDictionaryValue("CF.DefaultCryptFilter");
			putNameValue("CF.DefaultCryptFilter.CFM", cfm);
			putNumericValue("CF.DefaultCryptFilter.Length", length);
			// The flag is written only when false, and four 0xFF bytes then close the digest,
			// matching prepareToDecrypt.
			if (!encryptMetadata) {
				putBooleanValue("CF.DefaultCryptFilter.EncryptMetadata", encryptMetadata);
				md.update((byte)0xFF);
				md.update((byte)0xFF);
				md.update((byte)0xFF);
				md.update((byte)0xFF);
			}
			// Recipients go inside DefaultCryptFilter, which is where prepareToDecrypt finds them
			// through StmF.
			getRoot().getDictionary("CF").getDictionary("DefaultCryptFilter").put("Recipients", pdfRecipients);
		}
        
        byte[] hashbytes = md.digest();
		key = new byte[keyLength];
		System.arraycopy(hashbytes, 0, key, 0, key.length);
    }

	@Override
	public void finishedEncrypt() {
	}
	
	@Override
	public void finishedDecrypt() {
		// Only the KeyStore protection is dropped. The derived key stays, so decryption streams
		// keep working.
		this.protection = null;
	}

	/**
	 * Reads the issuer and serial number of every recipient in one PKCS#7 EnvelopedData. A parse
	 * failure propagates to the caller.
	 */
	private void collectRecipients(byte[] buffer, List<X500Principal> possibleIssuers, List<BigInteger> possibleSerialnumbers)
		throws GeneralSecurityException, IOException {

		ASN1InputStream asn = new ASN1InputStream(buffer);
		ContentInfo contentinfo = ContentInfo.getInstance(asn.readObject());
		EnvelopedData envelopeddata = (EnvelopedData)contentinfo.getContent();
		int n = envelopeddata.getNumRecipients();
		for (int i=0;i<n;i++) {
			RecipientInfo recipientinfo = envelopeddata.getRecipientInfo(i);
			for (int j=0;j<recipientinfo.getNumRecipients();j++) {
				X500Principal issuer = recipientinfo.getIssuer(j);
				BigInteger serialnumber = recipientinfo.getSerialNumber(j);
				possibleIssuers.add(issuer);
				possibleSerialnumbers.add(serialnumber);
			}
		}
	}	
	
	/**
	 * Returns the decrypted content of the first recipient that matches a private-key entry
	 * (limited to searchalias when it is non-null), or null when nothing matches. If no match
	 * decrypts and a key could not be read, the first such exception is thrown.
	 */
	private byte[] decryptEnvelopedData(InputStream in, KeyStore ks, String searchalias, KeyStore.ProtectionParameter protection) throws GeneralSecurityException, IOException {
		FileOutputStream debugout = null;
		String debug = PDF.getPropertyManager().getProperty("debug.PKCS7");
		// When the debug.PKCS7 property names a file, the raw bytes are written to it and parsing
		// then reads them back from that file.
		if (debug!=null) {
			try {
				debugout = new FileOutputStream(debug);
				PdfObject.copyStream(in, debugout);
				debugout.close();
				in = new FileInputStream(debug);
			} catch (IOException e) {
				throw PdfObject.wrap(e);
			}
		}		

		ASN1InputStream asn = new ASN1InputStream(in);
		ContentInfo contentinfo;
		try {
			contentinfo = ContentInfo.getInstance(asn.readObject());
		} finally {
			if (debug!=null) {
				in.close();
			}
		}
		EnvelopedData envelopeddata = (EnvelopedData)contentinfo.getContent();
		
		GeneralSecurityException gse = null;
		int n = envelopeddata.getNumRecipients();
		for (int i=0;i<n;i++) {
			RecipientInfo recipientinfo = envelopeddata.getRecipientInfo(i);
			for (int j=0;j<recipientinfo.getNumRecipients();j++) {
				X500Principal issuer = recipientinfo.getIssuer(j);
				BigInteger serialnumber = recipientinfo.getSerialNumber(j);
				byte[] ski = recipientinfo.getSubjectKeyIdentifier(j);
				for (Enumeration e = ks.aliases();e.hasMoreElements();) {
					String alias = (String)e.nextElement();
					if (!ks.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
						continue;
					}
					if (searchalias!=null && !searchalias.equals(alias)) {
						continue;
					}
					X509Certificate cert = null;
					try {
						cert = (X509Certificate)ks.getCertificate(alias);
					} catch (Exception ex) {}
					boolean matches = false;
					if (cert != null) {
						// A recipient is matched by issuer and serial number when an issuer is
						// present, otherwise by subject key identifier.
						if (issuer != null) {
							matches = cert.getIssuerX500Principal().equals(issuer)
								&& cert.getSerialNumber().equals(serialnumber);
						} else if (ski != null) {
							byte[] extval = cert.getExtensionValue(ASN1Oid.SubjectKeyIdentifier.toNumericString());
							if (extval!=null) {
								ASN1InputStream asn2 = new ASN1InputStream(extval);
								// getExtensionValue returns the extension wrapped in an OCTET
								// STRING, so it is unwrapped once before comparing.
								extval = ((ASN1String)asn2.readObject()).getBytes();
								matches = Arrays.equals(extval, ski);
							}
						}
					}
					if (matches) {
						// Try and decrypt it
						PrivateKey key = null;
						try {
							if (cert==null) {
								// Use the password, if one was given
								char[] password = new char[0];
								if (protection instanceof KeyStore.PasswordProtection) {
									password = ((KeyStore.PasswordProtection)protection).getPassword();
								}
								key = (PrivateKey)ks.getKey(alias, password);
							} else {
								KeyStore.PrivateKeyEntry e2 = (KeyStore.PrivateKeyEntry)ks.getEntry(alias, protection);
								key = e2.getPrivateKey();
							}
						} catch (GeneralSecurityException e2) {
							// A key that can't be read does not abort the search. Only the first
							// such failure is kept.
							if (gse==null) {
								gse = e2; // Remember first Key/Password exception to throw
							}
							continue; // Wrong Password - try next
						}
						byte[] encryptedsharedsecret;
						ASN1Oid recipientalgo = recipientinfo.getKeyEncryptionAlgorithm();
						// For EC key agreement, the derived secret is an AES key-wrap key that
						// unwraps the content key.
						if (recipientinfo instanceof org.galteza.util.asn1.KeyAgreeRecipientInfo && recipientalgo.equals(ASN1Oid.id_dhSinglePass_stdDH_sha256kdf_scheme)) {
							byte[] secret = ((org.galteza.util.asn1.KeyAgreeRecipientInfo)recipientinfo).getDerivedSharedSecret(key);
							Cipher unwrap = Cipher.getInstance("AESWrap");
							unwrap.init(Cipher.UNWRAP_MODE, new javax.crypto.spec.SecretKeySpec(secret, "AES"));
							encryptedsharedsecret = unwrap.unwrap(((org.galteza.util.asn1.KeyAgreeRecipientInfo)recipientinfo).getEncryptedKey(j),"AES", Cipher.SECRET_KEY).getEncoded();
						} else {
							Cipher c = null;
							AlgorithmParameterSpec aps = null;
							if (recipientalgo.equals(ASN1Oid.RSAENCRYPTION)) {
								c = Cipher.getInstance("RSA");
							} else if (recipientalgo.equals(ASN1Oid.id_RSAES_OAEP)) {
                                c = Cipher.getInstance("RSA/ECB/OAEPPadding");
								// OAEP parameters are applied only when the recipient carries
								// them. Otherwise the provider's OAEP defaults apply.
								if (recipientinfo.getKeyEncryptionAlgorithmParameters()!=null) {
									AlgorithmParameters algparams = AlgorithmParameters.getInstance("OAEP");
									algparams.init(recipientinfo.getKeyEncryptionAlgorithmParameters());
									aps = algparams.getParameterSpec(OAEPParameterSpec.class);                                    
								}
                            } else {
								throw new GeneralSecurityException("PKCS#7 key encryption algorithm \""+recipientalgo + "\" not implemented");
							}
							c.init(Cipher.DECRYPT_MODE, key, aps);
							encryptedsharedsecret = c.doFinal(recipientinfo.getEncryptedKey(j));
						}
						
						ASN1Oid contentalgo = envelopeddata.getEncryptionAlgorithm();
						byte[] contentparams = envelopeddata.getEncryptionAlgorithmParams();
						Cipher cphr = null;
						IvParameterSpec ivspec = null;
						SecretKeySpec skeyspec = null;
						if (contentalgo.equals(ASN1Oid.DES_EDE3_CBC)) {
							// When no parameters are present, the IV is all zero bytes: 8 for
							// Triple DES and 16 for AES.
							ivspec = new IvParameterSpec(contentparams!=null ? contentparams : new byte[8]);
							skeyspec = new SecretKeySpec(encryptedsharedsecret, "TripleDES");
							cphr = Cipher.getInstance("TripleDES/CBC/PKCS5Padding");
						} else if (contentalgo.equals(ASN1Oid.ID_AES128_CBC) || contentalgo.equals(ASN1Oid.ID_AES256_CBC)) {
							cphr = Cipher.getInstance("AES/CBC/PKCS5Padding");
							skeyspec = new SecretKeySpec(encryptedsharedsecret, "AES");
							ivspec = new IvParameterSpec(contentparams!=null ? contentparams : new byte[16]);
						} else {
							throw new GeneralSecurityException("PKCS#7 content encryption algorithm \""+contentalgo + "\" not implemented");
						}
						cphr.init(Cipher.DECRYPT_MODE, skeyspec, ivspec);
						return cphr.doFinal(envelopeddata.getEncryptedContent());
					}
				}
			}
		}
		if (gse!=null) {
			throw gse;
		}
		return null;
	}

	/**
	 * Encrypts contents once under a fresh content key. That key is then given to each
	 * certificate: by RSA directly, or through one shared key-agreement block for all EC
	 * certificates.
	 */
	private byte[] encryptEnvelopedData(byte[] contents, List<X509Certificate> certs) throws GeneralSecurityException, IOException {

		Cipher cphr;
		IvParameterSpec ivspec;
		SecretKey skey;
		ASN1Oid derivedalgo;
		if (method==0) {
			cphr = Cipher.getInstance("TripleDES/CBC/PKCS5Padding");
			byte[] iv = new byte[8];
			new SecureRandom().nextBytes(iv);
			ivspec = new IvParameterSpec(iv);
			KeyGenerator kgen = KeyGenerator.getInstance("DESede");
			// 168 bits for Triple DES when method is 0, 128-bit AES for method 1, and 256-bit AES
			// for methods 2 and 3.
			kgen.init(168);
			skey = kgen.generateKey();
			derivedalgo = ASN1Oid.DES_EDE3_CBC;
		} else {
			cphr = Cipher.getInstance("AES/CBC/PKCS5Padding");
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			ivspec = new IvParameterSpec(iv);
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
			if (method==3 || method==2) {
				derivedalgo = ASN1Oid.ID_AES256_CBC;
				kgen.init(256);
			} else {
				derivedalgo = ASN1Oid.ID_AES128_CBC;
				kgen.init(128);
			}
			skey = kgen.generateKey();
		}
		cphr.init(Cipher.ENCRYPT_MODE, skey, ivspec);
		byte[] cipherText = cphr.doFinal(contents);
		byte[] wrappedkey = skey.getEncoded();

		KeyAgreeRecipientInfo.Builder agreeinfo = null;
		List<RecipientInfo> recipientinfos = new ArrayList<RecipientInfo>();
		for (int i=0;i<certs.size();i++) {
			X509Certificate cert = certs.get(i);
			String algorithm = cert.getPublicKey().getAlgorithm();
			if ("RSA".equals(algorithm)) {
				ASN1Object rsaparams = null;
				AlgorithmParameterSpec aps = null;
				ASN1Oid algo =ASN1Oid.RSAENCRYPTION;
				Cipher cipher = Cipher.getInstance("RSA");
				cipher.init(Cipher.ENCRYPT_MODE, cert.getPublicKey(), aps);
				if (cipher.getParameters()!=null) {
					ASN1InputStream asn = new ASN1InputStream(cipher.getParameters().getEncoded());
					rsaparams = asn.readObject();
				}
				byte[] encryptedkey = cipher.doFinal(wrappedkey);
				recipientinfos.add(new RecipientInfo(cert.getIssuerX500Principal(), cert.getSerialNumber(), algo, rsaparams, encryptedkey));
			} else if ("EC".equals(algorithm)) {
				if (agreeinfo==null) {
					agreeinfo = new KeyAgreeRecipientInfo.Builder();
					agreeinfo.setSecret(new javax.crypto.spec.SecretKeySpec(wrappedkey, "AES"));
				}
				agreeinfo.addRecipient(cert);
			} else {
				throw new IllegalStateException("Invalid key algorithm "+algorithm);
			}
		}
		// All EC recipients share a single KeyAgreeRecipientInfo, added after the RSA entries.
		if (agreeinfo!=null) {
			recipientinfos.add(agreeinfo.build());
		}
		// The random IV is stored as the content-encryption parameter, and it is read back from
		// there when decrypting.
		EnvelopedData ed = new EnvelopedData(ASN1Oid.DATA, derivedalgo, new ASN1String(ivspec.getIV()), cipherText, recipientinfos);
		ContentInfo ci = new ContentInfo(ASN1Oid.ENVELOPEDDATA, ed);
		return ci.getEncoded();
	}	

	@Override
	void declareFeatures(OutputProfile profile) {
		profile.addFeature(OutputProfile.Feature.Encryption);
		profile.addFeature(OutputProfile.Feature.PublicKeyEncryption);
		// Method 0 declares no cipher-specific feature.
		if (method==1) {
			profile.addFeature(OutputProfile.Feature.AESEncryption);
		} else if (method==2) {
			profile.addFeature(OutputProfile.Feature.AES256Encryption);
		} else if (method==3) {
			profile.addFeature(OutputProfile.Feature.AES256GCMEncryption);
		}
	}
}
