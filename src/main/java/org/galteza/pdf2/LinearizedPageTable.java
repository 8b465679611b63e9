/*
 * Turns a linearized PDF's linearization dictionary and hint stream into a byte range for each
 * page, then watches a backed input stream so callers learn when each page, and finally the whole
 * file, has arrived. Calls must follow an order: build from the dictionary, call setSource, then
 * loadHintStreams, which fills pageHints and fetchStates; only then may the page and load-state
 * methods run. fetchStates holds one slot per page plus a last slot for the whole file, and index
 * -1 selects that slot. A slot is set to null once its bytes arrive, and that null is what every
 * loaded check tests. Page objects are read through a separate PdfReader for each thread, each
 * working on a duplicate of the input.
 */
package org.galteza.pdf2;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import org.galteza.util.BackedInputStream;
import org.galteza.util.BitStreamInputStream;

/**
 * Private package class to contain metadata about a Linearized pdf. The 
 * class is instanciated reading a Page Linearization Dictionary, and
 * once instanciated, {@link #loadHintStreams} can be called to actually
 * start (and keep) track of the page offsets.
 */
class LinearizedPageTable extends TypedDictionary {

    /**
     * Volatile so a value set by the constructor or clearLinearized is seen by threads calling
     * isLinearized.
     */
    private volatile boolean linearized;
    private PageHint[] pageHints;
    /**
     * One entry per page plus a final whole-file entry; null means fetched, or that no source was
     * set when the hints were read. The array is also the lock guarding listener and slot changes.
     */
    private BackedInputStream.FetchState[] fetchStates;
    private BackedInputStream input;
    private XRef cache;
    private EncryptionHandler encryption;
    private OutputProfile outputProfile;
    private PageListener listener;
    /**
     * Maps each calling thread to its own reader, so concurrent page reads never share a parser
     * position.
     */
    private Map<Thread,PdfReader> readers = new HashMap<Thread,PdfReader>();
    /**
     * Whole-file fetch callback; the per-page callbacks are the PageHint objects themselves.
     */
    private Runnable allPagesCallback;

    LinearizedPageTable(TypedDictionary dict) {
        super(dict,null);
        PdfNumber n = getNumber("Linearized");
        // Only the exact value 1 counts as linearized; a missing entry or any other number leaves
        // the flag false.
        linearized =  n != null && n.intValue()==1;
    }

    void setSource(BackedInputStream input, XRef cache, EncryptionHandler encryption, OutputProfile outputProfile) {
        this.input = input;
        this.cache = cache;
        this.encryption = encryption;
        this.outputProfile = outputProfile;
    }

    boolean isLinearized() {
        return linearized;
    }

    void clearLinearized() {
        linearized = false;
    }

    long getFileLength() {
        // Value of the L entry; it bounds the page count and sets the shared-object limit while
        // the hints are parsed.
        return getNumber("L").longValue();
    }

    private int getInitialPage() {
        return getNumber("O").intValue();
    }

    private int getFirstPageNumber() {
        // When P is absent, page 0 is taken to be the page stored first in the file.
        return containsKey("P") ? getNumber("P").intValue() : 0;
    }

    int getNumPages() {
        return getNumber("N").intValue();
    }

    // Read the hint streams, including skipping over the 
    // "shared objects" section, which we don't do anything with.
    boolean loadHintStreams(PdfReader reader) throws IOException {
        // H holds either one or two offset/length pairs; any other size makes the document be
        // treated as having no usable hints.
        PdfArray h = getArray("H");
        if (h==null || (h.length()!=2 && h.length()!=4)) {
            return false;
        }
        // Each pair is read as an object and parsed in turn; a pair that is not a stream stops
        // loading and returns false.
        for (int i=0;i<h.length();i+=2) {
            long offset = h.getNumber(i).longValue();
            long length = h.getNumber(i+1).longValue();
            PdfObject obj = reader.readObject(offset, length, 0, 0);
            if (!(obj instanceof PDFStream)) {
                return false;
            }
            readHintStream((PDFStream)obj, offset, length);
        }
        return true;
    }

    /**
     * Requires loadHintStreams to have run, since it locks on fetchStates.
     */
    boolean isPageLoaded(int pageindex) {
        synchronized (fetchStates) {
            if (pageindex < 0) {
                // A negative index asks about the whole file, kept in the extra last slot.
                pageindex = fetchStates.length-1;
            }
            return fetchStates[pageindex]==null || fetchStates[pageindex].getBytesRemaining()==0;
        }
    }

    void setListener(PageListener listener) {
        // Loaded pages are gathered under the lock but reported after it is released, so the
        // listener runs without holding fetchStates.
        BitSet pages = new BitSet();
        boolean allLoaded;
        synchronized (fetchStates) {
            this.listener = listener;
            allLoaded = fetchStates[fetchStates.length-1]==null;
            // The loop stops before the last slot; the whole-file event is reported separately as
            // -1.
            for (int i=0;i<fetchStates.length-1;i++) {
                if (fetchStates[i]==null || fetchStates[i].getBytesRemaining()==0) {
                  pages.set(i);
                }
            }
        }

        // Replays pages that finished before the listener was set, so a late listener still hears
        // about every loaded page.
        for (int i=pages.nextSetBit(0);i>=0;i=pages.nextSetBit(i+1)) {
            this.listener.run(i);
        }
        if (allLoaded) {
            this.listener.run(-1); // -1 means the whole file is loaded
        }
    }

    private void onPageFetched(int i) {
        PageListener l;
        synchronized (fetchStates) {
            // The slot is cleared before the listener runs, so isPageLoaded already returns true
            // inside the callback.
            fetchStates[i < 0 ? fetchStates.length-1 : i] = null;
            // The listener is read under the same lock that setListener uses to assign it.
            l = listener;
        }
        if (l!=null) {
            l.run(i);
        }
    }

    /**
     * Returns a live view whose values are read from the fetch state on each call, or null once
     * the slot is cleared.
     */
    LoadState getLoadState(int i) {
        if (i>pageHints.length) {
            throw new IllegalArgumentException("index = "+i);
        }
        final BackedInputStream.FetchState state = fetchStates[i < 0 ? fetchStates.length-1 : i];
        if (state == null) {
            return null;
        }
        return new LoadState() {
            public long getBytes() { return state.getBytes(); }
            public long getBytesRemaining() { return state.getBytesRemaining(); }
            public int getTimeRemaining() { return state.getTimeRemaining(); }
        };
    }

    /**
     * Reads the page object at its hinted offset with this thread's reader, then matches it with
     * the xref entry. If that entry already holds a loaded object, the stored object is returned
     * instead, so each page has a single instance; otherwise the entry is created or updated to
     * point at the new page. Any read failure or a non-page object is logged and yields null.
     */
    PDFPage getPage(PDF pdf, int pagenum) {
        if (pageHints == null || pagenum >= pageHints.length) {
            return null;
        }
        XRef xref = pdf.getXRef();
        long offset = pageHints[pagenum].offset;
        long len = pageHints[pagenum].length;
        PdfReader reader = getThreadReader();
        try {
            PDFPage pageobj = (PDFPage)reader.readObject(offset, len, -1,-1);
            int objnum = reader.getObjectNumber(), genid = reader.getGenerationNumber();
            XRef.XRefEntry newentry = xref.findEntryByNumber(objnum, genid);
            if (newentry != null && newentry.isLoaded()) {
                return (PDFPage)newentry.getObject();
            }
            if (newentry == null) {
                newentry = xref.getEntry(objnum, genid, offset);
            }
            newentry.setStreamNumber(reader.getStreamNumber());
            newentry.setIndexInStream(reader.getIndexInStream());
            newentry.setObject(pageobj);
            pageobj.setDocument(pdf);
            return pageobj;
        }
        catch(IOException e) {
            PDF.LOGGER.warning("LD4", "Invalid linearization hints", e, pdf);
        }
        catch(ClassCastException e) {
            PDF.LOGGER.warning("LD4", "Invalid linearization hints: object at "+offset+" is not a page", pdf);
        }
        return null;
    }

    // Find the index of the page loaded at this offset, or -1
    // if it wasn't found
    int findPageIndex(long offset) {
        // Linear scan; when two pages share an offset, the lower index wins.
        for (int i=0;i<pageHints.length;i++) {
            if (offset == pageHints[i].offset) {
                return i;
            }
        }
        return -1;
    }

    PdfReader getThreadReader() {
        synchronized (readers) {
            PdfReader reader = readers.get(Thread.currentThread());
            if (reader==null) {
                // Each reader parses a duplicate of the input, so seeking on one thread does not
                // move another's position.
                ContentParser parser = new ContentParser(input.duplicate(), false);
                parser.setOutputProfile(outputProfile);
                readers.put(Thread.currentThread(), reader = new PdfReader(parser, cache, outputProfile, encryption));
            }
            return reader;
        }
    }

    private void readHintStream(PDFStream hintobj, long hintoffset, long hintlen) throws IOException {
        InputStream in = hintobj.getInputStream();
        BackedInputStream hint;
        // A stream that is already backed is used as-is; otherwise it is wrapped so the later
        // section reads can seek within it.
        if (in instanceof BackedInputStream) {
            hint = (BackedInputStream)in;
        }
        else {
            hint = BackedInputStream.getInstance(in, false);
            in.close();
        }
        readPageOffsetHints(hint, hintoffset, hintlen);
        // S gives the shared-object table's position inside the decoded hint stream, not inside
        // the file.
        long so = hintobj.getNumber("S").longValue();
        readObjectHints(hint, so);
        // Each remaining section present in the dictionary is read past by four 32-bit values and
        // its content is not kept.
        skipHintSection(hint, hintobj, "T");
        skipHintSection(hint, hintobj, "O");
        skipHintSection(hint, hintobj, "A");
        skipHintSection(hint, hintobj, "E");
        skipHintSection(hint, hintobj, "V");
        skipHintSection(hint, hintobj, "I");
        skipHintSection(hint, hintobj, "C");
        skipHintSection(hint, hintobj, "L");
        skipHintSection(hint, hintobj, "R");
        skipHintSection(hint, hintobj, "B");
    }

    private void readPageOffsetHints(BackedInputStream hint, long hintoffset, long hintlen) throws IOException {

        int items = getNumPages();
        int firstpage = getFirstPageNumber();

        BitStreamInputStream bin = new BitReader(hint);
        // The count must be non-negative and no larger than the file length in bytes.
        if (items < 0 || items > getFileLength()) {
            throw new LocatedIOException("Linearization invalid: page count "+items+" out of range", bin.tell());
        }
        if (firstpage < 0 || firstpage >= items) {
            throw new LocatedIOException("Linearization invalid: first page "+firstpage+" out of range for "+items+" pages", bin.tell());
        }
        // The header fields must be read in exactly this order of 32-bit and 16-bit widths; any
        // change shifts every later table.
        int minobjno = (int)bin.readbitslong(32);
        long firstpageloc = bin.readbitslong(32);
        int objdiffbits = bin.readbits(16);
        long minpagelen = bin.readbitslong(32);
        int pagelenbits = (int)bin.readbits(16);
        long minconlen = bin.readbitslong(32);
        int conlenbits = (int)bin.readbits(16);
        long minconlen_ = bin.readbitslong(32);
        int conlenbits_ = bin.readbits(16);
        int sharedobjbits = bin.readbits(16);
        int sharedobjmaxid = bin.readbits(16);
        int sharedobjnumeratorbits = (int)bin.readbits(16);
        int sharedobjdenominatorbits = (int)bin.readbits(16);
        // For example, a 64000-byte file allows at most 4000 shared objects per page.
        int maxsharedobjects = (int)(getFileLength()/16); // upper bound for a sane shared object count
        pageHints = new PageHint[items];
        for (int i=0;i<items;i++) {
            pageHints[i] = new PageHint();
            pageHints[i].pageIndex = i;
            // With a zero bit width the table is absent and objectCount stays 0 for every page.
            if (objdiffbits>0) pageHints[i].objectCount = (int)(minobjno + bin.readbits(objdiffbits));
        }
        while (bin.tell()%8!=0) bin.readbits(1);
        if (pagelenbits>0) {
            for (int i=0;i<items;i++) {
                pageHints[i].length = minpagelen + bin.readbitslong(pagelenbits);
            }
        }
        while (bin.tell()%8!=0) bin.readbits(1);
        // The per-page arrays are sized here from each count; the id and numerator tables below
        // rely on these counts.
        if (sharedobjbits>0) {
            for (int i=0;i<items;i++) {
                int count = bin.readbits(sharedobjbits);
                if (count > maxsharedobjects) {
                    throw new LocatedIOException("Linearization invalid: pages reports "+count+" shared objects, more than "+maxsharedobjects, bin.tell());
                }
                pageHints[i].sharedObjectCount = count;
                pageHints[i].sharedObjectIds = new int[count];
                pageHints[i].sharedObjectNumerators = new int[count];
            }
            while (bin.tell()%8!=0) bin.readbits(1);
        }
        if (sharedobjmaxid>0) {
            for (int i=0;i<items;i++) {
                for (int j=0;j<pageHints[i].sharedObjectCount;j++) {
                    pageHints[i].sharedObjectIds[j] = (int)bin.readbits(sharedobjmaxid);
                }
            }
            while (bin.tell()%8!=0) bin.readbits(1);
        }
        if (sharedobjnumeratorbits>0) {
            for (int i=0;i<items;i++) {
                for (int j=0;j<pageHints[i].sharedObjectCount;j++) {
                    pageHints[i].sharedObjectNumerators[j] = (int)bin.readbits(sharedobjnumeratorbits);
                }
            }
            while (bin.tell()%8!=0) bin.readbits(1);
        }
        if (conlenbits>0) {
            for (int i=0;i<items;i++) {
                pageHints[i].contentStreamOffset = minconlen + bin.readbitslong(conlenbits);
            }
            while (bin.tell()%8!=0) bin.readbits(1);
        }
        if (conlenbits_>0) {
            for (int i=0;i<items;i++) {
                pageHints[i].contentStreamLength = minconlen_ + bin.readbitslong(conlenbits_);
            }
            while (bin.tell()%8!=0) bin.readbits(1);
        }

        // Calculate real page locations by moving them by the hint stream length
        BackedInputStream source = this.input;
        this.fetchStates = new BackedInputStream.FetchState[items+1];
        pageHints[firstpage].offset = firstpageloc + hintlen;
        // The other pages follow one after another in index order, starting where the first page
        // ends. With firstpageloc 1000, hintlen 200, firstpage 0 and lengths 500, 300, 400, the
        // pages start at 1200, 1700 and 2000.
        long offset = pageHints[firstpage].offset+pageHints[firstpage].length;
        for (int i=0;i<items;i++) {
            if (i!=firstpage) {
                pageHints[i].offset = offset;
                offset += pageHints[i].length;
            }
            if (source != null) {
                // Each PageHint is its own fetch callback, so a finished range reports its page
                // index.
                fetchStates[i] = source.addFetchListener(pageHints[i].offset, pageHints[i].length, pageHints[i]);
            }
        }
        if (source != null) {
            allPagesCallback = new Runnable() {
                public void run() { onPageFetched(-1); }
                public String toString() { return "PageFetchCallback:All"; }
            };
            // The last slot watches the whole file, from byte 0 to the source length.
            fetchStates[items] = source.addFetchListener(0, source.length(), allPagesCallback);
        }
    }

    private void readObjectHints(BackedInputStream hint, long offset) throws IOException {

        // Positions the hint stream at the shared-object table before reading its header.
        hint.seek(offset);
        BitStreamInputStream bin = new BitReader(hint);
        long firstobjloc = bin.readbitslong(32);
        long firstobjno = bin.readbitslong(32);
        long firstobjskew = bin.readbitslong(32);
        int items = (int)bin.readbitslong(32);
        int count1bits = (int)bin.readbits(16);
        long count2start = bin.readbitslong(32);
        int count2bits = (int)bin.readbits(16);
        // Item counts outside 0 to 65535 are rejected before any array is allocated.
        if (items<0 || items>65535) {
            throw new LocatedIOException("Linearization invalid: hints table is garbage (numobjects="+items+")", bin.tell());
        }
        ObjectHint[] hints = new ObjectHint[items];
        for (int i=0;i<items;i++) hints[i] = new ObjectHint();
        // These per-item values are read only to advance the stream.
        if (count2bits>0) {
            for (int i=0;i<items;i++) {
                bin.readbits(count2bits);
            }
        }
        for (int i=0;i<items;i++) {
            hints[i].used = bin.readbits(1)==1;
        }
        // A 16-byte digest follows only for items whose used bit was 1.
        for (int i=0;i<items;i++) {
            if (!hints[i].used) {
                continue;
            }
            hints[i].digest = new byte[16];
            for (int j=0;j<hints[i].digest.length;) {
                // read may return fewer bytes than asked, so the loop keeps reading until all 16
                // are filled; a negative result is end of stream.
                int l = bin.read(hints[i].digest, j, hints[i].digest.length-j);
                if (l<0) throw new EOFException();
                j += l;
            }
        }
        if (count1bits>0) {
            for (int i=0;i<items;i++) {
                bin.readbits(count1bits);
            }
        }
    }

    /**
     * Does nothing when the section is not listed in the hint dictionary.
     */
    private void skipHintSection(BackedInputStream hint, PdfDictionary hintobj, String hintname) throws IOException {
        if (hintobj.containsKey(hintname)) {
            hint.seek(hintobj.getNumber(hintname).longValue());
            BitStreamInputStream bin = new BitReader(hint);
            bin.readbitslong(32);
            bin.readbitslong(32);
            bin.readbitslong(32);
            bin.readbitslong(32);
        }
    }

    /**
     * Debug output that needs loadHintStreams to have run; it prints the L value next to the real
     * input length and the first three bytes found at the T and E offsets.
     */
    public void dump(PrintStream out) throws IOException {
        out.println("Length="+getFileLength()+"="+input.length());
        out.println("InitialPage="+getInitialPage());
        out.println("NumPages="+getNumPages());
        BackedInputStream h = input.duplicate();
        // Reads through a duplicate so the shared input's position is left untouched.
        h.seek(getNumber("T").intValue());
        out.println("T="+getNumber("T")+" (data="+h.read()+" "+h.read()+" "+h.read()+")");
        h.seek(getNumber("E").intValue());
        out.println("E="+getNumber("E")+" (data="+h.read()+" "+h.read()+" "+h.read()+")");

        for (int i=0;i<pageHints.length;i++) {
            PageHint hint = pageHints[i];
            out.println("Page "+i);
            out.println("  pageOffset="+hint.offset);
            out.println("  pageLength="+hint.length);
            out.println("  objectCount="+hint.objectCount);
            out.println("  sharedObjectCount="+hint.sharedObjectCount);
            out.println("  contentStreamOffset="+hint.contentStreamOffset);
            out.println("  contentStreamLength="+hint.contentStreamLength);
            out.print("  sharedObjectIds=");
            for (int j=0;j<hint.sharedObjectCount;j++) out.print(hint.sharedObjectIds[j]+" ");
            out.println();
            out.print("  sharedObjectNumerators=");
            for (int j=0;j<hint.sharedObjectCount;j++) out.print(hint.sharedObjectNumerators[j]+" ");
            out.println();
        }
    }

    /**
     * Holds a page's byte range and the values parsed from the tables; as a Runnable it reports
     * its own index when its range has been fetched.
     */
    private class PageHint implements Runnable {
        int pageIndex;
        long offset;
        long length;
        int objectCount;
        int sharedObjectCount;
        int[] sharedObjectIds;
        int[] sharedObjectNumerators;
        long contentStreamOffset;
        long contentStreamLength;

        public void run() { onPageFetched(pageIndex); }
        public String toString() { return "PageFetchCallback:"+pageIndex; }
    }

    /**
     * The used flag and 16-byte digest for one shared-object entry.
     */
    private static class ObjectHint {
        boolean used;
        byte[] digest;
    }

    /**
     * Turns the negative results of the base reader into EOFException, naming the stream position.
     */
    private static class BitReader extends BitStreamInputStream {
        BitReader(BackedInputStream in) {
            super(in);
        }

        public int readbits(int bits) throws IOException {
            if (bits>32) {
                throw new IllegalArgumentException("Can't read "+bits+" bits into int!");
            }
            else if (bits==32) {
                long n = super.readbitslong(bits);
                if (n<0) throw new EOFException("EOF at "+((BackedInputStream)in).tell());
                int i = (int)n;
                if (i < 0) throw new IOException("Cannot read unsigned 32-bit value");
                return i;
            }
            else {
                int n = super.readbits(bits);
                if (n<0) throw new EOFException("EOF at "+((BackedInputStream)in).tell());
                return n;
            }
        }
        public long readbitslong(int bits) throws IOException {
            long n = super.readbitslong(bits);
            if (n<0) throw new EOFException("EOF at "+((BackedInputStream)in).tell());
            return n;
        }
    }

    /**
     * Receives a page index, or -1 once the whole file has been fetched.
     */
    interface PageListener {
        void run(int pageIndex);
    }
}
