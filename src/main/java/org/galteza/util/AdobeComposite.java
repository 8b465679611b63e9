package org.galteza.util;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.CompositeContext;
import java.awt.RenderingHints;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

/**
 * <p><code>Composite</code> implementation of the blend modes described in
 * the PDF Specification: the separable modes Normal, Multiply, Screen,
 * Darken, Lighten, HardLight, Difference, ColorBurn, ColorDodge, SoftLight,
 * Overlay and Exclusion, and the non-separable modes Color, Hue, Saturation
 * and Luminosity.</p>
 *
 * <ul>
 * <li> supports opacity - the amount of the composite that is used
 * <li> supports a subtractive mode, where colours are treated as inks, rather
 *      than lights.
 * </ul>
 */

public final class AdobeComposite implements Composite {

  public final static int NORMAL       = 0;
  public final static int MULTIPLY     = 1;
  public final static int SCREEN       = 2;
  public final static int DARKEN       = 3;
  public final static int LIGHTEN      = 4;
  public final static int HARDLIGHT    = 5;
  public final static int DIFFERENCE   = 6;
  public final static int COLORBURN    = 7;
  public final static int COLORDODGE   = 8;
  public final static int SOFTLIGHT    = 9;
  public final static int OVERLAY      = 10;
  public final static int EXCLUSION    = 11;
  public final static int COLOR        = 12;
  public final static int HUE          = 13;
  public final static int SATURATION   = 14;
  public final static int LUMINOSITY   = 15;

  private final static String[] modeNames = {
    "Normal", "Multiply", "Screen", "Darken", "Lighten",
    "HardLight","Difference","ColorBurn","ColorDodge",
    "SoftLight","Overlay","Exclusion","Color","Hue","Saturation",
    "Luminosity"
  };

  private final boolean subtractive;
  private final int rule;
  // opacity scaled to 0-255
  private final int alphaLevel;

  private AdobeComposite(int rule, float alpha, boolean subtractive) {
    this.rule = rule;
    // Opacity is clamped and quantised to 0-255, so 0.5 is stored as 128 and getAlpha then returns
    // about 0.502.
    this.alphaLevel = Math.max(0,Math.min(255,Math.round(alpha * 255f)));
    this.subtractive = subtractive;
  }

  // ============================ PUBLIC INTERFACE =============================

  /**
   * A factory method to return a Composite instance that handles the
   * requested mode at an alpha multiplier of 1.0
   *
   * @see #getInstance(String, float, boolean)
   */

  public static Composite getInstance(String mode) {
    return getInstance(mode,1.0f);
  }

  /**
   * A factory method to return a non-subtractive Composite instance that
   * handles the requested mode at the specified alpha multiplier.
   *
   * @see #getInstance(String, float, boolean)
   */

  public static Composite getInstance(String mode, float alpha) {
    return getInstance(mode,alpha,false);
  }

  /**
   * A factory method to return a Composite instance that handles the
   * requested mode at the specified alpha multiplier. The modes
   * <code>Normal</code> and <code>Compatible</code> return an
   * <code>AlphaComposite</code> using the <code>SRC_OVER</code> rule, while
   * <code>AdobeNormal</code> returns an <code>AdobeComposite</code> in Normal mode.
   * The other supported modes are
   * <code>Multiply</code>, <code>Screen</code>, <code>Darken</code>,
   * <code>Lighten</code>, <code>HardLight</code>, <code>Difference</code>,
   * <code>ColorBurn</code>, <code>ColorDodge</code>, <code>SoftLight</code>,
   * <code>Overlay</code>, <code>Exclusion</code>, <code>Color</code>, <code>Hue</code>,
   * <code>Saturation</code> and <code>Luminosity</code>. If the mode
   * is not supported, returns null.
   *
   * <p>If <var>subtractive</var> is true, colour components are inverted
   * before and after separable blending, so they are treated as inks
   * rather than lights.</p>
   */

  public static Composite getInstance(String mode, float alpha, boolean subtractive) {
    // These return a plain AlphaComposite, so subtractive is ignored; AdobeNormal gives Normal
    // from this class instead.
    if ("Normal".equals(mode) || "Compatible".equals(mode)) {
      if (alpha == 1f)
        return AlphaComposite.SrcOver;
      else
        return AlphaComposite.getInstance(AlphaComposite.SRC_OVER,alpha);
    }
    if ("AdobeNormal".equals(mode))
      mode = "Normal";
    // The index in modeNames is the mode constant, so the array order must match the constants
    // above.
    for (int i = 0; i < modeNames.length; i++)
      if (modeNames[i].equals(mode))
        return new AdobeComposite(i, alpha, subtractive);
    return null;
  }

  /**
   * Keeps rule and subtractive and replaces the opacity; any other Composite type is rejected.
   */
  public static Composite derive(Composite comp, float alpha) {
    if (comp instanceof AdobeComposite)
      return new AdobeComposite(((AdobeComposite)comp).rule, alpha, ((AdobeComposite)comp).subtractive);
    else if (comp instanceof AlphaComposite)
      return AlphaComposite.getInstance(((AlphaComposite)comp).getRule(),alpha);
    else
      throw new IllegalArgumentException();
  }

  /**
   * Composites of other types are returned unchanged, whatever subtractive is.
   */
  public static Composite deriveSubtractive(Composite comp, boolean subtractive) {
    if (comp instanceof AdobeComposite) {
      if (subtractive == ((AdobeComposite)comp).subtractive)
        return comp;
      else
        return new AdobeComposite(((AdobeComposite)comp).getRule(), ((AdobeComposite)comp).getAlpha(), subtractive);
    }
    return comp;
  }

  public int getRule() {
    return rule;
  }

  public float getAlpha() {
    return (alphaLevel/255f);
  }

  /**
   * Return whether this is a subtractive <code>Composite</code>. See the
   * <code>getInstance()</code> method for a more detailed explanation of
   * what this means.
   *
   * @see #getInstance(String, float, boolean)
   */

  public boolean isSubtractive() {
    return subtractive;
  }

  /**
   * Other Composite types count as fully opaque.
   */
  public static float getAlpha(Composite comp) {
    if (comp instanceof AdobeComposite)
      return ((AdobeComposite)comp).getAlpha();
    else if (comp instanceof AlphaComposite)
      return ((AlphaComposite)comp).getAlpha();
    else
      return 1f;
  }

  /**
   * Return true if this composite uses one of the non-separable modes
   * Hue, Color, Saturation or Luminosity.
   */

  public boolean isNonSeparable() {
    switch (rule) {
      case HUE:
      case COLOR:
      case SATURATION:
      case LUMINOSITY:
        return true;
      default:
        return false;
    }
  }

  @Override
  public String toString() {
    return "<Composite:"+modeNames[rule]+"@"+getAlpha()+">";
  }

  /**
   * Return the <code>CompositeContext</code>. For the non-separable modes
   * the source and destination colour spaces must have 1, 3 or 4 components,
   * otherwise an <code>IllegalStateException</code> is thrown.
   */

  @Override
  public CompositeContext createContext(ColorModel source, ColorModel dest, RenderingHints hints) {

    final int numSrcColors = source.getColorSpace().getNumComponents();
    final int numDstColors = dest.getColorSpace().getNumComponents();
    final boolean srcHasAlpha = source.hasAlpha();
    final boolean dstHasAlpha = dest.hasAlpha();
    boolean special;
    switch (rule) {
      case HUE:
      case SATURATION:
      case LUMINOSITY:
      case COLOR:
        special = true;
        break;
      default:
        special = false;
    }
    final boolean isSpecial = special;
    // Checked once when the context is created, not per pixel.
    if (special && ((numSrcColors != 1 && numSrcColors != 3 && numSrcColors != 4) ||
        (numDstColors != 1 && numDstColors != 3 && numDstColors != 4))) {
      throw new IllegalStateException(this+" can't be applied to "+numSrcColors+"-to-"+numDstColors+"  colors");
    }
    return new CompositeContext() {
      @Override
      public void compose(Raster src, Raster dst, WritableRaster dstOut) {
        // Only the overlap of the two rasters is composited.
        int w = Math.min(src.getWidth(),dst.getWidth());
        int h = Math.min(src.getHeight(),dst.getHeight());
        // One slot past the colours holds alpha. At least 3 colours are reserved so a grey sample
        // can be widened to RGB with alpha at index 3; a 4-component source with alpha fills all
        // 5.
        int[] csdata = new int[Math.max(3,Math.max(numSrcColors,numDstColors))+1];
        int[] cbdata = new int[Math.max(3,numDstColors)+1];
        int[] crdata = new int[Math.max(3,numDstColors)+1];
        // black components of 4-colour source and backdrop, blended separately
        int astore = 0, bstore = 0;
        for (int y=0;y<h;y++) {
          for (int x=0;x<w;x++) {
            src.getPixel(src.getMinX()+x, src.getMinY()+y, csdata);
            dst.getPixel(dst.getMinX()+x, dst.getMinY()+y, cbdata);
            // Alpha is moved from index 1 to 3 before index 1 is overwritten, then the grey value
            // is copied into all three RGB slots.
            if (isSpecial && numSrcColors == 1) {
              csdata[3] = (srcHasAlpha ? csdata[1] : 255);
              csdata[1] = csdata[2] = csdata[0];
            }
            else if (isSpecial && numSrcColors == 4) {
              astore = csdata[3];
              for (int i=0;i<3;i++)
                csdata[i] = 255 - csdata[i];
              csdata[3] = (srcHasAlpha ? csdata[4] : 255);
            }
            else {
              if (subtractive)
                for (int i=0;i<numSrcColors;i++)
                  csdata[i] = 255-csdata[i];
              // Without alpha only the colour samples are filled, so the alpha slot is forced to
              // opaque rather than keeping the previous pixel's value.
              if (!srcHasAlpha)
                csdata[numSrcColors] = 255;
            }
            if (isSpecial && numDstColors == 1) {
              cbdata[3] = (dstHasAlpha ? cbdata[1] : 255);
              cbdata[1] = cbdata[2] = cbdata[0];
            }
            else if (isSpecial && numDstColors == 4) {
              bstore = cbdata[3];
              for (int i=0;i<3;i++)
                cbdata[i] = 255 - cbdata[i];
              cbdata[3] = (dstHasAlpha ? cbdata[4] : 255);
            }
            else {
              if (subtractive)
                for (int i=0;i<numDstColors;i++)
                  cbdata[i] = 255-cbdata[i];
              if (!dstHasAlpha)
                cbdata[numDstColors] = 255;
            }
            // Non-separable modes always pass 3, so composite reads alpha at index 3 of the
            // widened arrays.
            if (AdobeComposite.composite(csdata, cbdata, crdata, isSpecial ? 3 : numSrcColors, isSpecial ? 3 : numDstColors, rule, alphaLevel)) {
              if (isSpecial && numDstColors == 1) {
                // Back to grey as the mean of the three channels, with alpha returned to index 1.
                crdata[0] = (crdata[0] + crdata[1] + crdata[2])/3;
                crdata[1] = crdata[3];
              }
              else if (isSpecial && numDstColors == 4) {
                for (int i=0;i<3;i++)
                  crdata[i] = 255 - crdata[i];
                crdata[4] = crdata[3];
                // The fourth component comes from the source for Luminosity and from the backdrop
                // otherwise.
                crdata[3] = (rule == LUMINOSITY ? astore : bstore);
              }
              else if (subtractive)
                for (int i=0;i<numDstColors;i++)
                  crdata[i] = 255-crdata[i];
              // When composite returns false the output pixel keeps its previous value.
              dstOut.setPixel(dstOut.getMinX()+x, dstOut.getMinY()+y, crdata);
            }
          }
        }
      }
      @Override
      public void dispose() {
      }
    };
  }

  /**
   * Weighted luminosity; pure red gives 0.3.
   */
  private static float lum(float[] color) {
    return (0.3f * color[0]) + (0.59f * color[1]) + (0.11f * color[2]);
  }

  private static float sat(float[] color) {
    return Math.max(color[0],Math.max(color[1],color[2])) - Math.min(color[0],Math.min(color[1],color[2]));
  }

  /**
   * Pulls out-of-range channels toward the luminosity without changing it: (1.2, 0.5, 0.5) has lum
   * 0.71, and its red becomes 0.71 + 0.49*0.29/0.49 = 1.0.
   */
  private static void clipColor(float[] color) {
    float l = lum(color);
    float n = Math.min(color[0],Math.min(color[1],color[2]));
    float x = Math.max(color[0],Math.max(color[1],color[2]));

    if (n < 0f) {
      for (int c=0;c<3;c++)
        color[c] = l + (((color[c] - l) * l) / (l - n));
    }
    if (x > 1f) {
      for (int c=0;c<3;c++)
        color[c] = l + (((color[c] - l) * (1f-l)) / (x - l));
    }
  }

  /**
   * Works in place: the largest channel becomes s, the smallest 0 and the middle keeps its
   * relative position, so (0.2, 0.6, 0.4) with s=0.5 gives (0, 0.5, 0.25). Equal channels all
   * become 0.
   */
  private static float[] setSat(float[] color, float s) {
    int hi, mid, lo;
    if (color[0] > color[1]) {
      if (color[0] > color[2]) {
        hi = 0;
        if (color[1] > color[2]) { mid = 1; lo = 2; }
        else                     { mid = 2; lo = 1; }
      }
      else {
        mid = 0; hi = 2; lo = 1;
      }
    }
    else if (color[1] > color[2]) {
      hi = 1;
      if (color[2] > color[0]) { mid = 2; lo = 0; }
      else                     { mid = 0; lo = 2; }
    }
    else {
      hi = 2; mid = 1; lo = 0;
    }
    if (color[hi] > color[lo]) {
      color[mid] = ((color[mid]-color[lo]) * s) / (color[hi]-color[lo]);
      color[hi] = s;
    }
    else
      color[mid] = color[hi] = 0f;
    color[lo] = 0f;
    return color;
  }

  /**
   * Shifts every channel by the same amount, then clips; changes its argument in place.
   */
  private static float[] setLum(float[] color, float l) {
    float d = l - lum(color);
    for (int c=0;c<3;c++)
      color[c] += d;
    clipColor(color);
    return color;
  }

  /**
   * Given a source and backdrop colour and a composite type,
   * blend the indicated colours and return the result in crdata[].
   * The alpha of the source and backdrop is read from index
   * <var>numSrcSamples</var> of <var>csdata</var> and index
   * <var>numDstSamples</var> of <var>cbdata</var>, and the resulting alpha is
   * stored in <var>crdata</var>. For the non-separable modes the first
   * three samples are treated as RGB.
   *
   * @return true if the resulting alpha is non-zero and <var>crdata</var>
   * has been filled, otherwise false, in which case the values in
   * <var>crdata</var> are undefined.
   */

  public static boolean composite(int[] csdata, int[] cbdata, int[] crdata, int numSrcSamples, int numDstSamples, int mode, int alpha) {
    // Source alpha is scaled by the opacity, so alpha 128 halves an opaque source to 128.
    int as = (csdata[numSrcSamples] * alpha)/255;
    int ab = cbdata[numDstSamples];
    // Union of the two alphas, rounded: ab=128 and as=128 give 128+128-64 = 192, and asr is then
    // 128*255/192 = 170.
    int ar = ab + as - ((ab*as+128)/255);
    // Both alphas zero means nothing to draw, and asr would divide by zero; the caller then leaves
    // the output pixel unwritten.
    if (ar == 0)
      return false;
    // source alpha as a fraction of the resulting alpha, scaled to 0-255
    int asr = as*255/ar;

    if (mode != HUE && mode != LUMINOSITY && mode != COLOR && mode != SATURATION) {
      for (int j=0;j<numDstSamples;j++) {
        int cb = cbdata[j];
        int cs = csdata[j];
        // Integer form of the formula below on 0-255 samples; each +128 before a division by 255
        // rounds to nearest.
        int cr = ((255-asr)*cb + (asr*((255-ab)*cs + ab*blendChannel(cb,cs,mode))+128)/255+128)/255;
        if (cr < 0 || cr > 255) {
          throw new IllegalStateException("Composite overflow: mode="+modeNames[mode]+" cs="+cs+" cb="+cb+" as="+as+" ab="+ab+" cr="+cr);
        }
        crdata[j] = cr;
      }
      crdata[numDstSamples] = ar;
      return true;
    }

    float[] dst = new float[3];
    float[] src = new float[3];
    for (int j=0;j<3;j++) {
      src[j] = csdata[j]/255f;
      dst[j] = cbdata[j]/255f;
    }
    float[] result;
    if (mode == LUMINOSITY) {
      result = setLum(dst,lum(src));
    }
    else if (mode == COLOR) {
      result = setLum(src,lum(dst));
    }
    else if (mode == HUE) {
      // setSat and setLum both change their argument in place, so src is consumed here, but dst is
      // still untouched when lum(dst) is read.
      result = setLum(setSat(src,sat(dst)),lum(dst));
    }
    else {
      // The backdrop luminosity is taken before setSat, which rewrites dst in place; reading it
      // afterwards would give the luminosity of the resaturated colour.
      float l = lum(dst);
      result = setLum(setSat(dst,sat(src)),l);
    }

    for (int c=0;c<3;c++) {
      // B is rounded into crdata first; the loop below reads each crdata[c] as B before
      // overwriting it with the final colour.
      crdata[c] = (int)(result[c]*255f + 0.5f);
    }

    // cr = (1 - as/ar) * cb + (as/ar) * ((1 - ab) * cs + ab * B(cb,cs))
    //
    // where cr: resultant color
    //       B: the result of the blend mode
    //       cb: backdrop colour
    //       cs: source colour
    //       ab: backdrop alpha
    //       as: source alpha
    //       ar: resultant alpha
    //
    for (int c=0;c<3;c++) {
      // Uses the original 0-255 samples, not the float copies that setSat and setLum have
      // rewritten.
      crdata[c] = (((255-asr)*cbdata[c] + (asr*((255-ab)*csdata[c] + (ab*crdata[c])) + 128)/255 + 128)/255);
    }
    crdata[3] = ar;
    return true;
  }

  private static int blendChannel(int cb,  // 0-255
                                  int cs,
                                  int mode) {

    // Unlisted modes throw here; Screen breaks out to the formula at the end.
    switch (mode) {
      case NORMAL:
        return cs;
      default:
        throw new UnsupportedOperationException();
      case MULTIPLY:
        return ((cb*cs) + 128)/255;
      case SCREEN:
        break;
      case DARKEN:
        return cs < cb ? cs : cb;
      case LIGHTEN:
        return cs > cb ? cs : cb;
      case DIFFERENCE:
        return cs > cb ? cs-cb : cb-cs;
      case OVERLAY:
        // Overlay is HardLight with source and backdrop swapped.
        return blendChannel(cs,cb,HARDLIGHT);
      case HARDLIGHT:
        if (cs < 128) {
          return ((cb*2*cs) + 128)/255;
        }
        else {
          // Screen against 2*cs-255: cs=200 and cb=100 give 100+145-57 = 188.
          return cb + 2*cs - 255 - ((cb*(2*cs-255)) + 128)/255;
        }
      case COLORDODGE:
        if (cb == 0) {
          return 0;
        }
        else if (cb >= 255-cs) {
          return 255;
        }
        else { 
          return (cb*255)/(255-cs);
        }
      case COLORBURN:
        if (cb == 255) {
          return 255;
        }
        else if (255-cb >= cs) {
          return 0;
        }
        else {
          return 255 - (255-cb)*255/cs;
        }
      case EXCLUSION:
        return cb + cs - ((2*(cb*cs) + 128)/255);
      case SOFTLIGHT:
        if (cs < 128) {
          // 65025 is 255*255 and 32640 about half of it, for rounding.
          return cb - ((255-(2*cs))*(cb*(255-cb))+32640)/65025;
        }
        else {
          float tmp = ((float)cb)/255f;
          int d;
          // 64 is about 0.25 of 255, where the square root takes over from the polynomial.
          if (cb >= 64)
            d = (int)((float)Math.sqrt(tmp)*255f + 0.5);
          else
            d = (int)(((16*tmp - 12)*tmp + 4)*tmp*255f + 0.5);
          int m = 2*cs-255;
          return cb + ((m*(d - cb)+128)/255);
        }
    }
    // Screen
    return cb + cs - ((cb*cs) + 128)/255;
  }

}
