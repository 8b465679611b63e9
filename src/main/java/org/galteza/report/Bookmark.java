/*
 * Builds a PDF outline entry from this node's attributes at draw time and attaches it either to
 * the document's top-level bookmarks or under its parent Bookmark's entry.
 */
package org.galteza.report;

import java.awt.Color;
import java.util.Map;

import org.galteza.pdf2.PDFAction;
import org.galteza.pdf2.PDFBookmark;
import org.xml.sax.SAXException;

class Bookmark extends Node {
    private PDFBookmark bookmark;
    
    public Bookmark(Map attr) throws SAXException {
        super(attr);
    }
    
    public void postdraw() throws SAXException {
        PDFAction a = Action.parse(getStringAttribute(99), document);
        boolean open = getBooleanAttribute(255);
        boolean italic = "italic".equals(getStringAttribute(117)) || "oblique".equals(getStringAttribute(117));
        boolean bold = "bold".equals(getStringAttribute(118));
        bookmark = new PDFBookmark(getStringAttribute(109), a, open);
        if (italic || bold)
            bookmark.setStyle(italic, bold);
        Color color = getColorAttribute(276);
        // Pure black (RGB 0) is not set, leaving the entry's default color.
        if (color!=null && (color.getRGB() & 0xffffff)!=0)
            bookmark.setColor(color);
        // Any parent other than a bookmarklist must be a Bookmark whose postdraw has already run,
        // since its bookmark field is read here.
        if (getParent().getTag().equals("bookmarklist")) {
            document.getPDF().getBookmarks().add(bookmark);
        } else {
            ((Bookmark)getParent()).bookmark.getBookmarks().add(bookmark);
        }
        super.postdraw();
    }
}
