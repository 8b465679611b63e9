package org.galteza.util;

import java.io.EOFException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

/**
 * A class used to encode and decode content written in Base64. This class
 * supports any InputStream.
 * <p>
 * <i>Note.</i> Unless decoding in tolerant mode, this code will
 * skip whitespace and any byte with value <code>0x0</code>. If this
 * is an issue preprocess your InputStream first.
 */
public class Base64 {

    /**
     * -1 marks every byte that is not in the Base64 alphabet.
     */
    private static final int[] decodeTable = new int[256];
    private static final int[] encodeTable = new int[64];

    static {
        String code = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i=0;i<256;i++)
            decodeTable[i] = -1;
        for (int i=0;i<code.length();i++) {
            char b = code.charAt(i);
            decodeTable[b] = i;
            // Entries are character codes and are written out directly as output bytes.
            encodeTable[i] = (byte)b;
        }
    }

    /**
     * Read the next byte from the stream that should be decoded.
     * In tolerant mode any byte that is neither a Base64 character
     * nor '=' is skipped; otherwise whitespace and 0x0 are skipped.
     *
     * @param in an InputStream containing Base64 encoded data
     * @param tolerant whether to skip illegal characters
     * @return the next significant byte, or a negative value at end of stream
     */
    private static int readSignificant(InputStream in,boolean tolerant) throws IOException {
        while (true) {
	        // A negative value means end of stream and is passed straight through.
	        int c = in.read();
	        if (c < 0)
	            return c;
            else if (tolerant) {
	    	    if (c == '=' || decodeTable[c] != -1) {
	    	        return c;
                }
            }
            else {
	            // Outside tolerant mode only LF, CR, space, tab and 0 are skipped. Anything else
	            // is returned, and any character other than '=' is then rejected by decodeChar.
	            if (!(c==10 || c==13 || c==32 || c==9 || c==0)) {
		            return c;
                }
            }
        }
    }

    private static final int decodeChar(int c) throws IOException {
	    int d = decodeTable[c];
	    if (d<0) {
            throw new IOException("Illegal Base64 character 0x"+Integer.toHexString(c));
        }
	    return d;
    }

    /**
     * Convenience method to create a Base64 decoding InputStream from a Reader
     * object. This returns an InputStream that when read yields the decoded
     * data represented in the Reader,
     * <p>
     * <i>Note.</i> Characters in the Reader are capped at 255, so this
     * may not work as expected if character set encoding is involved.
     */
    public static InputStream getDecoder(final Reader in,boolean tolerant) {
        return getDecoder(new InputStream() {
            public int read() throws IOException {
                // Math.min keeps -1 as end of stream and clamps larger characters to 255, so
                // decodeTable is never indexed past 255.
                return Math.min(255, in.read());
            }
            public void close() throws IOException {
                in.close();
            }
        }, tolerant);
    }

    /**
     * The InputStream may contain PEM headers and footers in
     * addition to the pure Base64 string. Depending on the
     * value of <code>tolerant</code> these should either be
     * skipped over or cause an exception.
     *
     * @param in an InputStream containing Base64 encoded data
     * @param tolerant whether to skip illegal characters rather than
     * fail when they are encountered.
     * @return an InputStream that yields the decoded bytes.
     */
    public static InputStream getDecoder(InputStream in,boolean tolerant) {
	    return new InputStream() {
	        int bits;
	        int next;

	        public void close() throws IOException {
	            in.close();
	        }

	        public int available() throws IOException {
	            // This estimate assumes every 4 available input bytes yield 3 output bytes, so 8
	            // bytes available reports 6.
	            return (in.available() / 4) * 3;
	        }

	        public int read() throws IOException {
	    	    // next counts the decoded bytes still held in bits from the current 4-character
	    	    // group.
	    	    if (next==0) {
                    int b1 = readSignificant(in,tolerant);
                    if (b1 >= 0) {
			            int b2 = readSignificant(in,tolerant);
			            // Input must come in complete groups of four. A trailing group of 1 to 3
			            // characters throws.
			            if (b2 < 0)
			            	throw new EOFException("Base64 input is 1 byte too long");
			            int b3 = readSignificant(in,tolerant);
			            if (b3 < 0)
			            	throw new EOFException("Base64 input is 2 bytes too long");
			            int b4 = readSignificant(in,tolerant);
			            if (b4 < 0)
			            	throw new IOException("Base64 input is 3 bytes too long");

			            // "xxx=" decodes to 2 bytes and "xx==" to 1 byte. '=' in the first or
			            // second position fails in decodeChar.
			            if (b4 != '=') {
			            	bits = decodeChar(b1) << 18 | decodeChar(b2) << 12 | decodeChar(b3) << 6 | decodeChar(b4);
			            	next = 3;
			            }
			            else if (b3 != '=') {
		        		    // 6+6+6 bits, minus the 2 padding bits of the third character, leave
		        		    // 16 bits, which is two bytes.
		        		    bits = decodeChar(b1) << 10 | decodeChar(b2) << 4 | decodeChar(b3) >> 2;
		        		    next = 2;
			            }
			            else {
			            	// 6 bits plus the top 2 bits of the second character give 8 bits,
			            	// which is one byte.
			            	bits = decodeChar(b1) << 2 | decodeChar(b2) >> 4;
			            	next = 1;
			            }
	                }
	            }
		        // Bytes are returned high first. With next=3 the shifts are 16, then 8, then 0.
		        if (next==0)
		            return -1;
	            else return (bits >> (8 * --next)) & 0xFF;
            }
        };
    }

    /**
     * Helper method to perform Base64 decoding of the supplied string
     * back to a byte[]
     *
     * @param s the String
     * @return a byte[]
     * @throws IllegalArgumentException if <code>s</code> contains
     * an illegal character.
     */
    public static byte[] decode(String s) {
        if (s==null)
            return null;
        if (s.length()==0)
            return new byte[0];
        try {
            final int len = s.length();
            InputStream in = getDecoder(new InputStream() {
                int pos;
                public int read() {
                    return pos==len ? -1 : Math.min(255, (int)s.charAt(pos++));
                }
            }, false);
            // Each 4 characters yield at most 3 bytes, so this is the usual upper bound. The array
            // grows by half if exceeded and is trimmed afterwards.
            byte[] buf = new byte[(s.length()/4)*3];
            int ptr = 0;
            for (int c=in.read();c>=0;c=in.read()) {
                if (ptr == buf.length) {
                    byte nbuf[] = new byte[ptr+(ptr>>1)];
                    System.arraycopy(buf,0,nbuf,0,ptr);
                    buf = nbuf;
                }
                buf[ptr++] = (byte)c;
            }
            in.close();
            if (ptr != buf.length) {
                byte[] nbuf = new byte[ptr];
                System.arraycopy(buf,0,nbuf,0,ptr);
                buf = nbuf;
            }
            return buf;
        }
        catch (IOException e) {
            IllegalArgumentException e2;
            try {
                // The IOException is kept as the cause. If initCause fails, only its message is
                // carried over.
                e2 = (IllegalArgumentException)new IllegalArgumentException("IOException").initCause(e);
            } 
            catch (Throwable e3) {
                e2 = new IllegalArgumentException(e.getMessage());
            }
            throw e2;
        }
    }

    /**
     * Convenience method to create a Base64 encoding OutputStream that writes
     * to an Appendable. Bytes written to the returned OutputStream are
     * appended to <code>out</code> as Base64 characters. If <code>out</code>
     * is a Writer it is flushed and closed along with the returned stream.
     */
    public static OutputStream getEncoder(final Appendable out,boolean breakLines) {
        return getEncoder(new OutputStream() {
            public void write(int b) throws IOException {
                // Encoder output is ASCII, so each byte maps to exactly one char.
                out.append((char)b);
            }
            public void flush() throws IOException {
                if (out instanceof Writer)
                    ((Writer)out).flush();
            }
            public void close() throws IOException {
                if (out instanceof Writer)
                    ((Writer)out).close();
            }
        }, breakLines);
    }

    /**
     * Return an OutputStream that Base64 encodes output to another OutputStream.
     * @param out the underlying stream to which the Base64 encoded data is written.
     * @param breakLines whether to write a newline after every 54 input bytes
     * @return an OutputStream that Base64 encodes around the underlying stream.
     */
    public static OutputStream getEncoder(OutputStream out,final boolean breakLines) {
        return new FilterOutputStream(out) {
            private int bits;
            private int count;
            public void write(int in) throws IOException {
                // Input bytes are shifted into a 24-bit group. Every third byte emits four 6-bit
                // characters.
                bits = bits<<8 | ((int)in & 0xff);
                if ((++count % 3)==0) {
                    out.write(encodeTable[(bits >> 18) & 0x3f]);
                    out.write(encodeTable[(bits >> 12) & 0x3f]);
                    out.write(encodeTable[(bits >>  6) & 0x3f]);
                    out.write(encodeTable[(bits      ) & 0x3f]);
                    bits = 0;
                    // 54 input bytes produce 72 output characters per line.
                    if (breakLines && (count % 54)==0)
                        out.write('\n');
                }
            }
            public void flush() throws IOException {
                // flush pads any partial group and resets count. A flush mid-stream therefore ends
                // a padded group, and both grouping and line counting restart afterwards.
                if ((count % 3)==1) {
                    // One leftover byte is moved to the top 8 bits of the group. The two
                    // characters carry 6+2 bits, followed by "==".
                    bits <<= 16;
                    out.write(encodeTable[(bits >> 18) & 0x3f]);
                    out.write(encodeTable[(bits >> 12) & 0x3f]);
                    out.write('=');
                    out.write('=');
                }
                else if ((count % 3)==2) {
                    bits <<= 8;
                    out.write(encodeTable[(bits >> 18) & 0x3f]);
                    out.write(encodeTable[(bits >> 12) & 0x3f]);
                    out.write(encodeTable[(bits >>  6) & 0x3f]);
                    out.write('=');
                }
                out.flush();
                count = 0;
            }
            public void close() throws IOException {
                // Closing without this flush would drop the trailing partial group and its
                // padding.
                flush();
                super.close();
            }
        };
    }

    /**
     * Helper method to perform Base64 encoding of the supplied bytes.
     *
     * @param d the byte[]
     * @return a Base64 encoded String, or null if <code>d</code> is null
     */
    public static final String encode(byte[] d) {
        if (d==null)
          return null;
        if (d.length==0)
          return "";

        try {
            // An Error, such as a missing class, switches to the local encoder below.
            return java.util.Base64.getEncoder().encodeToString(d);
        }
        catch (Error e) {
            // java.util.Base64 unavailable: fall back to our own encoder
            try {
                // Every 3 bytes, rounded up, need 4 characters, so 10 bytes reserve 16 chars.
                final StringBuilder sb = new StringBuilder((int)(Math.ceil((d.length/3.0f)) * 4));
                OutputStream out = getEncoder(new OutputStream() {
                    public void write(int ch) { sb.append((char)(ch & 0xff)); }
                },false);
                out.write(d);
                // close flushes the final 1 or 2 bytes along with their '=' padding.
                out.close();
                return sb.toString();
            } catch (IOException e2) {
                // unlikely!
                throw new RuntimeException("IOException reading from byte array",e2);
            }
        }
    }
}
