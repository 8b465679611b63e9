package org.galteza.pdf2;

import com.datum.tti.AlgorithmIdentifier;
import com.datum.tti.DataImprint;
import com.datum.tti.DecodingException;
import com.datum.tti.PolicyIdentifier;
import com.datum.tti.TSTInfo;
import com.datum.tti.TTIException;
import com.datum.tti.TimeStampRequest;
import com.datum.tti.TimeStampServerHTTP;
import com.datum.tti.TimeStampServerTCP;
import com.datum.tti.TimeStampToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;

import org.galteza.util.MD5;
import org.galteza.util.MetaString;
import org.galteza.util.OrderedMap;
import org.galteza.util.SHA1;

/**
 * A {@link SignatureHandler} that requests a time stamp token from a
 * Time Stamp Authority and embeds it in a document's digital signature
 * when it is digitally signed.
 *
 * @see org.galteza.pdf2.DSE200HandlerFactory
 */
public class DSE200Handler extends SignatureHandler {

    private String tsaUrl;
    private int protocol, timeout;
    private TimeStampToken timeStampToken;
    private TSTInfo tstInfo;

	private static String[] strings = {decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars(""))};

    DSE200Handler(String tsaUrl, int protocol, int timeout) {
        this.tsaUrl = tsaUrl;
        this.timeout = timeout;
        this.protocol = protocol;
    }

    public String getFilter() {
        return strings[12];
    }
    public String getSubFilter() {
        return strings[0];
    }

    public Map getVariables() throws GeneralSecurityException {
        Map variables = new OrderedMap();
        variables.put(strings[15], new byte[31]);
        variables.put("", new byte[25]);
        variables.put(strings[18], new byte[6146]);
        return variables;
    }

    public byte[] getVariable(String identifier) throws GeneralSecurityException {
        try {
        	byte[] value = new byte[0];
        	if (identifier.equals("")) {
    	        Date date = tstInfo.getDate();
    	        Calendar cal = Calendar.getInstance();
        		cal.setTime(date);
        		cal = MetaString.moveTimeZone(cal, null);
        		value = new PDFString(cal).getBytes();
        	} else if (identifier.equals(strings[15])) {
    	        // Take the matching component of the TSA name
    			String s = tstInfo.getTsaName();
    			StringTokenizer st = new StringTokenizer(s,"",false);
    			while(st.hasMoreTokens()) {
    				s = st.nextToken();
    				if (s.startsWith(strings[14])) {
		        		value =  new PDFString(s.substring(3), PdfEncoding.PDF_2).getBytes();
    				}
    			}
    		}
   			ByteArrayOutputStream baos =new ByteArrayOutputStream();
    		baos.write('(');
    		PDFString.escapeStream(baos).write(value);
    		baos.write(')');
    		return baos.toByteArray();
        } catch (IOException e) {
            return null; // Shouldn't happen, we're writing to a byte array
        } catch (TTIException e) {
        	e.printStackTrace();
        	throw new GeneralSecurityException(strings[13]+e);
        }
    }

    protected void prepareToSign(KeyStore keystore, String alias, char[] password) throws GeneralSecurityException {
    	if (tsaUrl==null) {
    		throw new IllegalStateException(strings[4]);
    	}
    	super.prepareToSign(keystore, alias, password);
        putNameValue(strings[5], getSubFilter());
    }

	public byte[] sign(InputStream in) throws GeneralSecurityException {
        try {
        	// 1. Compute the SHA-1 digest of the data
            SHA1 dd = new SHA1();
            int i;
            while ((i=in.read()) >= 0) {
                dd.update((byte)i);
            }

            byte[] digest = dd.getValue();
            DataImprint dataImprint = new DataImprint();
	        dataImprint.setHashAlgorithm( new AlgorithmIdentifier(AlgorithmIdentifier.sha_1));
	        dataImprint.setHashedData(digest);
	        
	        // 2. Create a Time-Stamp Request.
	        TimeStampRequest request = new TimeStampRequest();
	        request.setDataImprint(dataImprint);
	        request.setNonce( BigInteger.valueOf((new Random(new Date().getTime())).nextLong()) );
	        request.setCertReq(true);
	        request.setReqPolicy(new PolicyIdentifier(PolicyIdentifier.serviceClass));

        	// 3. Send the Time-Stamp Request via HTTP/TCP to the Time-Stamp Authority.
	        byte[] res;
	        if (protocol==0) {
	        	res = new TimeStampServerHTTP(tsaUrl).submitRequest(request.encodeRequest(), timeout);
	        } else {
	        	res = new TimeStampServerTCP(tsaUrl).submitRequest(request.encodeRequest(), timeout);
	        }

        	// 4. Get the Time-Stamp Response.
	        timeStampToken = new TimeStampToken(res);
	        tstInfo = timeStampToken.getTSTInfo();

	        // 5. Verify the signature on the token before returning it.
	        if (timeStampToken.verifySignature()) {
	        	return res;
	        } else {
        		throw new GeneralSecurityException(strings[17]);
	        }
        } catch (TTIException e) {
    		e.printStackTrace();
    		throw new GeneralSecurityException(strings[13] + e);
		} catch (IOException e) {
			throw new RuntimeException(strings[16] + e);
		}
	}
	
	
    // -------------------------------------------------------------------------------------
    
	public boolean verify(InputStream in) throws GeneralSecurityException {
        // 1. Start with TST of the signature.
		TimeStampToken timeStampToken = parseToken();

        // 2. Get the data digest contained in the time stamp.
        DataImprint dd = timeStampToken.getTSTInfo().getDataImprint();
        
        // 3. Compute the data digest of the signature data using the algorithm 
		// in the timestamp.
        AlgorithmIdentifier alg = dd.getHashAlgorithm();
        byte[] signDD;
		try {
			if (Arrays.equals(alg.getValue(), AlgorithmIdentifier.sha_1)) {
				SHA1 sha1 = new SHA1();
	            int i;
	            while ((i=in.read()) >= 0) {
	                sha1.update((byte)i);
	            }
	            signDD = sha1.getValue();
	        } else if (Arrays.equals(alg.getValue(), AlgorithmIdentifier.md5)) {
	        	MD5 md5 = new MD5();
	            int i;
	            while ((i=in.read()) >= 0) {
	                md5.update((byte)i);
	            }
	            signDD = md5.getValue();
			} else {
				throw new GeneralSecurityException(strings[3]+alg);
			}
		} catch (IOException e) {
			throw new RuntimeException(strings[1] + e);
		}

    	// 4. If the computed and the contained data digests are not equal
        //    the signature fails.
		if (!Arrays.equals(signDD, dd.getHashedData())) { 
			return false;
        }

        // Date of timestamp matches date of signature to nearest second
        
        if (super.getSignatureDate().getTime().getTime() != timeStampToken.getTSTInfo().getDate().getTime() - timeStampToken.getTSTInfo().getDate().getTime() % 1000) {
        	return false;
        }

        // 5. Verify signature
        try {
			if (!timeStampToken.verifySignature()) {
				return false;
			}
        } catch (TTIException e) {
        	throw new IllegalArgumentException(strings[2] + e);
		}
        
        // Note we don't verify the signers certificate chain is
        // from a trusted authority. That's up to the code that called us.
    	
        return true;
	}
	
	private TimeStampToken parseToken() {
		try {
			if (timeStampToken == null) {
				timeStampToken = new TimeStampToken(getStringValue(strings[18]));
			}
	        return timeStampToken;
		} catch (IOException e) {
			throw new IllegalArgumentException(strings[19] + e);
		} catch (DecodingException e) {
			throw new IllegalArgumentException(strings[19] + e);
		}
	}

	public X509Certificate getSignerCertificate() {
        try {
        	return parseToken().getSignerCertificate();
        } catch (GeneralSecurityException e) {
        	throw new IllegalArgumentException(strings[11] + e);
		} catch (TTIException e) {
        	throw new IllegalArgumentException(strings[11] + e);
        }
	}

	public Calendar getSignatureDate() {
		Calendar cal = super.getSignatureDate();
		cal.setTime(parseToken().getTSTInfo().getDate());
		return cal;
	}

	/**
	 * Return the encoded bytes of the TimeStampToken stored in this signature.
	 * @return the bytes
	 */
	public byte[] getTimeStampToken() {
		return parseToken().getEncodedTST();
	}

	// ------------------------------------------------------------
	// Layers for the graphical representation of the signature
	
	public String[] getLayerNames() {
		return new String[]{
			strings[9],
			strings[10],
			strings[6],
			strings[7],
			strings[8],
		};
	}

	public PDFCanvas getLayerAppearance(String layer, PDFStyle style) {
		PDFCanvas icon = null;
		if (layer.equals(strings[9])) {
			icon = new PDFCanvas(100f,100f);
		} else if (layer.equals(strings[10])) {
			icon = new PDFCanvas(strings[22], 1f);
		} else if (layer.equals(strings[6])) {
			icon = new PDFCanvas(100f,100f);
			float sz = 10, ht = 99;
			LayoutBox box;
			// shrink the font until the text fits
			do {
				box = new LayoutBox(79f);
				style.setFont(new StandardFont(4),sz);
				box.addText(strings[23],style,null);
				box.addText(strings[21] + parseUrl() + "\n", style, null);
				box.flush();
				sz -= 0.5;
			} while (box.getHeight() > 40f);
			icon.drawLayoutBox(box,20f,ht);
		} else if (layer.equals(strings[7])) {
			icon = new PDFCanvas(100f,100f);
			LayoutBox box = new LayoutBox(98f);
			style.setFont(new StandardFont(4),10f);
			box.addText(strings[24], style, null);
			icon.drawLayoutBox(box,1f,50f);
		} else if (layer.equals(strings[8])) {
			icon = new PDFCanvas(strings[20], 1f);
		}
		icon.flush();
		return icon;
	}

    // The host of the time-stamp authority's address, for the appearance
    private String parseUrl() {
        String s = tsaUrl;
        int i = s.indexOf("://");
        if (i >= 0) {
            s = s.substring(i + 3);
        }
        i = s.indexOf('/');
        if (i >= 0) {
            s = s.substring(0, i);
        }
        i = s.lastIndexOf(':');
        return i >= 0 ? s.substring(0, i) : s;
    }

    private static char[] decodeChars(String str) {
    	char[] in = str.toCharArray();
    	if (in.length < 2) in[0] = (char)(0x4a ^ in[0]);
    	return in;
    }

    private static String decode(char[] in) {
        for (int i=0,l=in.length;i<l;i++) {
            in[i] = (char)(in[i] ^ ("|sS\u000eJ".charAt(i%5)));
        }

        return new String(in).intern();
    }
}
