package org.galteza.pdf2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.galteza.util.BackedInputStream;
import org.galteza.util.CountingOutputStream;
import org.galteza.util.FastByteArrayOutputStream;
import org.galteza.util.Progress;
import org.galteza.util.SparseArray;
import org.galteza.util.SparseBitSet;

/**
 * <p>A cross-reference table, and trailer. This has a set
 * of {@link XRefEntry} instances, which can be mapped to 
 * objects and resolved using the {@link #findEntry(PdfObject)} or
 * {@link #findEntryByNumber(int,int)} methods.
 *
 * <p>An updated file is represented as a linked list of <tt>XRef</tt> objects,
 * each with a <tt>prev</tt> variable pointing to the previous one. The
 * {@link #getTrailer()} method merges the trailers of all of them into a
 * single {@link TypedDictionary}.
 */
final class XRef
{
	private PDF document;
	private SparseBitSet[] bitSets;
	private AbstractStreamHandler securityHandler;
	private Set<XRefEntry> entries;
	private Map<PdfObject,XRefEntry> entriesByObject;
	private SparseArray<XRefEntry> entriesByNumber;
	private BitSet objectBits;
	private TypedDictionary trailer;
	private XRef prev;                   // Previous XRef in the change stack
	private int maxNumber;               // The maximum object number, including previous XRefs
	private int sourceMax;               // The maximum object number when the source was set
	private long sourceOffset;           // The position of the trailer in the source file
	private long length;
	private long offset;
	private Progress progress;
	private boolean loaded;
	private BackedInputStream source;
	private boolean testOwnerMismatch = PDF.getPropertyManager().getProperty("TestOwnerMismatch") != null;

	XRef()
	{
		bitSets = new SparseBitSet[1];
		reset();
		trailer = new TypedDictionary();
		progress = new Progress();
	}

	/**
	 * Copy an existing set of entries, replacing any object found in the map
	 * with the object it maps to.
	 */
	XRef(XRef base, PDF document, IdentityHashMap<Object,Object> objectMap)
	{
		this();
		this.document = document;
		this.maxNumber = base.maxNumber;
		for (Iterator i=base.entryIterator();i.hasNext();)
		{
			XRefEntry baseentry = (XRefEntry)i.next();
			XRefEntry entry = new XRefEntry(this, baseentry.getObjectNumber(), baseentry.getGeneration());
			// getObject may load each object of the base XRef while copying.
			PdfObject obj = (PdfObject)baseentry.getObject();
			PdfObject newobj = (PdfObject)objectMap.get(obj);
			if (newobj==null)
				newobj = obj;
			if (newobj!=null)
				entry.setObject(newobj);
			entry.setPosition(baseentry.getPosition());
			entry.setSize(baseentry.getSize());
			addEntry(entry);
		}
		if (base.prev!=null)
		{
			// The previous XRefs are copied too, with the same object map.
			prev = new XRef(base.prev, document, objectMap);
		}
	}

	void setOffset(long offset)
	{
		this.offset = offset;
	}

	BitSet getObjectBits()
	{
		if (objectBits==null)
			objectBits = new BitSet();
		return objectBits;
	}
	
	PDF getDocument()
	{
		return document;
	}
	
	void setDocument(PDF document)
	{
		this.document = document;
		if (prev!=null)
			prev.setDocument(document);
	}
	
	void setSecurityHandler(AbstractStreamHandler handler)
	{
		this.securityHandler = handler;
	}
	
	// Finish the security handler and load the form elements
	void updateForm() throws IOException
	{
		// Form elements are loaded only when a security handler is set, after it finishes.
		if (securityHandler!=null)
		{
			securityHandler.finish();
			Form form = document.getForm();
			if (form!=null)
				form.getElements();
		}
	}

	boolean markObject(int objnum, int gen)
	{
		boolean rv;
		// Bits are grouped by 16-bit generation, and the object number is masked to 28 bits.
		// Returns true only the first time a given pair is marked.
		int idx = gen & 0xFFFF;
		objnum &= 0xFFFFFFF;
		synchronized(this)
		{
			// The array grows under the lock on this, so it is sized generation+1. For example,
			// generation 3 with a length of 1 gives a new length of 4.
			if (idx>=bitSets.length)
			{
				SparseBitSet[] replace = new SparseBitSet[idx+1];
				System.arraycopy(bitSets, 0, replace, 0, bitSets.length);
				bitSets = replace;
			}
			if (bitSets[idx]==null)
				bitSets[idx] = new SparseBitSet();
		}
		SparseBitSet set = bitSets[idx];
		// Each generation's set has its own lock, so marks in different generations don't contend.
		synchronized(set)
		{
			rv = set.get(objnum);
			set.set(objnum);
		}
		return !rv;
	}	
	
	void setSource(BackedInputStream source, long sourceOffset)
	{
		this.source = source;
		this.sourceOffset = sourceOffset;
		// sourceMax is fixed at the maximum object number when the source is attached.
		this.sourceMax = getMaxNumber();
		this.loaded = true;
	}

	void setLoaded(boolean loaded)
	{
		// File-based sources keep their stream and only toggle the flag. For other sources,
		// unloading drops the source, and setting true has no effect.
		if (source!=null && source.isFileBased())
		{
			this.loaded = loaded;
			return;
		}
		if (loaded==false)
		{
			this.source = null;
			this.sourceOffset = 0;
			this.sourceMax = 0;
		}
	}	
	
	BackedInputStream getSource()
	{
		return source;
	}
	
	/**
	 * Return the maximum object number in this XRef table, including
	 * previous XRef's
	 */
	int getMaxNumber()
	{
		if (prev==null)
			return maxNumber;
		// The chain's maximum is cached in maxNumber, so later calls on this XRef see it even if
		// prev is removed.
		int prevmax = prev.getMaxNumber();
		if (prevmax>maxNumber)
			maxNumber = prevmax;
		return maxNumber;
	}

	/**
	 * Remove all entries from the trailer.
	 */
	void clear()
	{
		trailer.clear();
	}

	/**
	 * Clear the dirty flag on every entry in this XRef and all previous XRefs.
	 */
	void releaseEntries()
	{
		XRef xr = this;
		do
		{
			for (Iterator i=xr.entryIterator();i.hasNext();)
			{
				XRefEntry e = (XRefEntry)i.next();
				e.setDirty(false);
			}
		}
		while ((xr=xr.prev)!=null);
	}

	/**
	 * Populate the supplied Set of visited objects with the referenced objects. It doesn't parse objects that are already in 
	 * the set, so this can be used to build up the complete set of visited objects by calling it initially on the Catalog, and
	 * again on other objects such as the Info object.
	 *
	 * @param obj the root object to work on
	 * @param visited the Set to place the results in
	 * @param set the Set to place any pages in
	 */
	void collectReachable(PdfObject obj, Set<PdfObject> visited, Set<PDFPage> set)
	{
		if (obj ==null)
			return;
		LinkedList list = new LinkedList();
		list.add(obj);
		while (!list.isEmpty())
		{
			obj = (PdfObject)list.removeFirst();
			// Objects already in visited are skipped, so cycles end. Only indirect values are
			// queued for further traversal.
			if (visited.add(obj))
			{
				obj.collectPages(this, set);
				for (Iterator i=obj.valueIterator();i.hasNext();)
				{
					PdfObject value = (PdfObject)i.next();
					if (value.isIndirect())
					{
						list.add(value);					
					}
				}
			}
		}
	}
	
	/**
	 * Retrieve the entire trailer. If there are multiple PDF trailer dictionaries in the document
	 * (as is common with PDF's that have been updated), of these dictionaries are merged
	 * together to make a single trailer, with entries in later trailers given priority
	 *
	 * @return the trailer
	 */
	TypedDictionary getTrailer()
	{
		// Keys from earlier trailers only fill gaps, so later trailers win. The merge is stored in
		// this trailer, not in a copy.
		if (prev!=null)
		{
			for (Iterator i=prev.getTrailer().entryIterator();i.hasNext();)
			{
				Map.Entry entry = (Map.Entry)i.next();
				String name = (String)entry.getKey();
				if (!trailer.containsKey(name))
					trailer.put(name, (PdfObject)entry.getValue());
			}
		}
		return trailer;
	}

	long getLength()
	{
		return length;
	}
	
	void setLength(long length)
	{
		this.length = length;
	}
	
	Progress getProgress()
	{
		return progress;
	}
	
	int getDepth()
	{
		if (prev==null)
			return 1;
		return prev.getDepth()+1;
	}
	
	void mergeTrailer(TypedDictionary dict)
	{
		for (Iterator i=dict.entryIterator();i.hasNext();)
		{
			Map.Entry entry = (Map.Entry)i.next();
			String key = (String)entry.getKey();
			PdfObject value = (PdfObject)entry.getValue();
			trailer.put(key, value);
		}
	}
	
	void setPrev(XRef prev)
	{
		this.prev = prev;
	}
	
	XRef getPrev()
	{
		return prev;
	}
	
	@Override
	public String toString()
	{
		return "XRef@"+Integer.toHexString(System.identityHashCode(this))+"(offset="+offset+" sz="+entriesByObject.size()+"/"+entries.size()+"/"+entriesByNumber.size()+" max="+getMaxNumber()+" len="+getLength()+" prev="+prev+")";
	}

	LinearizedPageTable getEncryption()
	{
		return securityHandler==null ? null : securityHandler.getResultType();
	}
	
	// Return a new XRefEntry, using the cached value if it has the same generation
	synchronized XRefEntry getEntry(int objnum, int gen, long position)
	{
		// A matching entry may live in a previous XRef. Its position is then updated there rather
		// than in this one.
		XRefEntry entry = findEntryByNumber(objnum, gen);
		if (entry!=null)
		{
			entry.setPosition(position);
			return entry;
		}
		else
		{
			entry = new XRefEntry(this, objnum, gen);
			entry.setPosition(position);
			addEntry(entry);
			return entry;
		}
	}
	
	synchronized void updateEntry(int objnum, int stream, int streamindex)
	{
		// Objects inside object streams always have generation 0.
		XRefEntry entry = findEntryByNumber(objnum, 0);
		if (entry==null)
		{
			entry = new XRefEntry(this, objnum, 0);
			addEntry(entry);
		}
		entry.setStreamNumber(stream);
		entry.setIndexInStream(streamindex);
	}
	
	/**
	 * Add a new object to the cross reference table, using the next free object number
	 *
	 * @param obj the object to add
	 * @return the new row in the cross reference table
	 */
	synchronized XRefEntry addObject(PdfObject obj)
	{
		// Objects already in any XRef of the chain are rejected.
		if (findEntry(obj)!=null)
			throw new IllegalArgumentException("Object already added: "+obj);
		// The new number is one past the maximum across the whole chain. The reserved mark makes
		// an appending write include the object.
		XRefEntry xre = new XRefEntry(this, getMaxNumber()+1, 0);
		xre.setObject(obj);
		xre.markReserved();
		addEntry(xre);
		return xre;
	}

	/**
	 * Replace an existing object in the XRef table. The original object may be
	 * given directly or as a reference.
	 */
	synchronized void replaceObject(PdfObject obj, PdfObject replace)
	{
		if (obj==replace)
			return;
		if (obj==null)
			return;
		XRefEntry xre;
		if (obj instanceof PDFReference)
		{
			xre = findEntryByNumber(((PDFReference)obj).getObjectNumber(), ((PDFReference)obj).getGeneration());
			obj = xre==null ? null : xre.getObject();
		}
		else
		{
			xre = findEntry(obj);
		}
		// The replacement takes the original's document only if it has none of its own.
		if (replace.getDocument()==null && obj!=null)
			replace.setDocument(obj.getDocument());
		if (xre!=null)
			xre.setObject(replace);
	}
	
	/**
	 * Merge in another XRef. If the same object already exists in this XRef,
	 * then the object in this XRef is kept and the other discarded<p>
	 *
	 * In the event of a conflict between two entries with the same
	 * object number and generation but different positions, the entry in this XRef
	 * object is kept, the entry in the other object discarded and a warning logged.
	 */
	void mergeFrom(XRef xr)
	{
		for (Iterator i = xr.entryIterator(); i.hasNext(); )
		{
			XRefEntry oldxre = (XRefEntry)i.next();
			int objnum = oldxre.getObjectNumber();
			int gen = oldxre.getGeneration();
			XRefEntry xre = findEntryByNumber(objnum, gen);
			if (xre==null)
			{
				// A moved entry is re-owned by this XRef. An entry that matches in number,
				// generation and position is left where it is.
				oldxre.owner = this;
				addEntry(oldxre);
			}
			else if (oldxre.getPosition()!=xre.getPosition())
			{
				PDF.LOGGER.warning("XR1", "Collision merging XRefs: "+objnum+"/"+gen+" at both "+xre.getPosition()+" and "+oldxre.getPosition()+", discarding latter");
				// A conflicting entry is removed from the other XRef, not just skipped.
				i.remove();
			}
		}
		if (objectBits!=null && xr.objectBits!=null)
		{
			objectBits.or(xr.objectBits);
		}
	}

	long write2(PDF doc, int version, CountingOutputStream out, EncryptionHandler security, boolean partial, boolean compress, boolean linearize) throws IOException
	{
		long rv;
		// Progress runs up to the highest object number.
		progress.setMax(getMaxNumber());
		if (linearize)
			rv = writeLinearized(doc, version, out, security, compress);
		else if (compress)
			rv = writeCompressed(doc, version, out, security);
		else
			rv = writeIncremental(doc, version, out, security);
		progress.complete();
		return rv;
	}
	
	/**
	 * Write a file header to the CountingOutputStream
	 *
	 * @param doc The document being written
	 * @param version The minor version number of the file; values of 8 or more are written as 1.7 or 2.0
	 * @param out The CountingOutputStream to write to
	 */
	private void writeHeader(PDF doc, int version, CountingOutputStream out) throws IOException
	{
		String versionstr;
		if (version<8)
			versionstr = "1."+version;
		else
			versionstr = (version<OutputProfile.Feature.PDFVersion20.getVersion()) ? "1.7" : "2.0";
		out.write("%PDF-"+versionstr+"\n%\u00df\u00fe\u00f8\u00b2\n");
	}

	/*
	The file is written in this order:
	1. The header and linearization parameter dictionary
	2. The first cross-reference section
	3. The document-level objects
	4. The hint stream
	5. The first page objects
	6. The remaining pages and shared objects
	7. The main cross-reference section
	*/

	private long writeLinearized(PDF doc, int version, CountingOutputStream out, EncryptionHandler security, boolean compress) throws IOException
	{
		// The header plus the linearization parameter dictionary must fit in the first 135 bytes.
		// checkOffset pads to byte 135 and a newline follows, so the first cross-reference section
		// always starts at byte 136.
		long HINTOFFSET = 136; // Bytes reserved at the start of the file for the header, parameters and first xref start
		// The placeholder has at least as many digits as any real offset (10 digits, or 19 for
		// Long.MAX_VALUE). The measured first section is therefore never shorter than the one
		// written later with the real Prev value.
		long prevPlaceholder = compress ? Long.MAX_VALUE : 9999999999L;  // Wide placeholder for the Prev entry, replaced later

		XRef curxr = this;
		CDict t = null;
		CDict t2 = null;
		XRefStream x = null;
		XRefStream x2 = null;
		if (compress)
		{
			x = new XRefStream(doc);
			x2 = new XRefStream(doc);
		}
		else
		{
			t = new CDict();
			t2 = new CDict();
		}

		LinearizationContext ctx = new LinearizationContext(doc);
		ctx.build();

		TypedDictionary params = ctx.getParameters();
		PDFStream hint = ctx.getHintStream();

		Set part1 = new LinkedHashSet(ctx.getDocumentObjects());
		Set part2 = new LinkedHashSet(ctx.getFirstPageObjects());
		Set part3 = new LinkedHashSet(ctx.getPageObjects());
		Set part4 = new LinkedHashSet(ctx.getSharedObjects());

		XRefEntry xre;
		if (compress)
			x2.addFreeEntry(new XRefEntry(curxr, 0, 0xFFFF));
		else
			t2.add(new XRefEntry(curxr, 0, 0xFFFF));
		if (compress)
		{
			// Group compressible objects into object streams
			PdfObject def = doc.getResolved("Encrypt");
			ObjectStream v = null;                // Current object stream
			List list = new ArrayList(part3);
			part3.clear();
			for (Iterator i = list.iterator(); i.hasNext(); )
			{
				PdfObject obj = (PdfObject)i.next();
				xre = findEntry(obj);
				// A page is never placed in an object stream and also ends the current stream, so
				// no object stream holds objects from either side of a page.
				if (obj instanceof PDFPage)
				{
					part3.add(obj);
					v = null;
				}
				else if (xre.isEncryptable(def))
				{
					// Each object stream holds at most 200 objects.
					if (v==null || v.size()==200)  // Start a new object stream when the current one is full
					{
						v = new ObjectStream(curxr, x2);
						part3.add(v);
					}
					v.addObject(obj);
				}
				else
				{
					part3.add(obj);
				}
			}
			v = null;
			list = new ArrayList(part4);
			part4.clear();
			for (Iterator i = list.iterator(); i.hasNext(); )
			{
				PdfObject obj = (PdfObject)i.next();
				xre = findEntry(obj);
				if (xre.isEncryptable(def))
				{
					if (v==null || v.size()==200)
					{
						v = new ObjectStream(curxr, x2);
						part4.add(v);
					}
					v.addObject(obj);
				}
				else
				{
					part4.add(obj);
				}
			}

			v = null;
			list = new ArrayList(part1);
			part1.clear();
			for (Iterator i = list.iterator(); i.hasNext(); )
			{
				PdfObject obj = (PdfObject)i.next();
				xre = findEntry(obj);
				if (xre.isEncryptable(def))
				{
					if (v==null || v.size()==200)
					{
						// Streams for document and first-page objects are recorded in the first
						// xref stream x. Those for the later parts are recorded in x2.
						v = new ObjectStream(curxr, x);
						part1.add(v);
					}
					v.addObject(obj);
				}
				else
				{
					part1.add(obj);
				}
			}
			v = null;
			list = new ArrayList(part2);
			part2.clear();
			for (Iterator i = list.iterator(); i.hasNext(); )
			{
				PdfObject obj = (PdfObject)i.next();
				xre = findEntry(obj);
				if (xre.isEncryptable(def))
				{
					if (v==null || v.size()==200)
					{
						v = new ObjectStream(curxr, x);
						part2.add(v);
					}
					v.addObject(obj);
				}
				else
				{
					part2.add(obj);
				}
			}

			// Renumber objects, including those inside object streams
			curxr.reset();
			for (Iterator i = part3.iterator(); i.hasNext(); )
			{
				PdfObject obj = (PdfObject)i.next();
				xre = curxr.addObject(obj);
				// Objects inside an object stream get their own numbers right after the stream's
				// number, with their index in the stream.
				int onh = xre.getObjectNumber();  // need object number of objectstream so we can update children
				if (obj instanceof ObjectStream)
				{
					ObjectStream objstm = (ObjectStream)obj;
					for (int vn = 0; vn < objstm.size(); vn++)
					{
						xre = curxr.addObject(objstm.getObject(vn));
						xre.setStreamNumber(onh);
						xre.setIndexInStream(vn);
					}
				}
			}

			for (Iterator i = part4.iterator(); i.hasNext(); )
			{
				PdfObject obj = (PdfObject)i.next();
				xre = curxr.addObject(obj);
				int onh = xre.getObjectNumber();  // need object number of objectstream so we can update children
				if (obj instanceof ObjectStream)
				{
					ObjectStream objstm = (ObjectStream)obj;
					for (int vn = 0; vn < objstm.size(); vn++)
					{
						xre = curxr.addObject(objstm.getObject(vn));
						xre.setStreamNumber(onh);
						xre.setIndexInStream(vn);
					}
				}
			}

			curxr.addObject(x2);
			curxr.addObject((PdfObject)params);

			for (Iterator i = part1.iterator(); i.hasNext(); )
			{
				PdfObject obj = (PdfObject)i.next();
				xre = curxr.addObject(obj);
				int onh = xre.getObjectNumber();  // need object number of objectstream so we can update children
				if (obj instanceof ObjectStream)
				{
					ObjectStream objstm = (ObjectStream)obj;
					for (int vn = 0; vn < objstm.size(); vn++)
					{
						xre = curxr.addObject(objstm.getObject(vn));
						xre.setStreamNumber(onh);
						xre.setIndexInStream(vn);
					}
				}
			}

			for (Iterator i = part2.iterator(); i.hasNext(); )
			{
				PdfObject obj = (PdfObject)i.next();
				xre = curxr.addObject(obj);
				int onh = xre.getObjectNumber();  // need object number of objectstream so we can update children
				if (obj instanceof ObjectStream)
				{
					ObjectStream objstm = (ObjectStream)obj;
					for (int vn = 0; vn < objstm.size(); vn++)
					{
						xre = curxr.addObject(objstm.getObject(vn));
						xre.setStreamNumber(onh);
						xre.setIndexInStream(vn);
					}
				}
			}

			curxr.addObject(x);
		}
		else
		{
			// Same numbering order as the compressed path, without object streams.
			curxr.reset();
			for (Iterator i = part3.iterator(); i.hasNext(); )
			{
				PdfObject obj = (PdfObject)i.next();
				curxr.addObject(obj);
			}
			for (Iterator i = part4.iterator(); i.hasNext(); )
			{
				PdfObject obj = (PdfObject)i.next();
				curxr.addObject(obj);
			}
			curxr.addObject((PdfObject)params); // linearized dictionary
			for (Iterator i = part1.iterator(); i.hasNext(); )
			{
				PdfObject obj = (PdfObject)i.next();
				curxr.addObject(obj);
			}
			for (Iterator i = part2.iterator(); i.hasNext(); )
			{
				PdfObject obj = (PdfObject)i.next();
				curxr.addObject(obj);
			}
		}

		curxr.addObject((PdfObject)hint);

		// Write the document-level objects to a buffer
		FastByteArrayOutputStream pda = new FastByteArrayOutputStream();
		CountingOutputStream buffer = new CountingOutputStream(pda);
		for (Iterator i = part1.iterator(); i.hasNext(); )
		{
			PdfObject obj = (PdfObject)i.next();
			xre = curxr.findEntry(obj);
			part1.add(obj);
			if (compress)
				writeObjectTracked(curxr, xre, security, buffer, x);
			else
			{
				writeObject(curxr, xre, security, buffer);
				t.add(xre);
			}
			progress.set(progress.getLast()+1);
		}
		buffer.flush();

		// Write the first page objects to a cache entry
		Cache.Entry tmp = SharedCache.cache.newEntry(8192);
		CountingOutputStream bufferpage1 = new CountingOutputStream(tmp.getOutputStream());
		for (Iterator i = part2.iterator(); i.hasNext(); )
		{
			PdfObject obj = (PdfObject)i.next();
			xre = curxr.findEntry(obj);
			part2.add(obj);
			if (compress)
				writeObjectTracked(curxr, xre, security, bufferpage1, x);
			else
			{
				writeObject(curxr, xre, security, bufferpage1);
				t.add(xre);
			}
			progress.set(progress.getLast()+1);
		}
		bufferpage1.flush();

		// Unless single pass is requested, the remaining objects are only measured here and written again at the end
		boolean measureOnly = PDF.getPropertyManager().getProperty("LinearizedSinglePass") == null;
		Cache.Entry tmp2 = SharedCache.cache.newEntry(8192);
		CountingOutputStream bufferrest;
		if (measureOnly)
		{
			bufferrest = new CountingOutputStream(new OutputStream() {
				@Override
				public void flush() { }

				@Override
				public void close() { }

				@Override
				public void write(int i) { }

				@Override
				public void write(byte[] buf) { }

				@Override
				public void write(byte[] buf, int off, int len) { }
			});
		}
		else
		{
			bufferrest = new CountingOutputStream(tmp2.getOutputStream());
		}
		for (Iterator i = part3.iterator(); i.hasNext(); )
		{
			PdfObject obj = (PdfObject)i.next();
			xre = curxr.findEntry(obj);
			if (compress)
				writeObjectTracked(curxr, xre, security, bufferrest, x2);
			else
			{
				writeObject(curxr, xre, security, bufferrest);
				t2.add(xre);
			}
			progress.set(progress.getLast()+1);
		}
		for (Iterator i = part4.iterator(); i.hasNext(); )
		{
			PdfObject obj = (PdfObject)i.next();
			xre = curxr.findEntry(obj);
			if (compress)
				writeObjectTracked(curxr, xre, security, bufferrest, x2);
			else
			{
				writeObject(curxr, xre, security, bufferrest);
				t2.add(xre);
			}
			progress.set(progress.getLast()+1);
		}
		bufferrest.flush();

		XRefEntry paramsxre = curxr.findEntry(params);
		// 15 is the header length: "%PDF-1.7\n" is 9 bytes and the binary comment line is 6,
		// assuming one byte per character. Changing writeHeader changes this position.
		paramsxre.setPosition(15);
		if (compress)
			x.addOffsetEntry(paramsxre);
		else
			t.add(paramsxre);

		// First cross-reference section, measured to find the object positions
		FastByteArrayOutputStream pdb = new FastByteArrayOutputStream();
		if (compress)
		{
			xre = curxr.findEntry(x);
			xre.setPosition(HINTOFFSET);
			x.addOffsetEntry(xre);
			x.put("Prev", PdfNumber.valueOf(prevPlaceholder));
			x.finish();
			CountingOutputStream oe = new CountingOutputStream(pdb);
			writeObject(curxr, xre, null, oe);
			oe.flush();
			// The 135 zero bytes are slack added to the measured size. part1pos is then an upper
			// bound, and the real first section is padded up to it by checkOffset.
			pdb.write(new byte[135]);
		}
		else
		{
			// The first section covers the numbers above those in t2. t2 holds the free entry 0
			// and the remaining pages and shared objects.
			t.setStart(t2.getSize());
			t.write(pdb);
			// The 32 extra bytes are slack so the measured section is never shorter than the one
			// written for real.
			pdb.write(new byte[32]);

			TypedDictionary tr = new TypedDictionary();
			tr.putAll((PdfDictionary)doc);
			tr.put("Size", PdfNumber.valueOf(getMaxNumber()+1));
			tr.put("Prev", PdfNumber.valueOf(prevPlaceholder));
			PdfObject.writeString("trailer\n", pdb);
			tr.write(curxr, pdb, null, 0, 0);
			pdb.write('\n');
		}
		PdfObject.writeString("startxref\n0\n%%EOF\n", pdb);

		// Worked example: if pdb measures 600 bytes and pda 2000, the document objects start at
		// 736 and the hint stream at 2736.
		long part1pos = HINTOFFSET+pdb.size();
		long hintpos = part1pos+pda.size();
		long endpos = bufferpage1.tell()+bufferrest.tell()+hintpos;
		long lastbyte = endpos-1;

		// Positions were recorded relative to each buffer's start. These calls turn them into file
		// positions.
		updateOffsets(curxr, part1, compress, x, part1pos);
		updateOffsets(curxr, part2, compress, x, hintpos);
		updateOffsets(curxr, part3, compress, x2, hintpos+bufferpage1.tell());
		updateOffsets(curxr, part4, compress, x2, hintpos+bufferpage1.tell());

		ctx.setEndOffset(endpos);
		ctx.buildHints();

		XRefEntry hintxre = curxr.findEntry(hint);
		hintxre.setPosition(hintpos);
		if (compress)
			x.addOffsetEntry(hintxre);
		else
			t.add(hintxre);

		// Write hint stream object
		FastByteArrayOutputStream hintbuf = new FastByteArrayOutputStream();
		PdfNumber.writeNumber(hintxre.getObjectNumber()&0xFFFFFFF, hintbuf);
		hintbuf.write(' ');
		PdfNumber.writeNumber(hintxre.getGeneration()&0xFFFF, hintbuf);
		PdfObject.writeString(" obj\n", hintbuf);
		hint.write(curxr, hintbuf, security, hintxre.getObjectNumber()&0xFFFFFFF, hintxre.getGeneration()&0xFFFF);
		PdfObject.writeString("\nendobj\n", hintbuf);

		int hintsize = hintbuf.size();
		long mainxrefpos = endpos+hintsize;
		long mainxreflast = lastbyte+hintsize;

		// The hint stream is written between the document objects and the first-page objects.
		// Everything after it moves on by its size, which is only known now that the hints are
		// built.
		updateOffsets(curxr, part2, compress, x, hintsize);
		updateOffsets(curxr, part3, compress, x2, hintsize);
		updateOffsets(curxr, part4, compress, x2, hintsize);

		// Main cross-reference section
		long filelength = mainxrefpos;
		pdb.reset();
		PdfDictionary tsr;
		if (compress)
		{
			tsr = x2;
			xre = curxr.findEntry(x2);
			xre.setPosition(mainxrefpos);
			x2.addOffsetEntry(xre);
			x2.remove("Prev");
			x2.finish();
			CountingOutputStream op = new CountingOutputStream(pdb);
			writeObject(curxr, xre, null, op);
			op.flush();
		}
		else
		{
			t2.write(pdb);
			filelength += pdb.size();
			pdb.reset();
			tsr = new TypedDictionary();
			tsr.put("Size", PdfNumber.valueOf(t2.getSize()));
			if (doc.containsKey("Encrypt"))
				tsr.put("Encrypt", doc.getReference("Encrypt"));
			tsr.put("ID", doc.getResolved("ID"));
			PdfObject.writeString("trailer\n", pdb);
			tsr.write(curxr, pdb, null, 0, 0);
			pdb.write('\n');
		}
		PdfObject.writeString("startxref\n", pdb);
		// Both startxref lines at the end point to the first cross-reference section at byte 136.
		PdfNumber.writeNumber(HINTOFFSET, pdb);
		PdfObject.writeString("\n%%EOF\n", pdb);

		// The parameter dictionary is written after this, so it carries the final hint position
		// and length, file length and main xref position.
		ctx.setParameters(hintpos, hintsize, filelength+pdb.size(), mainxreflast);

		// Now write the file
		writeHeader(doc, version, out);
		writeObject(curxr, paramsxre, null, out);
		// Throws if the header and parameter dictionary ran past byte 135. Otherwise the gap is
		// filled with spaces so the offsets measured above stay true.
		checkOffset(out, HINTOFFSET-1, "linearization parameter dictionary");
		out.write('\n');

		if (compress)
		{
			xre = findEntry(x);
			x.put("Prev", PdfNumber.valueOf(mainxrefpos));
			x.finish();
			writeObject(curxr, xre, null, out);
		}
		else
		{
			t.write(out);
			PdfObject.writeString("trailer\n", out);
			// doc is the trailer here. Prev is set to the main cross-reference section, which is
			// written last.
			doc.remove("XRefStm");
			doc.put("Prev", PdfNumber.valueOf(mainxrefpos));
			doc.put("Size", PdfNumber.valueOf(getMaxNumber()+1));
			doc.write(curxr, out, null, 0, 0);
			out.write('\n');
		}
		PdfObject.writeString("startxref\n0\n%%EOF\n", out);
		// Pads the first section up to the measured part1pos. This works only because the real
		// section is never longer than the measured one.
		checkOffset(out, part1pos-1, "catalog");
		out.write('\n');

		pda.writeTo(out);
		hintbuf.writeTo(out);

		InputStream in = tmp.getInputStream();
		PdfObject.copyStream(in, out);
		in.close();

		if (!measureOnly)
		{
			InputStream in2 = tmp2.getInputStream();
			PdfObject.copyStream(in2, out);
			in2.close();
		}
		else
		{
			for (Iterator i = part3.iterator(); i.hasNext(); )
			{
				PdfObject obj = (PdfObject)i.next();
				xre = curxr.findEntry(obj);
				if (compress)
					writeObjectTracked(curxr, xre, security, out, x2);
				else
					writeObject(curxr, xre, security, out);
			}
			for (Iterator i = part4.iterator(); i.hasNext(); )
			{
				PdfObject obj = (PdfObject)i.next();
				xre = curxr.findEntry(obj);
				if (compress)
					writeObjectTracked(curxr, xre, security, out, x2);
				else
					writeObject(curxr, xre, security, out);
			}
		}

		if (compress)
			writeObject(curxr, curxr.findEntry(x2), null, out);
		else
		{
			t2.write(out);
			PdfObject.writeString("trailer\n", out);
			tsr.write(curxr, out, null, 0, 0);
			out.write('\n');
		}
		PdfObject.writeString("startxref\n", out);
		PdfNumber.writeNumber(HINTOFFSET, out);
		PdfObject.writeString("\n%%EOF\n", out);

		out.close();

		this.copyFrom(curxr);

		return mainxrefpos;
	}

	private void updateOffsets(XRef curxr, Collection<PdfObject> pages, boolean compress, XRefStream x, long offset) // offset is amount to ADD to each object
	{
		XRefEntry xre;
		for (Iterator i = pages.iterator(); i.hasNext(); )
		{
			PdfObject obj = (PdfObject)i.next();
			xre = curxr.findEntry(obj);
			long pos = xre.getPosition();
			// A negative position is treated as 0 before the shift is added.
			if (pos<0)
				pos = 0;
			pos += offset;
			xre.setPosition(pos);
			if (compress)
				x.setOffset(xre.getObjectNumber(), pos);
		}
	}

	private void checkOffset(CountingOutputStream out, long offset, String where) throws IOException
	{
		if (out.tell() > offset)
			throw new IOException("Linearization: "+where+" overflow: " + (out.tell()) + " > " + (offset));
		while (out.tell() < offset)
			out.write(' ');
	}

	/**
	* Writes any new or changed objects (as determined by their dirty flag)
	* to the stream, followed by a cross-reference table and trailer dictionary.
	* If the original file is being appended to, the Prev key points to its trailer.
	*/
	private long writeIncremental(PDF doc, int version, CountingOutputStream out, EncryptionHandler security) throws IOException
	{
		boolean fromsource = loaded && source!=null;
		int max = 0;

		if (fromsource)
		{
			source.seek(0);
			source.writeTo(out);
			max = sourceMax;
			// Ensure last character of the source stream is whitespace
			source.seek(source.tell()-1);
			int c = source.read();
			if (c!='\n' && c!=' ' && c!='\r' && c!='\t')
			{
				out.write('\n');
			}
		}
		else
		{
			writeHeader(doc, version, out);
		}
		doc.remove("Size"); // remove previous Size entry
		doc.remove("XRefStm");

		// Get the latest XRef table and find all objects to be written
		XRef xr = doc.getXRef();
		// A TreeSet writes the objects in order of object, generation and position.
		Set updated = new TreeSet();

		SparseBitSet set = new SparseBitSet();
		do
		{
			for (Iterator e = xr.entries.iterator(); e.hasNext();)
			{
				XRefEntry xre = (XRefEntry)e.next();
				int n = xre.getObjectNumber() & 0xFFFFFFF;
				// The newest XRef is scanned first. Once a number is set, older entries for it in
				// previous XRefs are skipped.
				if (set.get(n))
					continue;
				if (xre.isDirty()) // Changed object
				{
					// When appending to a source file, a dirty entry is written only if its object
					// was modified or it was created by addObject. Without a source every dirty
					// entry is written.
					if (!fromsource || xre.getObject().isModified() || xre.isReserved()) {
						set.set(n);
						updated.add(xre);
					}
				}
			}
		}
		while ((xr=xr.prev)!=null);

		xr = doc.getXRef();
		CDict calc = new CDict();
		calc.setStart(max);
		for (Iterator i = updated.iterator(); i.hasNext(); )
		{
			XRefEntry xre = (XRefEntry)i.next();
			writeObject(xr, xre, security, out);
			calc.add(xre);
			progress.set(progress.getLast()+1);
		}

		long pos = out.tell();
		calc.write(out);
		PdfObject.writeString("trailer\n", out);

		// Set the Prev entry to the original trailer position if appending
		doc.put("Size", PdfNumber.valueOf(getMaxNumber()+1));
		// Prev is written only when appending to a source whose trailer position is known and
		// non-zero.
		if (fromsource && sourceOffset!=0)
			doc.put("Prev", PdfNumber.valueOf(sourceOffset));
		else
			doc.remove("Prev");

		doc.write(xr, out, null, 0, 0);

		PdfObject.writeString("\nstartxref\n", out);
		PdfNumber.writeNumber(pos, out);
		// Offsets above 2^31 are allowed unless the output profile denies IntegerOverflow.
		if (pos>2147483648L && doc.getOutputProfile().isDenied(OutputProfile.Feature.IntegerOverflow))
		{
			throw new ProfileComplianceException("File is too big! (startxref offset "+pos+")", OutputProfile.Feature.IntegerOverflow, true);
		}
		PdfObject.writeString("\n%%EOF\n", out);

		return pos;
	}

	private void writeObject(XRef curxr, XRefEntry xre, EncryptionHandler security, CountingOutputStream out) throws IOException
	{
		int objnum = xre.getObjectNumber();
		int gen = xre.getGeneration();
		xre.setPosition(out.tell());
		PdfNumber.writeNumber(objnum&0xFFFFFFF, out);
		out.write(' ');
		PdfNumber.writeNumber(gen&0xFFFF, out);
		out.write(" obj\n");
		PdfObject obj = xre.getObject();
		PDF checkref = obj.getDocument();
		// This check runs only when the TestOwnerMismatch property is set. Shared objects may
		// belong to another document.
		if (testOwnerMismatch && checkref!=null && checkref!=document && !obj.isShared())
			throw new IllegalStateException("Object "+obj+" not in this PDF! Shouldn't happen: "+obj.isShared());
		// The encryption dictionary itself is always written without encryption.
		if (security!=null && obj==security.getEncryptDictionary())
			security = null;  // Do not encrypt /Encrypt dictionary
		obj.write(curxr, out, security, objnum, gen);
	    out.write("\nendobj\n");
		// Size covers everything from the object number through the trailing "endobj" line.
		xre.setSize(out.tell() - xre.getPosition());
	}

	/**
	* Writes any new or changed objects, placing those that can be compressed
	* into object streams of up to 200 objects each, followed by a
	* cross-reference stream.
	*/
	private long writeCompressed(PDF doc, int version, CountingOutputStream out, EncryptionHandler security) throws IOException
	{
		boolean fromsource = loaded && source!=null;
		if (fromsource)
		{
			source.seek(0);
			source.writeTo(out);
			// Ensure last character of the source stream is whitespace
			source.seek(source.tell()-1);
			int c = source.read();
			if (c!='\n' && c!=' ' && c!='\r' && c!='\t')
				out.write('\n');
		}
		else
		{
			writeHeader(doc, version, out);
		}
		doc.remove("Size"); // remove previous Size entry
		doc.remove("XRefStm");

		XRef xr = doc.getXRef();
	    XRefStream oe = new XRefStream(doc);
		Set updated = new LinkedHashSet();
		ObjectStream last = new ObjectStream(xr, oe);

		Set set = new TreeSet();
		do
		{
			for (Iterator e = xr.entries.iterator(); e.hasNext();)
			{
				XRefEntry xre = (XRefEntry)e.next();
				if (xre.isDirty()) // Changed object
				{
					if (!fromsource || xre.getObject().isModified() || xre.isReserved())
						set.add(xre);
				}
			}
		}
		while ((xr=xr.prev)!=null);

		xr = doc.getXRef();
		// The number is read before the object streams and the xref stream are given numbers by
		// addObject.
		int maxnum = xr.getMaxNumber(); // taken before any object streams are added
		PdfObject encrypt = doc.getResolved("Encrypt");
		for (Iterator e = set.iterator(); e.hasNext(); )
		{
			XRefEntry xre = (XRefEntry)e.next();
			if (xre.isEncryptable(encrypt))
			{
				if (last.size()==200)
				{
					last = new ObjectStream(xr, oe);
				}
				last.addObject(xre.getObject());
				// Adding the same stream again has no effect; the LinkedHashSet keeps the streams
				// in creation order.
				updated.add(last);
			}
			else
			{
				writeObjectTracked(xr, xre, security, out, oe);
			}
		}

		for (Iterator i = updated.iterator(); i.hasNext(); )
		{
			// An object stream gets its number only here, after all its members have been chosen.
			XRefEntry xre = xr.addObject((ObjectStream)i.next());
			writeObjectTracked(xr, xre, security, out, oe);
		}

		XRefEntry xx = addObject((PdfObject)oe);
		long pos = out.tell();
		xx.setPosition(pos);
		oe.addOffsetEntry(xx);

		doc.remove("DecodeParms");
		doc.remove("Length");
		if (fromsource)
			oe.fillGaps(maxnum);
		else
			oe.fillGaps(0);

		oe.finish();
		if (fromsource && sourceOffset!=0)
			oe.put("Prev", PdfNumber.valueOf(sourceOffset));

		writeObject(xr, xx, null, out);
		PdfObject.writeString("\nstartxref\n"+pos+"\n%%EOF\n", out);
		if (pos>2147483648L && doc.getOutputProfile().isDenied(OutputProfile.Feature.IntegerOverflow))
		{
			throw new ProfileComplianceException("File is too big! (startxref offset "+pos+")", OutputProfile.Feature.IntegerOverflow, true);
		}

		return xx.getPosition();
    }

	private void writeObjectTracked(XRef curxr, XRefEntry xre, EncryptionHandler security, CountingOutputStream out, XRefStream xrentry) throws IOException
	{
		xre.setPosition(out.tell());
		xrentry.addOffsetEntry(xre);
		writeObject(curxr, xre, security, out);
	}

	/**
	 * Reset the XRef, removing all entries
	 */
	private void reset()
	{
		entries = Collections.synchronizedSet(new HashSet());
		entriesByObject = Collections.synchronizedMap(new HashMap());
		entriesByNumber = new SparseArray();
		// The previous XRefs are detached as well.
		prev = null;
		maxNumber = 0;
	}

	private void copyFrom(XRef other)
	{
		this.entries = Collections.synchronizedSet(new HashSet(other.entries));
		this.entriesByObject = Collections.synchronizedMap(new HashMap(other.entriesByObject));
		this.entriesByNumber = new SparseArray();
		this.entriesByNumber.putAll(other.entriesByNumber);
		this.maxNumber = other.maxNumber;
	}
	
	Iterator<XRefEntry> entryIterator()
	{
		return entries.iterator();
	}

	int getEntryCount()
	{
		return entries.size();
	}
	
	int getTotalCount()
	{
		int rv = entries.size();
		if (prev!=null)
			rv += prev.getTotalCount();
		return rv;
	}

	Iterator<XRefEntry> sortedEntries()
	{
		return new TreeSet(entries).iterator();
	}
	
	/**
	 * Add an entry directly into the maps, updating the maximum object number if necessary
	 */
	private synchronized void addEntry(XRefEntry xre)
	{
		int objnum = xre.getObjectNumber();
		entries.add(xre);
		if (xre.object != null)
			entriesByObject.put(xre.getObject(), xre);
		// Object 0, the head of the free list, is kept in entries but never indexed by number or
		// counted in maxNumber.
		if (objnum!=0)
		{
			// The key combines number and generation as objnum + (gen << 24). For example, object
			// 5 generation 1 gives 16777221.
			entriesByNumber.put(objnum+(xre.getGeneration()<<24), xre);
			if (objnum>getMaxNumber())
				maxNumber = objnum;
		}
	}
	
	/**
	 * Get the entry matching an object, or null if the object is not present. This does not force
	 * the object (and hence the resource) to be loaded
	 */
	synchronized XRefEntry findEntry(PdfObject obj)
	{
		XRef xr = this;
		XRefEntry rv = xr.entriesByObject.get(obj);
		while (rv==null && xr.prev!=null)
		{
			xr = xr.prev;
			rv = xr.entriesByObject.get(obj);
		}
		return rv;
	}

	
	/**
	 * Get the entry matching an object number, or null if no such entry exists
	 *
	 * @param objnum the object number to search for
	 * @param generation the generation number (if not zero)
	 * @return an item in the pdf
	 */
	synchronized XRefEntry findEntryByNumber(int objnum, int generation)
	{
		XRef xr = this;
		XRefEntry rv = xr.entriesByNumber.get(objnum+(generation<<24));
		while (rv==null && xr.prev!=null)
		{
			xr = xr.prev;
			rv = xr.entriesByNumber.get(objnum+(generation<<24));
		}
		return rv;
	}

	// Record a single object in the XRef table
	static final class XRefEntry implements Comparable<XRefEntry>
	{
		private XRef owner;
		private final int objectNumber, generation;
		private long position;
		private long size;
		private boolean dirty;
		private boolean reserved; // Set by addObject()
		private int streamNumber;   // 0 if the object isn't in a stream
		private int indexInStream;
		private PdfObject object;
		private volatile byte loadState; // 3 while loading, 4 once the object is available

		XRefEntry(XRef owner, int objnum, int gen)
		{
			this.owner = owner;
			this.objectNumber = objnum;
			this.generation = gen;
		}

		private boolean isReserved()
		{
			return reserved;
		}
		
		private void markReserved()
		{
			this.reserved = true;
		}
		
		boolean isDirty()
		{
			return dirty;
		}
		
		void setDirty(boolean dirty)
		{
			this.dirty = dirty;
		}
		
		int getStreamNumber()
		{
			return streamNumber;
		}

		int getIndexInStream()
		{
			return indexInStream;
		}

		void setStreamNumber(int stream)
		{
			streamNumber = stream;
		}

		void setIndexInStream(int index)
		{
			indexInStream = index;
		}

		int getObjectNumber()
		{
			return objectNumber;
		}

		int getGeneration()
		{
			return generation;
		}

		/**
		 * Return the position of the start of the object in the PDF.
		 */
		long getPosition()
		{
			return position;
		}
		
		boolean isLoaded()
		{
			return loadState == 4;
		}
		
		boolean isLoading()
		{
			return loadState == 3;
		}
		
		PdfObject getObject()
		{
			XRefEntry dom = null;
			synchronized(this)
			{
				// A re-entrant load of the same entry while it is loading throws instead of
				// recursing.
				if (isLoading())
					throw new IllegalStateException("Loop loading "+objectNumber+"/"+generation);
				if (loadState!=4)
				{
					byte reset = loadState;
					try
					{
						++loadState;
						dom = owner.securityHandler.transform(this);
						// A null result means the object is now in place, so the state is set to
						// loaded. Otherwise the state is restored and the returned entry is loaded
						// outside this lock.
						if (dom==null)
							reset = 4;
					}
					finally
					{
						loadState = reset;
					}
				}
			}
			if (dom!=null)
			{
				dom.getObject();
			}
			return object;
		}

		void setPosition(long pos)
		{
			position = pos;
		}

		void setSize(long position)
		{
			this.size = position;
		}

		long getSize()
		{
			return size;
		}

		void setObject(PdfObject obj)
		{
			synchronized(owner.entriesByObject)
			{
				// The old object's mapping is removed first, so the object map never points two
				// objects at one entry.
				if (object!=null)
					owner.entriesByObject.remove(object);
				owner.entriesByObject.put(obj, this);
			}
			synchronized(this)
			{
				object = obj;
				loadState = 4;
				obj.markRegistered();
			}
		}
	
		@Override
		public int compareTo(XRefEntry xre)
		{
			if (xre==this)
				return 0;
			int i = objectNumber - xre.objectNumber;
			if (i==0)
			{
				i = generation - xre.generation;
				if (i==0)
					i = position>xre.position ? 1 : (position<xre.position ? -1 : 0);
			}
			return i;
		}
	
		@Override
		public boolean equals(Object xre)
		{
			if (xre instanceof XRefEntry)
			{
				XRefEntry e = (XRefEntry)xre;
				return objectNumber==e.objectNumber && generation==e.generation;
			}
			return false;
		}
		
		@Override
		public int hashCode()
		{
			return objectNumber ^ generation;
		}
		
		@Override
		public String toString()
		{
			StringBuilder s = new StringBuilder();
			s.append(objectNumber);
			s.append('/');
			s.append(generation);
			if (streamNumber!=0)
			{
				s.append(" at ");
				s.append(indexInStream);
				s.append(" in ");
				s.append(streamNumber);
				s.append("/0");
			}
			else if (position>0)
			{
				s.append(" at byte ");
				s.append(position);
			}
			return s.toString();
		}

		/**
		 * Determine if the object may be placed in an object stream. Most objects may, but these are excluded:<p>
		 * <ul>
		 * <li>The Encryption Dictionary
		 * <li>Objects that have a non-zero generation
		 * <li>Objects that are streams
		 * <li>Pages
		 * <li>The Catalog
		 * <li>Any dictionary containing a /NoCompress key
		 * </ul>
		 */
		boolean isEncryptable(PdfObject encryptionDict)
		{
			PdfObject dobj = object;
			// Wrapped objects are judged by what they wrap.
			if (dobj instanceof PdfWrapper)
				dobj = ((PdfWrapper)dobj).unwrap();
			if (generation!=0 || dobj instanceof PDFStream || dobj==encryptionDict || dobj instanceof PDFPage || dobj==owner.document.getResolved("Root"))
				return false;
			if (dobj instanceof TypedDictionary && ((TypedDictionary)dobj).containsKey("NoCompress"))
				return false;
			return true;
		}
		
		XRef getOwner()
		{
			return owner;
		}
	}
	
}
