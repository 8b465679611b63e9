/*
 * Lays out and draws a block holding the picture named by its src attribute, which the document
 * loads as a bitmap image or a vector canvas, falling back to its dummy image otherwise. setWidth
 * works out the content size from the width, height and dpi attributes and adds the block's edges;
 * setHeight only returns the height setWidth stored, so setWidth must run first. draw places the
 * picture inside the margin, border and padding offsets when drawBackground allows it. Child
 * elements are ignored with a warning.
 */
package org.galteza.report;

import java.util.Map;

import org.galteza.pdf2.PDFCanvas;
import org.galteza.pdf2.PDFImage;
import org.xml.sax.SAXException;

class Image extends AbstractBlock {

	private PDFImage image;
	private PDFCanvas canvas;
	
	public Image(Map attributes) throws SAXException {
		super(attributes);
		// 241 is the "src" attribute
		if (getAttribute(241)==null)
			document.error("<"+getTag()+"> missing mandatory \"src\" attribute");
		Object o = document.loadImage(getURLAttribute(241));
		if (o instanceof PDFImage) {
			image = (PDFImage)o;
		} else if (o instanceof PDFCanvas) {
			canvas = (PDFCanvas)o;
		} else
			image = document.getDummyImage();
	}

	public void addKid(Node kid) throws SAXException {
		document.warning("<"+getTag()+"> can't have kids: <"+kid.getTag()+"> ignored");
	}

	void draw() throws SAXException {
		if (debug) logDebug("in Image.draw()");
		
		if (image!=null && document.getMeta("output-intent-icc")!=null) // drop the image metadata when an output intent is set
			image.setMetaData(null);
		if (drawBackground()) {
			if (debug) logDebug("Drawing image from "+(x+pl+ml+bl)+", "+(y+pt+mt+bt)+" to "+((x+pl+ml+bl+w+1-edgew()))+","+((y+pt+mt+bt+h+1-edgeh())));
			if (image!=null)
				p.drawImage(image, x+pl+ml+bl, y+pt+mt+bt, x+pl+ml+bl+w-edgew()+1, y+pt+mt+bt+h-edgeh()+1);
			else
				p.drawCanvas(canvas, x+pl+ml+bl, y+pt+mt+bt, x+pl+ml+bl+w-edgew()+1, y+pt+mt+bt+h-edgeh()+1);
		}
		postDrawBackground();

		if (debug) logDebug("out Image.draw()");
	}

	public float setWidth(float availablewidth) throws SAXException {
		setEdges(availablewidth);
		h = 0;
		w = 0;

		// attributes: 27 = dpi, 16 = width, 17 = height
		float[] size;
		// Exactly one of image and canvas is set after construction, so the else branch works on
		// the canvas.
		if (image!=null) {
			size = getImageSize(27, 16, 17, image);
		} else {
			size = new float[2];
			if (hasAttribute(16)) {
				if (hasAttribute(17)) {
					size[0] = getNumAttribute(16, canvas.getWidth());
					size[1] = getNumAttribute(17, canvas.getHeight());
				} else {
					size[0] = getNumAttribute(16, canvas.getWidth());
					// With only a width given, the height scales by the same ratio: a 200x100
					// canvas with width 50 gets height 50/200*100 = 25.
					size[1] = (size[0] / canvas.getWidth()) * canvas.getHeight();
				}
			} else if (hasAttribute(17)) {
				size[1] = getNumAttribute(17, canvas.getHeight());
				size[0] = (size[1] / canvas.getHeight()) * canvas.getWidth();
			} else {
				size[0] = canvas.getWidth();
				size[1] = canvas.getHeight();
			}
		}
		
		// The stored size includes the edges, so draw subtracts edgew() and edgeh() again to get
		// the picture's own area.
		w = size[0] + edgew();
		h = size[1] + edgeh();
		
		if (debug && image!=null) logDebug("image: width="+image.getWidth()+" height="+image.getHeight()+" dpix="+image.getDPIX()+" dpiy="+image.getDPIY()+"  atts: dpi="+getNumAttribute(27)+" result: width="+w+" height="+h);
		if (debug && canvas!=null) logDebug("image: width="+canvas.getWidth()+" height="+canvas.getHeight()+" result: width="+w+" height="+h);
		return w;
	}

	public float getMCW(float availablewidth) throws SAXException {
		return setWidth(availablewidth);
	}
	
	public float getOCW(float availablewidth) throws SAXException {
		return setWidth(availablewidth);
	}
	
	public float setHeight() {
		return h;
	}
	
	public AbstractBlock split(float splitheight) {
		// Returning itself keeps the picture whole rather than splitting it at splitheight.
		return this;
	}

	public void setXMP(String xmp) {
		if (image!=null) image.setMetaData(xmp);
	}

}
