/*
 * Supplies pixels to the Quantizer base by reading samples from a Raster, and when alpha is set
 * blends them over the per-band mask values.
 */
package org.galteza.util;

import java.awt.image.Raster;

class RasterQuantizer extends Quantizer {
	final Raster raster;
	final boolean alpha,bitmask;
	final int numc;
	final int[] maskc;
	RasterQuantizer(int width, int height, int depth, int outalpha, Raster raster, boolean alpha, int numc,boolean bitmask,int[] maskc) {
		this.raster = raster;
		this.alpha = alpha;
		this.numc = numc;
		this.bitmask = bitmask;
		this.maskc = maskc;
		super(width,height,depth,outalpha);
	}
	public void getPixel(int x, int y, int[] pixel) {
		raster.getPixel(x,y,pixel);
		if (alpha) {
			// The last of the numc bands is read as alpha.
			int aval = pixel[numc-1];
			if (bitmask) {
				aval = (aval<128?0:255);
			}
			// Fully opaque pixels skip blending, since 255*p/255 leaves them unchanged.
			if (aval!=0xFF) {
				int adelta = 255-aval;
				for (int i=0;i<numc;i++) {
					pixel[i] = ((((aval * pixel[i]) + (adelta * maskc[i])) / 255));
				}
			}
		}
	}
}
