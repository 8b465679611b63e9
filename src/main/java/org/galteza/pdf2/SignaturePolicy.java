package org.galteza.pdf2;

/**
 * The policy used to create the handler for a signature.
 */
public class SignaturePolicy {
    
    /**
     * The default SignaturePolicy.
     */
    public static final SignaturePolicy COMPAT_2022 = new SignaturePolicy("compat-2022");
    
    public static final SignaturePolicy COMPAT_2019 = new SignaturePolicy("compat-2019");
    
    public static final SignaturePolicy COMPAT_2006 = new SignaturePolicy("compat-2006");
    
    private final String name;
    
    /**
     * Returns the SignaturePolicy value to use by default.
     */
    public static final SignaturePolicy getDefault() {
        return COMPAT_2022;
    }
    
    private SignaturePolicy(String name) {
        this.name = name;
    }
    
    public String toString() {
        return name;
    }
    
    /**
     * Create the signature handler for the given signature and field under this policy
     */
    SignatureVerifier createSignatureHandler(final FormSignature signature,final String fieldname,final int bstart,final boolean cert) {
        // The constructor is private, so only these three instances exist and identity comparison
        // works. COMPAT_2006 uses the 2019 verifier with cert forced to false.
        if (this==COMPAT_2022)
            return new CompatSignatureVerifier2022(signature,fieldname,bstart,cert);
        else if (this==COMPAT_2019)
            return new CompatSignatureVerifier2019(signature,fieldname,bstart,cert);
        else if (this==COMPAT_2006)
            return new CompatSignatureVerifier2019(signature,fieldname,bstart,false);
        throw new IllegalStateException();
    }
}
