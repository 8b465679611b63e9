/*
 * An IOException that records where parsing failed: a byte offset, an optional token number, an
 * end-of-file flag and, once resolved, the text of the cross-reference entry of an object.
 * addLocation turns these into a phrase for a message.
 */
package org.galteza.pdf2;

import java.io.IOException;

class LocatedIOException extends IOException {

    final long offset;
    /**
     * The constructors without a token store -1 here, and addLocation prints only positive values.
     */
    final int token;
    final boolean endOfFile;
    private String location;
    
    LocatedIOException(String msg, long offset) {
        this(msg, offset, -1, false);
    }
    
    LocatedIOException(String msg, long offset, int token) {
        this(msg, offset, token, false);
    }
    
    LocatedIOException(String msg, long offset, int token, boolean eof) {
        super(msg);
        this.offset = offset;
        this.token = token;
        this.endOfFile = eof;
    }
    
    /**
     * The location is cleared first and stays null when the object is null, has no document, or
     * has no cross-reference entry.
     */
    void resolveLocation(PdfObject obj) {
        location = null;
        PDF pdf = obj == null ? null : obj.getDocument();
        if (pdf != null) {
            XRef.XRefEntry ent = pdf.getXRef().findEntry(obj);
            if (ent != null)
                location = ent.toString();
        }
    }
    
    public boolean hasLocation() {
        // An offset of zero without the end-of-file flag counts as having no location.
        return offset > 0 || endOfFile;
    }
    
    public void addLocation(StringBuilder sb) {
        if (location != null) {
            sb.append('(');
            sb.append(location);
            sb.append(") ");
        }
        if (endOfFile)
            sb.append("eof ");
        sb.append("at byte ");
        sb.append(offset);
        // With offset 1200, token 3 and no end of file this gives "at byte 1200 token 3".
        if (offset > 0 && token > 0) {
            sb.append(" token ");
            sb.append(token);
        }
    }

}
