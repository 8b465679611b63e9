package org.galteza.pdf;

import java.awt.Color;

import org.galteza.pdf2.PDFPattern;

/**
 * A simple repeating pattern of marks on the page. Call the static methods in 
 * this class to creat instances of the immutable ColorPattern class.
  **/

public class ColorPattern extends NativeWrapper implements java.awt.Paint, Cloneable {
  final PDFPattern pattern;

  Object unwrap() { return pattern; }
  
  ColorPattern(PDFPattern pattern) {
    this.pattern = pattern;
  }
  
  /**
   * Create a striped pattern
   */
  public static ColorPattern stripe(Color color1, Color color2, float width, float height, float space) {
    return new ColorPattern(new PDFPattern(strings[8] + (int)space, 0, 0, width, height, color2, color1));
  }
  
  /**
   * Create a brick-pattern
   */
  public static ColorPattern brick(Color color1, Color color2, float width, float height) {
    return new ColorPattern(new PDFPattern(strings[7], 0, 0, width, height*2, color2, color1));
  }

  /**
   * Create a check (chessboard) with the specified size for each of the black/white squares being 'size'
   */
  public static ColorPattern check(Color color1, Color color2, float size) {
    return new ColorPattern(new PDFPattern(strings[3], 0,0,size*2,size*2, color2, color1));
  }

  /**
   * Create a decorative grid with the specified size/thickness.
   */
  public static ColorPattern grid(Color color1, Color color2, float spacing, float size) {
    return new ColorPattern(new PDFPattern(strings[5], 0,0,spacing+size,spacing+size, color1, color2));
  }

  /**
   * Create a regular dot pattern
   */
  public static ColorPattern spot(Color color1, Color color2, float size) {
    return new ColorPattern(new PDFPattern(strings[4], 0,0,size*2,size*2, color2, color1));
  }
  
  /**
   * Create a polka-dot pattern with dots of the specified size.
   */
  public static ColorPattern polka(Color color1, Color color2, float size) {
    return new ColorPattern(new PDFPattern(strings[2], 0,0,size*2,size*2, color2, color1));
  }
  
  /**
   * Create a pattern of stars
   */
  public static ColorPattern star(Color color1, Color color2, float size) {
    return new ColorPattern(new PDFPattern(strings[6], 0,0,size*2,size*2, color2, color1));
  }
  
  /**
   * Return a new ColorPattern with the same pattern but adjusted brightness.
   */
  public ColorPattern adjustBrightness(float wscale, float hscale, float brightness) {
    return (ColorPattern)wrap(pattern.brightnessClone(wscale, hscale, brightness));
  }
  
  public Object clone() {
    throw new Error(strings[1]);
  }

  public int getTransparency() {
    return pattern.getTransparency();
  }

  public java.awt.PaintContext createContext(java.awt.image.ColorModel colorModel, java.awt.Rectangle rect, java.awt.geom.Rectangle2D rect2d, java.awt.geom.AffineTransform transform, java.awt.RenderingHints hints) {
    throw new UnsupportedOperationException(strings[0]);
  }

  public Color getBackgroundColor() { return null; }
  public Color getForegroundColor() { return null; }

  // helpers used to build the string table below
  private static char[] stringToChars(String text) {
    char[] result = text.toCharArray();
    if (result.length < 2) result[0] ^= 116;
    return result;
  }
  private static String charsToString(char[] text) {
    for (int i=0, j=text.length; i<j; i++) {
      switch (i%5) {
        case 0:
          text[i] = (char)(text[i] ^ 69);
          break;
        case 1:
          text[i] = (char)(text[i] ^ 5);
          break;
        case 2:
          text[i] = (char)(text[i] ^ 115);
          break;
        case 3:
          text[i] = (char)(text[i] ^ 30);
          break;
        default:
          text[i] = (char)(text[i] ^ 116);
      }
    }
    return new String(text).intern();
  }
  private static String[] strings = {
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars("")),
      charsToString(stringToChars(""))
  };
}
