/*
 * Wraps a BackedInputStream to check the TIFF header and then read typed values. The constructor
 * refuses streams over Integer.MAX_VALUE bytes, sets the stream's byte order from the first two
 * bytes, then requires the version word 42. Every later multi-byte read depends on that byte
 * order.
 */
package org.galteza.tiff;

import java.io.IOException;

import org.galteza.util.BackedInputStream;

class TiffInputReader {

    private final BackedInputStream in;

    TiffInputReader(BackedInputStream in) throws IOException {
        this.in = in;
        // Positions and offsets are narrowed to int, so longer streams are refused.
        if (in.length()>Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Stream too large");
        }
        // Byte order marker: "MM" is big-endian, "II" is little-endian
        int magic = readUnsignedShort();
        if (magic==0x4d4d) {
            in.setBigEndian(true);
        } else if (magic==0x4949) {
            in.setBigEndian(false);
        } else {
            throw new IOException("TIFF: not a TIFF image - no magic number");
        }
        // This read follows setBigEndian, so 42 decodes correctly in either byte order.
        magic = readUnsignedShort();
        if (magic!=0x002a) {
            throw new IOException("TIFF: Not a TIFF image - no version marker");
        }
    }
    
    void prefetch(long offset, int length) throws IOException {
        in.fetch(offset, length);
    }
    
    int getPosition() {
        return (int)in.tell();
    }
    
    void seekTo(long pos) throws IOException {
        in.seek(pos);
    }
    
    int readByte() throws IOException {
        return (int)in.readeof();
    }

    int readUnsignedShort() throws IOException {
        return in.readUShort();
    }

    int readInt() throws IOException {
        return (int)in.readInt();
    }

    int readSignedByte() throws IOException {
        // The byte cast sign-extends, so 0xFF becomes -1.
        return (int)(byte)in.readeof();
    }

    int readShort() throws IOException {
        return in.readShort();
    }

    int readOffset() throws IOException {
        return (int)in.readInt();
    }

    double readURational() throws IOException {
        // The masks make both words unsigned, so 0xFFFFFFFF over 2 gives 2147483647.5, not -0.5.
        return (in.readInt()&0xffffffffL) / (double)(in.readInt()&0xffffffffL);
    }

    double readRational() throws IOException {
        return in.readInt() / (double)in.readInt();
    }

    double readFloat() throws IOException {
        return in.readIEEEFloat();
    }

    double readDouble() throws IOException {
        return in.readIEEEDouble();
    }

    public long length() {
        return in.length();
    }
    
    BackedInputStream getStream() {
        return in;
    }
}
