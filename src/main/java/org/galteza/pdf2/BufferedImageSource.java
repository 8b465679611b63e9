package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.IOException;

/**
 * An interface implemented by objects that can create a BufferedImage
 * on demand.
 */
interface BufferedImageSource {
	/**
	 * Returns <tt>true</tt> if the implementation is capable of returning a BufferedImage
	 */
	public boolean canReadImage();
	/**
	 * Callers check canReadImage first. The image is produced for the given destination colour
	 * space, and an IOException reports a failure to read it.
	 */
	public BufferedImage getBufferedImage(final ColorSpace destinationColorSpace) throws IOException;
}
