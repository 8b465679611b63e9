package org.galteza.pdf;

import java.awt.Color;
import java.util.List;

/**
 * Wrapper for {@link org.galteza.pdf2.PDFBookmark PDFBookmark} class.
 * 
 */
public class PDFBookmark extends NativeWrapper {

	private final org.galteza.pdf2.PDFBookmark nativeBookmark;

	Object unwrap() {
		return this.nativeBookmark;
	}
    
    PDFBookmark(org.galteza.pdf2.PDFBookmark bookmark) {
    	this.nativeBookmark = bookmark;
    }
    
    /**
     * Create a new bookmark.
     * @param name the name displayed on the bookmark
     * @param pdfaction  the action this bookmark links to, or <code>null</code> if it doesn't link
     * anywhere
     */
    public PDFBookmark(String name, PDFAction pdfaction) {
        this(name, pdfaction, false);
    }

    /**
     * Create a new bookmark.
     * @param name the name displayed on the bookmark
     * @param pdfaction  the action this bookmark links to, or <code>null</code> if it doesn't link
     * anywhere
     * @param expanded if <code>true</code>, and the bookmark has sub-bookmarks, this bookmark
     * will appear expanded
     */
    public PDFBookmark(String name, PDFAction pdfaction, boolean expanded) {
    	this.nativeBookmark = new org.galteza.pdf2.PDFBookmark(name, pdfaction == null ? null : pdfaction.pdfAction, expanded);
    }

    /**
     * Return the sub-bookmarks displayed under this bookmark
     * @return a List of PDFBookmark objects
     */
    public List getBookmarks() {
    	return new PDFBookmarkList(this.nativeBookmark.getBookmarks());
    }
    
    /**
     * Specify the color to display this bookmark in
     * @param col A java.awt.Color object
     */
    public void setColor(Color col) {
        this.nativeBookmark.setColor(col);
    }

    /**
     * Specify the style of this bookmark
     * @param isbold if <code>true</code> display the bookmark in bold
     * @param tilt if <code>true</code> display the bookmark in italics
     */
    public void setStyle(boolean isbold, boolean tilt) {
    	this.nativeBookmark.setStyle(isbold, tilt);
    }
    
	/**
	* Set the Action that gets triggered when the Bookmark is clicked.
	* @param action the new action
	*/
    public void setAction(PDFAction action) {
    	this.nativeBookmark.setAction(action == null ? null : action.pdfAction);
	}

	/**
	* Get the action that gets triggered when the bookmark is clicked
	* @return the action
	*/
	public PDFAction getAction() {
        return (PDFAction)NativeWrapper.wrap(this.nativeBookmark.getAction());
	}
    
    /** Set the text displayed for this bookmark
    * @param name the title text
    */
    public void setName(String name) {
    	this.nativeBookmark.setName(name);
    }

    /**
     * Return the text displayed for this bookmark
     * @return the title text
     */
    public String getName() {
    	return this.nativeBookmark.getName();
    }

    /**
     * Returns the bookmark as a string
     * @return a human-readable version of the bookmark
     */
    public String toString() {
        String s = strings[1] + getName() + "";
        if (getAction() != null) {
            s = s + strings[2] + getAction() + "";
        }
        s = s + strings[0];
        return s;
    }
    private static String[] strings = {
            decodeString(decodeChars("")), 
            decodeString(decodeChars("")), 
            decodeString(decodeChars("")), 
    };

    // First step of decoding the obfuscated string constants
    private static char[] decodeChars(String s) {
        char ac[] = s.toCharArray();
        if (ac.length < 2)
            ac[0] = (char) (ac[0] ^ 0x45);
        return ac;
    }

    // XORs each character with a repeating five-value key
    private static String decodeString(char ac[]) {
        for (int i = 0, k = ac.length; i < k; i++) {
            int l;
            switch (i % 5) {
            case 0:
                l = 104;
                break;

            case 1:
                l = 101;
                break;

            case 2:
                l = 106;
                break;

            case 3:
                l = 15;
                break;

            default:
                l = 69;
                break;
            }
            ac[i] = (char) (ac[i] ^ l);
        }

        return (new String(ac)).intern();
    }
}
