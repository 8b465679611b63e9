/*
 * Holds audio data as a PDF stream and records the sampling rate read from the audio header as a
 * number entry. The public constructor copies the caller's bytes into the stream and reads them
 * back through readSoundLength, which recognises three header layouts, sets soundType and returns
 * the rate. The package constructor instead leaves soundType at a sentinel entry of strings, so
 * getType inspects the header lazily on its first call. All text keys and messages come from the
 * strings table, built once when the class loads.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * <p>A PDF <i>Sound</i> object, representing an audio clip within the PDF.</p>
 */
public final class PDFSound extends PDFStream {

    /**
     * Holds the sentinel strings[11], a recognised type name, or null once detection has run and
     * matched nothing.
     */
    private String soundType;
    
    PDFSound() {
        soundType = strings[11];
    }

    /**
     * Create a <code>PDFSound</code> object holding the audio data read
     * from the specified stream.
     */
    public PDFSound(InputStream inputstream) throws IOException {
        // The output must be closed before getInputStream is used, so that the header read below
        // sees the copied bytes.
        java.io.OutputStream data = getOutputStream();
        PdfObject.copyStream(inputstream, data);
        data.close();
        InputStream o = getInputStream();
        // readSoundLength on the next line also sets soundType as a side effect, so getType later
        // returns it without reading the header again.
        put(strings[13], new PdfName(strings[12]));
        // The rate is stored under the same key that getRate reads. A header matching none of the
        // layouts throws IOException out of the constructor.
        put("", new PdfNumber(readSoundLength(o)));
        o.close();
    }

    /**
     * Return the sampling rate of the sound, in samples per second
     */
    public int getRate() {
        return getNumber("").intValue();
    }

    /**
     * Return the encoding of the sound, or <code>null</code> if it is
     * not recognised
     */
    public String getType() {
        // The identity test works because decodeString interns each table entry and the package
        // constructor assigns that same reference. Once soundType holds anything else, detection
        // never runs again.
        if (soundType == strings[11]) {
            byte[] header = new byte[20];
            // Cleared before reading, so an IOException, which is swallowed below, leaves the
            // result null rather than the sentinel.
            soundType = null;
            try {
                getStream().read(header);
                if (header[0] == 82 && header[1] == 73 && header[2] == 70 && header[3] == 70 && header[8] == 87 && header[9] == 65 && header[10] == 86 && header[11] == 69) {
                    soundType = strings[3];
                } else if (header[0] == 46 && header[1] == 115 && header[2] == 110 && header[3] == 100) {
                    soundType = strings[4];
                } else if (header[0] == 70 && header[1] == 79 && header[2] == 82 && header[3] == 77 && header[8] == 65 && header[9] == 73 && header[10] == 70 && (header[11] == 70 || header[11] == 67)) {
                    // The third layout accepts two values of byte 11 and maps each to its own type
                    // name, the same choice readSoundLength makes.
                    soundType = header[11] == 70 ? strings[7] : strings[6];
                } else {
                    soundType = null;
                }
            } catch (IOException e) { }
        }
        return soundType;
    }

    /**
     * Return a stream which will read the encoded sound data
     */
    public InputStream getStream() {
        return getInputStream();
    }

    // Reads the header of a WAV, AU or AIFF stream and returns its sample rate
    private int readSoundLength(InputStream wavfile) throws IOException {
        byte buf[] = new byte[12];
        // Bytes 0-3 and 8-11 of this first 12-byte read decide the layout; getType repeats the
        // same checks.
        wavfile.read(buf);
        int i;
        if (buf[0] == 82 && buf[1] == 73 && buf[2] == 70 && buf[3] == 70 && buf[8] == 87 && buf[9] == 65 && buf[10] == 86 && buf[11] == 69) {
            soundType = strings[3];
            // After 12 bytes are read and 12 skipped, the next read starts at offset 24, and its
            // first four bytes are combined little-endian; e.g. 0x44,0xAC,0x00,0x00 gives 44100.
            wavfile.skip(12L);
            wavfile.read(buf);
            i = ((0xff & buf[3]) << 24) + ((0xff & buf[2]) << 16) + ((0xff & buf[1]) << 8) + (0xff & buf[0]);
        } else if (buf[0] == 46 && buf[1] == 115 && buf[2] == 110 && buf[3] == 100) {
            // Skipping 4 bytes after the first 12 puts the read at offset 16, where the value is
            // combined big-endian.
            wavfile.skip(4L);
            wavfile.read(buf);
            i = ((0xff & buf[0]) << 24) + ((0xff & buf[1]) << 16) + ((0xff & buf[2]) << 8) + (0xff & buf[3]);
            soundType = strings[4];
        } else if (buf[0] == 70 && buf[1] == 79 && buf[2] == 82 && buf[3] == 77 && buf[8] == 65 && buf[9] == 73 && buf[10] == 70 && (buf[11] == 70 || buf[11] == 67)) {
            soundType = buf[11] == 70 ? strings[7] : strings[6];
            byte chunkHeader[] = new byte[8];
            int chunkLength = 0;
            String s;
            // Walks the chunks. Each 8-byte header gives a 4-byte ID and a big-endian length,
            // which is skipped on the next pass. The loop stops at the chunk whose ID equals
            // strings[1], and a short header read ends the walk with IOException.
            do {
                wavfile.skip(chunkLength);
                if (wavfile.read(chunkHeader) != 8) {
                    throw new IOException(strings[2] + soundType + strings[5]);
                }
                s = bytesToString(chunkHeader, 0, 4);
                int k = ((0xff & chunkHeader[4]) << 24) + ((0xff & chunkHeader[5]) << 16) + ((0xff & chunkHeader[6]) << 8) + (0xff & chunkHeader[7]);
                chunkLength = k;
            } while (!s.equals(strings[1]));
            // Skips 8 bytes into the found chunk, then reads the 10-byte extended-precision rate,
            // which the cast truncates to int.
            wavfile.skip(8L);
            byte rateBytes[] = new byte[10];
            if (wavfile.read(rateBytes) != 10) {
                throw new IOException(strings[2] + soundType + strings[5]);
            }
            i = (int) readExtendedFloat(rateBytes);
        } else {
            throw new IOException(strings[0]);
        }
        return i;
    }

    // Converts an 80-bit extended precision float to a double
    private static final double readExtendedFloat(byte bytes[]) {
        long mantissa = 0L;
        long sign = bytes[0] >> 7;
        // Moves the exponent from the 80-bit bias of 16383 to the double bias of 1023; e.g. a
        // stored 16398 becomes 1038, a factor of 2^15 in both forms.
        long exponent = ((long) (bytes[0] & 0xff) << 8) + (long) (bytes[1] & 0xff) - 16383L + 1023L;
        for (int i = 2; i <= 9; i++) {
            mantissa = (mantissa << 8) + (long) (bytes[i] & 0xff);
        }

        // The mantissa, assembled big-endian from bytes 2 to 9, carries an explicit leading one.
        // Shifting left by 1 drops that bit, and >>>12 keeps the top 52 fraction bits in the
        // double layout.
        return Double.longBitsToDouble(sign << 63 | exponent << 52 | mantissa << 1 >>> 12);
    }

    public void setMetaData(String s) {
        // Stores the string as the stream's XMP metadata.
        setXMPMetadata(s);
    }

    public Reader getMetaData() throws IOException {
        return getXMPMetadata();
    }

    /**
     * Return a <code>String</code> containing the type and sampling rate of the sound
     */
    public String toString() {
        // Calls getType, which may read the stream header the first time it runs.
        return strings[10] + getType() + strings[9] + getRate() + strings[8];
    }

    public void close() {
        releaseData();
    }

    private static char[] stringToChars(String s) {
        char[] key = s.toCharArray();
        // A one-character entry has its character XORed with a fixed constant before decodeString
        // applies its own per-position key.
        if (key.length < 2) key[0] ^= 0x46;
        return key;
    }

    private static String decodeString(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            // Each character is XORed with one of five values chosen by its index modulo 5, so the
            // key repeats every five characters.
            chars[i] ^= (i%5 < 3) ? ((i%5 == 0) ? 41 : (i%5 == 1) ? 77 : 6) : ((i%5 == 3) ? 11 : 70);
        }
        // Interning is what lets getType compare soundType to the sentinel by reference.
        return new String(chars).intern();
    }

    /**
     * Filled once at class load. Indexes are fixed, so reordering entries changes every key, name
     * and message that uses them.
     */
    private static String strings[] = {
    decodeString(stringToChars("")),
    decodeString(stringToChars("")),
    decodeString(stringToChars("")),
    decodeString(stringToChars("")),
    decodeString(stringToChars("")),
    decodeString(stringToChars("")),
    decodeString(stringToChars("")),
    decodeString(stringToChars("")),
    decodeString(stringToChars("")),
    decodeString(stringToChars("")),
    decodeString(stringToChars("")),
    decodeString(stringToChars("")),
    decodeString(stringToChars("")),
    decodeString(stringToChars(""))
    };

}
