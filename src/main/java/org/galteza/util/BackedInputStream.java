package org.galteza.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A {@link SeekableInputStream} over data whose whole length is known - a byte array,
 * a String, a file or a concatenation of those. Sub-streams share the backing data
 * and have their own position. Create one with the <code>getInstance</code> methods.
 */
public abstract class BackedInputStream extends SeekableInputStream {

    /**
     * Return true if the data is read from a file as it is needed
     */
    public abstract boolean isFileBased();

    /**
     * Return true if the data is read from the network as it is needed
     */
    public boolean isNetworkBased() {
        return false;
    }

    /**
     * Return a new stream over <code>len</code> bytes of this one starting at <code>start</code>,
     * sharing the backing data. A <code>len</code> of -1 means up to the end.
     */
    public abstract BackedInputStream createSubStream(long start, long len);

    /**
     * Return the total number of bytes in this stream
     */
    public abstract long length();

    /**
     * Ask for the specified range to be made available. The data of the streams built here
     * is always available, so this does nothing unless overridden.
     */
    public void fetch(long start, long len) {
    }

    /**
     * Return the specified range of bytes as a {@link BFOBuffer}. A <code>len</code> of -1
     * means up to the end.
     */
    public BFOBuffer getBFOBuffer(long start, long len) throws IOException {
        BackedInputStream in = createSubStream(start, len);
        byte[] buf = new byte[(int)in.length()];
        in.readFully(buf);
        return new BFOBuffer(buf, 0, buf.length);
    }

    /**
     * Return a new stream over all of this stream's data, with its own position.
     */
    public BackedInputStream duplicate() {
        return createSubStream(0, length());
    }

    /**
     * Run <code>callback</code> once the specified range is available. If it already is, the
     * callback is run now and null is returned; otherwise the returned {@link FetchState}
     * reports progress. The data of the streams built here is always available.
     */
    public FetchState addFetchListener(long start, long len, Runnable callback) {
        callback.run();
        return null;
    }

    /**
     * Not damaged unless a subclass says so.
     */
    public boolean isDamaged() {
        return false;
    }

    /**
     * The progress of a pending fetch, as returned by {@link #addFetchListener}.
     */
    public interface FetchState {
        /**
         * Return the number of bytes in the range being fetched
         */
        long getBytes();

        /**
         * Return the number of bytes not yet fetched
         */
        long getBytesRemaining();

        /**
         * Return the estimated time to completion in seconds, or -1 if unknown
         */
        int getTimeRemaining();
    }

    /**
     * Return a BackedInputStream over the whole of the array (which is not copied).
     */
    public static BackedInputStream getInstance(byte[] buf) {
        return getInstance(buf, 0, buf.length);
    }

    /**
     * Return a BackedInputStream over part of the array (which is not copied).
     */
    public static BackedInputStream getInstance(byte[] buf, int off, int len) {
        if (off < 0 || len < 0 || off + len > buf.length) {
            throw new IllegalArgumentException("Requesting " + off + "+" + len + " of " + buf.length);
        }
        return new ByteBufferBackedInputStream(buf, off, len);
    }

    /**
     * Return a BackedInputStream reading from the file as it is needed. The buffer size is
     * taken from the "org.galteza.util.BackedInputStream.filebuffer" property.
     */
    public static BackedInputStream getInstance(File file) throws IOException {
        return new FileBackedInputStream(file);
    }

    /**
     * Return a BackedInputStream holding the contents of the InputStream. A
     * BackedInputStream is returned as it is, a FileInputStream is read through its channel
     * as needed, and any other stream is read into memory to its end.
     * @param in the stream to read
     * @param close whether to close <code>in</code> once it has been read to its end
     */
    public static BackedInputStream getInstance(InputStream in, boolean close) throws IOException {
        if (in instanceof BackedInputStream) {
            return (BackedInputStream)in;
        } else if (in instanceof FileInputStream) {
            return new ChannelInputStream((FileInputStream)in);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(8192, in.available()));
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
            return getInstance(out.toByteArray());
        } finally {
            if (close) {
                in.close();
            }
        }
    }

    /**
     * Return a BackedInputStream holding the data at a URL. A "file:" URL is read from the
     * file as needed; anything else is read into memory to its end.
     * @param url the URL, or null if <code>conn</code> is given
     * @param conn the connection to read from, or null to open one to <code>url</code>
     * @param options options for the transfer (such as "partial"); the whole body is always
     * read here, so these are accepted and not acted on
     */
    public static BackedInputStream getInstance(URL url, URLConnection conn, Map<String,String> options) throws IOException {
        if (conn == null) {
            if ("file".equals(url.getProtocol())) {
                try {
                    return getInstance(new File(url.toURI()));
                } catch (Exception e) {
                    // not a plain file path: read it through a connection below
                }
            }
            conn = url.openConnection();
        }
        return getInstance(conn.getInputStream(), true);
    }

    /**
     * Return a BackedInputStream over a String, each char of which stands for one byte.
     */
    public static BackedInputStream getInstance(String data) {
        return new StringBackedInputStream(data);
    }

    /**
     * Return a BackedInputStream that reads the given streams one after another.
     */
    public static BackedInputStream getInstance(List<BackedInputStream> segments) {
        return new ConcatenatedBackedInputStream(new ArrayList<BackedInputStream>(segments));
    }

}
