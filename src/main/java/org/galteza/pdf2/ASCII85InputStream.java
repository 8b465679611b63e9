/*
 * Decodes ASCII85 text from the wrapped stream: each call to fillQueue reads one group of up to
 * five digits, skipping whitespace, and pushes the bytes it stands for into the base class's
 * queue. A 'z' at the start of a group stands for four zero bytes, "~>" ends the data, and end of
 * input is accepted only between groups.
 */
package org.galteza.pdf2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.ByteQueueInputStream;

class ASCII85InputStream extends ByteQueueInputStream {

    ASCII85InputStream(InputStream in) {
        super(in, 4);
    }

    public void fillQueue(int amt) throws IOException {
        // Slots that are never read keep 117 ('u'), whose value 117-'!' is 84, the highest digit,
        // so a short final group is padded upward before its extra bytes are dropped.
        int[] buf = { 117,117,117,117,117 };
        int n = 5;
        for (int i=0;i<5;i++) {
            int c = in.read();
            while (c == ' ' || c == '\n' || c=='\r' || c=='\t')
                c = in.read();
            if (c == 'z') {
                if (i == 0) {
                    buf[0] = buf[1] = buf[2] = buf[3] = buf[4] = '!';
                    break;
                }
                throw new IOException("Unexpected 'z' in ASCII85 Stream");
            } else if (c=='~') {
                if (in.read() == '>') {
                    n = i;
                    break;
                }
                throw new IOException("Unexpected '~' in ASCII85 Stream");
            } else if (c == -1) {
                if (i == 0)
                    return;
                throw new EOFException("Unexpected EOF in ASCII85 Stream");
            } else {
                buf[i] = c;
            }
        }
        // "~>" at the start of a group ends the data with nothing pushed.
        if (n == 0)
            return;
        int v = 0;
        for (int i=0;i<5;i++) {
            v *= 85;
            v += (buf[i]-'!');
        }
        // A final group of n digits gives n-1 bytes.
        for (int i=0;i<n-1;i++)
            push((byte)((v>>(24-8*i))&0xFF));
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\"type\":\"ascii85\",\"in\":");
        sb.append(in);
        sb.append("}");
        return sb.toString();
    }

}
