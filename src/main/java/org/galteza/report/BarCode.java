/*
 * Builds a bar code drawing object from a barcode element's attributes and lays it out as a block.
 * The constructor checks the codetype and value attributes, normalises the type and calls the
 * matching pdf2 factory with its defaults. setWidth then sizes that object and fills in w and h,
 * which setHeight and draw read, so layout has to run before drawing.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.PDFCanvas;
import org.xml.sax.SAXException;

/**
 * Draw a bar code of the type given by the "codetype" attribute.
 * <p>
 *
 * The {@link #setHeight() height} and {@link #setWidth(float) width}
 * of the barcode can be forced by using the height and width attributes
 */
class BarCode extends AbstractBlock {
	/**
	 * Stays null when the constructor stops on an unknown codetype, which is why setWidth and draw
	 * test it.
	 */
	private org.galteza.pdf2.BarCode code;

	public BarCode(Map attributes) throws SAXException {
		super(attributes);

		// 159 is the codetype attribute, 111 the value attribute
		if (getAttribute(159)==null)
			document.error("Missing \"codetype\" attribute in barcode");
		if (getStringAttribute(111)==null || getStringAttribute(111).length()==0)
			document.error("Missing \"value\" attribute in barcode");

		String type = normalizeCodetype();
		String value = getStringAttribute(111);
		// A character from U+E000 to U+E0FF drops by 57344 (0xE000), so U+E041 becomes 0x41; this
		// lets values carry bytes 0x00-0xFF.
		for (int i=0;i<value.length();i++) {
			char c = value.charAt(i);
			if (c>=0xE000 && c<=0xE0FF)	// Map private-use characters down to 0x00-0xFF
				value = value.substring(0, i) + (char)(c-57344) + value.substring(i+1);
		}
		float bwidth = getNumAttribute(41);
		float bheight = getNumAttribute(42);
		// If building the MaxiCode with true as the second argument throws
		// IllegalArgumentException, it is built again with false.
		if (type.equals("maxicode")) {
			try {
				code = org.galteza.pdf2.BarCode.newMaxiCode(value, true);
			} catch (IllegalArgumentException e) {
				code = org.galteza.pdf2.BarCode.newMaxiCode(value, false);
			}
		} else if (type.equals("qrcode")) {
			int width = getIntAttribute(16);
			int height = getIntAttribute(17);
			if (width==0 && height==0)
				document.error("Missing or zero width/height attribute for QRCode");
			int errorcorrection = 2;
			// Clamped to 1..4 with 2 as default: 7 becomes 4 and 0 becomes 1.
			if (hasAttribute(43))
				errorcorrection = Math.max(1, Math.min(4, getIntAttribute(43)));

			int qrversion = 0;

			if (bwidth==0)
				bwidth = 0.21f;
			code = org.galteza.pdf2.BarCode.newQRCode(value, bwidth, errorcorrection, qrversion);
		} else if (type.startsWith("pdf417")) {
			// pdf417 and pdf417:2006/2015 select mode 3, pdf417:2001 mode 2 and pdf417:eci mode
			// -1; any other pdf417 type is reported and leaves code null.
			int mode = -1;
			if (type.equals("pdf417")) mode = 3;
			else if (type.equals("pdf417:2001")) mode = 2;
			else if (type.equals("pdf417:2006") || type.equals("pdf417:2015")) mode = 3;
			else if (type.equals("pdf417:eci")) mode = -1;
			else {
				document.error("Illegal <"+getTag()+"> codetype attribute \""+getStringAttribute(159)+"\"");
				return;
			}
			if (bwidth==0)
				bwidth = 0.5f;
			// Row height is floored at 0, and the column count stays -1 unless attribute 43 is
			// given, when it is floored at 0.
			int rowheight = Math.max(0, getIntAttribute(44));
			int colcount = -1;
			if (hasAttribute(43))
				colcount = Math.max(0, getIntAttribute(43));
			code = org.galteza.pdf2.BarCode.newPDF417(value, bwidth, colcount, rowheight, mode);
		} else if (type.equals("aztec")) {
			code = org.galteza.pdf2.BarCode.newAztecCode(value);
		} else if (type.equals("datamatrix")) {
			int width = getIntAttribute(16);
			int height = getIntAttribute(17);
			// Integer division picks the module ratio: width 30 and height 10 give 3:1, width 10
			// and height 30 give 1:3, while width 15 and height 10 give 1 and 0, so the plain
			// square form is used.
			if (width!=0 && height!=0 && (width/height)>1) code = org.galteza.pdf2.BarCode.newDataMatrixCode(value, width/height, 1);
			else if (width!=0 && height!=0 && (height/width)>1) code = org.galteza.pdf2.BarCode.newDataMatrixCode(value, 1, height/width);
			else code = org.galteza.pdf2.BarCode.newDataMatrixCode(value);
		} else if (type.equals("deutschepostmatrix")) {
			int width = getIntAttribute(16);
			int height = getIntAttribute(17);
			if (width != 0) code = org.galteza.pdf2.BarCode.newDeutschePostMatrix(value, width);
			else code = org.galteza.pdf2.BarCode.newDeutschePostMatrix(value, 0);
		} else if (type.equals("code39")) {
			// Code 39 defaults to a bar width of 1 and a height of 2.8 whenever the attribute is 0
			// or absent.
			code = org.galteza.pdf2.BarCode.newCode39(value, false, bwidth==0?1f:bwidth, bheight==0?2.8f:bheight);
		} else if (type.equals("code39checksum")) {
			code = org.galteza.pdf2.BarCode.newCode39(value, true, bwidth==0?1f:bwidth, bheight==0?2.8f:bheight);
		} else if (type.equals("code39xchecksum")) {
			code = org.galteza.pdf2.BarCode.newCode39Extended(value, true, bwidth==0?1f:bwidth, bheight==0?2.8f:bheight);
		} else if (type.equals("code39x")) {
			code = org.galteza.pdf2.BarCode.newCode39Extended(value, false, bwidth==0?1f:bwidth, bheight==0?2.8f:bheight);
		} else if (type.equals("code25")) {
			code = org.galteza.pdf2.BarCode.newInterleaved25(value, false, bwidth==0?1f:bwidth, bheight==0?2.8f:bheight);
		} else if (type.equals("code25checksum")) {
			code = org.galteza.pdf2.BarCode.newInterleaved25(value, true, bwidth==0?1f:bwidth, bheight==0?2.8f:bheight);
		} else if (type.equals("code128")) {
			code = org.galteza.pdf2.BarCode.newCode128(value, bwidth==0?1:bwidth);
		} else if (type.equals("ean13")) {
			// The default width 0.2*3.744 = 0.7488 is divided by 0.936, so the factory gets 0.8;
			// the same applies to EAN-8 and UPC-A.
			if (bwidth==0) bwidth = 0.2f*3.744f;
			code = org.galteza.pdf2.BarCode.newEAN13(value, bwidth/0.936f);
		} else if (type.equals("ean8")) {
			if (bwidth==0) bwidth = 0.2f*3.744f;
			code = org.galteza.pdf2.BarCode.newEAN8(value, bwidth/0.936f);
		} else if (type.equals("codabar")) {
			code = org.galteza.pdf2.BarCode.newCodabar(value, bwidth==0?1f:bwidth);
		} else if (type.equals("upca")) {
			if (bwidth==0) bwidth = 0.2f*3.744f;
			code = org.galteza.pdf2.BarCode.newUPCA(value, bwidth/0.936f);
		} else if (type.equals("postnet")) {
			code = org.galteza.pdf2.BarCode.newPostnet(value);
		} else if (type.equals("rm4scc")) {
			code = org.galteza.pdf2.BarCode.newRM4SCC(value);
		} else if (type.equals("auspost4s")) {
			code = org.galteza.pdf2.BarCode.newAusPost4S(value);
		} else if (type.equals("code25deutschenpost")) {
			code = org.galteza.pdf2.BarCode.newDeutschePostCode(value);
		} else if (type.equals("intelligentmail")) {
			code = org.galteza.pdf2.BarCode.newIntelligentMail(value);
		} else if (type.equals("databar")) {
			code = org.galteza.pdf2.BarCode.newDatabar(false, value, false, false);
		} else if (type.equals("itf14")) {
			// ITF-14 defaults to 2.89 and 2.5 for bar width and height.
			code = org.galteza.pdf2.BarCode.newITF14(value, false, bwidth==0?2.89f:bwidth, bheight==0?2.5f:bheight, false);
		} else if (type.equals("itf14checksum")) {
			code = org.galteza.pdf2.BarCode.newITF14(value, true, bwidth==0?2.89f:bwidth, bheight==0?2.5f:bheight, false);
		} else if (type.equals("itf14-box")) {
			code = org.galteza.pdf2.BarCode.newITF14(value, false, bwidth==0?2.89f:bwidth, bheight==0?2.5f:bheight, true);
		} else if (type.equals("itf14checksum-box")) {
			code = org.galteza.pdf2.BarCode.newITF14(value, true, bwidth==0?2.89f:bwidth, bheight==0?2.5f:bheight, true);
		} else {
			document.error("Illegal <"+getTag()+"> codetype attribute \""+getStringAttribute(159)+"\"");
			return;
		}

		// Reached only with code set, since unrecognised types return above; text visibility and
		// colour change only when their attributes are present.
		if (hasAttribute(246))
			code.setShowText( getBooleanAttribute(246));
		if (hasAttribute(276))
			code.setColor(getColorAttribute(276));
	}

	// Lower-case the codetype and strip spaces and hyphens from it
	private String normalizeCodetype() throws SAXException {
		// Spaces and hyphens are removed one at a time, stepping i back so the character moved
		// into place is also checked: " Code-39 " becomes "code39".
		String codetype = getStringAttribute(159).trim().toLowerCase();
		for (int i=0;i<codetype.length();i++) {
			if (codetype.charAt(i)==' ' || codetype.charAt(i)=='-') {
				codetype = codetype.substring(0, i) + codetype.substring(i+1);
				i--;
			}
		}
		return codetype;
	}

	public void addKid(Node n) throws SAXException {
		// The child is dropped with a warning; a barcode holds no content.
		document.warning("<"+getTag()+"> can't have kids: <"+n.getTag()+"> ignored");
	}

	// for internal use
	void draw() throws SAXException {
		if (debug) logDebug("in BarCode.draw()");
		// The font comes from the block's text style before the canvas is fetched; the canvas is
		// fitted into the block's box inset on each side by margin, padding and border.
		if (drawBackground() && code != null) {
			code.setFont(getTextStyle(0f).getFont());
			PDFCanvas PDFCanvas = code.getCanvas();
			p.drawCanvas(PDFCanvas, x+ml+pl+bl, y+mt+pt+bt, x+w-mr-pr-br, y+h-mb-pb-bb);
		}
		// Runs whether or not the bar code was drawn.
		postDrawBackground();
		if (debug) logDebug("out BarCode.draw()");
	}

	public float setWidth(float maxwidth) throws SAXException {
		if (debug) logDebug("in BarCode.setWidth maxwidth="+maxwidth);

		// setEdges gives back the width left once this block's edges are taken into account, and
		// that value is used to resolve the size attributes.
		maxwidth = setEdges(maxwidth);

		float widthatt = getNumAttribute(16, maxwidth);
		float heightatt = getNumAttribute(17, maxwidth);
		// A size that the code object rejects with IllegalArgumentException is ignored, so the bar
		// code keeps its natural size on that axis.
		try {
			if (widthatt != 0 && code != null) code.setWidth(widthatt);
		} catch (IllegalArgumentException e) {}
		try {
			if (heightatt != 0 && code != null) code.setHeight(heightatt);
		} catch (IllegalArgumentException e) {}

		w = code == null ? 0 : code.getWidth();
		h = code == null ? 0 : code.getHeight();

		String codetype = normalizeCodetype();

		// Add the space taken by margins, padding and borders
		w = w+edgew();
		h = h+edgeh();

		if (w < getNumAttribute(16, maxwidth))
			w = getNumAttribute(16, maxwidth);
		if (w < getNumAttribute(64, maxwidth))
			w = getNumAttribute(64, maxwidth);
		if (debug) logDebug("out BarCode.setWidth: w="+w+" h="+h);
		return w;
	}

	public float getMCW(float maxwidth) throws SAXException {
		// The minimum and optimal widths are the same here, and each call recomputes w and h.
		return setWidth(maxwidth);
	}

	public float getOCW(float maxwidth) throws SAXException {
		return setWidth(maxwidth);
	}

	public float setHeight() {
		// Returns the h computed by setWidth, so it is only meaningful after that call.
		return h;
	}

	public AbstractBlock split(float maxheight) {
		// The bar code is never divided across a height limit; the whole block is returned.
		return this;
	}
}
