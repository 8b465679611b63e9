package org.galteza.pdf2;

import java.awt.Color;
import java.util.List;

/**
 * A class representing a single bookmark in a document Outline.
 * <p>
 * Outline items have an <i>open</i> state, and may include
 * any number of nested PDFBookmark objects as children.
 */
public final class PDFBookmark extends TypedDictionary {

    private boolean open;
    private List children;
    private static String[] strings = {decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")), decode(toChars("")),
            decode(toChars(""))};
    // messages used by the list returned from getBookmarks()
    private static String[] listMessages = {decodeListMessage(toListChars("")),
            decodeListMessage(toListChars(""))};

    PDFBookmark() {
        super(strings[1]); markIndirect();
    }

    /**
     * Create a new PDFBookmark with the given name and target, defaulting to "closed"
     * @param name the bookmark name
     * @param action the action to associate with this bookmark
     * @see #setName
     * @see #setAction
     */
    public PDFBookmark(String name, PDFAction action) {
        this(name, action, false);
    }

    /**
     * Create a new PDFBookmark with the given name, target and state
     * @param name the bookmark name
     * @param action the action to associate with this bookmark
     * @param open true if this bookmark's children (if any) should be initially visible, false otherwise
     * @see #setName
     * @see #setAction(PDFAction)
     */
    public PDFBookmark(String name, PDFAction action, boolean open) {
        this();
        setName(name);
        setAction(action);
        this.open = open;
    }

    /** 
     * Get the list of "child" (nested) bookmarks in this bookmark item.
     * @return the list of child bookmarks (which may be empty). The list returned is 
     * a "live" view onto the actual child list for this item - any modifications 
     * to it (adding, removing or replacing objects) will be performed directly to 
     * this object. The list will only contain objects of type PDFBookmark.
     * @see #setColor
     * @see #setStyle
     */
    public List getBookmarks() {
        if (!containsKey(strings[9])) {
            put(strings[9], new PdfArray(3));
        }
        if (children == null) {
            children = new ChildList(this, getArray(strings[9])) {
                public void add(int index, Object o) {
                    if (checkElement(o)) super.add(index,o);
                }
                public Object set(int index, Object o) {
                    Object ret = null;
                    if (checkElement(o)) ret = super.set(index,o);
                    return ret;
                }
                private boolean checkElement(Object o) {
                    if (o==null) throw new NullPointerException(listMessages[0]); 
                    if (!(o instanceof PDFBookmark)) throw new ClassCastException(listMessages[1]); 
                    return true;
                }
            };
        }
        return children;
    }

    /**
     * Set the Color of the bookmark text
     * @see #getBookmarks()
     */
    public void setColor(Color color) {
        put("", new PdfArray(color));
    }

    /** 
     * Set the style (bold, italic) of the bookmark text
     * @param isBold true if the bookmark text should be bold
     * @param isItalic true if the bookmark text should be italic
     * @see #getBookmarks()
     */
    public void setStyle(boolean isBold, boolean isItalic) {
        put("", new PdfNumber((isBold ? 1:0) | (isItalic ? 2:0)));
    }

    /**
     * Set the action associated with this bookmark.
     * @param action the action to associate with this bookmark; if null, the
     * bookmark is not associated with any event
     * @see #getAction()
     */
    public void setAction(PDFAction action) {
        if (action != null) {
            put("", action);
        }
        else {
            remove("");
        }
    }

    /**
     * Get the action associated with this bookmark.
     * @see #setAction(PDFAction)
     */
    public PDFAction getAction() {
        PDFAction action = PDFAction.fromObject(getResolved(""), getDocument());
        if (action == null) {
            // move an action stored under the alternate key to the standard one
            action = PDFAction.fromObject(getResolved(strings[0]), getDocument());
            if (action != null) {
                put("", action);
                remove(strings[0]);
            }
        }
        return action;
    }

    /**
     * Set the text associated with this bookmark.
     * @param name the text
     * @see #getName()
     */
    public void setName(String name) {
        if (name==null) throw new IllegalArgumentException(strings[10]); 
        put(strings[2], new PDFString(name, TextEncoding.UTF16));
    }

    /**
     * Get the text associated with this bookmark.
     * @see #setName(String)
     */
    public String getName() {
        PDFString ps = getString(strings[2]);
        return ps==null ? null : ps.getText(TextEncoding.UTF16);
    }

    /** Set whether this bookmark's children are shown when the document opens */
    void setOpen(boolean open) {
        this.open = open;
    }

    void prepareForWrite() {
        countBookmarks();
    }

    /**
     * Link the children into a sibling chain and store the count of visible descendants.
     * @return the number of visible entries this bookmark contributes to its parent's count
     */
    private int countBookmarks() {
        int total = 0;
        PdfArray kids = getArray(strings[9]);
        if (kids!=null && kids.length()>0) {
            put(strings[7], kids.get(0));
            put(strings[3], kids.get(kids.length() - 1));
            for (int i=0;i<kids.length();i++) {
                PDFBookmark kid = (PDFBookmark) kids.get(i);
                if (i != 0) kid.put(strings[4], kids.get(i-1));
                if (i != kids.length()-1) kid.put(strings[6], kids.get(i+1));
                kid.put(strings[5], this);
                total += kid.countBookmarks();
            }
            put(strings[8], new PdfNumber(open ? total : -total));
        }
        return open ? total+1 : 1;
    }

    void linkChildren() {
        super.resolveReferences();
        PdfArray kids = getOrCreateArray(strings[9], 4);
        for (PDFBookmark kid = (PDFBookmark) get(strings[7]); kid != null; kid = (PDFBookmark) kid.get(strings[6])) {
            kids.add(kid);
        }
        open = (containsKey(strings[8]) && getNumber(strings[8]).intValue()>0);
        remove(strings[7]);
        remove(strings[3]);
        remove(strings[8]);
        remove(strings[6]);
        remove(strings[4]);
    }

    private static char[] toChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 0x3b;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 118;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 54;
                    break;
                default:
                    key = 59;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    private static char[] toListChars(String s) {
        char[] chars = s.toCharArray();
        if (chars.length < 2) {
            chars[0] ^= 6;
        }
        return chars;
    }

    private static String decodeListMessage(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 120;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
