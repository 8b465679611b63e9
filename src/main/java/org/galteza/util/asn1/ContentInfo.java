package org.galteza.util.asn1;

/**
 * A CMS ContentInfo (or EncapsulatedContentInfo): a content type, then the content under an
 * explicit [0] tag.
 */
public class ContentInfo extends ASN1Sequence {

    private static final long serialVersionUID = 7391658026813124877L;

    private transient ASN1Object content;

    private ContentInfo(ASN1Sequence seq) {
        super(seq.values);
    }

    public ContentInfo(ASN1Oid contentType, ASN1Object content) {
        add(contentType);
        add(new ASN1TaggedObject(0, true, content));
    }

    public static ContentInfo getInstance(ASN1Object obj) {
        if (obj instanceof ContentInfo) {
            return (ContentInfo)obj;
        }
        if (obj instanceof ASN1Sequence) {
            return new ContentInfo((ASN1Sequence)obj);
        }
        throw new IllegalArgumentException("ContentInfo must be a Sequence, not " + obj);
    }

    private ASN1Oid getContentType() {
        return (ASN1Oid)get(0);
    }

    /**
     * Return the content, as an {@link EnvelopedData}, {@link SignedData} or {@link TSTInfo}
     * when the content type names one (a TSTInfo is decoded from the OCTET STRING that carries
     * it), otherwise as read. Null if there is no content.
     */
    public ASN1Object getContent() {
        if (content == null && size() > 1) {
            ASN1Object o = ((ASN1TaggedObject)get(1)).get();
            ASN1Oid type = getContentType();
            if (type.equals(ASN1Oid.ENVELOPEDDATA)) {
                o = new EnvelopedData((ASN1Sequence)o);
            } else if (type.equals(ASN1Oid.SIGNEDDATA)) {
                o = new SignedData((ASN1Sequence)o);
            } else if (type.equals(ASN1Oid.ID_CT_TSTINFO)) {
                o = new TSTInfo((ASN1Sequence)((ASN1String)o).getEncodedObject());
            }
            content = o;
        }
        return content;
    }

}
