package org.galteza.pdf2;

import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.X509CRL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

/**
 * A {@link SignatureHandlerFactory} creating {@link PKCS7SignatureHandler} instances, with
 * configuration options for the digest algorithm, time-stamping, revocation data and appearance.
 */

public class AcrobatSignatureHandlerFactory implements SignatureHandlerFactory {

	/**
	 * Captured by getHandler when it is called; setting it later does not change handlers already
	 * created.
	 */
	private String digestAlgorithm;
	private PDFCanvas appearanceCanvas;
	private float appearanceX, appearanceY, appearanceWidth, appearanceHeight;
	private boolean validateCertificates;
	private boolean useSigningCertificateAttribute;
	private List<URL> timeStampServers;
	private List<PKCS7SignatureHandler.OCSPResponse> ocspResponses;
	private List<X509CRL> crls;
	private Provider provider;
	private String filter, subFilter;
	private int contentSize;
	private SSLSocketFactory sslSocketFactory;

	/**
	 * Create a new <code>AcrobatSignatureHandlerFactory</code>
	 */
	public AcrobatSignatureHandlerFactory() {
		// Defaults: SHA256 digest, adbe.pkcs7.detached SubFilter, Signing Certificate Attribute
		// on, Adobe.PPKLite Filter and no time-stamp servers.
		setDigestAlgorithm("SHA256");
		selectSubFilter(false);
		setUseSigningCertificateAttribute(true);
		filter = "Adobe.PPKLite";
		// Never null, so getTimeStampServer and the signing engine can rely on a list being
		// present.
		timeStampServers = Collections.emptyList();
	}
	
	/**
	 * Set the digest algorithm which will be used to create the signature. The default is 
	 * "SHA256", ie the SHA-256 algorithm.
	 * 
	 * @param algorithm the algorithm, ie "SHA-1" for the SHA-1 algorithm
	 */
	public void setDigestAlgorithm(String algorithm) {
		this.digestAlgorithm = algorithm;
	}

	void selectSubFilter(boolean sha1) {
		subFilter = sha1 ? "adbe.pkcs7.sha1" : "adbe.pkcs7.detached";
	}
	
    /**
     * Specify a Time-Stamp Protocol server. Signatures which include a
     * secure timestamp taken from the time-stamp server at signing time can
     * be considered valid even after the signing certificate expires, providing there
     * isn't evidence that the signing certificate is itself untrustworthy.
     * @param url the URL of the time-stamping server as defined by RFC3161, or <code>null</code>
     * @see #setTimeStampServers(Collection)
     */
	public void setTimeStampServer(final URL url) {
		setTimeStampServers(url == null ? Collections.<URL>emptyList() : Collections.singletonList(url));
	}

    /**
     * Specify the Time-Stamp Protocol servers. Any <code>null</code> entries are ignored.
	 * @param urls a list of URLs to servers defined by RFC3161, or <code>null</code> for none
	 * @see #setTimeStampServer(URL)
     */
    public void setTimeStampServers(Collection<URL> urls) {
    	// Copied into an ArrayList so nulls can be removed without altering the caller's
    	// collection. The null case yields an immutable empty list, which the loop never touches.
    	this.timeStampServers = urls == null ? Collections.<URL>emptyList() : new ArrayList<URL>(urls);
    	for (int i=0; i<timeStampServers.size(); i++) {
    		if (timeStampServers.get(i) == null) {
    			// Step back after a removal so the element shifted into slot i is still checked.
    			// For example, [a, null, null, b] becomes [a, b].
    			timeStampServers.remove(i--);
    		}
    	}
    }

    /**
     * Get the first Time-Stamp Protocol server.
     * @see #setTimeStampServer(URL)
     * @return the configured first <code>URL</code>, or <code>null</code> if none is set
     */
	public URL getTimeStampServer() {
		return timeStampServers.isEmpty() ? null : timeStampServers.get(0);
	}

    /**
     * Get the time stamp servers.
     * @see #setTimeStampServers(Collection)
     * @return the <code>List</code> of URLs
     */
	public List<URL> getTimeStampServers() {
		// Returns the field itself, not a copy, so changes made through it are seen by this
		// factory.
		return timeStampServers;
	}

	/**
	 * Return the digest algorithm used to sign the PDF
	 * @return the algorithm, ie "SHA-1" for the SHA-1 algorithm
	 */
	public String getDigestAlgorithm() {
		return digestAlgorithm;
	}

	/**
     * Specify that the certificates in the certificate chain for any signed objects
     * should be individually validated when a PDF is signed. By default it's turned off.
     * @param validateCertificates <code>true</code> if the certificate chain should be validated when signing.
     */
	public void setValidateCertificatesOnSigning(boolean validateCertificates) {
		this.validateCertificates = validateCertificates;
    }

	/**
	 * Set whether the Signing Certificate Attribute (RFC5035) is embedded in signatures.
	 * The default is <code>true</code>
	 * 
	 * @param enabled true to enable creation of Signing Certificate Attribute in signatures, false to omit
	 */
	public void setUseSigningCertificateAttribute(boolean enabled) {
		this.useSigningCertificateAttribute = enabled;
	}

    /**
     * Specify a custom appearance for the signature.
	 * @see SignatureHandler#setCustomAppearance(PDFCanvas, float, float, float, float)
     */
    public void setCustomAppearance(PDFCanvas canvas, float x, float y, float width, float height) {
    	this.appearanceCanvas = canvas;
		this.appearanceX = x;
		this.appearanceY = y;
		this.appearanceWidth = width;
		this.appearanceHeight = height;
     }
	
	/**
	 * Reserve enough space for an individual content size.
	 * @param spaceRequired the maximum size of the data within the <code>Contents</code> for a signature
	 */
	public void setContentSize(int spaceRequired) {
		this.contentSize = spaceRequired;
	}
	
	/**
	 * Return the value set by {@link #setContentSize(int)}
	 * @return the maximum size of the data within the <code>Contents</code>
	 */
	public int getContentSize() {
		return contentSize;
	}

	/**
	 * Set whether to set signatures to be PAdES compatible signatures. This is currently implemented
	 * as including the Signing Certificate Attribute, choosing <code>Adobe.PPKLite</code> as a Filter, 
	 * and choosing <code>ETSI.CAdES.detached</code> as the SubFilter.
	 * 
	 * @param padesCompatible true if signatures should be created that are PAdES compatible. Default is false.
	 * @see #setUseSigningCertificateAttribute(boolean)
	 */
	public void setPAdES(boolean padesCompatible) {
		if (padesCompatible) {
			this.filter = "Adobe.PPKLite";
			this.subFilter = "ETSI.CAdES.detached";
			// Turning PAdES on forces the Signing Certificate Attribute. Turning it off leaves
			// that flag as it was, but still replaces any SHA-1 SubFilter with
			// adbe.pkcs7.detached.
			useSigningCertificateAttribute = true;
		} else {
			this.filter = "Adobe.PPKLite";
			this.subFilter = "adbe.pkcs7.detached";
		}
	}

	/**
	 * Set the Java Security Provider which will be used when performing the operation.
	 * Default is <code>null</code>, to use the standard Java provider stack.
	 */
    public void setProvider(Provider provider) {
		this.provider = provider;
    }

    /**
     * Supply a SSLSocketFactory the signing engine should use for TLS connections.
     * @param socketFactory the SSLSocketFactory to use, or <code>null</code>
     */
	public void setSSLSocketFactory(SSLSocketFactory socketFactory) {
		this.sslSocketFactory = socketFactory;
	}
 
	/**
	 * Supply prefetched OCSP responses that the signing process can use
	 * 
	 * @param ocspResponses a list of OCSP responses
	 */
	public void setOCSPResponses(List<PKCS7SignatureHandler.OCSPResponse> ocspResponses) {
		this.ocspResponses = ocspResponses;
	}

	/**
	 * Supply CRLs that the signing process can use
	 * 
	 * @param crls a list of CRLs
	 */
	public void setCRLs(List<X509CRL> crls) {
		this.crls = crls;
	}

	public org.galteza.pdf2.PKCS7SignatureHandler.SigningEngine createSigningEngine(KeyStore keyStore, String privateKeyAlias, char[] privateKeyPassword, String subFilter) throws GeneralSecurityException {
		// numeric engine type passed to the signing engine
        int type;
		// The type depends on the subFilter argument, not on this factory's field. A null or
		// unrecognised value throws.
		if ("adbe.pkcs7.sha1".equals(subFilter)) {
			type = 2;
		} else if ("adbe.x509.rsa_sha1".equals(subFilter)) {
			type = 0;
		} else if ("adbe.pkcs7.detached".equals(subFilter) || "ETSI.CAdES.detached".equals(subFilter)) {
			// Certificate validation takes precedence: type 5 is chosen whatever the Signing
			// Certificate Attribute setting.
			if (validateCertificates) {
		        type = 5;
			} else {
				if (!useSigningCertificateAttribute) {
			        type = 4;
				} else {
			        type = 3;
				}
			}
		} else {
			throw new IllegalArgumentException("Unknown subfilter "+subFilter);
		}
		// The OCSP and CRL lists are passed as held by this factory and may be null if never set.
		return new org.galteza.pdf2.PKCS7SignatureHandler.SigningEngineAdapter(
				new SigningEngines.PDFSigningEngine(keyStore, privateKeyAlias, privateKeyPassword, digestAlgorithm, type, provider, sslSocketFactory, timeStampServers, ocspResponses, crls)
		);
	}

	@Override
	public SignatureHandler getHandler() {
		// Filter, SubFilter and digest are fixed now, but provider and SSL socket factory are read
		// through the outer instance on each call, so later setters affect them.
		final String algo = digestAlgorithm;
		final String myfilter = filter;
		final String mysubfilter = subFilter;
		PKCS7SignatureHandler sig = new PKCS7SignatureHandler() {
			@Override
			public String getFilter() {
				String ret = super.getFilter();
				return ret == null ? myfilter : ret;
			}
			@Override
			public String getHashAlgorithm() {
				String ret = super.getHashAlgorithm();
				return ret == null ? algo : ret;
			}
	        @Override
			public String getSubFilter() {
				// Read straight from the signature dictionary rather than through super, so a
				// SubFilter already stored there wins over the factory's value.
				String ret = this.getNameValue("SubFilter");
				return ret == null ? mysubfilter : ret;
			}
	        @Override
			public Provider getProvider() {
	        	return AcrobatSignatureHandlerFactory.this.provider;
			}
	        @Override
			public SSLSocketFactory getSSLSocketFactory() {
				return AcrobatSignatureHandlerFactory.this.sslSocketFactory;
			}
		};
		sig.setReservedContentSize(getContentSize());
		// Without a canvas, the handler keeps its default appearance.
		if (appearanceCanvas != null) {
    		sig.setCustomAppearance(appearanceCanvas, appearanceX, appearanceY, appearanceWidth, appearanceHeight);
		}
		sig.setFactory(this);
		return sig;
	}

}
