package org.galteza.pdf;

import java.util.Locale;

/**
 * A LayoutBox is a wrapper around the org.galteza.pdf2.LayoutBox class, which 
 * provides a block-layout formatter for text.
 */
public class LayoutBox extends NativeWrapper {
  public static final int CLEAR_NONE = 0;
  public static final int CLEAR_LEFT = 1;
  public static final int CLEAR_RIGHT = 2;

  final org.galteza.pdf2.LayoutBox pdfLayoutBox;

  Object unwrap() { return pdfLayoutBox; }

  LayoutBox(org.galteza.pdf2.LayoutBox ls) {
    this.pdfLayoutBox = ls;
  }
  /**
   * Constructs a new LayoutBox.
   * @param width the width in points
   */
  public LayoutBox(float width) {
    pdfLayoutBox = new org.galteza.pdf2.LayoutBox(width);
  }
  /**
   * Constructs a new LayoutBox.
   * @param width the width in points
   * @param locale the locale of the LayoutBox
   */
  public LayoutBox(float width, Locale locale) {
    pdfLayoutBox = new org.galteza.pdf2.LayoutBox(width,locale);
  }

  /**
   * Set the default style of the LayoutBox.
   */
  public void setStyle(PDFStyle style) {
    pdfLayoutBox.setStyle(style.pdfStyle);
  }
  /**
   * Append some text, with zero or many words.
   */
   public Text addText(String text, PDFStyle style, Locale locale) {
    return (Text)wrap(pdfLayoutBox.addText(text, style.pdfStyle, locale));
  }
  /**
   * Append some text, with zero or many words.
   */
   public Text addText(char[] text, int off, int len, PDFStyle style, Locale locale) {
    return (Text)wrap(pdfLayoutBox.addText(text, off, len, style.pdfStyle, locale));
  }
  /**
   * Append some text, with zero or many words, without line breaks.
   */
   public Text addTextNoBreak(String text, PDFStyle style, Locale locale) {
    return (Text)wrap(pdfLayoutBox.addTextNoBreak(text, style.pdfStyle, locale));
  }

  /**
   * Append some text, with zero or many words, without line breaks.
   */
   public Text addTextNoBreak(char[] text, int off, int len, PDFStyle style, Locale locale) {
    return (Text)wrap(pdfLayoutBox.addTextNoBreak(text, off, len, style.pdfStyle,locale));
  }

  /**
   * Adds a line-break into the text.
   */
  public void addLineBreak(PDFStyle style) {
    pdfLayoutBox.addLineBreak(style.pdfStyle);
  }

  /**
   * Add an empty box <i>at</i> the current cursor. 
   * @param left the width of the box
   * @param right the height of the box
   * @param clear one of the CLEAR_ constants
   * @return the newly created Box
   * @see Box
   */
  public Box addBoxInline(float left, float right, int clear) {
    return (Box)wrap(pdfLayoutBox.addBoxInline(left, right, clear));
  }

  /**
   * Add an empty box which fills the width of the LayoutBox
   */
  public Box addBoxFullWidth(float height) {
    return (Box)wrap(pdfLayoutBox.addBoxFullWidth(height));
  }

  /**
   * Add an empty box on the left of the LayoutBox.
   * @param width the width of the box
   * @param height the height of the box
   * @param clear one of the CLEAR_ constants
   * @see Box
   */
  public Box addBoxLeft(float width, float height, int clear) {
    return (Box)wrap(pdfLayoutBox.addBoxLeft(width, height, clear));
  }
  /**
   * Add an empty box on the right of the LayoutBox.
   * @param width the width of the box
   * @param height the height of the box
   * @param clear one of the CLEAR_ constants
   * @see Box
   */
  public Box addBoxRight(float width, float height, int clear) {
    return (Box)wrap(pdfLayoutBox.addBoxRight(width, height, clear));
  }
  /**
   * Adds a tab to the LayoutBox using the specified tab stops.
   * @param stops an array of tab stops
   */
  public float addTab(float[] stops) {
    return pdfLayoutBox.addTab(stops);
  }
  /**
   * Returns true if nothing has been added to the LayoutBox.
   */
  public boolean isEmpty() {
    return pdfLayoutBox.isEmpty();
  }
  /**
   * Returns the height in points for this LayoutBox.
   */
  public float getHeight() {
    return pdfLayoutBox.getHeight();
  }
  /**
   * Returns true if this object has been flushed.
   */
  public boolean isFlushed() {
    return pdfLayoutBox.isFlushed();
  }
  /**
   * Flush this LayoutBox
   */
  public void flush() {
    pdfLayoutBox.flush();
  }

  /**
   * @return an array of all the Boxes in this LayoutBox.
   */
  public Box[] getBoxes() {
    org.galteza.pdf2.LayoutBox.Box[] boxes = pdfLayoutBox.getBoxes();
    Box[] newboxes = new Box[boxes.length];
    for (int i=0;i<boxes.length;i++) {
      newboxes[i] = (Box)wrap(boxes[i]);
    }
    return newboxes;
  }

  /**
   * Return the current style
   */
  public PDFStyle getStyle() {
    return (PDFStyle)wrap(pdfLayoutBox.getStyle());
  }

  /**
   * Split this LayoutBox into two at the specified position, returning the second part.
   */
  public LayoutBox splitAt(float y) {
    return (LayoutBox)wrap(pdfLayoutBox.splitAt(y));
  }

  /**
   * Returns the number of lines in the LayoutBox
   */
  public int getNumberOfLines() {
    return pdfLayoutBox.getNumberOfLines();
  }

  /**
   * A class used to describe the boxes in a LayoutBox.
   */
  public static class Box extends NativeWrapper {
    final org.galteza.pdf2.LayoutBox.Box pdfBox;

    Object unwrap() { return pdfBox; }

    Box(org.galteza.pdf2.LayoutBox.Box b) { this.pdfBox = b; }

    /**
     * Return the line number this Box is on within the LayoutBox
     */
    public final int getLineNumber() { return pdfBox.getLineNumber(); }

    /** Return the left position of the bounding box, in points */
    public final float getLeft() { return pdfBox.getLeft(); }

    /** Return the right position of the bounding box, in points */
    public final float getRight() { return pdfBox.getRight(); }
    
    /** Return the top position of the bounding box, in points */
    public final float getTop() { return pdfBox.getTop(); }

    /** Return the bottom position of the bounding box, in points */
    public final float getBottom() { return pdfBox.getBottom(); }

    /** Return the top of the line that contains this Box */
    public final float getLineTop() { return pdfBox.getLineTop(); }

    /** Return the bottom of the line that contains this Box */
    public final float getLineBottom() { return pdfBox.getLineBottom(); }

    /** Return a String representation of this box */
    public String toString() {
      return strings[1] + getLeft() + strings[0]  + getRight() + strings[3] + getTop() + strings[5] + getBottom() + strings[2] + getLineTop() + strings[4] + getLineBottom() + strings[6] + getLineNumber();
    }

    /**
     * Sets the PDFImage to be drawn in the Box.
     */
    public void setImage(PDFImage image) {
      pdfBox.setImage(image.pdfImage);
    }

    /**
     * Return any PDFImage object added using {@link #setImage}
     */
    public PDFImage getImage() {
      return (PDFImage)wrap(pdfBox.getImage());
    }
  
    // helpers used to build the string table below
    private static char[] stringToChars(String text) {
      char[] result = text.toCharArray();
      if (result.length < 2) result[0] ^= 61;
      return result;
    }
    private static String charsToString(char[] text) {
      for (int i=0, j=text.length; i<j; i++) {
        switch (i%5) {
          case 0:
            text[i] = (char)(text[i] ^ 23);
            break;
          case 1:
            text[i] = (char)(text[i] ^ 97);
            break;
          case 2:
            text[i] = (char)(text[i] ^ 34);
            break;
          case 3:
            text[i] = (char)(text[i] ^ 117);
            break;
          default:
            text[i] = (char)(text[i] ^ 61);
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
        charsToString(stringToChars(""))
    };
  }
  /**
   * A class for {@link org.galteza.pdf2.LayoutBox.Text} instances
   */
  public static class Text extends Box {
    Text(org.galteza.pdf2.LayoutBox.Text t) { super(t); }
    /** Return the style of this Text instance */
    public PDFStyle getStyle() { return (PDFStyle)wrap(((org.galteza.pdf2.LayoutBox.Text)pdfBox).getStyle()); }
    /** Return the text of this Text instance. */
    public String getText() { return ((org.galteza.pdf2.LayoutBox.Text)pdfBox).getText(); }
    /** Return the next Text instance split from this one */
    public Text getNextTwin() { return (Text)wrap(((org.galteza.pdf2.LayoutBox.Text)pdfBox).getNextTwin()); }
    /** Sets the text of this box. */
    public void setText(String text) { 
      ((org.galteza.pdf2.LayoutBox.Text)pdfBox).setText(text); 
    }
  }
}
