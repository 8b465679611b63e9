package org.galteza.util.asn1;

import java.io.IOException;

/**
 * An ASN.1 ENUMERATED, which is encoded like an INTEGER under its own tag.
 */
public class ASN1Enumerated extends ASN1Integer {

    private static final long serialVersionUID = 2203476185527901734L;

    private ASN1Enumerated(byte[] data) {
        super(data);
    }

    public int getType() {
        return TYPE_ENUMERATED;
    }

    static ASN1Object readValue(ASN1InputStream in, int len) throws IOException {
        return new ASN1Enumerated(readContent(in, len));
    }

}
