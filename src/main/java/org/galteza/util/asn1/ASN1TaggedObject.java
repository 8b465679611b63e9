package org.galteza.util.asn1;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * An {@link ASN1Object} to represent objects with a custom tag
 */
public class ASN1TaggedObject extends ASN1Object {

    private static final long serialVersionUID = 3506701569494978196L;
    private final ASN1Object value;
    private final int tag;
    private final boolean explicit; 
    private final boolean constructed;

    /**
     * Create a Tagged object encoding a different object
     *
     * @param tag the tag which this object is assigned
     * @param explicit if true then the object is explicitly tagged
     * @param value the wrapped object
     */
    public ASN1TaggedObject(int tag, boolean explicit, ASN1Object value) {
        // An explicit tag always wraps a complete encoding, so it is always constructed. An
        // implicit tag takes over the wrapped value's own constructed flag.
        this(tag, explicit, value, value!=null && value.isConstructed() || explicit);
    }

    /**
     * Leaves the wrapped value null. This is why get(), repair() and the getImplicit methods allow
     * for a null value.
     */
    ASN1TaggedObject(int tag) {
       this.tag = tag;
       value = null;
       this.explicit = constructed = false;
     }

    private ASN1TaggedObject(int tag, boolean explicit, ASN1Object value, boolean constructed) {
        if (value == null)
             throw new IllegalArgumentException("Object is null");
        this.tag = tag;
        this.explicit = explicit;
        this.value = value;
        this.constructed = constructed;
    }

    @Override
    public int getType() {
        // 0x80 sets the context-specific class bits on the tag number, so tag 1 reports 0x81.
        return 0x80 | tag;
    }

    public int getTag() {
        return tag;
    }

    @Override
    boolean isConstructed() { 
        return constructed;
    }
    
    /**
     * Return <tt>true</tt> if this object is encoded with an explicit
     * tag around the real object, or <tt>false</tt> if the tag is
     * implicit
     */
    public boolean isExplicit() {
        return explicit;
    }

    @Override
    int contentLength() {
        // Explicit content is the wrapped object's whole encoding, tag and length included.
        // Implicit content is only the wrapped object's content, because this tag replaces its
        // own.
        return explicit ? value.totalLength() : value.contentLength();
    }

    @Override
    void writeContent(OutputStream out) throws IOException {
        if (explicit)
            value.write(out);
        else
            value.writeContent(out);
    }

    /**
     * Explicitness is inferred from the content. Exactly one child filling the length is taken as
     * explicit. Two or more children become an implicit Sequence of those children. A zero length
     * gives null rather than an object.
     */
    static ASN1Object readTagged(ASN1InputStream in, int length, int tag) throws IOException {
        if (length== 0) {
            return null;
        }
        boolean explicit = true;
        // Start offset, so the loop can stop once the declared length is used up.
        int start = in.tell();
        ASN1Object value = in.readObject();
        if (length == -1) { // indefinite length: keep reading objects until readObject returns null
            // Null here means the first object was followed straight away by end-of-contents, so
            // it was a lone explicitly tagged object.
            ASN1Object subvalue = in.readObject();
            if (subvalue != null) {
                explicit = false;
                ASN1Sequence seq = new ASN1Sequence();       
                seq.add(value);
                seq.add(subvalue);
                while ((subvalue = in.readObject()) != null) {
                    seq.add(subvalue);
                }
                value = seq;                    
            }
        } else if (in.tell() < start + length) {
            explicit = false;
            ASN1Sequence seq = new ASN1Sequence();       
            seq.add(value);
            while (in.tell() < start + length) {
                seq.add(in.readObject());
            }
            value = seq;                    
        }
        // Always constructed, because the content held at least one full object.
        return new ASN1TaggedObject(tag, explicit, value, true);
    }

    /**
     * Recursively repair this object and all of it's children. See {@link ASN1Object#repair()} for more.
     * @return true if this or any of a depended object was repaired.
     */
    @Override
    public boolean repair() {
        return value != null && value.repair();
    }
    
    /**
     * Return the wrapped object contained inside this object
     */
    public ASN1Object get() {
        return value;
    }

    /**
     * Interpret the wrapped object as a Set (or a Sequence that
     * can be treated as a Set).
     * @throws ClassCastException if the contained object does not
     * hold a Set or a clean Sequence 
     * @return the contained Set, or null if there is no wrapped object
     */
    public ASN1Set getImplicitSet()  {
        if (value == null)
            return null;
        // Explicit means the value is a single member, so it is wrapped in a new Set.
        if (isExplicit()) {
            return new ASN1Set(value);
        }
        if (value instanceof ASN1Set) {
            return (ASN1Set)value;
        }
        if (value instanceof ASN1Sequence) {
            // readTagged builds an ASN1Sequence from several implicit children, so an implicit SET
            // arrives here as a Sequence and is re-read as a Set.
            return new ASN1Set(new ArrayList<ASN1Object>(((ASN1Sequence)value).all()));
        }
        throw new ClassCastException(value.getClass().toString());
    }

    /**
     * Interpret the wrapped object as a Sequence, if the object is 
     * explicit, or just return the wrapped object as a Sequence if
     * the object is implicit.
     * @throws ClassCastException if the contained object does not
     * hold a Sequence 
     * @return the contained Sequence, or null if there is no wrapped object
     */
    public ASN1Sequence getImplicitSequence()  {
        if (value == null)
            return null;
        // Explicit means the value is a single member, so it is wrapped in a new Sequence.
        if (isExplicit())
            return new ASN1Sequence(value);
        if (value instanceof ASN1Sequence)
            return (ASN1Sequence)value;
        throw new ClassCastException(value.getClass().toString());
    }

    @Override
    public String toString() {
        return "<" + tag + ">" + value;
    }
}
