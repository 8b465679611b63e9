package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.SeekableInputStream;

/**
 * Reads PDF objects through a {@link ContentParser}: a single object at the current position
 * with {@link #readObject()}, or an indirect object "n g obj ... endobj", with its stream data,
 * at a position in the file with {@link #readObject(long,long,int,int)}. References
 * "n g R" become {@link PDFReference} objects that resolve through the XRef.
 */
class PdfReader {

    private final ContentParser parser;
    private final XRef xref;
    private final OutputProfile profile;
    private final EncryptionHandler encryption;
    private int objectNumber, generation, streamNumber, indexInStream;

    /** A reader of direct objects, with no XRef to resolve references against */
    PdfReader(ContentParser parser) {
        this(parser, null, null, null);
    }

    /**
     * @param parser the tokenizer to read from
     * @param xref the XRef references resolve against
     * @param profile the profile to record features in, or null
     * @param encryption the handler to decrypt strings and streams with, or null
     */
    PdfReader(ContentParser parser, XRef xref, OutputProfile profile, EncryptionHandler encryption) {
        this.parser = parser;
        this.xref = xref;
        this.profile = profile;
        this.encryption = encryption;
        if (profile != null) {
            parser.setOutputProfile(profile);
        }
    }

    /**
     * Set the reader this one works for, for example the reader of the file for the reader of
     * an object stream inside it. This reader reads on its own and needs nothing from it.
     */
    void setParent(PdfReader parent) {
    }

    /** The number of the last indirect object read */
    int getObjectNumber() {
        return objectNumber;
    }

    int getGenerationNumber() {
        return generation;
    }

    /** The number of the object stream the last object was read from, or 0 */
    int getStreamNumber() {
        return streamNumber;
    }

    int getIndexInStream() {
        return indexInStream;
    }

    /**
     * Read the indirect object at the offset: "n g obj", the object, and its stream data if it's
     * a stream.
     *
     * @param offset the position of the object in the file
     * @param length the number of bytes the object takes, or 0 if unknown
     * @param objnum the object number expected, or 0 or -1 to accept any
     * @param gen the generation expected, or -1 to accept any
     */
    PdfObject readObject(long offset, long length, int objnum, int gen) throws IOException {
        parser.seek(offset);
        int n = expectInteger("object number");
        int g = expectInteger("generation");
        if (parser.nextType() != ContentParser.TYPE_KEYWORD || !parser.readKeyword().equals("obj")) {
            throw new LocatedIOException("Expected \"obj\", found " + parser.describeToken(), parser.getTokenStart());
        }
        if (objnum > 0 && (n != objnum || (gen >= 0 && g != gen))) {
            throw new LocatedIOException("Expected object " + objnum + "/" + gen + ", found " + n + "/" + g, offset);
        }
        objectNumber = n;
        generation = g;
        streamNumber = 0;
        indexInStream = 0;
        PdfObject obj = readObject(n, g);
        long pos = parser.tell();
        int type = parser.nextType();
        if (type == ContentParser.TYPE_KEYWORD && parser.readKeyword().equals("stream") && obj instanceof TypedDictionary) {
            obj = readStream((TypedDictionary) obj, n, g);
        } else {
            parser.seek(pos);
        }
        if (obj instanceof PdfDictionary || obj instanceof PdfArray) {
            obj.markIndirect();
        }
        obj.setModified(false);
        return obj;
    }

    private int expectInteger(String what) throws IOException {
        if (parser.nextType() != ContentParser.TYPE_INTEGER) {
            throw new LocatedIOException("Expected " + what + ", found " + parser.describeToken(), parser.getTokenStart());
        }
        return parser.readInt();
    }

    /**
     * Read the object at the current position. Strings are not decrypted.
     */
    PdfObject readObject() throws IOException {
        return readObject(0, 0);
    }

    private PdfObject readObject(int num, int gen) throws IOException {
        int type = parser.nextType();
        if (type == ContentParser.TYPE_EOF) {
            throw new LocatedIOException("Unexpected end of data", parser.tell(), 0, true);
        }
        return readObject(type, num, gen);
    }

    private PdfObject readObject(int type, int num, int gen) throws IOException {
        switch (type) {
            case ContentParser.TYPE_INTEGER: {
                long v = parser.readLong();
                long pos = parser.tell();
                // "n g R" is a reference
                if (v >= 0 && v <= Integer.MAX_VALUE && parser.nextType() == ContentParser.TYPE_INTEGER) {
                    int g = parser.readInt();
                    if (parser.nextType() == ContentParser.TYPE_KEYWORD && parser.readKeyword().equals("R")) {
                        return PDFReference.create((int) v, g, xref);
                    }
                }
                parser.seek(pos);
                return PdfNumber.valueOf(v);
            }
            case ContentParser.TYPE_REAL:
                return PdfNumber.valueOf(parser.readFloat());
            case ContentParser.TYPE_NAME:
                return PdfName.valueOf(parser.readName());
            case ContentParser.TYPE_STRING: {
                byte[] b = parser.readString();
                boolean hex = parser.isHex();
                if (encryption != null && encryption.isRequired() && num > 0) {
                    b = decrypt(b, num, gen);
                }
                PDFString s = new PDFString(b);
                s.setBinary(hex);
                return s;
            }
            case ContentParser.TYPE_ARRAY_START: {
                PdfArray a = new PdfArray(4);
                while ((type = parser.nextType()) != ContentParser.TYPE_ARRAY_END) {
                    if (type == ContentParser.TYPE_EOF) {
                        throw new LocatedIOException("Unterminated array", parser.tell(), 0, true);
                    }
                    a.add(readObject(type, num, gen));
                }
                if (a.length() > 8191) {
                    reportFeature(OutputProfile.Feature.ArrayOverflow);
                }
                return a;
            }
            case ContentParser.TYPE_DICT_START: {
                TypedDictionary d = new TypedDictionary();
                while ((type = parser.nextType()) != ContentParser.TYPE_DICT_END) {
                    if (type != ContentParser.TYPE_NAME) {
                        throw new LocatedIOException("Expected a name as dictionary key, found " + parser.describeToken(), parser.getTokenStart());
                    }
                    String key = parser.readName();
                    PdfObject value = readObject(num, gen);
                    // A null value is the same as no entry
                    if (value instanceof PDFReference || !value.isNull()) {
                        d.put(key, value);
                    }
                }
                return d;
            }
            case ContentParser.TYPE_KEYWORD: {
                String k = parser.readKeyword();
                if (k.equals("true")) {
                    return PdfBoolean.TRUE;
                } else if (k.equals("false")) {
                    return PdfBoolean.FALSE;
                } else if (k.equals("null")) {
                    return PdfObject.NULL;
                }
                throw new LocatedIOException("Unexpected keyword \"" + k + "\"", parser.getTokenStart());
            }
            default:
                throw new LocatedIOException("Unexpected " + parser.describeToken(), parser.getTokenStart());
        }
    }

    private void reportFeature(OutputProfile.Feature f) {
        if (profile != null) {
            profile.addFeature(f);
        }
    }

    /**
     * Read the data of a stream after the "stream" keyword. The length is taken from /Length;
     * if that is missing or wrong, the data runs to the "endstream" keyword.
     */
    private PDFStream readStream(TypedDictionary dict, int num, int gen) throws IOException {
        SeekableInputStream in = parser.getInputStream();
        int c = in.read();
        if (c == '\r') {
            c = in.read();
            if (c != '\n') {
                in.unread();
            }
        } else if (c != '\n') {
            in.unread();
        }
        long start = in.tell();
        long length = -1;
        PdfObject l = dict.get("Length");
        try {
            if (l instanceof PDFReference) {
                l = ((PDFReference) l).resolve();
            }
        } catch (RuntimeException e) {
            l = null;
        }
        if (l instanceof PdfNumber) {
            length = ((PdfNumber) l).longValue();
        }
        byte[] data = null;
        if (length >= 0 && length < Integer.MAX_VALUE) {
            in.seek(start);
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            long read = 0;
            while (read < length) {
                int r = in.read(chunk, 0, (int) Math.min(chunk.length, length - read));
                if (r < 0) {
                    break;
                }
                buf.write(chunk, 0, r);
                read += r;
            }
            data = buf.toByteArray();
            long end = in.tell();
            if (read < length || parser.nextType() != ContentParser.TYPE_KEYWORD || !parser.readKeyword().equals("endstream")) {
                PDF.LOGGER.warning("RD1", "Stream " + num + "/" + gen + " /Length " + length + " is wrong, reading to \"endstream\"");
                data = null;
            } else {
                parser.seek(end);
            }
        }
        if (data == null) {
            in.seek(start);
            byte[] marker = PdfObject.asciiBytes("endstream");
            if (!in.search(marker)) {
                throw new LocatedIOException("No \"endstream\" for stream " + num + "/" + gen, start, 0, true);
            }
            long end = in.tell();
            int len = (int) (end - start);
            data = new byte[len];
            in.seek(start);
            in.readFully(data);
            // The end of line before "endstream" isn't data
            if (len > 0 && data[len - 1] == '\n') {
                len--;
                if (len > 0 && data[len - 1] == '\r') {
                    len--;
                }
            } else if (len > 0 && data[len - 1] == '\r') {
                len--;
            }
            data = java.util.Arrays.copyOf(data, len);
            parser.seek(end);
        }
        long pos = parser.tell();
        if (parser.nextType() != ContentParser.TYPE_KEYWORD || !parser.readKeyword().equals("endstream")) {
            parser.seek(pos);
        }
        if (encryption != null && encryption.isRequired() && num > 0 && !"XRef".equals(typeOf(dict))) {
            data = decrypt(data, num, gen);
        }
        PDFStream stream = new PDFStream();
        stream.putAll(dict);
        stream.setRawData(data);
        return stream;
    }

    private static String typeOf(TypedDictionary dict) {
        PdfName n = dict.getName("Type");
        return n == null ? null : n.getName();
    }

    private byte[] decrypt(byte[] b, int num, int gen) throws IOException {
        InputStream in = encryption.getDecryptionStream(new java.io.ByteArrayInputStream(b), num, gen);
        ByteArrayOutputStream out = new ByteArrayOutputStream(b.length);
        PdfObject.copyStream(in, out);
        in.close();
        return out.toByteArray();
    }
}
