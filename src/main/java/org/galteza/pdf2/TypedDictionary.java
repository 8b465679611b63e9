package org.galteza.pdf2;

class TypedDictionary extends PdfDictionary {
    
    TypedDictionary() {
    }

    TypedDictionary(String type) {
	super();
	put("Type",PdfName.valueOf(type));
    }

    TypedDictionary(TypedDictionary td,String type) {
	super(td);
	// A Type copied from td is kept.
	if (type!=null && get("Type")==null) {
	    put("Type",PdfName.valueOf(type));
	}
    }

    /**
     * Bring the entries that depend on the rest of the document up to date. PDF.render calls
     * this on every dictionary it will write, before it numbers them.
     */
    void prepareForWrite() {
    }

    @Override
    final void setAttached() {
        setStateFlag(1,true);
    }
    
    @Override
    final boolean isAttached() {
        return getStateFlag(1);
    }
    
    @Override
    final boolean canAttach(PdfObject obj) {
        // Unattached, nothing attaches; attached, typed dictionaries, strings and arrays must
        // already be attached, while other objects always may.
        return isAttached() ? !(obj instanceof TypedDictionary || obj instanceof PDFString || obj instanceof PdfArray) || obj.isAttached() : false;
    }
}
