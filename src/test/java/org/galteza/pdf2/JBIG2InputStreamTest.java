/*
 * Builds a minimal JBIG2 page by hand from CCITT-coded rows and checks that a PDFStream with the
 * JBIG2Decode filter returns the same packed rows and a matching BufferedImage. It also checks
 * that a truncated header fails on the first read with an IOException as the cause. segment writes
 * each segment header, and jbig2 puts a page information segment before an immediate generic
 * region whose data is the MMR output.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.galteza.util.CCITTOutputStream;
import org.junit.jupiter.api.Test;

class JBIG2InputStreamTest {

    /**
     * Writes an 11-byte segment header: 4-byte number, type byte, referred-to byte, page byte and
     * 4-byte data length.
     */
    private static void segment(DataOutputStream d, int number, int type, int length) throws IOException {
        d.writeInt(number);
        d.write(type);
        d.write(0);         // refers to no segment
        d.write(1);         // page 1
        d.writeInt(length);
    }

    /** A JBIG2 page (as PDF embeds it) of one generic region coded with MMR, from packed rows, 0 for black */
    private static byte[] jbig2(int w, int h, byte[] rows) throws IOException {
        ByteArrayOutputStream mmr = new ByteArrayOutputStream();
        CCITTOutputStream ccitt = new CCITTOutputStream(mmr, w, false);
        ccitt.write(rows);
        ccitt.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // The 19 data bytes are the 4-byte width, the 4-byte height, eight zero bytes, one flag
        // byte and a two-byte striping field.
        segment(d, 0, 48, 19);          // page information: size, resolution, flags, striping
        d.writeInt(w);
        d.writeInt(h);
        d.writeLong(0);
        d.write(0);
        d.writeShort(0);
        // The region data is 18 bytes of header, namely width, height, eight zero bytes, one zero
        // byte and the flag byte, followed by the MMR data.
        segment(d, 1, 38, 18 + mmr.size());     // immediate lossless generic region
        d.writeInt(w);
        d.writeInt(h);
        d.writeLong(0);
        d.write(0);
        d.write(1);                     // MMR
        mmr.writeTo(d);
        return out.toByteArray();
    }

    @Test
    void decodesJbig2ThroughTheFilterChain() throws Exception {
        // Twelve pixels pack into 2 bytes per row, so the 6 bytes hold 3 rows.
        byte[] rows = { (byte)0xF0, 0x10, 0x0F, (byte)0xF0, (byte)0x80, 0x00 };    // 12 x 3
        PDFStream stream = new PDFStream();
        stream.setData(jbig2(12, 3, rows));
        stream.put("Filter", PdfName.valueOf("JBIG2Decode"));
        InputStream in = stream.getInputStream();
        // Reading the whole filtered stream must give back the packed rows exactly as they went
        // in.
        assertArrayEquals(rows, in.readAllBytes());
        BufferedImage image = ((JBIG2InputStream)in).getBufferedImage(null);
        assertEquals(0xFFFFFFFF, image.getRGB(0, 0));
        assertEquals(0xFF000000, image.getRGB(4, 0));
        assertEquals(0xFFFFFFFF, image.getRGB(11, 0));
        assertEquals(0xFF000000, image.getRGB(1, 2));
    }

    @Test
    void damagedDataFailsOnce() {
        // Five bytes end inside the first segment header, which needs eleven.
        JBIG2InputStream in = new JBIG2InputStream(new ByteArrayInputStream(new byte[] { 0, 0, 0, 0, 48 }), null);
        assertFalse(in.canReadImage());
        // The read failure comes out as a RuntimeException that wraps the IOException.
        RuntimeException e = assertThrows(RuntimeException.class, in::read);
        assertTrue(e.getCause() instanceof IOException, String.valueOf(e.getCause()));
    }
}
