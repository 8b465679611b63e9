package org.galteza.pdf2;

import java.util.BitSet;
import java.util.EnumSet;

/**
 * What a document may use, must use, and was found to use. A profile denies some features (for
 * example encryption under PDF/X), requires others (for example cross-reference streams for a
 * compressed file) and records the features that the document was seen to use as it was built
 * or read.
 */
public class OutputProfile implements Cloneable {

    /**
     * A feature of a PDF document. Each has the minor version of PDF 1.x that brought it in
     * (20 stands for PDF 2.0).
     */
    public enum Feature {
        PDFVersion20(20),
        IntegerOverflow(0),
        RealOverflow14(0),
        ArrayOverflow(0),
        Encryption(1),
        PublicKeyEncryption(3),
        AESEncryption(6),
        AES256Encryption(7),
        AES256GCMEncryption(20),
        /** Cross-reference streams and object streams */
        XRefStream(5),
        /** A linearized ("fast web view") file */
        Linearized(2),
        MultipleRevisions(0),
        Actions(1),
        ReaderExtensions(6),
        BadXMPMetaData(0),
        XMPMetaDataDescribesMultipleResources(0),
        XMPMetaDataHasMixedResourceDescriptors(0),
        XMPMetaDataTypeMismatch(0),
        XMPMetaDataXpacketBeginError(0),
        XMPMetaDataXpacketDeprecatedAttributes(0),
        XMPMetaDataXpacketDuplicated(0),
        XMPMetaDataXpacketFormatError(0),
        XMPMetaDataXpacketMissing(0),
        XMPMetaDataXpacketUnknownAttributes(0),
        PDFAExtensionSchemaNamespaceInvalid(0),
        OptionalContentProcessingStep(5),
        OptionalContentProcessingStepUnknown(5),
        PrivateUseGlyphsWithoutActualText(0),
        TaggedTextLanguageUnspecified(0),
        TagLinkAlternateMissing(0),
        TagInvalidHierarchy(0),
        TagInvalidAnnotationHierarchy(0),
        TagInvalidBlockHierarchy(0),
        TagInvalidBlockHierarchy2(0),
        TagInvalidDocumentHierarchy(0),
        TagInvalidDocumentHierarchy2(0),
        TagInvalidDocumentHierarchyInline(0),
        TagInvalidDocumentHierarchyText(0),
        TagInvalidGroupHierarchy(0),
        TagInvalidGroupHierarchy2(0),
        TagInvalidInlineHierarchy(0),
        TagInvalidInlineHierarchy2(0),
        TagInvalidListHierarchy(0),
        TagInvalidListHierarchyNoLBody(0),
        TagInvalidRubyHierarchy(0),
        TagInvalidTOCHierarchy(0),
        TagInvalidTableHierarchy(0),
        TagInvalidWarichuHierarchy(0);

        private final int version;

        Feature(int version) {
            this.version = version;
        }

        /** The minor version of PDF 1.x needed for this feature; 20 stands for PDF 2.0 */
        public int getVersion() {
            return version;
        }
    }

    /** Nothing denied or required */
    public static final OutputProfile Default = new OutputProfile("Default", true);
    /** No cross-reference or object streams */
    public static final OutputProfile NoCompression = new OutputProfile("NoCompression", true, Feature.XRefStream);
    /** Files readable by Acrobat 4 (PDF 1.3) */
    public static final OutputProfile Acrobat4Compatible = new OutputProfile("Acrobat4Compatible", true, Feature.XRefStream, Feature.AESEncryption, Feature.AES256Encryption, Feature.AES256GCMEncryption, Feature.PublicKeyEncryption);
    /** Files readable by Acrobat 5 (PDF 1.4) */
    public static final OutputProfile Acrobat5Compatible = new OutputProfile("Acrobat5Compatible", true, Feature.XRefStream, Feature.AESEncryption, Feature.AES256Encryption, Feature.AES256GCMEncryption);
    /** PDF/X-1a: no encryption, PDF 1.3 structures */
    public static final OutputProfile PDFX1a = new OutputProfile("PDFX1a", true, Feature.XRefStream, Feature.Encryption, Feature.PublicKeyEncryption, Feature.AESEncryption, Feature.AES256Encryption, Feature.AES256GCMEncryption);
    /** PDF/X-3 with ICC colour */
    public static final OutputProfile PDFX3_ICC = new OutputProfile("PDFX3_ICC", true, Feature.XRefStream, Feature.Encryption, Feature.PublicKeyEncryption, Feature.AESEncryption, Feature.AES256Encryption, Feature.AES256GCMEncryption);
    /** PDF/X-3 without ICC colour */
    public static final OutputProfile PDFX3_NoICC = new OutputProfile("PDFX3_NoICC", true, Feature.XRefStream, Feature.Encryption, Feature.PublicKeyEncryption, Feature.AESEncryption, Feature.AES256Encryption, Feature.AES256GCMEncryption);

    private final String name;
    private boolean readOnly;
    private EnumSet<Feature> denied = EnumSet.noneOf(Feature.class);
    private EnumSet<Feature> required = EnumSet.noneOf(Feature.class);
    private EnumSet<Feature> found = EnumSet.noneOf(Feature.class);

    /** A new profile with nothing denied or required */
    public OutputProfile() {
        this("Custom", false);
    }

    /** A new profile that denies and requires the same features as the other one */
    public OutputProfile(OutputProfile other) {
        this(other.name, false);
        denied.addAll(other.denied);
        required.addAll(other.required);
    }

    private OutputProfile(String name, boolean readOnly, Feature... deny) {
        this.name = name;
        for (Feature f : deny) {
            denied.add(f);
        }
        this.readOnly = readOnly;
    }

    private void checkWritable() {
        if (readOnly) {
            throw new IllegalStateException("Profile " + name + " is read-only: clone it first");
        }
    }

    /** Deny a feature: a document with this profile must not use it */
    public synchronized void denyFeature(Feature f) {
        checkWritable();
        required.remove(f);
        denied.add(f);
    }

    /** Require a feature: a document with this profile must use it */
    public synchronized void requireFeature(Feature f) {
        checkWritable();
        denied.remove(f);
        required.add(f);
    }

    public synchronized boolean isDenied(Feature f) {
        return denied.contains(f);
    }

    public synchronized boolean isRequired(Feature f) {
        return required.contains(f);
    }

    /**
     * Record that the document uses a feature. Read-only profiles record nothing.
     */
    public synchronized void addFeature(Feature f) {
        if (!readOnly) {
            found.add(f);
        }
    }

    /**
     * Return the lowest PDF minor version (20 for PDF 2.0) the required and found features
     * need, and at least the given one
     */
    public synchronized int getVersion(int min) {
        int v = min;
        for (Feature f : required) {
            v = Math.max(v, f.getVersion());
        }
        for (Feature f : found) {
            v = Math.max(v, f.getVersion());
        }
        return v;
    }

    /** Return a writable copy of this profile, with the same found features */
    @Override
    public Object clone() {
        try {
            OutputProfile p = (OutputProfile) super.clone();
            p.readOnly = false;
            p.denied = EnumSet.copyOf(denied);
            p.required = EnumSet.copyOf(required);
            p.found = EnumSet.copyOf(found);
            p.codes = (BitSet) codes.clone();
            return p;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    @Override
    public String toString() {
        return "{\"profile\":\"" + name + "\",\"denied\":" + denied + ",\"required\":" + required + ",\"found\":" + found + "}";
    }

    //------------------------------------------------------------------------------------
    // Features by number: the drawing classes (PDFCanvas, PDFPage) record what a content
    // stream uses under these codes

    private BitSet codes = new BitSet();

    /** Record that the document uses the feature with this code */
    public synchronized void addFeature(int code) {
        if (!readOnly) {
            codes.set(code);
        }
    }

    /** Return true if the document was found to use the feature with this code */
    public synchronized boolean hasFeature(int code) {
        return codes.get(code);
    }

    /** Forget the feature with this code, as what used it has changed */
    public synchronized void markDirty(int code) {
        if (!readOnly) {
            codes.clear(code);
        }
    }
}
