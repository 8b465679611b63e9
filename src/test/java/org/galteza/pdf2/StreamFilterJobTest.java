package org.galteza.pdf2;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.galteza.util.BackedInputStream;
import org.junit.jupiter.api.Test;

/**
 * Stream data through each filter: written into a document, read back with the part-1 reader
 * and decoded through the stream's filter chain; and the damage the reading copes with.
 */
class StreamFilterJobTest {

    private static PDFStream stream(String filter, byte[] raw, TypedDictionary parms) {
        PDFStream s = new PDFStream();
        s.setRawData(raw);
        s.put("Filter", PdfName.valueOf(filter));
        s.put("DecodeParms", parms);
        return s;
    }

    private static TypedDictionary parms(Object... keyValues) {
        TypedDictionary d = new TypedDictionary();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            d.put((String) keyValues[i], v instanceof Boolean ? ((Boolean) v ? PdfBoolean.TRUE : PdfBoolean.FALSE) : PdfNumber.valueOf((Integer) v));
        }
        return d;
    }

    /** Pack codes of the given bit width, most significant bit first */
    private static byte[] pack(int width, int... codes) {
        byte[] b = new byte[(codes.length * width + 7) / 8];
        int bit = 0;
        for (int code : codes) {
            for (int i = width - 1; i >= 0; i--, bit++) {
                if ((code >> i & 1) != 0) {
                    b[bit >> 3] |= 0x80 >> (bit & 7);
                }
            }
        }
        return b;
    }

    @Test
    void streamDataRoundTripsThroughEachFilter() throws IOException {
        // Flate with the PNG Up predictor: two rows of three bytes
        PDFStream flate = new PDFStream();
        FlateEncoder enc = new FlateEncoder(flate);
        enc.write(new byte[] { 2, 10, 20, 30, 2, 1, 1, (byte) 255 });
        enc.complete();
        enc.close();
        flate.put("DecodeParms", parms("Predictor", 12, "Columns", 3));
        // ASCIIHex, then Flate in front of it
        PDFStream chain = stream("ASCIIHexDecode", "48 65 6c6C6F>".getBytes(ISO_8859_1), null);
        enc = new FlateEncoder(chain, true);
        enc.write(chain.getRawData());
        enc.complete();
        enc.close();
        PDFStream[] streams = {
            flate,
            chain,
            stream("ASCII85Decode", "87cURD_*#-6q/=~>".getBytes(ISO_8859_1), null),
            // clear, A, B, AB, ABA (defined by the code before it), end
            stream("LZWDecode", pack(9, 256, 'A', 'B', 258, 260, 257), null),
            // three literal bytes, 'x' four times, end
            stream("RunLengthDecode", new byte[] { 2, 'a', 'b', 'c', (byte) 253, 'x', (byte) 128 }, null),
            // G4, 8 pixels wide: white 4 black 4 in horizontal mode, then the same row as two V0
            stream("CCITTFaxDecode", pack(12, 0b001101101111), parms("K", -1, "Columns", 8, "Rows", 2)),
        };
        byte[][] expected = {
            { 10, 20, 30, 11, 21, 29 },
            "Hello".getBytes(ISO_8859_1),
            "Hello, PDF!".getBytes(ISO_8859_1),
            "ABABABA".getBytes(ISO_8859_1),
            "abcxxxx".getBytes(ISO_8859_1),
            { (byte) 0xF0, (byte) 0xF0 },
        };
        PDF pdf = new PDF();
        PdfArray all = new PdfArray(streams.length);
        for (PDFStream s : streams) {
            all.add(s);
        }
        pdf.getTrailerDictionary("Root").put("Streams", all);
        Map<Integer, PdfObject> objects = DocumentJobTest.readObjects(DocumentJobTest.render(pdf));
        PdfArray read = (PdfArray) ((TypedDictionary) objects.get(1)).get("Streams");
        for (int i = 0; i < streams.length; i++) {
            PDFStream s = (PDFStream) DocumentJobTest.deref(objects, read.get(i));
            assertArrayEquals(expected[i], s.getInputStream().readAllBytes(), s.toString());
        }
    }

    @Test
    void damagedOrTruncatedFlateDataIsFlaggedNotThrown() throws IOException {
        byte[] text = new byte[4000];
        for (int i = 0; i < text.length; i++) {
            text[i] = (byte) ('a' + i * 7 % 26);
        }
        PDFStream whole = new PDFStream();
        FlateEncoder enc = new FlateEncoder(whole);
        enc.write(text);
        enc.complete();
        enc.close();
        byte[] good = whole.getRawData();

        PDFStream truncated = new PDFStream(whole);
        truncated.setRawData(java.util.Arrays.copyOf(good, good.length / 2));
        byte[] damagedData = good.clone();
        for (int i = 2; i < damagedData.length - 4; i++) {
            damagedData[i] = (byte) 0xff;
        }
        PDFStream damaged = new PDFStream(whole);
        damaged.setRawData(damagedData);

        assertArrayEquals(text, whole.getInputStream().readAllBytes());
        assertFalse(whole.checkDamage(1));
        for (PDFStream s : new PDFStream[] { truncated, damaged }) {
            assertTrue(s.getInputStream().readAllBytes().length < text.length);
            assertTrue(s.checkDamage(1));
        }
    }

    @Test
    void truncatedFlateDataHasNothingAvailableAfterItsEnd() throws IOException {
        PDFStream whole = new PDFStream();
        FlateEncoder enc = new FlateEncoder(whole);
        for (int i = 0; i < 4000; i++) {
            enc.write('a' + i * 7 % 26);
        }
        enc.complete();
        enc.close();
        byte[] good = whole.getRawData();
        PDFStream truncated = new PDFStream(whole);
        truncated.setRawData(java.util.Arrays.copyOf(good, good.length / 2));
        InputStream in = truncated.getInputStream();
        in.readAllBytes();
        // a caller reading while available() is above 0 must stop
        assertEquals(0, in.available());
    }

    @Test
    void predictorRowsSurviveSkipsAndADamagedRowSize() throws IOException {
        // two Up rows of three bytes: a row skipped whole is still the previous row of the next
        byte[] up = { 2, 10, 20, 30, 2, 1, 1, (byte) 255 };
        InputStream in = new PredictorInputStream(new java.io.ByteArrayInputStream(up), 12, 3, 8);
        assertEquals(3, in.skip(3));
        assertArrayEquals(new byte[] { 11, 21, 29 }, in.readNBytes(3));
        // a skip at the end skips nothing and leaves the stream at its end
        assertEquals(0, in.skip(1));
        assertEquals(-1, in.read());
        // a column count out of range reads the rest as one row
        byte[] one = { 0, 7, 8, 9 };
        in = new PredictorInputStream(new java.io.ByteArrayInputStream(one), 12, -1, 8);
        assertArrayEquals(new byte[] { 7, 8, 9 }, in.readAllBytes());
    }

    @Test
    void unknownFilterThrowsWhenRead() {
        InputStream in = stream("NoSuchDecode", new byte[] { 1, 2 }, null).getInputStream();
        IOException e = assertThrows(IOException.class, in::read);
        assertTrue(e.getMessage().contains("NoSuchDecode"));
    }

    @Test
    void streamWithWrongLengthIsReadToEndstream() throws IOException {
        byte[] file = "7 0 obj\n<</Length 99>>\nstream\nabc\nendstream\nendobj\n8 0 obj\n<</Length 3>>stream\r\nxyz\r\nendstream endobj".getBytes(ISO_8859_1);
        PdfReader reader = new PdfReader(new ContentParser(BackedInputStream.getInstance(file), false));
        assertArrayEquals("abc".getBytes(ISO_8859_1), ((PDFStream) reader.readObject(0, 0, 7, 0)).getRawData());
        int eight = new String(file, ISO_8859_1).indexOf("8 0 obj");
        assertArrayEquals("xyz".getBytes(ISO_8859_1), ((PDFStream) reader.readObject(eight, 0, 8, 0)).getRawData());
        // the object found must be the one the cross-reference names
        LocatedIOException e = assertThrows(LocatedIOException.class, () -> reader.readObject(eight, 0, 9, 0));
        assertTrue(e.getMessage().contains("8/0"), e.getMessage());
    }

    @Test
    void textWrittenButNotFlushedIsKeptByACopyAndAfterARawWrite() throws IOException {
        PDFStream s = new PDFStream();
        s.writeText("ab");
        s.flush();
        s.writeText("cd");
        // the copy holds what was written since the flush, with entries that match its data
        assertArrayEquals("abcd".getBytes(ISO_8859_1), new PDFStream(s).getInputStream().readAllBytes());
        // text written after the raw stream was opened is added to the decoded data
        s.flush();
        s.getRawOutputStream();
        s.writeText("ef");
        assertArrayEquals("abcdef".getBytes(ISO_8859_1), s.getInputStream().readAllBytes());
    }
}
