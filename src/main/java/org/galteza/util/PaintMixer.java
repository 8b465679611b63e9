package org.galteza.util;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.color.ColorSpace;

/**
 * Utility methods for colour data and conversion.
* A class providing useful methods for manipulating and mixing {@link Paint} colours. This is 
* similar to {@link java.awt.image.ColorModel} but not for images.
* 
*/
public class PaintMixer {

	/**
	 * The default sRGB colour space. Colour spaces are compared by reference, so any Color whose
	 * space is a different object takes the colour-space branch.
	 */
	private static final ColorSpace defaultSpace = Color.red.getColorSpace();
	
	/**
	 * Create a new Color which is lighter (if the <code>delta</code> parameter is 
	 * positive) or darker (if it's negative) than the given colour. The returned 
	 * colours brightness is capped to <code>max</code> and <code>min</code> 
	 * brightness levels.
	* So <code>adjustColorBrightness(Color.blue,0,0,1)</code> would return 
	 * the same colour, whereas <code>adjustColorBrightness(Color.black,-0.2,0,1)</code> 
	 * would result in a black colour.
	 * @param col the colour to modify
	 * @param delta the Amount to adjust the brightness by
	 * @param min the minimum brightness to return
	 * @param max the maximum brightness to return
	 */
	public static Color adjustColorBrightness(Color col, float delta, float min, float max) {
		float[] hsb = new float[3];
		int alpha = col.getAlpha();
		// The hsb array is reused below to hold normalised RGB components for the colour-space
		// conversion.
		Color.RGBtoHSB(col.getRed(),col.getGreen(),col.getBlue(),hsb);
		hsb[2] += delta;
		// Clamp to the upper bound first, then the lower one, so if min exceeds max the result is
		// min. For example, brightness 0.8 with delta 0.3 and max 1 gives 1.0.
		hsb[2] = Math.min(Math.min(1,max),hsb[2]);
		hsb[2] = Math.max(Math.max(0,min),hsb[2]);
		int rgb = Color.HSBtoRGB(hsb[0],hsb[1],hsb[2]);
		Color newcol = null;
		try {
			ColorSpace space = col.getColorSpace();
			if (space != defaultSpace) {
				// Scale each 0..255 channel to 0..1 for fromRGB. For example, 0x80 becomes
				// 128/255, about 0.502.
				hsb[0] = (float)((rgb >> 16) & 0xFF) / 255;
				hsb[1] = (float)((rgb >> 8) & 0xFF) / 255;
				hsb[2] = (float)(rgb & 0xFF) / 255;
				float[] temp = space.fromRGB(hsb);
				newcol = new Color(space,temp,(float)alpha/255);
			}
		} catch (Throwable t) { /* fall back to an RGB colour below */ }
		// Reached when the colour is in the default space or the conversion threw.
		if (newcol == null) {
			// HSBtoRGB sets the top byte to 0xFF, so it is masked off and replaced by the original
			// alpha. For example, alpha 128 gives 0x80RRGGBB.
			newcol = new Color((rgb & 0xFFFFFF) + (alpha << 24),true);
		}
		return newcol;
	}
	
	/**
	* Create a Paint that is the same colour as the given Paint, but more or less
	 * bright. This call delegates to {@link #adjustColorBrightness(Color,float,float,float)}
	 * for {@link java.awt.Color} objects, and adjusts the endpoint colours of 
	 * {@link java.awt.GradientPaint} Paints. Other types of Paint are not 
	 * modified.
	* @param paint The Paint object to modify
	 * @param delta the Amount to adjust the brightness by
	 * @param min the minimum brightness to return
	 * @param max the maximum brightness to return
	 */
	public static Paint adjustBrightness(Paint paint, float delta, float min, float max) {
		if (paint instanceof Color) {
			return adjustColorBrightness((Color)paint,delta,min,max);
		}
		// A new GradientPaint keeps both points and the cyclic flag. Any other Paint is returned
		// as the same object.
		if (paint instanceof GradientPaint) {
			Color color1 = adjustColorBrightness(((GradientPaint)paint).getColor1(),delta,min,max);
			Color color2 = adjustColorBrightness(((GradientPaint)paint).getColor2(),delta,min,max);
			paint = new GradientPaint(((GradientPaint)paint).getPoint1(),color1,((GradientPaint)paint).getPoint2(),color2,((GradientPaint)paint).isCyclic());
		}
		return paint;
	}

	/**
	 * Create a "clone" of a Color, keeping its colour space where possible.
	 * @param color the colour to copy
	 */

	public static Color colorClone(Color color) {
		Color out = null;
		// Both paths build a new Color, so the argument itself is never returned.
		if (color.getColorSpace() != defaultSpace) {
			try {
				ColorSpace sp = color.getColorSpace();
				float[] f = color.getColorComponents(null);
				out = new Color(sp,f,(float)color.getAlpha()/255);
			} catch (Throwable t) { /* fall back to an RGB colour below */ }
		}
		if (out == null) {
			out = new Color(color.getRed(),color.getGreen(),color.getBlue(),color.getAlpha());
		}
		return out;
	}

	/**
	 * Create a new colour that is some proportion between the two colours of a GradientPaint.
	 * @param paint the GradientPaint
	 * @param x the position proportional to the distance between <code>getPoint1</code>
	 * and <code>getPoint2</code>, 0 being <code>getColor1</code>, and 1 being <code>getColor2</code>.
	 */
	public static Color getColorAt(GradientPaint paint,double x) {
		Color col1 = paint.getColor1();
		Color col2 = paint.getColor2();
		Color col = null;
		// Positions outside 0..1 are clamped, so x=-1 gives color1 and x=2 gives color2.
		x = Math.max(0,Math.min(1,x));
		// Components are interpolated only when both endpoints share the same non-default space
		// object. Otherwise the RGB path below is used.
		if (col1.getColorSpace() != defaultSpace && col1.getColorSpace() == col2.getColorSpace()) {
			try {
				float[] f1 = col1.getColorComponents(null);
				float[] f2 = col2.getColorComponents(null);
				for (int i=0;i<f1.length;i++) {
					f1[i] += (f2[i] - f1[i]) * x;
				}
				col = new Color(col1.getColorSpace(),f1,(float)((col1.getAlpha() + (col2.getAlpha() - col1.getAlpha()) * x) / 255));
			} catch (Throwable t) { /* fall back to an RGB colour below */ }
		}
		if (col == null) {
			// The cast truncates toward zero. For example, red from 0 to 255 at x=0.5 gives 127.
			int deltar = (int)((col2.getRed() - col1.getRed()) * x);
			int deltag = (int)((col2.getGreen() - col1.getGreen()) * x);
			int deltab = (int)((col2.getBlue() - col1.getBlue()) * x);
			int deltaa = (int)((col2.getAlpha() - col1.getAlpha()) * x);
			col = new Color(col1.getRed() + deltar,col1.getGreen() + deltag,col1.getBlue() + deltab,col1.getAlpha() + deltaa);
		}
		return col;
	}

}
