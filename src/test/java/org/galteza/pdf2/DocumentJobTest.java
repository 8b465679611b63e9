package org.galteza.pdf2;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.galteza.util.BackedInputStream;
import org.junit.jupiter.api.Test;

/**
 * The core document job: a document with no page-content classes written plain, compressed and
 * linearized, and read back object by object with the part-1 reader.
 */
class DocumentJobTest {

    /**
     * Renders the whole document into memory, so every test reads it back as one byte array.
     */
    static byte[] render(PDF pdf) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        pdf.render(out);
        return out.toByteArray();
    }

    /** Every object of the file by number: read at each "n g obj", and out of each object stream */
    static Map<Integer, PdfObject> readObjects(byte[] file) throws IOException {
        // A TreeMap keeps objects in number order, so loops over its values meet them in a stable
        // order.
        Map<Integer, PdfObject> map = new TreeMap<Integer, PdfObject>();
        PdfReader reader = new PdfReader(new ContentParser(BackedInputStream.getInstance(file), false));
        // The multiline flag lets ^ match at each line start, so only headers that begin a line
        // count; ISO-8859-1 makes each char index equal the byte offset passed to readObject.
        Matcher m = Pattern.compile("(?m)^(\\d+) (\\d+) obj").matcher(new String(file, ISO_8859_1));
        while (m.find()) {
            int num = Integer.parseInt(m.group(1));
            PdfObject o = reader.readObject(m.start(), 0, num, Integer.parseInt(m.group(2)));
            map.put(num, o);
            // An object stream also adds each object it holds under its own number; a number found
            // twice keeps the one put last.
            if (o instanceof PDFStream && PdfName.valueOf("ObjStm").equals(((PDFStream) o).get("Type"))) {
                ObjectStream os = new ObjectStream(reader, (PDFStream) o, null, null);
                for (int i = 0; i < os.getObjectCount(); i++) {
                    map.put(os.getObjectNumber(i), os.getObject(i));
                }
            }
        }
        return map;
    }

    /** The object a reference in the file points to */
    static PdfObject deref(Map<Integer, PdfObject> objects, PdfObject o) {
        // A direct value is returned as it is, and a reference to a number not in the map yields
        // null.
        return o instanceof PDFReference ? objects.get(((PDFReference) o).getObjectNumber()) : o;
    }

    private static PDF newDocument() {
        PDF pdf = new PDF();
        // The Title entry is how assertDocument finds the info dictionary among the read objects.
        pdf.setInfo("Title", "Job one");
        // A number tree (page labels) in the catalog
        TypedDictionary labels = new TypedDictionary();
        NumberTree<PdfObject> tree = NumberTree.forDictionary(labels);
        // Keys 0 and 4 give the tree two entries, which assertDocument checks by key and by size.
        tree.put(Integer.valueOf(0), PdfName.valueOf("D"));
        tree.put(Integer.valueOf(4), PdfName.valueOf("R"));
        pdf.getTrailerDictionary("Root").put("PageLabels", labels);
        return pdf;
    }

    private static void assertDocument(byte[] file) throws IOException {
        String s = new String(file, ISO_8859_1);
        assertTrue(s.startsWith("%PDF-1."), s.substring(0, 20));
        assertTrue(s.endsWith("%%EOF\n"));
        Map<Integer, PdfObject> objects = readObjects(file);
        TypedDictionary catalog = null, info = null;
        // The catalog is known by its Type; any other dictionary with a Title is taken as the
        // info, and with several the highest-numbered one wins.
        for (PdfObject o : objects.values()) {
            if (o instanceof TypedDictionary && PdfName.valueOf("Catalog").equals(((TypedDictionary) o).get("Type"))) {
                catalog = (TypedDictionary) o;
            } else if (o instanceof TypedDictionary && ((TypedDictionary) o).containsKey("Title")) {
                info = (TypedDictionary) o;
            }
        }
        assertNotNull(catalog, objects.toString());
        assertEquals("Job one", ((PDFString) info.get("Title")).getText());
        TypedDictionary pages = (TypedDictionary) deref(objects, catalog.get("Pages"));
        // The document has no pages, so the page tree's Count must be 0.
        assertEquals(0, pages.getNumber("Count").intValue());
        // The tree is rebuilt from the read dictionary, so this checks the written form and not
        // the in-memory tree.
        NumberTree<PdfObject> labels = NumberTree.forDictionary((TypedDictionary) deref(objects, catalog.get("PageLabels")));
        assertEquals(PdfName.valueOf("R"), labels.get(Integer.valueOf(4)));
        assertEquals(2, labels.size());
    }

    /**
     * The in-use entries of the cross-reference section that the last startxref points at, a
     * table or a stream: object number to offset (type 1) or to object stream number (type 2,
     * given as minus the stream number)
     */
    private static Map<Integer, Long> readXRef(byte[] file) throws IOException {
        String s = new String(file, ISO_8859_1);
        // Takes the offset after startxref that is followed by %%EOF and nothing but whitespace to
        // the end, which is the last one in the file.
        Matcher m = Pattern.compile("startxref\\s+(\\d+)\\s+%%EOF\\s*$").matcher(s);
        assertTrue(m.find());
        int pos = Integer.parseInt(m.group(1));
        Map<Integer, Long> map = new TreeMap<Integer, Long>();
        // A classic table begins with the keyword xref at that offset; anything else is read as a
        // cross-reference stream object.
        if (s.startsWith("xref", pos)) {
            // The first alternative matches a subsection header "first count" ending a line, the
            // second an entry of a 10-digit offset, a 5-digit generation and n or f; an entry
            // never matches the header form, because its generation is followed by a space and a
            // letter.
            Matcher e = Pattern.compile("(\\d+) (\\d+)\r?\n|(\\d{10}) (\\d{5}) ([nf])").matcher(s.substring(pos, s.indexOf("trailer", pos)));
            int num = 0;
            while (e.find()) {
                if (e.group(1) != null) {
                    num = Integer.parseInt(e.group(1));
                } else if (e.group(5).equals("n")) {
                    map.put(num++, Long.parseLong(e.group(3)));
                } else {
                    // A free entry still takes up an object number but is left out of the map.
                    num++;
                }
            }
        } else {
            // Reads the cross-reference stream object found at the startxref offset.
            PDFStream xs = (PDFStream) new PdfReader(new ContentParser(BackedInputStream.getInstance(file), false)).readObject(pos, 0, 0, -1);
            PdfArray w = xs.getArray("W"), index = xs.getArray("Index");
            // getInputStream yields the decoded bytes, so any filter on the stream is undone
            // before the fields are parsed.
            byte[] data = xs.getInputStream().readAllBytes();
            int[] width = { w.getNumber(0).intValue(), w.getNumber(1).intValue(), w.getNumber(2).intValue() };
            int at = 0;
            for (int i = 0; i < index.length(); i += 2) {
                // Index holds pairs of first object number and count, and each object in a run
                // takes one entry of W[0] + W[1] + W[2] bytes, in order.
                for (int num = index.getNumber(i).intValue(), n = 0; n < index.getNumber(i + 1).intValue(); n++, num++) {
                    long[] field = new long[3];
                    for (int f = 0; f < 3; f++) {
                        for (int b = 0; b < width[f]; b++) {
                            // Each field is big-endian: with widths 1, 2, 1 and bytes 01 00 2A 00,
                            // the entry is type 1, offset 42, generation 0.
                            field[f] = field[f] << 8 | (data[at++] & 0xff);
                        }
                    }
                    if (field[0] == 1) {
                        map.put(num, field[1]);
                    } else if (field[0] == 2) {
                        // A compressed object stores minus its object stream's number, so the sign
                        // tells assertXRef which kind of entry it holds; type 0 entries are
                        // skipped.
                        map.put(num, -field[1]);
                    }
                }
            }
        }
        return map;
    }

    /** Every entry of the cross-reference section points at its object */
    private static void assertXRef(byte[] file) throws IOException {
        String s = new String(file, ISO_8859_1);
        Map<Integer, PdfObject> objects = readObjects(file);
        Map<Integer, Long> xref = readXRef(file);
        // Both maps must hold the same numbers, so an object with no entry, or an entry with no
        // object, fails here.
        assertEquals(objects.keySet(), xref.keySet());
        for (Map.Entry<Integer, Long> e : xref.entrySet()) {
            if (e.getValue() >= 0) {
                // The header must read "n 0 obj" at exactly the listed offset, so every written
                // object must have generation 0.
                assertTrue(s.startsWith(e.getKey() + " 0 obj", e.getValue().intValue()), "object " + e.getKey());
            } else {
                // For a compressed object only the kind of the containing object is checked, not
                // that it holds this number.
                assertTrue(objects.get((int) -e.getValue()) instanceof PDFStream, "object stream of " + e.getKey());
            }
        }
    }

    @Test
    void documentWrittenPlainReadsBack() throws IOException {
        byte[] file = render(newDocument());
        assertDocument(file);
        assertXRef(file);
    }

    @Test
    void documentWrittenWithObjectAndXRefStreamsReadsBack() throws IOException {
        PDF pdf = newDocument();
        OutputProfile profile = new OutputProfile();
        // Requiring XRefStream makes the writer use a cross-reference stream, which the last
        // assertion checks by finding no trailer keyword anywhere.
        profile.requireFeature(OutputProfile.Feature.XRefStream);
        pdf.setOutputProfile(profile);
        byte[] file = render(pdf);
        assertDocument(file);
        assertXRef(file);
        assertFalse(new String(file, ISO_8859_1).contains("trailer"));
    }

    @Test
    void documentWrittenLinearizedReadsBack() throws IOException {
        PDF pdf = newDocument();
        OutputProfile profile = new OutputProfile();
        profile.requireFeature(OutputProfile.Feature.Linearized);
        pdf.setOutputProfile(profile);
        byte[] file = render(pdf);
        assertDocument(file);
        Map<Integer, PdfObject> objects = readObjects(file);
        // The linearization parameter dictionary is object 1: L must equal the file length and
        // H[0] gives the hint stream's offset.
        TypedDictionary params = (TypedDictionary) objects.get(1);
        assertEquals(file.length, params.getNumber("L").intValue());
        int hint = params.getArray("H").getNumber(0).intValue();
        // The hint stream must take the highest object number, which equals the object count only
        // when numbers run from 1 with no gaps.
        assertTrue(new String(file, ISO_8859_1).startsWith(objects.size() + " 0 obj", hint), "hint stream");
        // The first-page trailer's Size is the highest object number + 1
        String s = new String(file, ISO_8859_1);
        ContentParser parser = new ContentParser(BackedInputStream.getInstance(file), false);
        // Seeking 7 characters, the length of "trailer", past its first occurrence puts the parser
        // at the first-page trailer's dictionary.
        parser.seek(s.indexOf("trailer") + 7);
        TypedDictionary trailer = (TypedDictionary) new PdfReader(parser).readObject();
        // Size counts object 0 as well, so it is one more than the highest object number.
        assertEquals(objects.size() + 1, trailer.getNumber("Size").intValue());
    }

    @Test
    void numberTreeIsRepairedOnFirstUseAndSplitWhenLarge() throws IOException {
        // A leaf out of order and with a key that is no number
        TypedDictionary broken = new TypedDictionary();
        PdfArray nums = new PdfArray(6);
        // The pairs are (7, b), (bad, x) and (3, a): the middle key is a name, and 7 comes before
        // 3.
        for (PdfObject o : new PdfObject[] { PdfNumber.valueOf(7), PdfName.valueOf("b"), PdfName.valueOf("bad"), PdfName.valueOf("x"), PdfNumber.valueOf(3), PdfName.valueOf("a") }) {
            nums.add(o);
        }
        broken.put("Nums", nums);
        NumberTree<PdfObject> tree = NumberTree.forDictionary(broken);
        // Repair drops the pair with the name key and sorts the rest, leaving keys 3 and 7.
        assertEquals(java.util.List.of(3, 7), new java.util.ArrayList<Integer>(tree.keySet()));
        assertEquals(PdfName.valueOf("a"), tree.get(Integer.valueOf(3)));

        PDF pdf = new PDF();
        TypedDictionary big = new TypedDictionary();
        tree = NumberTree.forDictionary(big);
        // Keys run down from 10000 to 2 in steps of 2, so each new key lands before all keys put
        // so far.
        for (int i = 5000; i > 0; i--) {
            tree.put(Integer.valueOf(i * 2), PdfNumber.valueOf(i));
        }
        // 5000 entries exceed one leaf, so the root holds Kids instead of Nums.
        assertTrue(big.containsKey("Kids"));
        pdf.getTrailerDictionary("Root").put("Big", big);
        // Object 1 is the catalog; writing and reading back the tree makes the lookups below walk
        // the written Kids and Limits.
        TypedDictionary read = (TypedDictionary) ((TypedDictionary) readObjects(render(pdf)).get(1)).get("Big");
        tree = NumberTree.forDictionary(read);
        assertEquals(5000, tree.size());
        // 2468 is 2 × 1234, so its value is 1234; the odd key 2469 was never put.
        assertEquals(PdfNumber.valueOf(1234), tree.get(Integer.valueOf(2468)));
        assertNull(tree.get(Integer.valueOf(2469)));
    }

    @Test
    void manyObjectsAreSpreadOverSeveralObjectStreams() throws IOException {
        PDF pdf = newDocument();
        OutputProfile profile = new OutputProfile();
        profile.requireFeature(OutputProfile.Feature.XRefStream);
        pdf.setOutputProfile(profile);
        // These 450 objects, with the document's own objects, are expected to need exactly three
        // object streams.
        PdfArray many = new PdfArray(450);
        for (int i = 0; i < 450; i++) {
            TypedDictionary d = new TypedDictionary();
            d.put("I", PdfNumber.valueOf(i));
            // markIndirect makes each dictionary its own numbered object, so it can go into an
            // object stream instead of sitting inside the array.
            d.markIndirect();
            many.add(d);
        }
        pdf.getTrailerDictionary("Root").put("Many", many);
        byte[] file = render(pdf);
        assertDocument(file);
        assertXRef(file);
        Map<Integer, PdfObject> objects = readObjects(file);
        int streams = 0;
        for (PdfObject o : objects.values()) {
            streams += o instanceof PDFStream && PdfName.valueOf("ObjStm").equals(((PDFStream) o).get("Type")) ? 1 : 0;
        }
        assertEquals(3, streams);
        PdfArray read = (PdfArray) ((TypedDictionary) objects.get(1)).get("Many");
        // The last element is a reference, and following it to dictionary 449 checks an object
        // read out of an object stream.
        assertEquals(449, ((TypedDictionary) deref(objects, read.get(449))).getNumber("I").intValue());
    }

    @Test
    void numberTreeKeyAtTheUpperLimitOfAKidReplacesItsValue() {
        TypedDictionary big = new TypedDictionary();
        NumberTree<PdfObject> tree = NumberTree.forDictionary(big);
        for (int i = 1; i <= 5000; i++) {
            tree.put(Integer.valueOf(i), PdfNumber.valueOf(i));
        }
        // The first kid's Limits[1] is the largest key it holds, the edge case for finding a key's
        // kid.
        TypedDictionary first = big.getArray("Kids").getDictionary(0);
        assertTrue(big.getArray("Kids").length() > 1);
        Integer upper = Integer.valueOf(first.getArray("Limits").getNumber(1).intValue());
        // put returns the value it replaced, so getting the old number back, with the size still
        // 5000, shows the key was found in its kid and not added again.
        assertEquals(PdfNumber.valueOf(upper.intValue()), tree.put(upper, PdfName.valueOf("new")));
        assertEquals(PdfName.valueOf("new"), tree.get(upper));
        assertEquals(5000, tree.size());
    }
}
