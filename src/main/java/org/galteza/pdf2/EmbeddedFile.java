package org.galteza.pdf2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * A file specification with the file's data embedded in the document, as attached to an
 * {@link AnnotationFile} or listed in the document's embedded files. A folder of a file
 * collection has a name but no data.
 */
public final class EmbeddedFile extends TypedDictionary {

    /**
     * Create a folder with the given name: it holds no data.
     */
    public EmbeddedFile(String name) {
        super("Filespec");
        put("UF", new PDFString(name));
        put("F", new PDFString(name));
    }

    /**
     * Create an embedded file with the given name, data and MIME type (or null if not known).
     */
    public EmbeddedFile(String name, byte[] data, String mimeType) {
        this(name);
        PDFStream stream = new PDFStream();
        stream.put("Type", PdfName.valueOf("EmbeddedFile"));
        if (mimeType!=null) {
            stream.put("Subtype", PdfName.valueOf(mimeType));
        }
        TypedDictionary params = new TypedDictionary();
        params.put("Size", PdfNumber.valueOf(data.length));
        params.put("ModDate", new PDFString(Calendar.getInstance()));
        stream.put("Params", params);
        stream.setData(data);
        stream.markIndirect();
        getOrCreateDictionary("EF").put("F", stream);
    }

    /**
     * Create an embedded file from a stream, which is read to its end but not closed.
     */
    public EmbeddedFile(String name, InputStream in, String mimeType) throws IOException {
        this(name, readAll(in), mimeType);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PdfObject.copyStream(in, out);
        return out.toByteArray();
    }

    /** Return the name of the file */
    public String getName() {
        PDFString s = getString("UF");
        if (s==null) {
            s = getString("F");
        }
        return s==null ? null : s.getText();
    }

    /** Return true if this is a folder: it holds no data */
    public boolean isFolder() {
        TypedDictionary ef = getDictionary("EF");
        return ef==null || ef.getStream("F")==null;
    }

    /** Return the data of the file, or null for a folder */
    public InputStream getInputStream() {
        PDFStream stream = getFileStream();
        return stream==null ? null : stream.getInputStream();
    }

    private PDFStream getFileStream() {
        TypedDictionary ef = getDictionary("EF");
        return ef==null ? null : ef.getStream("F");
    }
}
