package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Returns an InputStream that reads from the bytes of a list of InputStreams, in the order they are returned from the <code>Iterator</code>.
 */
class IteratorInputStream extends InputStream {

    private Iterator<?> streams;
    private InputStream current;

    /**
     * Create a new IteratorInputStream that iterates over InputStreams returned by the <code>Iterator</code>.
     * A <code>null</code> stream from the Iterator causes a <code>NullPointerException</code>.
     * @param iter the <code>Iterator</code> over a list of <code>InputStream</code> or <code>PDFStream</code> objects
     */
    IteratorInputStream(Iterator<?> iter) {
        streams = iter;
        // The first stream is opened here. IOException is wrapped because a constructor cannot
        // throw it.
        try {
            advance();
        } catch (IOException e) {
            throw PdfObject.wrap(e);
        }
    }

    /**
     * The previous stream is closed before the next is fetched. Elements that are neither
     * InputStream nor PDFStream throw ClassCastException.
     */
    private final void advance() throws IOException {
        if (current != null)
            current.close();
        if (streams.hasNext()) {
            Object obj = streams.next();
            current = obj instanceof InputStream ? (InputStream)obj : ((PDFStream)obj).getInputStream();
            if (current == null)
                throw new NullPointerException();
        } else {
            current = null;
        }
    }

    public int available() throws IOException {
        return current == null ? 0 : current.available();
    }

    public int read() throws IOException {
        if (current == null) {
            return -1;
        } else {
            int v = current.read();
            // At the end of a stream, move to the next and retry, so empty streams in the sequence
            // are skipped.
            if (v == -1) {
                advance();
                return read();
            } else {
                return v;
            }
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {
        if (current == null) {
            return -1;
        } else if (b == null) {
            throw new NullPointerException();
        } else if (off < 0 || off > b.length || len < 0 || off + len > b.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return 0;
        } else {
            int v = current.read(b, off, len);
            // A result of 0 is treated like end of stream, so that stream is left for the next
            // one.
            if (v <= 0) {
                advance();
                return read(b, off, len);
            } else {
                return v;
            }
        }
    }

    public void close() throws IOException {
        // Close every remaining stream from the Iterator
        do {
            // Each remaining stream is opened and then closed, until the Iterator is exhausted.
            advance();
        } while (current != null);
    }

}
