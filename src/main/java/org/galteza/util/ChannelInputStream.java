/*
 * Reads a byte range of a file through a FileChannel, copying bytes out of cached 32768-byte
 * windows instead of reading the channel for each call. Each thread keeps its own pool of two
 * windows, matched to a channel by identity, so threads never share windows. Sub-streams reuse the
 * root stream's channel and shift every position by their offset. The writeTo method skips the
 * windows and uses transferTo when the destination ends in a FileOutputStream. Closing the root
 * closes the channel and clears matching windows, but only in the calling thread's pool.
 */
package org.galteza.util;

import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * A BackedInputStream reading from a FileChannel through small per-thread
 * cached windows.
 */
final class ChannelInputStream extends BackedInputStream {

    /**
     * Size of each cached window; writeTo also uses it to size transfer chunks (512 windows, 16
     * MiB).
     */
    private static final int WINSIZE = 32768;

    /**
     * Holds up to WINSIZE bytes of channel starting at start; start is an absolute channel
     * position, not a stream position.
     */
    private static class ChannelWindow {
        final ByteBuffer buffer;
        final byte[] array;
        FileChannel channel;
        long start;

        ChannelWindow() {
            buffer = ByteBuffer.allocate(WINSIZE);
            array = buffer.array();
            start = Long.MAX_VALUE; // Invalid, .windowFor() must fill() first
        }

        void fill(FileChannel channel, long position) throws IOException {
            this.channel = channel;
            // Clamps the window so it ends at the file end when possible: for size 40000 and
            // position 39000, start = min(7232, 39000) = 7232, covering 7232..40000; for a file
            // under WINSIZE, start is 0.
            long newstart = Math.max(0, Math.min(channel.size() - WINSIZE, position));
            long totallen = Math.min(WINSIZE, channel.size());
            buffer.position(0);
            long filled = 0;
            // Marks the window invalid during the read, so if it throws, position - start is
            // negative and windowFor never matches this window.
            start = Long.MAX_VALUE;
            while (filled < totallen) {
                // A positional read leaves the channel's own position alone; the buffer's position
                // tracks how much has been filled.
                int r = channel.read(buffer, newstart + filled);
                if (r<0) {
                    throw new EOFException("Unexpected EOF after "+(newstart+filled)+" bytes");
                }
                filled += r;
            }
            start = newstart;
        }
    }

    private static class WindowPool {
        final ChannelWindow[] windows = new ChannelWindow[2];
        private int next; // next block to replace
        WindowPool() {
            for (int i=0;i<windows.length;i++) {
                windows[i] = new ChannelWindow();
            }
        }
        /**
         * Among windows for this channel that contain position, picks the one with the smallest
         * offset, which leaves the most bytes after position. On a hit, next is set to that
         * window, so the next miss steps next back and refills the other window, keeping the one
         * just used. On a miss, next moves back cyclically and that window is refilled. In both
         * branches next ends up equal to best.
         */
        private ChannelWindow windowFor(FileChannel channel, long position) throws IOException {
            int best = -1;
            long bestoff = WINSIZE;
            for (int i=0;i<windows.length;i++) {
                ChannelWindow cb = windows[i];
                if (cb.channel==channel) {
                    long off = position - cb.start;
                    if (off>=0 && off<WINSIZE && off<bestoff) {
                        bestoff = off;
                        best = i;
                    }
                }
            }
            if (best<0) {
                if (--next<0) {
                    next = windows.length-1;
                }
                windows[next].fill(channel, position);
                best = next;
            } else {
                next = best;
            }
            return windows[next];
        }

        /**
         * Returns the longest run of cached bytes from position onward over this channel's
         * windows, or 0 when none covers it; it never fills a window.
         */
        int availableAt(FileChannel channel, long position) {
            int available = 0;
            for (int i=0;i<windows.length;i++) {
                ChannelWindow cb = windows[i];
                if (cb.channel==channel && position >= cb.start && position < cb.start+cb.array.length) {
                    long remain = cb.start + cb.array.length - position;
                    if (remain > available) {
                        available = (int) remain;
                    }
                }
            }
            return available;
        }
    }

    private static final ThreadLocal<WindowPool> windowPools = new ThreadLocal<WindowPool>() { 
        @Override
        protected WindowPool initialValue() {
            return new WindowPool();
        }
    };

    /**
     * Always the root stream or null, because the sub-stream constructor replaces a sub-stream
     * parent with its own parent.
     */
    private final ChannelInputStream parent;
    private final File file;
    private final FileDescriptor fileDescriptor;
    private FileChannel channel;
    /**
     * offset is this stream's absolute start in the channel; limit is its length, so position runs
     * from 0 to limit.
     */
    private final long offset, limit;
    private long position;
    private Closer closer;

    ChannelInputStream(File file) throws IOException {
        this.parent = null;
        this.file = file;
        this.fileDescriptor = null;
        this.channel = (FileChannel) Files.newByteChannel(file.toPath());
        this.offset = 0;
        this.limit = channel.size();
        Langolier.cleanup(this, closer = new Closer(channel, file));
    }

    /**
     * With no File kept, openChannel cannot reopen this stream once its channel is closed.
     */
    ChannelInputStream(FileInputStream in) throws IOException {
        this.parent = null;
        this.file = null;
        this.channel = in.getChannel();
        this.offset = 0;
        this.limit = channel.size();
        this.fileDescriptor = in.getFD();
        Langolier.cleanup(this, closer = new Closer(channel, null));
    }

    private ChannelInputStream(ChannelInputStream parent, long offset, long length) {
        // Bounds are checked against the immediate parent's length. Offsets add up: a parent at
        // offset 100 asked for from 50 gives a sub-stream at absolute offset 150.
        if (offset + length > parent.length() || offset<0 || length<0) {
            throw new IllegalArgumentException();
        }
        this.parent = parent.parent==null ? parent : parent.parent;
        this.file = null;
        this.fileDescriptor = this.parent.fileDescriptor;
        this.channel = this.parent.channel;
        this.offset = parent.offset + offset;
        this.limit = length;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append(parent!=null ? "{\"type\":\"nio-dup\"" : "{\"type\":\"nio\"");
        if (file!=null) {
            b.append(",\"file\":\""+file+"\"");
        } else if (parent!=null && parent.file!=null) {
            b.append(",\"file\":\""+parent.file+"\"");
        }
        b.append(",\"off\":\""+position+"\",\"avail\":"+available());
        if (fileDescriptor!=null) {
            b.append(",\"fdvalid\":\""+fileDescriptor.valid()+"\"");
        }
        if (channel!=null) {
            b.append(",\"channel\":\""+channel+"\"");
        }        
        b.append("}");
        return b.toString();
    }

    @Override
    public boolean isFileBased() {
        return true;
    }

    @Override
    public BackedInputStream createSubStream(long from, long length) {
        // A length of -1 means the rest of this stream after from.
        return new ChannelInputStream(this, from, length==-1 ? limit-from : length);
    }

    @Override
    public void seek(long position) throws IOException {
        // Seeking to exactly limit is allowed and puts the stream at end of stream.
        if (position<0 || position>limit) {
            throw new IOException("Seek to " + position + " outside range 0.." + limit);
        }
        this.position = position;
    }

    @Override
    public long tell() {
        return position;
    }

    @Override
    public long length() {
        return limit;
    }

    @Override
    public int available() {
        // Best-effort: the longest run cached in any window for this channel,
        // capped by what is left of this stream
        return (int)Math.min(windowPools.get().availableAt(channel, offset + position), limit - position);
    }

    @Override
    public void close() throws IOException {
        // Only a root stream closes the channel and deregisters its Closer; a sub-stream just
        // drops its reference.
        if (parent==null && channel!=null) {
            Langolier.remove(closer);
            closer = null;
            channel.close();

            // Evict any windows for this now closed channel
            WindowPool p = windowPools.get();
            for (int i=0;i<p.windows.length;i++) {
                if (p.windows[i].channel==channel) {
                    p.windows[i].channel=null;
                }
            }
        }
        // A later read goes through openChannel, which reopens the channel or asks the parent for
        // it.
        channel = null;
    }

    /**
     * Reopens lazily: a root built from a File opens a new channel, a sub-stream takes the root's
     * current channel, and a root built from a FileInputStream fails.
     */
    private FileChannel openChannel() throws IOException {
        if (channel==null || !channel.isOpen()) {
            if (parent==null) {
                if (file==null) {
                    throw new IOException("Channel is closed");
                }
                channel = new FileInputStream(file).getChannel();
            } else {
                channel = parent.openChannel();
            }
        }
        return channel;
    }

    @Override
    public int read() throws IOException {
        if (position==limit) {
            return -1;
        }
        ChannelWindow w = windowPools.get().windowFor(openChannel(), offset + position);
        // windowFor returned a window covering this absolute position, so p lies in 0..WINSIZE-1.
        int p = (int)(offset + position - w.start);
        position++;
        return w.array[p]&0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (position==limit) {
            return -1;
        }
        ChannelWindow w = windowPools.get().windowFor(openChannel(), offset + position);
        int p = (int)(offset + position - w.start);
        if (p<0 || p>=w.array.length) {
            throw new IOException("Error reading channel: requested offset "+(offset+position)+"/"+limit+", received "+w.start+".."+(w.start+w.array.length));
        }
        // A single call returns at most what is left in the window and in the stream, so callers
        // can get fewer bytes than they asked for.
        len = (int)Math.min(len, Math.min(w.array.length-p, limit-position));
        position += len;
        System.arraycopy(w.array, p, b, off, len);
        return len;
    }

    @Override
    public long writeTo(OutputStream out, long maxlen) throws IOException {
        FileChannel dest=null;
        MessageDigest digest = null;
        if (out instanceof FileOutputStream) {
            // If outputting to file, use fast native copy
            FileOutputStream fos = (FileOutputStream)out;
            fos.flush(); // always do this
            dest = fos.getChannel();
        } else if (out instanceof CountingOutputStream && ((CountingOutputStream)out).getOutputStream() instanceof FileOutputStream) {
            // If filtering from file, do that too, but can only use fast
            // copy if there's no MessageDigest because the FileChannel
            // bypasses the CountingOutputStream
            CountingOutputStream cos = (CountingOutputStream)out;
            digest = cos.getMessageDigest();
            if (digest==null) {
                cos.flushBuffer(); // only in digest==null case
                FileOutputStream fos = (FileOutputStream)((CountingOutputStream)out).getOutputStream();
                fos.flush(); // always do this
                dest = fos.getChannel();
            }
        }
        // Falls back to the superclass copy when a digest must see the bytes or the destination is
        // not file-backed.
        if (digest!=null || dest==null) {
            return super.writeTo(out, maxlen);
        }
        // Here too -1 means everything from the current position to limit.
        if (maxlen==-1) {
            maxlen = limit-position;
        }
        long remain = maxlen;
        long dpos = offset+position;
        FileChannel source = openChannel();
        final long TXSIZE = WINSIZE*512;
        while (remain > 0) {
            long len = Math.min(remain, TXSIZE);
            // input begins at dpos in source
            long written = source.transferTo(dpos, len, dest);
            // A zero result would otherwise loop forever, so it is treated as an error.
            if (written==0) {
                throw new IOException("transferTo(" + dpos + ", " + len + ") returned zero transferring from " + file + " (" + source.size() + (file == null ? "" : "/" + file.length()) + ")");
            }
            remain -= written;
            dpos += written;
        }
        // The CountingOutputStream was bypassed, so it is told how many bytes were written.
        position += maxlen;
        if (out instanceof CountingOutputStream) {
            ((CountingOutputStream)out).incrementPosition(maxlen);
        }
        return maxlen;
    }

    /**
     * Cleanup runner that avoids being gc'ed
     */ 
    private static class Closer implements Runnable {
        /**
         * Holds the channel, not the stream, so it can still close the channel after the stream
         * itself is unreachable.
         */
        private final FileChannel channel;
        private final String description;
        Closer(FileChannel channel, File file) {
            this.channel = channel;
            // The description is used only by toString.
            this.description=file==null ? null : file.getPath();
        }
        @Override
        public void run() {
            try {
                // Failures while closing are swallowed.
                channel.close();
            } catch (IOException e) {}
        }
        @Override
        public String toString() {
            return "closer:"+description;
        }
    }
}
