package org.galteza.pdf2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.galteza.util.CCITTInputStream;
import org.galteza.util.FastByteArrayOutputStream;
import org.galteza.util.LZWInputStream;
import org.galteza.util.RLEInputStream;

/**
 * A PDF stream: a dictionary with data. The data is held as it is stored in the file, encoded by
 * the filters named in /Filter. {@link #getInputStream} decodes it through the filter chain,
 * {@link #getRawInputStream} returns it as it is. Streams are always indirect.
 */
class PDFStream extends TypedDictionary {

    private static final byte[] EMPTY = new byte[0];

    private byte[] data = EMPTY;
    private int damage;

    PDFStream() {
        markIndirect();
    }

    /** A stream expecting about this many bytes of data */
    PDFStream(int capacity) {
        this();
    }

    /** A stream with the same dictionary entries and data as the other */
    PDFStream(PDFStream other) {
        // Pending writes are synced first, so the entries copied match the data
        byte[] data = other.getRawData();
        super(other, null);
        this.data = data;
        markIndirect();
    }

    /** Copy the entries of the dictionary into this stream's dictionary */
    void setDictionary(TypedDictionary dict) {
        putAll(dict);
    }

    //------------------------------------------------------------------------------------
    // Data

    /** Return the data as stored, encoded by the stream's filters. The array is not copied */
    byte[] getRawData() {
        syncOpenStream();
        return data;
    }

    /** Set the data as stored, already encoded by the filters named in the dictionary */
    void setRawData(byte[] data) {
        this.data = data == null ? EMPTY : data;
        setModified(true);
    }

    /** Set the data, unencoded: any /Filter and /DecodeParms are removed */
    void setData(byte[] data) {
        remove("Filter");
        remove("DecodeParms");
        setRawData(data);
    }

    /** Discard the data */
    void releaseData() {
        setRawData(EMPTY);
    }

    /** Return the data as stored, with no decoding */
    InputStream getRawInputStream() {
        syncOpenStream();
        return new ByteArrayInputStream(data);
    }

    /**
     * Return the OutputStream that appends unencoded data to the stream. Data already held is
     * decoded first, and the filters are dropped when it's added back. Closing the OutputStream
     * or calling {@link #flush} ends the writing.
     */
    OutputStream getOutputStream() {
        return openStream(false);
    }

    /**
     * Return the OutputStream that appends data already encoded by the filters named in the
     * dictionary. Closing it or calling {@link #flush} ends the writing.
     */
    OutputStream getRawOutputStream() {
        return openStream(true);
    }

    /** Compress unfiltered data with Flate. Data that already has a filter is left alone */
    void compress() throws IOException {
        syncOpenStream();
        if (!containsKey("Filter") && data.length > 0) {
            FlateEncoder enc = new FlateEncoder(this);
            try {
                enc.write(data);
                enc.complete();
            } finally {
                enc.close();
            }
        }
    }

    //------------------------------------------------------------------------------------
    // Decoding

    /**
     * Return the decoded data, read through the filter chain. Decoding stops before an image
     * filter (DCT, JPX), which the image classes decode. An unknown filter gives a stream
     * that throws when read.
     */
    InputStream getInputStream() {
        InputStream in = getRawInputStream();
        List<String> filters = new ArrayList<String>();
        List<PdfObject> parms = new ArrayList<PdfObject>();
        PdfObject f = getResolved("Filter");
        PdfObject p = getResolved("DecodeParms");
        if (f instanceof PdfName) {
            filters.add(((PdfName) f).getName());
            parms.add(p);
        } else if (f instanceof PdfArray) {
            PdfArray fa = (PdfArray) f;
            for (int i = 0; i < fa.length(); i++) {
                filters.add(((PdfName) fa.getResolved(i)).getName());
                parms.add(p instanceof PdfArray && i < ((PdfArray) p).length() ? ((PdfArray) p).getResolved(i) : null);
            }
        }
        try {
            for (int i = 0; i < filters.size(); i++) {
                String name = filters.get(i);
                PdfDictionary parm = parms.get(i) instanceof PdfDictionary ? (PdfDictionary) parms.get(i) : null;
                if (isImageFilter(name)) {
                    break;
                }
                in = decode(in, name, parm);
            }
        } catch (IOException e) {
            in = new ErrorInputStream(this, e);
        }
        return in;
    }

    private static boolean isImageFilter(String name) {
        return name.equals("DCTDecode") || name.equals("DCT") || name.equals("JPXDecode");
    }

    private InputStream decode(InputStream in, String name, PdfDictionary parm) throws IOException {
        switch (name) {
            case "FlateDecode":
            case "Fl":
                return predict(new FlateInputStream(in, this), parm);
            case "LZWDecode":
            case "LZW":
                return predict(new LZWInputStream(in, 9, (byte) intParm(parm, "EarlyChange", 1)), parm);
            case "ASCII85Decode":
            case "A85":
                return new ASCII85InputStream(in);
            case "ASCIIHexDecode":
            case "AHx":
                return new HexDecodingInputStream(in);
            case "RunLengthDecode":
            case "RL":
                return new RLEInputStream(in);
            case "CCITTFaxDecode":
            case "CCF":
                return new CCITTInputStream(in, intParm(parm, "Columns", 1728), intParm(parm, "K", 0) < 0,
                        boolParm(parm, "EncodedByteAlign"), boolParm(parm, "EndOfLine"), false, boolParm(parm, "BlackIs1"), intParm(parm, "Rows", 0));
            case "JBIG2Decode":
                PDFStream globals = parm == null ? null : parm.getStream("JBIG2Globals");
                return new JBIG2InputStream(in, globals == null ? null : globals.getInputStream());
            case "Crypt":
                return in;
            default:
                return new UnknownFilterInputStream(this, name);
        }
    }

    private static InputStream predict(InputStream in, PdfDictionary parm) {
        int predictor = intParm(parm, "Predictor", 1);
        if (predictor >= 10) {
            int columns = intParm(parm, "Columns", 1) * intParm(parm, "Colors", 1);
            in = new PredictorInputStream(in, predictor, columns, intParm(parm, "BitsPerComponent", 8));
        }
        return in;
    }

    private static int intParm(PdfDictionary parm, String key, int def) {
        PdfNumber n = parm == null ? null : parm.getNumber(key);
        return n == null ? def : n.intValue();
    }

    private static boolean boolParm(PdfDictionary parm, String key) {
        PdfBoolean b = parm == null ? null : parm.getBoolean(key);
        return b != null && b.booleanValue();
    }

    /** A /Filter value naming no filter */
    static final int FILTER_NONE = 0;
    /** A /Filter value whose first filter is FlateDecode */
    static final int FILTER_FLATE = 1;
    /** A /Filter value whose first filter is CCITTFaxDecode */
    static final int FILTER_CCITT = 2;
    /** A /Filter value whose first filter is another one */
    static final int FILTER_OTHER = 3;

    /**
     * Return the kind of the first filter of a /Filter value (a name or an array of names): one
     * of the FILTER_ constants
     */
    static int getFilterType(PdfObject filter) {
        if (filter instanceof PDFReference) {
            filter = ((PDFReference) filter).resolve();
        }
        if (filter instanceof PdfArray && ((PdfArray) filter).length() > 0) {
            filter = ((PdfArray) filter).getResolved(0);
        }
        if (!(filter instanceof PdfName)) {
            return FILTER_NONE;
        }
        switch (((PdfName) filter).getName()) {
            case "FlateDecode":
            case "Fl":
                return FILTER_FLATE;
            case "CCITTFaxDecode":
            case "CCF":
                return FILTER_CCITT;
            default:
                return FILTER_OTHER;
        }
    }

    /**
     * Record damage of the given kind found while decoding. Return true the first time that
     * kind is recorded, so a warning is logged once.
     */
    boolean shouldWarn(int kind) {
        synchronized (this) {
            boolean first = (damage & (1 << kind)) == 0;
            damage |= 1 << kind;
            return first;
        }
    }

    /** Return true if damage of the given kind was found while decoding */
    boolean checkDamage(int kind) {
        synchronized (this) {
            return (damage & (1 << kind)) != 0;
        }
    }

    //------------------------------------------------------------------------------------
    // Writing

    @Override
    void write(XRef xref, OutputStream out, EncryptionHandler eh, int objnum, int gen) throws IOException {
        syncOpenStream();
        byte[] b = data;
        if (eh != null && eh.isRequired()) {
            FastByteArrayOutputStream bo = new FastByteArrayOutputStream();
            OutputStream eo = eh.getEncryptionStream(bo, objnum, gen);
            eo.write(b);
            eo.close();
            b = bo.toByteArray();
        }
        put("Length", PdfNumber.valueOf(b.length));
        super.write(xref, out, eh, objnum, gen);
        writeString("\nstream\n", out);
        out.write(b);
        writeString("\nendstream", out);
    }

    @Override
    PdfObject shallowCopy() {
        // The data array is never changed in place, so the copy can share it
        syncOpenStream();
        PdfObject copy = super.shallowCopy();
        if (copy != this) {
            ((PDFStream) copy).open = null;
        }
        return copy;
    }

    @Override
    String getTypeName() {
        return "stream";
    }

    @Override
    public String toString() {
        return super.toString() + " stream[" + data.length + "]";
    }

    //------------------------------------------------------------------------------------
    // Writing content piece by piece (the drawing classes: PDFCanvas, PDFPage, PDFImage)

    /** The data being appended to, or null when the stream isn't open for writing */
    private FastByteArrayOutputStream open;
    private boolean openRaw, openDecoded, flushed;

    /** Return the stream's dictionary: the stream itself */
    TypedDictionary getDictionary() {
        return this;
    }

    private FastByteArrayOutputStream openStream(boolean raw) {
        if (open != null && openRaw != raw) {
            syncOpenStream();
            open = null;
        }
        if (open == null) {
            FastByteArrayOutputStream o = new FastByteArrayOutputStream(Math.max(data.length, 256)) {
                @Override
                public void close() {
                    if (PDFStream.this.open == this) {
                        PDFStream.this.flush();
                    }
                }
            };
            openDecoded = false;
            if (data.length > 0) {
                try {
                    if (raw) {
                        o.write(data);
                    } else {
                        openDecoded = containsKey("Filter");
                        copyStream(getInputStream(), o);
                    }
                } catch (IOException e) {
                    throw wrap(e);
                }
            }
            open = o;
            openRaw = raw;
        }
        flushed = false;
        return open;
    }

    /** Make the data hold what was written to the open OutputStream, which stays open */
    private void syncOpenStream() {
        FastByteArrayOutputStream o = open;
        if (o != null) {
            open = null;
            if (openDecoded) {
                remove("Filter");
                remove("DecodeParms");
                openDecoded = false;
            }
            setRawData(o.toByteArray());
            if (!flushed) {
                open = o;
            }
        }
    }

    /**
     * End the writing: the data written so far becomes the stream's data, compressed if it has
     * no filter. Writing after this adds to that data.
     */
    void flush() {
        flushed = true;
        FastByteArrayOutputStream o = open;
        syncOpenStream();
        open = null;
        if (o != null) {
            try {
                compress();
            } catch (IOException e) {
                throw wrap(e);
            }
        }
    }

    /** Return true if {@link #flush} was called and nothing was written since */
    boolean isFlushed() {
        return flushed;
    }

    /** Return true if the stream holds no data */
    @Override
    boolean isEmpty() {
        return open != null ? open.size() == 0 : data.length == 0;
    }

    /** Append the text, one byte per char (ISO-8859-1) */
    void writeText(String text) {
        openStream(false).write(asciiBytes(text));
    }

    void writeByte(byte b) {
        openStream(false).write(b & 0xFF);
    }

    void writeBytes(byte[] b) {
        writeRange(b, 0, b.length);
    }

    void writeRange(byte[] b, int off, int len) {
        openStream(false).write(b, off, len);
    }

    /** Append everything the InputStream delivers */
    void writeStream(InputStream in) throws IOException {
        copyStream(in, getOutputStream());
    }
}
