package org.galteza.pdf2.bitmap;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.io.IOException;

import org.galteza.util.DamageSensing;

/**
 * <p>Interface supported by an object that wraps an image. The Bitmap can be converted to a
 * {@link BufferedImage} using {@link #getBufferedImage}, or its individual samples can be read
 * like a stream using {@link #read}.
 * </p>
 * <p>Some Bitmaps are scan-component-oriented - that is, they may mix components of
 * different types (for example an alpha-image contains color and alpha components
 * and the alpha and color are stored in different arrays underneath) rather than just
 * packing together all the data in one array. To represent this, the {@link #getNumScanComponents}
 * method is provided, which returns the number of input arrays that the DataBuffer
 * contains, or 1 for most images which don't have multiple arrays.
 */
public interface Bitmap extends DamageSensing {
  
  /**
   * Return the number of scan components.
   */
  public int getNumScanComponents();
  
  /**
   * Return the total number of components, regardless of how they're grouped in the
   * underlying data array. For example, if this image has 2 color components and
   * 1 alpha component, this method will return 3, and {@link #getNumScanComponents} will return
   * 2 (the alpha is not mixed in with the color).
   */
  public int getNumComponents();

  /**
   * Return the bits per component used to store the image.
   */
  public int getBitsPerComponent();
  
  /**
   * Return the image width in pixels.
   */
  public int getWidth();
  
  /**
   * Return the image height in pixels.
   */
  public int getHeight();
  
  /**
   * Return the length of each row in bytes.
   */
  public int getRowSpan();
  
  /**
   * Return <tt>true</tt> if this Bitmap includes an alpha component.
   */
  public boolean isAlpha();
  
  /**
   * Return <tt>true</tt> if the color components of each pixel are premultiplied with the
   * alpha.
   */
  public boolean isAlphaPremultiplied();
  
  /**
   * Return <tt>true</tt> if this Bitmap is indexed, in which case
   * {@link #getIndexSize} and {@link #getIndexComponent} describe the index.
   */
  public boolean isIndexed();
  
  /**
   * Return the number of entries in the color index.
   */
  public int getIndexSize();

  /**
   * Return the value of the requested output <tt>component</tt> of the requested
   * index value. Only meaningful when {@link #isIndexed} is <tt>true</tt>.
   */
  public int getIndexComponent(int indexvalue, int component);
  
  /**
   * Return the ColorSpace of the image data.
   */
  public ColorSpace getColorSpace();
  
  /**
   * Return the next byte of image data, or -1 at the end of the data.
   */
  public int read() throws IOException;
  
  /**
   * Returns up to <tt>buf.length</tt> bytes.
   */
  public int read(byte[] buf) throws IOException;

  /**
   * Returns up to <tt>len</tt> bytes.
   */
  public int read(byte[] buf, int off, int len) throws IOException;
  
  /**
   * If implementation requires closing then "close" it!
   */
  public void close() throws IOException;
  
  /**
   * Skip up to <tt>n</tt> bytes of image data, returning the number skipped.
   */
  public long skip(long n) throws IOException;
  
  /**
   * Returns the number of bytes that can be read from the Bitmap without
   * blocking.
   */
  public int available() throws IOException;
  
  /**
   * Returns a {@link BufferedImage} with the data contained in this Bitmap, 
   * either by sharing or copying the underlying data.
   */
  public BufferedImage getBufferedImage() throws IOException;
  
  /**
   * Return a {@link BufferedImage} with the data contained in this Bitmap and with
   * the requested colorspace.
   */
  public BufferedImage getBufferedImage(ColorSpace colorspace) throws IOException;
  
  /**
   * Notify this Bitmap of the size the image is intended to be displayed at.
   */
  public void setTargetSize(int width, int height) throws IOException;
  
  /**
   * Return a {@link DataBuffer} with the data contained in this Bitmap,
   * either by sharing or copying the underlying data.
   */
  public DataBuffer getDataBuffer();
  
  /**
   * Return <tt>true</tt> if this Bitmap is damaged.
   */
  @Override
  public boolean isDamaged();

}
