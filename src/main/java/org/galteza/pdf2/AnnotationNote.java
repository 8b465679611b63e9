package org.galteza.pdf2;

import java.awt.Color;
import java.util.Date;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A PDFAnnotation representing a &quot;sticky note&quot; or post-it.
 */
public final class AnnotationNote extends PDFAnnotation {
    private static String[] strings = {decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars(""))};

	/**
	 * Create an empty AnnotationNote.
	 */
	public AnnotationNote() {
		super(strings[0]);
		setType(strings[1], Color.yellow); // Default settings
		setFlag(4, true);
		setFlag(5, true); 
	}

	/**
	 * Set the type and colour of the AnnotationNote. If a resource bundle
	 * exists for the type, its icon is used as the appearance of the note,
	 * otherwise only the type and colour are set.
	 * @param type the type to set the note
	 * @param color the colour to set the note.
	 */
	public void setType(String type, Color color) {
		put(strings[2], new PdfName(type));
		put(strings[8], new PdfArray(color));
		try {
			ResourceBundle bundle = ResourceBundle.getBundle(strings[9]+type);
			PDFCanvas canvas = new PDFCanvas(Float.parseFloat(bundle.getString(strings[12])), Float.parseFloat(bundle.getString(strings[11])));
			PDFStyle pdfstyle = new PDFStyle();
			pdfstyle.setFillColor(color);
			canvas.setStyle(pdfstyle);
			canvas.applyStyle();
			canvas.writeText(bundle.getString(strings[10]));
			this.getSubDictionary(strings[6]).put("", canvas); 
			AppearanceAction aa = new AppearanceAction(this);
			put(strings[3], aa);
		} catch(MissingResourceException e) {
			// no resource for this type - keep the plain type and colour
		}
	}

	/**
	 * Return the current type of the note.
	 */
	public String getType() {
		return getName(strings[2]).getValue();
	}

	/**
	 * Set the AnnotationNote to have the supplied rectangle. If either
	 * the x-coordinates or y-coordinates are in the wrong order, they will
	 * be swapped so this is a valid rectangle.
	 *
	 * @param x1 the first x-coordinate
	 * @param y1 the first y-coordinate
	 * @param x2 the second x-coordinate
	 * @param y2 the second y-coordinate
	 */
	public void setRectangle(float x1, float y1, float x2, float y2) {
    	if (x2 < x1) {
    		float tmp = x1; x1 = x2; x2 = tmp;
    	}
    	if (y2 < y1) {
    		float tmp = y1; y1 = y2; y2 = tmp;
    	}
		if (this.containsKey(strings[3])) {
			((AppearanceAction)getObject(strings[3])).setRectangle(x1, y1, x2, y2);
			PdfArray bbox = (getObject(strings[6]).getEntryNode("").getValue()).getArray(strings[7]);
			super.setRectangle(x1, y1, x1 + bbox.get(2).floatValue(), y1 + bbox.get(3).floatValue());
		} else {
			super.setRectangle(x1, y1, x2, y2);
		}
	}

	/**
	 * {@inheritDoc}
	 * If the PDFAnnotation has a PDFAction, it is used to determine the rectangle.
	 */
	public float[] getRectangle() {
		if (this.containsKey(strings[3])) {
			return ((AppearanceAction)getObject(strings[3])).getRectangle();
		} else {
			return super.getRectangle();
		}
	}

	/**
	 * Set the author of the AnnotationNote to be the supplied value.
	 * Also sets the ModificationDate.
	 * @param s the author of the AnnotationNote to set
	 */
	public void setAuthor(String s) {
		put("", new PDFString(s,TextEncoding.UTF16));
		put("", new PDFString(new Date()));
	}

	/**
	 * Return the author of the AnnotationNote, or <i>null</i>, if no author has been
	 * set yet.
	 * @return the string
	 */
	public String getAuthor() {
		return containsKey("") ? getString("").getText(TextEncoding.UTF16) : null;
	}

	/**
	 * Set the text of the comment the AnnotationNote displays. Also sets the ModificationDate.
	 * @param s the text of the comment to display
	 */
	public void setContents(String s) {
		put(strings[5], new PDFString(s,TextEncoding.UTF16));
		put("", new PDFString(new Date()));
	}

	/**
	 * Return the text of the comment displayed by the AnnotationNote, or <i>null</i>, if
     * no comment has been set yet.
	 * @return the string
	 */
	public String getContents() {
		return containsKey(strings[5]) ? getString(strings[5]).getText(TextEncoding.UTF16) : null;
	}

	/**
	 * Set whether the note should be in the open state by default when the document first opens.
	 */
	public void setOpen(boolean open) {
		PdfBoolean bo = open ? PdfBoolean.TRUE : PdfBoolean.FALSE;
		put(strings[4], bo);
		if (this.containsKey(strings[3])) {
			getObject(strings[3]).put(strings[4], bo);
		}
	}

	/**
	 * Return whether the note should be in the open state by default when the document first opens. Defaults to <tt>false</tt>
	 * if not set explicitly by {@link #setOpen}.
	 */
	public boolean isOpen() {
		return this.containsKey(strings[4]) ? getBoolean(strings[4]).getValue() : false;
	}

	private static char[] decodeChars(String str) {
		char[] in = str.toCharArray();
		if (in.length < 2) in[0] = (char)(0x24 ^ in[0]);
		return in;
	}

	private static String decode(char[] in) {
		for (int i=0,l=in.length;i<l;i++) {
			in[i] = (char)(in[i] ^ ("<28\u0014$".charAt(i%5)));
		}

		return new String(in).intern();
	}
}
