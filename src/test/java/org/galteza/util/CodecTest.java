/*
 * Round-trips data through the CCITT, LZW, run-length and ARC4 encoders and decoders, and feeds
 * hand-built CCITT, LZW and run-length streams to the decoders for edge cases: the black-is-1
 * setting, decoding again after reset, flushing mid-stream, code table restarts, a bad code met
 * after the expected length, and an end-of-data byte.
 */
package org.galteza.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import org.junit.jupiter.api.Test;

class CodecTest {

    @Test
    void ccittRoundTrip() throws Exception {
        int width = 20, height = 6;
        // 20 pixels need 3 bytes per row, the last byte holding 4 pixels in its top nibble.
        byte[] image = new byte[3 * height];
        new Random(1).nextBytes(image);
        for (int y = 0; y < height; y++) {
            image[y * 3 + 2] &= (byte)0xF0;     // bits past the width are zero
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (CCITTOutputStream cout = new CCITTOutputStream(out, width, true)) {
            cout.write(image);
        }
        // The boolean just before the height is the black-is-1 setting, as
        // ccittBlackIs1GivesBlackAsOne shows.
        InputStream in = new CCITTInputStream(new ByteArrayInputStream(out.toByteArray()), width, true, false, false, false, true, height);
        assertArrayEquals(image, in.readAllBytes());
    }

    @Test
    void ccittBlackIs1GivesBlackAsOne() throws Exception {
        // T.6: horizontal mode, white run 1, black run 15, then end of block
        byte[] g4 = { 0x23, (byte)0x86, 0, 4, 0, 0x40 };
        InputStream in = new CCITTInputStream(new ByteArrayInputStream(g4), 16, true, false, false, false, true, 1);
        // 0x7F is a 0 bit then seven 1 bits and 0xFF eight more, so with black-is-1 the first
        // pixel is white and the next 15 black.
        assertEquals(0x7F, in.read());
        assertEquals(0xFF, in.read());
        in = new CCITTInputStream(new ByteArrayInputStream(g4), 16, true, false, false, false, false, 1);
        // With the flag false the same runs come out inverted.
        assertEquals(0x80, in.read());
        assertEquals(0x00, in.read());
    }

    @Test
    void ccittDecodesAgainAfterResetFollowingEndOfBlock() throws Exception {
        byte[] g4 = { 0x23, (byte)0x86, 0, 4, 0, 0x40 };
        CCITTInputStream in = new CCITTInputStream(new ByteArrayInputStream(g4), 16, true, false, false, false, true);
        assertArrayEquals(new byte[] { 0x7F, (byte)0xFF }, in.readAllBytes());
        // After end of block the decoder reports end of data; reset on a fresh stream must decode
        // again at the same width and give the same two bytes.
        in.reset(new ByteArrayInputStream(g4));
        assertArrayEquals(new byte[] { 0x7F, (byte)0xFF }, in.readAllBytes());
    }

    @Test
    void lzwFlushKeepsOneValidStream() throws Exception {
        byte[] data = "ABABABA then more bytes after the flush".getBytes("ISO-8859-1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (LZWOutputStream lout = new LZWOutputStream(out)) {
            lout.write(data, 0, 7);
            // Flushing after 7 bytes must not end the code stream: one decoder has to read all 39
            // bytes back as a single stream.
            lout.flush();
            lout.write(data, 7, data.length - 7);
        }
        assertArrayEquals(data, new LZWInputStream(new ByteArrayInputStream(out.toByteArray()), 9, (byte)1).readAllBytes());
        out.reset();
        // An encoder closed without any bytes must still leave output that decodes to nothing.
        new LZWOutputStream(out).close();
        assertArrayEquals(new byte[0], new LZWInputStream(new ByteArrayInputStream(out.toByteArray()), 9, (byte)1).readAllBytes());
    }

    @Test
    void lzwRoundTripAcrossTableResets() throws Exception {
        byte[] data = new byte[30000];
        Random r = new Random(2);
        for (int i = 0; i < data.length; i++) {
            // Seven values shifted up by one every 1000 bytes keep producing new strings over
            // 30000 bytes, so the code table fills and must restart without losing data.
            data[i] = (byte)(r.nextInt(7) + i / 1000);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (LZWOutputStream lout = new LZWOutputStream(out)) {
            lout.write(data);
        }
        InputStream in = new LZWInputStream(new ByteArrayInputStream(out.toByteArray()), 9, (byte)1);
        assertArrayEquals(data, in.readAllBytes());
    }

    @Test
    void lzwStopsAtExpectedLengthInBulkReads() throws Exception {
        // 9-bit codes 'A', 'B', then 400, which is no code yet
        byte[] lzw = { 0x20, (byte)0x90, (byte)0xb2, 0 };
        // The fourth argument, 2, is the expected length: readAllBytes stops after 'A' and 'B'
        // rather than failing, yet the stream still reports the damage.
        LZWInputStream in = new LZWInputStream(new ByteArrayInputStream(lzw), 9, (byte)1, 2);
        assertArrayEquals(new byte[] { 'A', 'B' }, in.readAllBytes());
        assertTrue(in.isDamaged());
    }

    @Test
    void rleRoundTripOfPartBlock() throws Exception {
        byte[] data = new byte[300];
        for (int i = 0; i < data.length; i++) {
            // 100 equal bytes give a run; 100 to 299 cast to bytes change at every step, so they
            // must go out as literals.
            data[i] = (byte)(i < 100 ? 5 : i);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (RLEOutputStream rout = new RLEOutputStream(out, 128)) {
            rout.write(data, 0, data.length);
        }
        assertArrayEquals(data, new RLEInputStream(new ByteArrayInputStream(out.toByteArray())).readAllBytes());
    }

    @Test
    void rleStopsAtEndOfData() throws Exception {
        // 0 means one literal byte follows (65) and 128 ends the data, so the 66 is never returned
        // and every later read gives -1.
        InputStream in = new RLEInputStream(new ByteArrayInputStream(new byte[] { 0, 65, (byte)128, 66 }));
        assertEquals(65, in.read());
        assertEquals(-1, in.read());
        assertEquals(-1, in.read());
    }

    @Test
    void arc4EncryptDecrypt() throws Exception {
        byte[] key = "Key".getBytes("ISO-8859-1");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ARC4OutputStream aout = new ARC4OutputStream(out, key)) {
            aout.write("Plaintext".getBytes("ISO-8859-1"));
        }
        assertEquals("bbf316e8d940af0ad3", java.util.HexFormat.of().formatHex(out.toByteArray()));
        // ARC4 XORs the data with a key stream, so a decoder keyed the same way restores the plain
        // text.
        InputStream in = new ARC4InputStream(new ByteArrayInputStream(out.toByteArray()), key);
        assertEquals("Plaintext", new String(in.readAllBytes(), "ISO-8859-1"));
    }
}
