/*
 * A read-only DOM Text node for a structure tree. Its text is built up piece by piece through
 * appendText into a StringBuilder, and each piece that carries a path also adds a closed
 * four-corner outline. The first read through getData turns the buffer into a String, and any
 * append after that is ignored. Every DOM mutator throws NO_MODIFICATION_ALLOWED_ERR. checkProfile
 * reports private-use characters that no ActualText ancestor explains, and text that has no
 * language on the document or on any ancestor.
 */
package org.galteza.pdf2;

import java.awt.geom.Line2D;

import org.galteza.util.SimplePath;
import org.galteza.util.Unicode;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

class StructureTreeText extends XmlNode implements Text {

    /**
     * This is a StringBuilder while pieces are being appended, becomes a String once getData has
     * run, and stays null until the first append.
     */
    private CharSequence text;
    /**
     * The owner is a PDFPage or a PageResource, and it is taken from the first piece that had a
     * path.
     */
    private Object owner;
    /**
     * Holds one closed polygon for each appended piece that had a path.
     */
    private SimplePath path;
    private Line2D bounds;
    
    StructureTreeText() {
    }

    @Override
    public short getNodeType() {
        return Node.TEXT_NODE;
    }

    @Override
    public String getNodeName() {
        return "#text";
    }

    @Override
    public String getNodeValue() {
        return getTextContent();
    }

    @Override
    public String getTextContent() {
        return getData();
    }

    @Override
    public String getWholeText() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isElementContentWhitespace() {
        return false;
    }

    @Override
    public Text replaceWholeText(String newText) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Text cannot be modified");
    }

    @Override
    public Text splitText(int offset) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Text cannot be modified");
    }

    @Override
    public void appendData(String arg) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Text cannot be modified");
    }

    @Override
    public void deleteData(int offset, int count) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Text cannot be modified");
    }

    @Override
    public String getData() {
        // Freezing the text here makes the String cast below valid. From this point on, appendText
        // returns without adding anything.
        if (text instanceof StringBuilder) {
            text = text.toString();
        }
        if (text == null) {
            return "";
        } else {
            return (String)text;
        }
    }

    @Override
    public int getLength() {
        return getData().length();
    }

    @Override
    public void insertData(int offset, String arg) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Text cannot be modified");
    }

    @Override
    public void replaceData(int offset, int count, String arg) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Text cannot be modified");
    }

    @Override
    public void setData(String data) throws DOMException {
        throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR, "Text cannot be modified");
    }

    @Override
    public String substringData(int offset, int count) throws DOMException {
        return getData().substring(offset, offset+count);
    }
    
    @Override
    public Node cloneNode(boolean deep) {
        throw new UnsupportedOperationException("StructureTree Text cannot be cloned");
    }
    
    /**
     * The path argument holds four x,y corners in eight floats. For example, {0,0, 10,0, 10,5,
     * 0,5} adds a closed 10 by 5 rectangle. The bounds argument is kept only from the first piece
     * that has a path.
     */
    void appendText(String str, Object owner, float[] path, Line2D bounds) {
        if (text instanceof String) {
            return; // text was already fixed by getData() and can't be added to
        }
        if (text == null) {
            text = new StringBuilder();
        }
        ((StringBuilder)text).append(str);
        if (path != null) {
            if (this.path == null) {
                this.path = new SimplePath();
                this.owner = owner;
                this.bounds = bounds;
            } else if (owner == this.owner && owner instanceof PDFPage) {
            } else if (owner == this.owner && owner instanceof PageResource) {
            } else {
                throw new IllegalArgumentException("Trying to combine two text items from different resources into one");
            }
            this.path.moveTo(path[0], path[1]);
            this.path.lineTo(path[2], path[3]);
            this.path.lineTo(path[4], path[5]);
            this.path.lineTo(path[6], path[7]);
            this.path.closePath();
        }
    }

    Line2D getBounds() {
        return bounds;
    }
    
    SimplePath getPath() {
        return path;
    }
    
    /**
     * The owner is null when no appended piece carried a path.
     */
    PDFPage getPage() {
        if (owner == null) {
            return null;
        } else if (owner instanceof PDFPage) {
            return (PDFPage)owner;
        } else {
            return ((PageResource)owner).getPage();
        }
    }

    @Override
    XmlNode checkProfile(StructTree tree, boolean strict, OutputProfiler profiler, int depth) {
        // Check for private-use characters, unless an ancestor provides "ActualText"
        boolean hasSymbols = false;
        for (int i=0;i<text.length();i++) {
            int ch = text.charAt(i);
            // A high surrogate is combined with the following char so that supplementary
            // private-use code points are tested as a single value. A high surrogate in the last
            // position is tested on its own.
            if (ch >=0xD800 && ch <= 0xDBFF && i+1 < text.length()) {
                ch = Unicode.fromUTF16(ch, text.charAt(++i));
            }
            if (Unicode.isPrivateUse(ch)) {
                hasSymbols = true;
                break;
            }
        }
        // The walk up the tree stops at the first ancestor whose ActualText attribute clears the
        // flag.
        for (Node parent=getParentNode(); parent!=null && hasSymbols; parent=parent.getParentNode()) {
            if (parent instanceof Element && ((Element)parent).hasAttribute("ActualText")) {
                hasSymbols = false;
            }
        }
        if (hasSymbols) {
            tree.report(this, OutputProfile.Feature.PrivateUseGlyphsWithoutActualText, "Private Use");
        }

        // Check a language is set on the document or on an ancestor
        if (tree.getPDF().getLocale() == null && !tree.hasFeature(OutputProfile.Feature.TaggedTextLanguageUnspecified)) {
            boolean hasLang = false;
            for (Node parent=getParentNode();parent!=null;parent=parent.getParentNode()) {
                if (parent instanceof Element) {
                    String lang = ((Element)parent).getAttribute("lang");
                    // For a missing attribute, getAttribute returns an empty string. An ancestor
                    // counts as giving a language only if parseLocale accepts its value.
                    if (lang.length() > 0 && PDF.parseLocale(lang, false) != null) {
                        hasLang = true;
                        break;
                    }
                }
            }
            if (!hasLang) {
                tree.report(this, OutputProfile.Feature.TaggedTextLanguageUnspecified, "No Language");
            }
        }

        return super.checkProfile(tree, strict, profiler, depth);
    }

    @Override
    public String toString() {
        if (text == null) {
            return "";
        } else {
            // Unlike getData, this does not freeze the builder, so appending can continue
            // afterwards. The hash code tells apart nodes that have the same text.
            return "\"" + text.toString() + "\"@" + hashCode();
        }
    }
    
}
