package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.galteza.util.CountingOutputStream;
import org.galteza.util.FastByteArrayOutputStream;
import org.galteza.util.SeekableInputStream;
import org.galteza.util.SemiSeekableInputStream;

/**
 * A special 'Object Stream' to contain other objects. There are two modes of operation,
 * to read or write. If reading, the object is a normal Pdf Stream, and calling 
 * <pre>oxs=new ObjectStream(trp, obs, xref, profile)</pre>
 * will do the necessary setup. One or more objects can then be retrieved
 * using <pre>getObjectCount()</pre> and <pre>getObject(int n)</pre>.
 * <br>
 * If writing, calling<br>
 * <pre>oxs=new ObjectStream(xref, xrefStream)</pre>
 * <br>
 * will get things ready. Call <pre>int n=addObject(PdfObject obj)</pre> for
 * each object that needs to be included. When <pre>write(xref, out, enc, from, to)</pre>
 * is called, the output objects will be written as an <tt>ObjectStream</tt> and
 * the positions of the objects will be recorded in the <tt>xrefStream</tt>.
 */
class ObjectStream extends PDFStream {
    
    /**
     * Limit the number of objects that can be written into an ObjectStream.
     */
    public static final int MAXOBJSTREAMSIZE = 200;
    
    private PdfReader parser; 
    private List<PdfObject> objects;
    private int objectNumber=-1;
    private int objectCount;
    private XRef xref;
    private XRefStream xrefStream;
    private int[] offsets=null; // Even entries are the object number, odd entries are the offset
    private ContentParser reader;
    
    ObjectStream(XRef xref, XRefStream xrefStream) {
        this.xref = xref;
        this.xrefStream = xrefStream;
        put("Type", PdfName.valueOf("ObjStm"));
        objects = new ArrayList<PdfObject>();
    }
    
    /** 
     * Add an object to be written in the stream, and return its index within the stream
     * @return the object number within the stream, NOT within the document
     */
    int addObject(PdfObject obj) {
        // The limit is checked before adding, so a stream never holds more than MAXOBJSTREAMSIZE
        // objects.
        if (objects.size()==MAXOBJSTREAMSIZE) {
            throw new IllegalStateException("Max number of objects reached");
        }
        objects.add(obj);
        return objects.size()-1;
    }
    
    ObjectStream(PdfReader trp, PDFStream obs, XRef xref, OutputProfile profile) throws IOException {
        super(obs);
        this.xref = xref;
        int count = getObjectCount();
        objectCount = count;
        int start = getResolved("First").intValue();
        // The header before "First" holds 2*N whitespace-separated integers
        if (count < 0 || start < 0 || count > start / 2) {
            throw new IOException("Invalid object stream: N="+count+" First="+start);
        }
        // The check above keeps this length no larger than /First, so a corrupt /N can't force a
        // huge array.
        offsets = new int[count*2];
        // Read in all the header information immediately
        InputStream in = getInputStream();
        // ContentParser needs a SeekableInputStream; other streams are wrapped with a 4096-byte
        // buffer.
        if (in instanceof SeekableInputStream) {
            reader = new ContentParser((SeekableInputStream)in,false);
        } else {
            reader = new ContentParser(new SemiSeekableInputStream(in, 4096),false);
        }
        reader.setOutputProfile(profile);
        parser = new PdfReader(reader, xref, profile, null);
        parser.setParent(trp);
        objectNumber = 0;
        // Header pairs are object number then offset. Offsets are made absolute by adding /First,
        // so offset 15 with First 20 is read at 35.
        for (int i=0;i<offsets.length;i++) {
            int type = reader.nextType();
            if (type!=3) {
                throw new IOException("Expected offset, found "+reader.describeToken());
            } else {
                offsets[i] = reader.readInt();
                if ((i&1)==1) {
                    offsets[i] += start;
                }
            }
        }
    }
    
    @Override
    int size() {
        if (objects!=null) {
            return objects.size();
        } else {
            return objectCount;
        }
    }

    @Override
    void write(XRef xref, OutputStream out, EncryptionHandler enc, int from, int to) throws IOException {
        // Streams opened for reading, or with nothing added, are written as an ordinary stream.
        if (objects==null || objects.isEmpty()) {
            super.write(xref, out, enc, from, to);
            return;
        }
        // Now write the stream
        XRef.XRefEntry xe = xref.findEntry(this);
        // The stream needs its own object number first, since each contained object's type 2 xref
        // entry points to it.
        if (xe==null) {
            xe = xref.addObject(this);
        }
        objectNumber = xe.getObjectNumber();
        objectCount = 0;
        int offset = 0;
        // The body is buffered apart because the header must come first, but its offsets are only
        // known once each object is written.
        Cache.Entry cacheEntry = FlateEncoder.cache.newEntry(10000);
        CountingOutputStream idxbuf = new CountingOutputStream(cacheEntry.getOutputStream());
        FastByteArrayOutputStream headbuf = new FastByteArrayOutputStream();
        for (PdfObject obj : objects) {
            int objnum = xref.findEntry(obj).getObjectNumber();
            xrefStream.addEntry(objnum, 2, objectNumber, objectCount);
            // Offsets count from the first object's start, which is where /First points.
            long objOffset = idxbuf.tell();
            // No encryption handler is used here; enc is only passed when the whole stream is
            // written.
            obj.write(xref, idxbuf, null, 0, 0);
            idxbuf.write('\n');
            PdfNumber.writeNumber(objnum, headbuf); headbuf.write(' ');
            PdfNumber.writeNumber(objOffset, headbuf);headbuf.write('\n');
            objectCount++;
        }
        idxbuf.close();
        headbuf.close();
        // First write the header
        FlateEncoder zout = new FlateEncoder(this);
        try {
            headbuf.writeTo(zout);
            PdfObject.copyStream(cacheEntry.getInputStream(), zout);
            zout.complete();
        } finally {
            zout.close();
        }
        put("N",PdfNumber.valueOf(objectCount));
        // /First is the header length: "12 0" and "13 25", each followed by a newline, give 11.
        put("First",PdfNumber.valueOf(headbuf.size()));
        // Then write the "superclass"
        super.write(xref, out, enc, from, to);
    }

    int getObjectCount() {
        return getResolved("N").intValue();
    }
    
    int getObjectNumber(int i) {
        return offsets[i<<1];
    }

    PdfObject getObject(int i) throws IOException {
        if (objects!=null) {
            return objects.get(i);
        } else {
            // Odd slots hold absolute offsets, and slot 2i+1 belongs to object i.
            int offset = offsets[(i<<1)+1];
            reader.seek(offset);
            return parser.readObject();
        }
    }
    
    /**
     * Once offsets is cleared, getObject and getObjectNumber can't be used in read mode.
     */
    void close() throws IOException {
        if (reader != null) {
            reader.close();
        }
        offsets = null;
    }
    
}
