/*
 * An indirect PDF reference, written as "object generation R", that finds its target through a
 * cross-reference table. The static factory picks one of three private subclasses by how much must
 * be stored. Resolution uses the attached document's xref when there is one, otherwise the xref
 * given at creation. isNull, setModified and deepCopy resolve the target and delegate to it.
 * write, toString and updateDigest use only the number pair.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.IdentityHashMap;
import java.util.Iterator;

abstract class PDFReference extends PdfObject
{
	private final XRef xref;
	private PDF document;

	static PDFReference create(int number, int generation, XRef xref)
	{
		PDFReference result;
		// For example, "12 0" becomes a ShortReference, "70000 0" a ZeroGenerationReference, and
		// "12 3" a GenerationReference. Negative numbers with generation 0 take the
		// ZeroGenerationReference path.
		if (number <= 0xffff && number >= 0 && generation == 0) {
			result = new ShortReference(number, xref);
		} else {
			result = (generation == 0) ? new ZeroGenerationReference(number, xref) : new GenerationReference(number, generation, xref);
		}
		return result;
	}
	
    private PDFReference(XRef xref)
	{
		this.xref = xref;
	}

    @Override
    void setDocument(PDF document)
    {
    	// The first document set is kept, and later calls are ignored.
    	if (this.document != null) return;
    	this.document = document;
    }
    
    @Override
    PDF getDocument()
    {
    	return document;
    }
    
    // A reference holds no objects of its own to attach
    @Override
    void attachDocument(PDF doc)
    {
        setDocument(doc);
    }

    abstract int getObjectNumber();
    
    abstract int getGeneration();

	@Override
	boolean isDirect()
	{
		return false;
	}
    
	@Override
    boolean isNull()
    {
		PdfObject d = resolve();
		return d.isNull();
    }
	
	@Override
	boolean isValid()
    {
		return true;
    }
	
	@Override
	/* We generally leave the resolved subclass to handle this, including deciding whether
	 * to propagate the dirty flag, so just forward the call down the chain */
    void setModified(boolean dirty)
    {
		PdfObject d = resolve();
		d.setModified(dirty);
    }
	
	boolean isLoaded()
    {
		// This reports only whether a document has been attached. isPresent is the method that
		// checks the xref for a loaded entry.
		return document != null;
    }
	
	boolean isPresent()
    {
		PDF doc = getDocument();
		// The attached document's xref takes precedence over the xref given at construction.
		XRef xref2 = (doc != null) ? doc.getXRef() : this.xref;
		XRef.XRefEntry entry = xref2.findEntryByNumber(getObjectNumber(), getGeneration());
		return (entry != null && entry.isLoaded());
    }
	
	PdfObject resolve()
	{
		PDF doc = getDocument();
		XRef xref2 = (doc != null) ? doc.getXRef() : this.xref;
		return resolveFrom(xref2);
	}
	
	PdfObject resolveFrom(XRef xref)
	{
		int objectNumber = getObjectNumber();
		int generation = getGeneration();
		XRef.XRefEntry entry = xref.findEntryByNumber (objectNumber, generation);
		PdfObject result;
		// With no entry, NULL is returned and no entry is created. The warning is logged only when
		// markObject returns true.
		if (entry == null) {
			if (xref.markObject(objectNumber, generation)) {
				PDF.LOGGER.warning("RF1", "No object " + objectNumber + "/" + generation + " in xref (" + xref + ")", getDocument());
			}
			result = NULL;
		} else {
			result = entry.getObject();
			if (result == null) {
				// Storing NULL in the entry means a later resolve gets a non-null object and does
				// not warn again.
				entry.setObject(result = NULL);
				PDF.LOGGER.warning("RF1", "No object " + objectNumber + "/" + generation + " in xref (" + xref + ")", getDocument());
			}
		}
		return result;
	}
	
	@Override
	Iterator<PdfObject> iterator()
	{
		// A reference has no elements of its own, so callers must resolve it first.
		throw (new UnsupportedOperationException());
	}
	
	@Override
	PdfObject deepCopy(IdentityHashMap<Object, Object> copies)
	{
		return resolve().deepCopy(copies);
	}
	
	@Override
	void write(XRef xref, OutputStream out, EncryptionHandler encryptor, int objectNumber, int generation) throws IOException
	{
		PdfNumber.writeNumber(getObjectNumber(), out);
		out.write(' ');
		PdfNumber.writeNumber(getGeneration(), out);
		out.write(' ');
		out.write('R');
	}
	
	@Override
	boolean canContain(PdfObject other)
	{
		// A typed dictionary, string or array may be referenced only if it reports itself valid.
		// Any other object is accepted.
		return (other instanceof TypedDictionary || other instanceof PDFString || (other instanceof PdfArray)) ? other.isValid() : true;
	}
	
	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		result.append(getObjectNumber());
		result.append(' ');
		result.append(getGeneration());
		result.append(' ');
		result.append('R');
		return result.toString();
	}
	
	@Override
	String getTypeName()
	{
		return "ref";
	}
	
	@Override
	void updateDigest(MessageDigest digest)
	{
		// This hashes the low three bytes of the object number and the low two of the generation,
		// high byte first. For example, "70000 0" gives 0x01 0x11 0x70 0x00 0x00.
		int obj = getObjectNumber(), gen = getGeneration();
		digest.update((byte)(obj >> 16));
		digest.update((byte)(obj >> 8));
		digest.update((byte)(obj));
		digest.update((byte)(gen >> 8));
		digest.update((byte)(gen));
	}

	private static class GenerationReference extends PDFReference
	{
		private final int objectNumber;
		private final int generation;  
		
		GenerationReference(int objectNumber, int generation, XRef xref)
		{
			super(xref);
			this.objectNumber = objectNumber;
			this.generation = generation;
		}
		
	    @Override
	    int getObjectNumber()
	    {
	    	return objectNumber;
	    }
	    
	    @Override
	    int getGeneration()
	    {
	    	return generation;
	    }
	}
	
	/**
	 * A reference with Generation == 0, the object number stored in an 'int' variable.
	 */
	private static class ZeroGenerationReference extends PDFReference
	{
		private final int objectNumber;
		
		ZeroGenerationReference(int objectNumber, XRef xref)
		{
			super(xref);
			this.objectNumber = objectNumber;
		}
		
	    @Override
	    int getObjectNumber()
	    {
	    	return objectNumber;
	    }
	    
	    @Override
	    int getGeneration()
	    {
	    	return 0;
	    }
	}
	
	/**
	 * A reference with Object &lt;= 65535, Generation == 0. The object number
	 * is stored in a 'short' variable, so the range is 0x8000 to 0x7fff, and we need to convert from
	 * that.
	 */
	private static class ShortReference extends PDFReference
	{
		private final short objectNumber;
		
		ShortReference(int objectNumber, XRef xref)
		{
			super(xref);
			// The cast keeps only the low 16 bits. For example, 40000 is stored as -25536.
			this.objectNumber = (short)objectNumber;
		}
		
	    @Override
	    int getObjectNumber()
	    {
	    	// Masking with 0xFFFF undoes the sign extension, so -25536 reads back as 40000.
	    	return objectNumber & 0xFFFF;
	    }
	    
	    @Override
	    int getGeneration()
	    {
	    	return 0;
	    }
	}
}
