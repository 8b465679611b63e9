package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.galteza.util.FastByteArrayOutputStream;

/**
 * An OutputStream that compresses what is written to it with Flate and, on {@link #complete},
 * stores the result as the data of a stream, with /Filter /FlateDecode.
 */
class FlateEncoder extends OutputStream {

    /** Temporary storage shared by the writers of compressed streams */
    static final Cache cache = SharedCache.cache;

    private final PDFStream stream;
    private final boolean keepFilter;
    private final FastByteArrayOutputStream buffer;
    private final Deflater deflater;
    private final DeflaterOutputStream out;
    private boolean completed;

    /** Compress into the stream, replacing any filter it has */
    FlateEncoder(PDFStream stream) {
        this(stream, false);
    }

    /**
     * Compress into the stream
     *
     * @param stream the stream to store the data in
     * @param keepFilter if true, the data written is already encoded by the filter the stream
     * names, and FlateDecode is put in front of it; if false, that filter is replaced
     */
    FlateEncoder(PDFStream stream, boolean keepFilter) {
        this.stream = stream;
        this.keepFilter = keepFilter;
        this.buffer = new FastByteArrayOutputStream(8192);
        this.deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);
        this.out = new DeflaterOutputStream(buffer, deflater, 8192);
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    /**
     * Finish compressing and store the data in the stream. Nothing more may be written.
     */
    void complete() throws IOException {
        if (completed) {
            return;
        }
        completed = true;
        out.finish();
        deflater.end();
        PdfObject oldfilter = keepFilter ? stream.getResolved("Filter") : null;
        PdfObject oldparms = keepFilter ? stream.getResolved("DecodeParms") : null;
        stream.setData(buffer.toByteArray());
        if (oldfilter == null) {
            stream.put("Filter", PdfName.valueOf("FlateDecode"));
        } else {
            PdfArray filters = new PdfArray(2);
            filters.add(PdfName.valueOf("FlateDecode"));
            if (oldfilter instanceof PdfArray) {
                filters.addAll((PdfArray) oldfilter);
            } else {
                filters.add(oldfilter);
            }
            stream.put("Filter", filters);
            if (oldparms != null) {
                PdfArray parms = new PdfArray(2);
                parms.add(PdfObject.NULL);
                if (oldparms instanceof PdfArray) {
                    parms.addAll((PdfArray) oldparms);
                } else {
                    parms.add(oldparms);
                }
                stream.put("DecodeParms", parms);
            }
        }
    }

    /** Complete the data if that wasn't done */
    @Override
    public void close() throws IOException {
        complete();
    }
}
