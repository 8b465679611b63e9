/*
 * Runs as its own thread, pulling the transfer's expected number of bytes from the input into the
 * transfer's buffer while adding up read time and bytes read and marking received blocks as read.
 * After each read it checks whether the watched thread was cancelled. Cancellation, an early end
 * of input and any IO failure are handed to the transfer as its error rather than thrown.
 */
package org.galteza.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import org.galteza.util.TransferManager.Transfer;

/**
 * A Thread which does nothing more than read data and post progress updates to the <code>Transfer</code>.
 */
class ProgressReaderThread extends Thread
{
    final InputStream in;
    final Transfer transfer;
    final Thread thread;

    ProgressReaderThread(Transfer transfer, ThreadGroup group, String name, InputStream in, Thread thread)
    {
        super(group, name);
        this.transfer=transfer;
        this.in=in;
        this.thread=thread;
    }

    public void run()
    {
        int l=0, c=0;
        long dif = transfer.expectedLength;
        boolean cancelled = false;
        try {
            long start = System.currentTimeMillis();
            int wstart, wend;
            // A negative result from readFrom ends the loop, and it is then reported as an
            // unexpected EOF if bytes are still owed.
            while (!cancelled && dif > 0 && (l=transfer.buffer.readFrom(in,c,dif))>=0)
            {
                // blocks spanned by the data just read
                wstart = c / transfer.blockSize;
                c+=l;
                wend = (c / transfer.blockSize);
                transfer.readTime += System.currentTimeMillis() - start;
                transfer.bytesRead += l;
                dif-=l;
                start = System.currentTimeMillis();
                cancelled = Transfer.isCancelled(thread);
                // Whole blocks are marked as they fill, and the last partial block only once
                // everything has arrived. With block size 1024 and 2000 expected bytes, a read of
                // 1500 marks block 0, then a read of 500 marks block 1 through (2000+1023)/1024 -
                // 1.
                if (dif <= 0) {
                    transfer.markBlocksRead(wstart, (c + transfer.blockSize - 1) / transfer.blockSize - wstart);
                } else if (wstart!=wend) {
                    transfer.markBlocksRead(wstart, wend - wstart);
                }
            }
            if (cancelled && dif > 0) {
                throw new IOException("Interrupted");
            }
            if (dif > 0)
                throw new EOFException("Unexpected EOF after "+c+"/"+(c+dif)+" bytes: v="+l);
        } catch (IOException e) {
            transfer.setError(e);
        }
    }

}
