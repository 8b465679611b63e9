/*
 * Represents a line break as a one-character newline text node that, when added to a paragraph,
 * inserts a line break styled with its parent's text style.
 */
package org.galteza.report;

import org.xml.sax.SAXException;

class Break extends CData {
    private static final char[] NEWLINE_CHARS = "\n".toCharArray();
    
    public Break(Node parent) throws SAXException {
        super(NEWLINE_CHARS, 0, 1, parent);
    }

    public String toString() {
        return "<br/>";
    }
    
    public String toLongString() {
        return "<br/>";
    }
    
    public boolean addToParagraph(Paragraph paragraph) throws SAXException {
        paragraph.getLayoutBox().addLineBreak(getParent().getTextStyle(0));
        return false;
    }
}
