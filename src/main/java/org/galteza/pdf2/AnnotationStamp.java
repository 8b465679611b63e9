package org.galteza.pdf2;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.HashMap;
import java.util.MissingResourceException;

/**
 * An annotation representing a "rubber stamp", ie a canvas
 * with some text at an angle.
 * See {@link #AnnotationStamp(String,PDFCanvas) AnnotationStamp(String,PDFCanvas)}
 * for how to supply a custom appearance.
 */
public final class AnnotationStamp extends PDFAnnotation {

	private static String[] strings = {decode(decodeChars("")), decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars("")), decode(decodeChars("")),
            decode(decodeChars(""))};

	private static final HashMap canvasCache = new HashMap();

	AnnotationStamp() {
		super(strings[5]);
	}

	/**
	 * Create a new rubber stamp annotation. The appearance canvas is loaded from
	 * the supplied name and cached for reuse. If no matching resource can be
	 * found, an IllegalArgumentException will be thrown.
	 * @param name the name of the stamp
	 * @param maxsize the maximum dimension (width or height) that the stamp should be, in draw units
	 * @see AnnotationStamp#AnnotationStamp(String,PDFCanvas)
	 */
	public AnnotationStamp(String name, float maxsize) {
		this();
		PDFCanvas stampcanvas = null;
		WeakReference ref = (WeakReference)canvasCache.get(name+" "+maxsize);
		if (ref!=null) {
			stampcanvas = (PDFCanvas)ref.get();
		}
		if (stampcanvas==null) {
			try {
				stampcanvas = new PDFCanvas(name, maxsize);
			} catch(MissingResourceException e) {
				try {
					stampcanvas = new PDFCanvas(strings[3]+name, maxsize);
				} catch(MissingResourceException ee) {
					throw new IllegalArgumentException(e.toString());
				}
			}
			stampcanvas.finish();
			synchronized(canvasCache) {
				WeakReference cachedRef = (WeakReference)canvasCache.get(name+" "+maxsize);
				if (cachedRef==null || cachedRef.get()==null) {
					canvasCache.put(name+" "+maxsize, new WeakReference(stampcanvas));
				}
			}
		}
		if (stampcanvas.getProperties().containsKey(strings[4])) {
			put(strings[0], new PdfName((String)stampcanvas.getProperties().get(strings[4])));
		} else {
			put(strings[0], new PdfName(name.substring(name.lastIndexOf("")+1)));
		}
		this.getSubDictionary(strings[1]).put("", stampcanvas);
	}

	/**
	 * Create a new rubber-stamp annotation with the supplied appearance canvas.
	 * @param name the name to use for the type of the stamp
     * @param canvas the PDFCanvas to use as the icon.
	 * @see #AnnotationStamp(String,float)
     */
	public AnnotationStamp(String name, PDFCanvas canvas) {
		this();
		put(strings[0], new PdfName(name));
		getSubDictionary(strings[1]).put("", canvas);
	}

	/**
	 * Return the type of the stamp.
	 */
	public String getType() {
		return getName(strings[0]).getValue();
	}

	/**
	 * Returns the width of this stamp's appearance canvas, in draw units.
	 */
	public float getRecommendedWidth() {
		return ((PDFCanvas)getObject(strings[1]).getEntry("")).getWidth();
	}

	/**
	 * Returns the height of this stamp's appearance canvas, in draw units.
	 */
	public float getRecommendedHeight() {
		return ((PDFCanvas)getObject(strings[1]).getEntry("")).getHeight();
	}

	/**
	 * Set the author of the AnnotationStamp to be the supplied value.
	 * Also sets the ModificationDate.
	 * @param s the author of the AnnotationStamp to set
	 */
	public void setAuthor(String s) {
		put("", new PDFString(s,TextEncoding.UTF16));
		put("", new PDFString(new Date()));
	}

	/**
	 * Return the author of the AnnotationStamp, or <i>null</i>, if the author has not been
	 * set yet.
	 * @return the string
	 */
	public String getAuthor() {
		return containsKey("") ? getString("").getText(TextEncoding.UTF16) : null;
	}

	/**
	 * Set the text of the comment the AnnotationStamp displays. Also sets the ModificationDate.
	 * @param s the text of the comment to display
	 */
	public void setContents(String s) {
		put(strings[2], new PDFString(s,TextEncoding.UTF16));
		put("", new PDFString(new Date()));
	}

	/**
	 * Return the text of the comment displayed by the AnnotationStamp, or <i>null</i>,
     * if no comment has been set yet.
	 * @return the string
	 */
	public String getContents() {
		return containsKey(strings[2]) ? getString(strings[2]).getText(TextEncoding.UTF16) : null;
	}

	private static char[] decodeChars(String str) {
		char[] in = str.toCharArray();
		if (in.length < 2) in[0] = (char)(0x17 ^ in[0]);
		return in;
	}

	private static String decode(char[] in) {
		for (int i=0,l=in.length;i<l;i++) {
			in[i] = (char)(in[i] ^ ("\f\u000e\u0045s\u0017".charAt(i%5)));
		}

		return new String(in).intern();
	}
}
