package org.galteza.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A FilterInputStream for decoders that turn groups of input into groups of output. Subclasses
 * implement {@link #fillQueue} to read from <code>in</code> and {@link #push} the decoded
 * bytes; pushing nothing means the end of the stream.
 */
public abstract class ByteQueueInputStream extends FilterInputStream {

    private byte[] queue;
    private int head, tail;

    /**
     * @param in the stream to decode
     * @param size the number of bytes a call to fillQueue usually pushes
     */
    protected ByteQueueInputStream(InputStream in, int size) {
        super(in);
        queue = new byte[Math.max(size, 1)];
    }

    /** Add a decoded byte to the queue */
    protected void push(byte b) {
        if (tail == queue.length) {
            if (head > 0) {
                System.arraycopy(queue, head, queue, 0, tail - head);
                tail -= head;
                head = 0;
            } else {
                byte[] q = new byte[queue.length * 2];
                System.arraycopy(queue, 0, q, 0, tail);
                queue = q;
            }
        }
        queue[tail++] = b;
    }

    /**
     * Read from <code>in</code> and push at least one byte, unless the input has ended.
     *
     * @param amt the number of bytes the caller would like
     */
    protected abstract void fillQueue(int amt) throws IOException;

    @Override
    public int read() throws IOException {
        if (head == tail) {
            head = tail = 0;
            fillQueue(1);
            if (head == tail) {
                return -1;
            }
        }
        return queue[head++] & 0xFF;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        int n = 0;
        while (n < len) {
            if (head == tail) {
                if (n > 0 && super.in.available() <= 0) {
                    break;
                }
                head = tail = 0;
                fillQueue(len - n);
                if (head == tail) {
                    break;
                }
            }
            int l = Math.min(len - n, tail - head);
            System.arraycopy(queue, head, b, off + n, l);
            head += l;
            n += l;
        }
        return n == 0 ? -1 : n;
    }

    @Override
    public long skip(long n) throws IOException {
        long i = 0;
        while (i < n && read() >= 0) {
            i++;
        }
        return i;
    }

    @Override
    public int available() {
        return tail - head;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
