package org.galteza.pdf2.bitmap;

import java.io.IOException;

/**
 * Convert a Bitmap of sampled colors, plus another Bitmap for the alpha channel,
 * into a Bitmap containing the color information with the alpha added as an extra
 * component. The input image must meet the following criteria or IllegalArgumentExceptions
 * may be thrown
 * <ul>
 * <li>the mask has numComponents=1 and has size equal to the main image.
 * <li>the main image has isAlpha=false
 * </ul>
 */
public class SoftAlpha extends DelegatingBitmap {
  
  public static Bitmap addAlpha(Bitmap main, Bitmap mask) {
    if (main.isIndexed()) {
      // Each read() must return one whole component byte so it lines up with the mask's single
      // 8-bit sample per pixel. That is why the image is de-indexed and expanded to 8 bits.
      main = DeIndexStream.create(main);
    }
    if (main.getBitsPerComponent()!=8) {
      main = EightBitExpander.toEightBit(main);
    }
    return new SoftAlpha(main, mask);
  }
  
  private final int colorComponents;
  private final Bitmap mask;
  private int componentIndex;

  private SoftAlpha(Bitmap color, Bitmap trans) {
    super(color);
    // The mask is converted before the checks below, so a mask with fewer bits per component is
    // accepted.
    if (trans.getBitsPerComponent()!=8) {
      trans = EightBitExpander.toEightBit(trans);
    }
    if (trans.getNumComponents()!=1) {
      throw new IllegalArgumentException("Mask has numc!=1");
    } else if (trans.getWidth()!=color.getWidth() || color.getHeight()!=trans.getHeight()) {
      throw new IllegalArgumentException("Images have different dimensions");
    } else if (color.isAlpha()) {
      throw new IllegalArgumentException("Input has alpha already");
    }
    this.colorComponents = color.getNumComponents();
    this.mask = trans;
  }
  
  @Override
  public boolean isAlpha() {
    return true;
  }
  
  @Override
  public int getNumComponents() {
    return colorComponents + 1;
  }
  
  @Override
  public int read() throws IOException {
    // componentIndex cycles from 0 to colorComponents. For RGB this gives three bytes from the
    // source and then one from the mask.
    if (componentIndex++==colorComponents) {
      componentIndex = 0;
      return mask.read();
    } else {
      return source.read();
    }
  }
  
  @Override
  public String toString() {
    return "[SoftAlpha("+source.toString()+"/"+mask.toString()+")="+super.toString()+"]";
  }
  
}
