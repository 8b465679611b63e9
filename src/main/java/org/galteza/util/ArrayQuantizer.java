/*
 * Supplies pixels to the Quantizer base from a packed ARGB int array, and when alpha is set
 * flattens transparency by blending each pixel over a fixed mask colour, with bitmask snapping
 * alpha to fully clear or fully opaque first.
 */
package org.galteza.util;

class ArrayQuantizer extends Quantizer {
	final int[] data;
	final int width;
	final boolean alpha,bitmask;
	final int maskR,maskG,maskB;
	ArrayQuantizer(int width, int height, int depth, int outalpha, int[] data, int stride, boolean alpha, boolean bitmask,int maskR,int maskG,int maskB) {
		this.data = data;
		// Holds the row stride, not the image width, because getPixel indexes data as y*stride+x.
		this.width = stride;
		this.alpha = alpha;
		this.bitmask = bitmask;
		this.maskR = maskR;
		this.maskG = maskG;
		this.maskB = maskB;
		super(width,height,depth,outalpha);
	}
	public void getPixel(int x, int y, int[] pixel) {
		int rgb = data[y*width+x];
		if (alpha) {
			int aval = ((rgb>>24)&0xFF);
			if (bitmask) {
				aval = (aval<128?0:255);
			}
			// For example, alpha 128 over mask red 0 with red 200 gives (128*200+127*0)/255 = 100
			// after integer division.
			int adelta = 255-aval;
			// blend the colour over the mask colour by its alpha
			pixel[0] = ((((aval * ((rgb >> 16)&0xFF)) + (adelta * maskR)) / 255));
			pixel[1] = ((((aval * ((rgb >> 8)&0xFF)) + (adelta * maskG)) / 255));
			pixel[2] = ((((aval * ((rgb >> 0)&0xFF)) + (adelta * maskB)) / 255));
			pixel[3] = aval;
		} else {
			// Only three entries are written here, so pixel[3] keeps whatever the caller left in
			// it.
			pixel[0] = ((rgb >> 16)&0xFF);
			pixel[1] = ((rgb >> 8)&0xFF);
			pixel[2] = ((rgb >> 0)&0xFF);
		}
	}
}
