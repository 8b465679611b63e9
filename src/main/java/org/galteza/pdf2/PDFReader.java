/*
 * Reads a PDF from a file or stream into linked object tables. The constructor finds the header
 * near the start and takes its version digit, then loadDocument locates the last cross-reference
 * pointer near the end of the file. It follows each section and trailer back through older
 * revisions, or scans the whole file when that chain can't be read. It then prepares decryption
 * when the trailer asks for it and reads every listed object into its table entry. parseObject
 * dispatches on a token's first character to recursive parsers, and dictionaries become streams,
 * pages, form fields or annotations. All parsers share the source's read position, so methods that
 * jump elsewhere save and restore it.
 */
package org.galteza.pdf2;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;

import org.galteza.util.ByteBuffer;
import org.galteza.util.SeekableByteArrayOutputStream;

/**
 * <p>Reads an existing PDF file into an Object-based representation.</p>
 */
public final class PDFReader {

    /**
     * Shared cursor for every parse method: each one reads from wherever the previous call left
     * the position.
     */
    private PDFSource source;
    /**
     * Newest cross-reference table. Older revisions hang off it through getPrev, and loadDocument
     * walks that chain to load objects.
     */
    private XRef xref;
    /**
     * True only for the File constructors, so closeSource never closes a stream the caller
     * supplied.
     */
    private boolean ownsSource;
    /**
     * Counts each extra table that loadDocument chains on for an older section found at an offset
     * of 250 or more.
     */
    private int revisionCount = 0;
    /**
     * One digit taken from index 7 of the header line: if that character is '4', version is 4.
     */
    private int version;
    /**
     * Null when the trailer names no encryption dictionary. Otherwise it is owned by this reader
     * only while loadDocument runs.
     */
    private EncryptionHandler encryption;
    /**
     * Reused 8192-byte chunk for copying stream data, allocated before loading because stream
     * parsing needs it.
     */
    private byte[] transferBuffer;

    /**
     * Construct a PDFReader for the given File with no password
     */
    public PDFReader(File pdf) throws IOException {
        // Passing true makes this reader responsible for closing the file it opened.
        this(new PDFSource(pdf), null, strings[19], true);
    }

    /**
     * Construct a PDFReader for the given File and password
     */
    public PDFReader(File pdf, String password) throws IOException {
        this(new PDFSource(pdf), new StandardEncryptionHandler(password), strings[19], true);
    }

    /**
     * Construct a PDFReader for the given InputStream with no password
     */
    public PDFReader(InputStream in) throws IOException {
        // Passing false leaves closing the stream to the caller.
        this(new PDFSource(in), null, strings[19], false);
    }

    /**
     * Construct a PDFReader for the given InputStream and password
     */
    public PDFReader(InputStream in, String password) throws IOException {
        this(new PDFSource(in), new StandardEncryptionHandler(password), strings[19], false);
    }

    /**
     * Construct a PDFReader for the given InputStream and EncryptionHandler.
     * The EncryptionHandler can be used to control the decryption of the source.
     */
    public PDFReader(InputStream in, EncryptionHandler eh) throws IOException {
        this(new PDFSource(in), eh, strings[19], false);
    }

    /**
     * Construct a PDFReader for the given File and EncryptionHandler.
     * The EncryptionHandler can be used to control the decryption of the source.
     */
    public PDFReader(File pdf, EncryptionHandler eh) throws IOException {
        this(new PDFSource(pdf), eh, strings[19], true);
    }

    /**
     * Order matters here: the header must be found and the cursor restored before loadDocument
     * seeks to the end. The encryption handler must be stored first because loading may replace
     * it.
     */
    PDFReader(PDFSource in, EncryptionHandler encryption, String header, boolean owns) throws IOException {
    	if (!PDF.isAvailable())
            throw new Error(strings[45]);
        transferBuffer = new byte[8192];
        source = in;
        // Searches at most 1030 bytes, and the check below then insists the header begins at or
        // before byte 1024.
        in.search(PdfObject.asciiBytes(header), 1030);
        int offset = in.tell();
        ByteBuffer bb = in.readLine();
        // A null line means the data ended right after the header, which is rejected the same way
        // as a late header.
        if (offset > 1024 || bb == null)
            throw new IOException(strings[47] + header + "");

        version = bb.charAt(7) - '0';

        // The extra search moves the cursor, so the position just after the header line is
        // restored afterwards.
        int pos = in.tell();
        boolean hasLinearizeInfo = in.search(PdfObject.asciiBytes(strings[46]), 1200);
        in.seek(pos);

        this.encryption = encryption;
        // check is true only when the header passed is the very table entry the public
        // constructors use. Warnings below are issued only then, and offset is added to every
        // cross-reference offset.
        loadDocument(offset, strings[19] == header, hasLinearizeInfo);
        // Set only after loading returns, so a constructor that throws leaves ownsSource false.
        ownsSource = owns;
    }

    XRef getXref() {
        return xref;
    }

    /**
     * Return the number of revisions in this document
     */
    public int getNumberOfRevisions() {
    	return revisionCount;
    }
    
    int getVersion() {
        return version;
    }
    
    /**
     * Always throws, with the cursor position at the time of failure in the message.
     */
    private void fail(String message) throws IOException {
        throw new IOException(strings[20] + source.tell() + strings[21] + message);
    }

    InputStream getInputStream() throws IOException {
        return source.getBuffer();
    }
    
    EncryptionHandler getEncryption() {
    	return encryption;
    }

    /**
     * Finalize this object and close the source file
     */
    public void finalize() {
        closeSource();
    }
    
    void closeSource() {
        // Errors from closing are swallowed so finalize can't throw.
        try {
            if (ownsSource)
                source.close();
        } catch (IOException e) {}
    }
    
    // Read the cross-reference sections and trailers, set up decryption
    // and load every object listed in the cross-reference tables
    private void loadDocument(int offset, boolean check, boolean linear) throws IOException {
        xref = new XRef();
        // Begins the search in the last 1024 bytes, or at 0 for shorter files.
        source.seek(source.length() < 1024 ? 0 : (source.length() - 1024));
        int lastStartxref = -1;
        boolean found;
        // Keeps only the last match: each hit records its position and skips 5 bytes past it, so
        // the next search finds a later one until none is left.
        do {
            found = source.search(PdfObject.asciiBytes(strings[12]));
            if (found) {
                lastStartxref = source.tell();
                source.seek(lastStartxref + 5);
            }
        } while (found);

        if (lastStartxref == -1)
            throw new IOException(strings[18]);

        // Inspects the byte 13 before the marker. A digit there keeps xrefoffset at 0, with a
        // warning. Otherwise non-digits are skipped forward and the first number found becomes the
        // offset, or 0 with a warning if input ends first.
        source.seek(lastStartxref - 13);
        int i = source.read();
        int xrefoffset = 0;
        if (i >= 48 && i <= 57) {
            if (check)
                PDF.warning(strings[17], strings[13]);
        } else {
            while ((i < '0' || i > '9') && i >= 0)
                i = source.read();
            if (i < 0) {
                if (check)
                    PDF.warning(strings[8], strings[6]);
            } else {
                source.unread();
                xrefoffset = source.nextToken().parseInt();
            }
        }

        // Read all cross-reference sections, following the chain from each trailer.
        // If that fails, scan the whole file instead
        try {
            // The newest section and its trailer fill xref, and the offset is relative to the
            // header's position, not to byte 0.
            readXrefSection(xrefoffset, offset, xref);
            xref.mergeTrailer(readTrailer(xref));
            XRef xref2 = xref;
            // Follows the trailer's link to older sections. When the section just read lay below
            // offset 250, the older one is merged into the same table and the link removed so the
            // loop can move on. Otherwise a new table is chained on and counted as a revision: a
            // first section at 5000 chains, one at 120 merges.
            while (xref2.getTrailer().containsKey(strings[14])) {
                if (xrefoffset < 250) {
                    xrefoffset = xref2.getTrailer().getNumber(strings[14]).intValue();
                    readXrefSection(xrefoffset, offset, xref2);
                    xref2.getTrailer().remove(strings[14]);
                    xref2.mergeTrailer(readTrailer(xref2));
                } else {
                    XRef newxref = new XRef();
                    xref2.setPrev(newxref);
                    xrefoffset = xref2.getTrailer().getNumber(strings[14]).intValue();
                    readXrefSection(xrefoffset, offset, newxref);
                    newxref.mergeTrailer(readTrailer(newxref));
                    xref2 = newxref;
                    ++revisionCount;
                }
            }
        } catch (PDFParseException e) {
            if (check)
                PDF.warning(strings[4], e.getMessage());
            // Falls back to scanning every token from the header onward, and removes the trailer
            // link so the chain isn't followed again.
            try {
                readXrefTable(offset, xref);
            } catch (PDFParseException e2) {
                fail(e2.toString());
            }
            xref.getTrailer().remove(strings[14]);
        }

        // The entry must hold a reference; any other value fails the cast.
        PDFReference ref = (PDFReference)xref.getTrailer().get(strings[7]);
        if (ref != null) {
            // Read without decryption and cached in its entry, so the loading loop below skips it.
            TypedDictionary dict = (TypedDictionary)resolveReference(ref, null, xref, false);
            // Without a caller-supplied handler, decryption is tried with an empty password.
            if (encryption == null)
                encryption = new StandardEncryptionHandler("");
            if (!dict.containsKey(strings[10]) || !dict.containsKey("")) {
                fail(strings[9]);
            }
            // On a filter name mismatch, one table-named filter swaps in a standard handler with
            // an empty password, dropping the caller's handler; any other name fails.
            if (!dict.getName(strings[10]).getName().equals(encryption.getFilterName())) {
            	if (dict.getName(strings[10]).getName().equals(strings[11]))
            		encryption = new StandardEncryptionHandler("");
            	else
                    fail(strings[5] + encryption.getFilterName() + strings[16] + dict.getName(strings[10]).getName() + "");
            }
            // The owner, file id (first element of the trailer's id array) and dictionary entries
            // must all be in place before prepareToDecrypt, and that must precede every object
            // read below.
            encryption.setOwner(this);
            encryption.setFileId(xref.getTrailer().getArray(strings[15]).getString(0).getBytes());
            encryption.getRoot().putAll(dict);
            encryption.prepareToDecrypt();
        } else
            encryption = null;
            
        // Loads each entry not already loaded, table by table from newest to oldest. An object
        // whose header doesn't match is stored as the null object.
        XRef xref2 = xref;
        while (xref2 != null) {
        	Iterator iter = xref2.entryIterator();
        	while (iter.hasNext()) {
                XRef.XRefEntry entry = (XRef.XRefEntry)iter.next();
                if (!entry.isLoaded())
                    setObject(entry, readObject(entry.getObjectNumber(), entry.getGeneration(), (int)entry.getPosition(), encryption));
            }
            xref2 = xref2.getPrev();
        }

        // Decryption ends only after every object has been read, and the handler is detached from
        // this reader.
        if (encryption != null) {
            encryption.finishedDecrypt();
            encryption.setOwner(null);
        }
	}        

    // Scan the file for object headers and trailers, filling in the table instance passed.
    // Used when the cross-reference sections can't be read
    private void readXrefTable(int offset, XRef xref) throws IOException, PDFParseException {
        // Keeps the last three tokens and their offsets: when the object keyword appears, b1 and
        // b2 are its number and generation and n2 is where b1 began. For tokens 12, 0, keyword
        // with 12 at byte 500, entry 12 gen 0 gets position 500.
        source.seek(offset);
        ByteBuffer b1=null, b2=null, b3=null;
        for (int n2 = 0,n3 = 0; ; n2 = n3, n3 = offset, b1 = b2, b2 = b3) {
            offset = source.tell();
            b3 = source.nextToken();
            if (b3 == null)
                break;

            else if (b3.equals(strings[1]))
                try {
                    xref.getEntry(b1.parseInt(), b2.parseInt(), n2);
                    // Jumps past the object body to its end keyword so tokens inside the object
                    // aren't taken for headers.
                    source.search(PdfObject.asciiBytes(strings[2]));
                } catch (NumberFormatException e) {
                    // Not an object header, ignore it
                }

            else if (b3.equals(strings[3])) {
                // Rewinds to the trailer keyword because readTrailer expects to read it itself.
                source.seek(offset);
                TypedDictionary dict = readTrailer(xref);
                xref.mergeTrailer(dict);
            }
        }
    }

    // Read a section of a cross-reference table at the specified offset
    private boolean readXrefSection(int offset, int docoffset, XRef xref) throws IOException, PDFParseException {
        // The first token must be the table keyword, otherwise a PDFParseException sends
        // loadDocument to its full scan.
        source.seek(offset+docoffset);
        ByteBuffer eh;
        eh = source.nextToken();
        if (eh == null || !eh.equals(strings[42]))
            throw new PDFParseException(strings[44] + (offset + docoffset) + strings[43] + eh + "");
        int last = source.tell();
        eh = source.nextToken();
        if (!eh.equals(strings[3])) {
            do {
                // Each subsection gives a first id and a count, and adding them gives an exclusive
                // end: 5 3 reads entries for ids 5, 6 and 7, each as position, generation and type
                // token.
                int id = eh.parseInt();
                int len = source.nextToken().parseInt();
                len += id;
                while (id < len) {
                    int pos = source.nextToken().parseInt() + docoffset;
                    int ver = source.nextToken().parseInt();
                    eh = source.nextToken();

                    // Only entries of the expected type with a real offset are added
                    if (eh != null && eh.equals("") && pos != docoffset)
                        xref.getEntry(id, ver, pos);
                    ++id;
                }
                // last marks where the token after the subsection began, so the final seek leaves
                // that token, typically the trailer keyword, unread for readTrailer.
                last = source.tell();
                eh = source.nextToken();
            } while (eh.charAt(0) >= '1' && eh.charAt(0) <= '9');
        }
        source.seek(last);
        // Always true; problems are reported by throwing instead.
        return true;
    }

    // Read a trailer
    TypedDictionary readTrailer(XRef xref) throws IOException, PDFParseException {
        ByteBuffer bb = source.nextToken();
        // A null token (end of data) is let through; any token other than the trailer keyword
        // throws.
        if (bb != null && !bb.equals(strings[3]))
            throw new PDFParseException(strings[23] + bb + "");
        TypedDictionary dict = (TypedDictionary) parseObject(source.nextToken(), null);
        // Two tokens and the rest of that line are skipped, and the position after them is stored
        // in the dictionary under a table key.
        source.nextToken();
        source.nextToken();
        source.readLine();
        dict.put(strings[24], new PdfNumber(source.tell()));
        return dict;
    }

    // Read in a PDF object at the specified location, logging a warning
    // if the object header there doesn't match the expected object
    private PdfObject readObject(int objectnumber, int version, int offset, EncryptionHandler eh) throws IOException {
        // The three header tokens must name the expected number and generation and end with the
        // object keyword; otherwise only a warning is given and null is returned.
        source.seek(offset);
        ByteBuffer numToken = source.nextToken();
        ByteBuffer verToken = source.nextToken();
        ByteBuffer objToken = source.nextToken();
        PdfObject obj = null;
        if (!objToken.equals(strings[1]) || numToken.parseInt() != objectnumber || verToken.parseInt() != version) {
            PDF.warning(strings[51], strings[48] + objectnumber + "" + version + strings[49] + numToken + " " + verToken + " " + objToken + strings[50]);
        } else {
            // The handler is told which object follows so that strings and streams inside are
            // decrypted for that number and generation.
            if (eh != null)
                eh.setObject(objectnumber, version);
            obj = parseObject(source.nextToken(), eh);
        }
        return obj;
    }

    // Parse the object that starts with the given token.
    // Returns the Object that was parsed in, or throws an Exception if the
    // format of the object is bad
    private PdfObject parseObject(ByteBuffer buffer, EncryptionHandler eh) throws IOException {
        char c0 = buffer.charAt(0);
        PdfObject object = null;
        if (c0 == '/')
            object = parseName(buffer);
        else
            if (c0 == '(')
                object = parseString(buffer, eh);
            else
                if (c0 == '[')
                    object = parseArray(buffer, eh);
                else
                    if (c0 == '<') { // Differentiate strings & dictionaries
                        if (buffer.charAt(1) == '<') {
                            object = parseDictionaryOrStream(buffer, eh);
                        } else {
                            object = (PDFString)parseString(buffer, eh);
                            ((PDFString)object).setHex(true); // Remember it was written in hexadecimal form
                        }
                    } else
                        if (c0 >= '0' && c0 <= '9') {
                            // Saves the position after the first number so it can be re-read alone
                            // if it isn't part of a reference.
                            int offset = source.tell();
                            try {
                                // A number followed by an integer and the reference token becomes
                                // a PDFReference; for two plain numbers the NumberFormatException
                                // path seeks back and only the first is parsed.
                                int objnum = buffer.parseInt(); // Differentiate a reference from two plain numbers
                                int ver = source.nextToken().parseInt();
                                if (source.nextToken().equals(""))
                                    object = PDFReference.create(objnum, ver, xref);
                                else
                                    throw new NumberFormatException();
                            } catch (NumberFormatException e) {
                                source.seek(offset);
                                object = parseNumber(buffer);
                            }
                        } else
                            if ((c0 == '+') || (c0 == '-') || (c0 == '.'))
                                object = parseNumber(buffer);
                            else
                                if (buffer.equals(strings[54]))
                                    object = PdfObject.NULL;
                                else
                                    if (buffer.equals(strings[53]))
                                        object = PdfBoolean.TRUE;
                                    else
                                        if (buffer.equals(strings[52]))
                                            object = PdfBoolean.FALSE;
                                        else
                                            if (buffer.equals(strings[2])) { // Step back so this token can be read again
                                                object = PdfObject.NULL;
                                                source.seek(source.tell()-7);
                                            } else
                                                throw new IllegalArgumentException(strings[55] + buffer + "");

        return object;
    }

    /**
     * Reads key and value pairs until the closing token. Keys must start with '/', and an empty
     * key or a null value is dropped rather than stored.
     */
    private PdfObject parseDictionaryOrStream(ByteBuffer buffer, EncryptionHandler eh) throws IOException {
    	TypedDictionary dict = new TypedDictionary();
        ByteBuffer tag = source.nextToken();
        while (!tag.equals(strings[38])) {
            char firstChar = tag.charAt(0);
            if (firstChar == '/') {
                String key = PdfName.decode(tag.toString());
                PdfObject obj = parseObject(source.nextToken(), eh);
                if (key.length() > 0 && obj != PdfObject.NULL)
                    dict.put(key, obj);
            } else
            fail(strings[30] + tag + strings[39]);
            tag = source.nextToken();
        }
        // Peeks so that a dictionary without stream data leaves the next token for the caller.
        tag = source.peekToken();
        if (tag != null && tag.equals(strings[36])) {
            // Resolve the length in case it's a reference
            if (!dict.containsKey(strings[37]))
                fail(strings[35]);
            // A referenced length is read uncached and the cursor restored, because resolving
            // seeks to the length object elsewhere in the file.
            try {
                PDFReference ref = (PDFReference)dict.get(strings[37]);
                int oldpos = source.tell();
                PdfObject o = resolveReference(ref, null, xref, true);
                dict.put(strings[37], o);
                source.seek(oldpos);
            } catch (ClassCastException e) {
                // Length defined in-place
            }
            
            // Now read the stream data
            int stream_length = dict.getNumber(strings[37]).intValue();
            // Consumes the stream keyword; the data starts after one line end.
            source.nextToken();
            // The stream data can't extend past the end of the source
            long remaining = source.length() - source.tell();
            // Clamps a length that overruns the file: 5000 with 3000 bytes left becomes 3000, and
            // a negative length becomes 0.
            if (stream_length > remaining)
                stream_length = (int)Math.max(remaining, 0);
            if (stream_length < 0)
                stream_length = 0;
            // Only the first filter of an array is checked, and a match with the table name turns
            // decryption off for this stream.
            PdfObject filter = dict.get(strings[10]);
            if (filter != null) {
                if (filter instanceof PdfArray)
                    filter = ((PdfArray)filter).get(0);
                if (filter instanceof PdfName) {
                    if (((PdfName)filter).matches(strings[33]))
                        eh = null;
                }
            }
            PDFStream stream = new PDFStream(stream_length);
            OutputStream raw = stream.getRawOutputStream();
            OutputStream os = eh == null ? raw : eh.getDecryptionStream(raw);
            // One byte after the keyword is consumed as a line end. After a CR, a following byte
            // that isn't LF is treated as data, written, and counted against the length.
            int n = source.read();
            if (n == 13) {
            	n = source.read();
            	if (n != '\n') { // part of the Stream, shouldn't be here
            	    os.write((byte)n);
            	    stream_length--;
            	}
            }
            
            // Copies at most 8192 bytes per read and stops early if the source returns nothing.
            while (stream_length > 0) {
                int c = source.read(transferBuffer, 0, stream_length > transferBuffer.length ? transferBuffer.length : stream_length);
                if (c <= 0) break;
                os.write(transferBuffer, 0, c);
                stream_length -= c;
            }

            int trailerpos = source.tell();
            // Check the data read is consistent with the dictionary's length
            source.seek(trailerpos - 4);
            source.search(PdfObject.asciiBytes(strings[32]));
            int trailerlen = source.tell() - trailerpos;
            source.seek(trailerpos);
            if (trailerlen < 0) {
                PDF.warning(strings[28], strings[31] + (-trailerlen) + strings[34]);
                source.seek(trailerpos + trailerlen);
            } else if (trailerlen > 0 && trailerlen < 5) {
                byte b0 = (byte)source.read();
                byte b1 = '\n';
                if (trailerlen > 1)
                    b1 = (byte)source.read();
                if ((b0 == '\r' || b0 == '\n') && (b1 == '\r' || b1 == '\n'))
                    ;
                else {
                    PDF.warning(strings[29], strings[31] + trailerlen + strings[27]);
                    os.write(b0);
                    if (trailerlen > 1)
                        os.write(b1);
                    for (int k = 2; k < trailerlen; k++)
                        os.write((byte)source.read());
                }
            }
            
            tag = source.nextToken();
            
            // Warn if the expected token doesn't follow the stream data
            if (tag != null && !tag.equals(strings[32])) 
                PDF.warning(strings[29], strings[41] + tag + strings[40]);
            
            // Stream entries come from the dictionary. The decryption wrapper is closed before the
            // raw stream it writes into.
            stream.putAll(dict);
            os.close();
            raw.close();
            return (PdfObject)stream;
        } else if (dict.getName("Type") != null && dict.getName("Type").matches("Page")) {
            // Pages are read as the document's page objects
            PDFPage page = new PDFPage();
            page.putAll(dict);
            return page;
        } else if (dict.getName("FT") != null) {
            // Fields, and fields merged with their widget, are read as the form's elements
            return readField(dict);
        } else if (dict.getName("Subtype") != null && dict.getArray("Rect") != null) {
            // Annotations, whose Type is optional, are read as the page's annotation objects
            return readAnnotation(dict);
        } else
            return (PdfObject)dict;
    }

    // The form element for a field dictionary, chosen by its field type and flags
    private static PdfObject readField(TypedDictionary dict) {
        // A missing Ff counts as flags 0.
        String type = dict.getName("FT").stringValue();
        int flags = dict.getNumber("Ff") == null ? 0 : dict.getNumber("Ff").intValue();
        FormElement field;
        // Unknown field types other than Btn come back as the plain dictionary.
        if (type.equals("Tx"))
            field = new FormText();
        else if (type.equals("Ch"))
            field = new FormChoice(flags);
        else if (type.equals("Sig"))
            field = new FormSignature();
        else if (!type.equals("Btn"))
            return dict;
        else if ((flags & 1<<16) != 0)
            field = new FormButton();
        else if ((flags & 1<<15) != 0)
            field = new FormRadioButton();
        else
            field = new FormCheckbox();
        // With Ff removed first, a dictionary lacking Ff yields a field without it.
        field.remove("Ff");     // the file's flags, not a new field's defaults
        field.putAll(dict);
        return field;
    }

    // The annotation object for an annotation dictionary, chosen by its subtype
    private static PDFAnnotation readAnnotation(TypedDictionary dict) {
        // Widgets are built empty and filled by copying; the other listed subtypes take the
        // dictionary in their constructor, and any unlisted subtype becomes a plain PDFAnnotation.
        String type = dict.getName("Subtype").stringValue();
        if (type.equals("Widget")) {
            WidgetAnnotation widget = new WidgetAnnotation();
            widget.remove("F");     // the file's flags, not a new widget's defaults
            widget.putAll(dict);
            return widget;
        } else if (type.equals("Link"))
            return new AnnotationLink(dict);
        else if (type.equals("Popup"))
            return new PopupAnnotation(dict);
        else if (type.equals("Sound"))
            return new AnnotationSound(dict);
        else if (type.equals("FileAttachment"))
            return new AnnotationFile(dict);
        else if (Arrays.asList("Highlight", "Underline", "StrikeOut", "Squiggly").contains(type))
            return new AnnotationMarkup(dict);
        else if (Arrays.asList("Square", "Circle", "Line", "Polygon", "PolyLine", "Ink").contains(type))
            return new AnnotationShape(dict);
        return new PDFAnnotation(dict);
    }

    private PDFString parseString(ByteBuffer buffer, EncryptionHandler eh) throws IOException {
        PDFString str = null;
        if (buffer.charAt(0) == '(') {
            // Strips the enclosing parentheses in place, so the token's own buffer is changed.
            buffer.substringInline(1, buffer.length()-1);
            if (eh == null) {
                str = new PDFString(buffer.toByteArray());
            } else {
                // Encrypted bytes go through the handler's decryption stream into a buffer sized
                // to the token.
                SeekableByteArrayOutputStream sbaos = new SeekableByteArrayOutputStream(buffer.length());
                OutputStream os = eh.getDecryptionStream(sbaos);
                buffer.writeTo(os);
                os.close();
                str = new PDFString(sbaos.getUnderlyingByteArray());
            }
            
        } else if (buffer.charAt(0) == '<') {
            // Fix up hexadecimal strings with an odd length
            if (((buffer.length()) % 2) == 1)
                buffer = new ByteBuffer(buffer.toString().substring(0, buffer.length()-1) + strings[26]);

            int length = buffer.length();
            SeekableByteArrayOutputStream sbaos = new SeekableByteArrayOutputStream((length - 2) / 2);
            OutputStream os = eh == null ? (OutputStream)sbaos : eh.getDecryptionStream(sbaos);
            // Each pair of digits forms one byte: 4F2A gives 4*16+15 = 79 and 2*16+10 = 42.
            for (int i=1; i<length-1;) {
                os.write((byte)((hexDigitValue(buffer.charAt(i++)) << 4) + hexDigitValue(buffer.charAt(i++))));
            }
            os.close();
            str = new PDFString(sbaos.getUnderlyingByteArray());
        } else
            throw new IllegalArgumentException(strings[25] + buffer + "");

        return str;
    }

    /**
     * Case doesn't matter: 'c' and 'C' both give 12, and anything outside 0-9, a-f and A-F throws
     * NumberFormatException.
     */
    final static int hexDigitValue(char c) {
        if (c >= '0' && c <= '9')
            return c - '0';
        else if (c >= 'a' && c <= 'f')
            return 10 + c - 'a';
        else if (c >= 'A' && c <= 'F')
            return 10 + c - 'A';
        throw new NumberFormatException(strings[22] + c + "");
    }
    
    private PdfName parseName(ByteBuffer buff) throws IOException {
        return new PdfName(PdfName.decode(buff.toString()));
    }

    /**
     * A token containing '.' becomes a float, as -3.5 does; otherwise it is parsed as an int, as
     * 42 is.
     */
    private PdfNumber parseNumber(ByteBuffer bb) throws IOException {
        if (bb.indexOf('.') >= 0)
            return PdfNumber.valueOf(bb.parseFloat());
        else
            return PdfNumber.valueOf(bb.parseInt());
    }

    private PdfArray parseArray(ByteBuffer buffer, EncryptionHandler eh) throws IOException {
        PdfArray array = new PdfArray(10);
        ByteBuffer tag = source.nextToken();
        // If the cursor hasn't moved after parsing an element and reading the next token, parsing
        // fails instead of looping forever.
        while (!tag.equals("")) {
            int offset = source.tell();
            array.add(parseObject(tag, eh));
            tag = source.nextToken();
            if (offset == source.tell())
                fail(strings[0]);
        }
        array.trim();
        return array;
    }

    /**
     * With nocache true the entry stays unloaded, as for a stream length, so the loading loop
     * reads that object again later with the document's handler.
     */
    private PdfObject resolveReference(PDFReference ref, EncryptionHandler eh, XRef refs, boolean nocache) throws IOException {
        int num = ref.getObjectNumber();
        int ver = ref.getGeneration();
        XRef.XRefEntry xref = refs.findEntryByNumber(num, ver);
        PdfObject obj = readObject(num, ver, (int)xref.getPosition(), eh);
        if (!nocache)
            setObject(xref, obj);
        return obj;
    }

    // Give the entry the object read for it, indirect as all objects in the XRef are, or
    // the null object if none could be read
    private static void setObject(XRef.XRefEntry entry, PdfObject obj) {
        // Only dictionaries and arrays, including their subclasses, are marked indirect; a null
        // read becomes the shared null object.
        if (obj instanceof TypedDictionary || obj instanceof PdfArray)
            obj.markIndirect();
        entry.setObject(obj == null ? PdfObject.NULL : obj);
    }

    /**
     * Return the offset of the end of each revision of the file, the first revision first:
     * the end of the line of each end-of-file marker
     */
    int[] getRevisionEnds() {
        // Scans from byte 0 for every marker, records the position after the rest of its line, and
        // restores the caller's position at the end. A file updated once yields two ends.
        byte[] eof = PdfObject.asciiBytes("%%EOF");
        int[] ends = new int[0];
        int pos = source.tell();
        source.seek(0);
        while (source.search(eof)) {
            source.seek(source.tell() + eof.length);
            source.readLine();
            ends = java.util.Arrays.copyOf(ends, ends.length + 1);
            ends[ends.length - 1] = source.tell();
        }
        source.seek(pos);
        return ends;
    }

    // Encoded string table
    private static String[] strings;
    static {
        // Fifty-six entries, indexed by the numeric constants used throughout the class, each
        // built by maskChars and then unmaskChars once when the class loads.
        strings = new String[] {
            unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")),
            unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")),
            unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")),
            unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")),
            unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")),
            unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")),
            unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars("")), unmaskChars(maskChars(""))
        };
    }

    /**
     * Only arrays shorter than 2 have their first character changed, by XOR with 44.
     */
    private static char[] maskChars(String s1) {
        char[] chars = s1.toCharArray();
        if (chars.length < 2) 
            chars[0] ^= 44;
        return chars;
    }

    // XOR each character with a repeating five-value key
    private static String unmaskChars(char[] chars) {
        // The key cycles 36, 69, 3, 115, 44 by index modulo 5, so index 7 uses 3. Interning the
        // result makes equal entries the same instance.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 36;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 3;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 44;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Checked exception for unreadable cross-reference sections and trailers, which loadDocument
     * catches to fall back to a full scan.
     */
    private static class PDFParseException extends Exception {
    	public PDFParseException(String s) {
    		super(s);
    	}
    }
}
