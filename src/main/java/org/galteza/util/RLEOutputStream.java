package org.galteza.util;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An {@link OutputStream} that run-length encodes its data in fixed-size blocks.
 * A block is encoded and written once it is full, or when flushed.
 */

public final class RLEOutputStream extends OutputStream {

	private OutputStream out;
	private int pos;
	private byte[] buffer, encoded;
	
	public RLEOutputStream(OutputStream out, int bufsize) {
		this.out = out;
		this.buffer = new byte[bufsize];
		// Size for the worst-case encoding. For example, bufsize 127 gives 130 bytes.
		this.encoded = new byte[(int)((double)bufsize / 127.0 * 128 + 2)];
	}

	public void write(int b) throws IOException {
		buffer[pos++] = (byte)b;
		// Encoding happens only on a full block. A partial block waits for more bytes or flush.
		if(pos==buffer.length) {
			encode(pos);
		}
	}

	/**
	 * Encode and write the first len bytes of the block.
	 */
	private void encode(int len) throws IOException {
		{
			pos = 0;
			int inpos = 0;
			int outpos = 0;
			while (inpos < len) {
				int t = 1;
				byte last = buffer[inpos];
				// Runs are capped at 127 bytes.
				while (t < 127 && inpos < len - 1 && buffer[inpos] == buffer[inpos+1]) {
					t++;
					inpos++;
				}
				if (t > 1) {
					inpos++;
					// Header -(t-1) as an unsigned byte is 257-t. For example, t=3 gives 254,
					// which the decoder expands to three copies. Headers never reach 128, the
					// decoder's end marker.
					encoded[outpos++] = (byte)(-(t - 1));
					encoded[outpos++] = last;
				}
				int x = 0;
				int outpoffs = outpos;
				// The literal run continues while the next byte or the one after differs, and
				// stops at 128 bytes, which gives header 127.
				while (x < 128 && ((inpos < len - 1 && buffer[inpos] != buffer[inpos+1]) || (inpos < len - 2 && buffer[inpos] != buffer[inpos+2]))) {
					x++;
					// Pre-increment leaves the slot at outpoffs free for the literal header.
					encoded[++outpos] = buffer[inpos++];
				}
				if (x > 0) {
					encoded[outpoffs]=(byte)(x-1);
					outpos++;
				}
				// A lone final byte joins the current literal run if it has room. Otherwise it
				// gets its own header 0.
				if (inpos == len - 1) {
					if (x > 0 && x < 128) {
						encoded[outpoffs]++;
						encoded[outpos++] = buffer[inpos++];
					} else {
						encoded[outpos++] = 0;
						encoded[outpos++] = buffer[inpos++];
					}
				}
			}
			out.write(encoded,0,outpos);
		}
	}

	public void write(byte[] buffer, int offset, int length) throws IOException { 
		for (int i=0;i<length;i++) {
			write(buffer[offset + i]);
		}
	}

	public void flush() throws IOException {
		if (pos!=0) {
			// A part-filled block is encoded as it is.
			encode(pos);
		}
		out.flush();
	}

	public void close() throws IOException {
		flush();
		out.close();
	}

}
