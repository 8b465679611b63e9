package org.galteza.pdf2;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.galteza.tiff.Tiff;
import org.galteza.tiff.TiffImage;
import org.galteza.util.BackedInputStream;

/**
 * Represent a group of images. In most cases this is as simple 
 * as a container for a single <code>PDFImage</code>, but a multi-page
 * TIFF is represented as a set of several images.
 * @see PDFImage
 */

public final class PDFImageSet {

	/**
	 * Null unless the data is a TIFF; then further pages are read from it on demand.
	 */
	private final Tiff tiff;
	/**
	 * Each entry is either a TiffImage not yet converted or a PDFImage; getImage converts entries
	 * in place. For non-TIFF input the list is a singleton list and never grows.
	 */
	private final List<Object> images;
	private boolean closed;
	
	/**
	 * Create a <code>PDFImageSet</code> from an <code>InputStream</code>, which
	 * can be a conventional <code>InputStream</code> or a
	 * <code>BackedInputStream</code>.<p>
	 * Currently TIFF images are decoded and the first image placed in the set. All other
	 * images are read lazily, as they are required.
	 * @param instream the <code>InputStream</code> to read the image data from.
	 */
	public PDFImageSet(InputStream instream) throws IOException {
		BackedInputStream in;
		if (instream instanceof BackedInputStream) {
			in = (BackedInputStream)instream;
		}
		else {
			in = BackedInputStream.getInstance(instream,true);
		}
		// Matches the TIFF header in either byte order: little-endian "II" or big-endian "MM".
		if (in.matches(PdfObject.asciiBytes("II*\0")) || in.matches(PdfObject.asciiBytes("MM\0*"))) {
			tiff = new Tiff(in);
			images = new ArrayList<>();
			// Only the first page is read now; the rest stay in the stream until needed.
			images.add(tiff.getNext());
		}
		else {
			tiff = null;
			images = Collections.singletonList((Object)new PDFImage(in));
		}
	}
	
	/**
	 * Create a <code>PDFImageSet</code> from a <code>File</code>
	 * @param file the <code>File</code> to read the images from.
	 * @throws IOException if the set cannot be created due to a problem reading the file
	 * 
	 */
	public PDFImageSet(File file) throws IOException {
		this(BackedInputStream.getInstance(file));
	}
    
    /**
     * Create a <code>PDFImageSet</code> from data at a URL
     * @param url the source of the image data
     * @throws IOException if the set can not be constructed from the data at the URL
     * @see BackedInputStream
     */
	public PDFImageSet(URL url) throws IOException {
        this(BackedInputStream.getInstance(url,null,Collections.singletonMap("partial","true")));
	}
    
    /**
     * Create a <code>PDFImageSet</code> from data at a URLConnection
     * @param urlc the source of the image data
     * @throws IOException if the set can not be constructed from the data at the URLConnection
     * @see BackedInputStream
     */
    public PDFImageSet(URLConnection urlc) throws IOException {
        this(BackedInputStream.getInstance(null,urlc,Collections.singletonMap("partial","true")));
    }
	
	/**
	 * Create a <code>PDFImageSet</code> from a list of existing BufferedImages. If conversion is interrupted, the set holds only the images converted before it.
	 * @param images the images that will make up this set.
	 */
    public PDFImageSet(Collection<BufferedImage> images) {
    	// If conversion is interrupted, conversion stops and the interrupt status is kept, so the
    	// set can be smaller than the input but holds the leading images at their indexes.
    	this.images = new ArrayList<>(images.size());
    	tiff = null;
    	for (BufferedImage image : images) {
    		try {
    			this.images.add(new PDFImage(image));
    		}
    		catch (InterruptedException e) {
    			Thread.currentThread().interrupt();
    			break;
    		}
    	}
    }
	
	/**
	 * Returns the number of images in the set. In the case of a TIFF, it is the number of pages
	 * in the TIFF which may be more than one.
	 * @return the number of images in the set
	 */
	public synchronized int getNumImages() {
		// Counting forces every remaining TIFF page to be read. An IOException ends reading
		// silently, so the count then covers only the pages read so far.
		if (tiff != null) {
			try {
				TiffImage next;
				while ((next=tiff.getNext()) != null) {
					images.add(next);
				}
			}
			catch (IOException e) {
        	}
		}
		return images.size();
	}
	
	/**
	 * Get a specific image from the set. The first image is 0. If a request for a higher image is made
	 * than exists, <code>null</code> is returned. Images are cached, so it is recommended that clients
	 * don't rely on the validity of the PDFImage returned for too long
	 * @param num the index of the image to retrieve
	 * @return the <code>PDFImage</code> at that location, if it exists
	 * @throws IOException if the image could not be read
	 */
	public synchronized PDFImage getImage(int num) throws IOException {
		// Negative indexes throw; indexes past the end return null.
		if (num < 0) {
			throw new ArrayIndexOutOfBoundsException(Integer.toString(num));
		}
		if (tiff != null) {
			// Reads pages only up to the requested index.
			while (num>=images.size()) {
        		TiffImage next = tiff.getNext();
        		if (next==null) {
        			break;
        		}
        		images.add(next);
	        }
		}
		if (num < images.size()) {
			Object o = images.get(num);
			if (o instanceof TiffImage) {
				// Each page is converted once and the result cached in the list.
				images.set(num, o=new PDFImage((TiffImage)o));
				// An image converted after close is closed at once.
				if (closed) {
					((PDFImage)o).close();
				}
			}
			return (PDFImage)o;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Indicate to the system that no more calls will be made to <code>getImage()</code>.
	 * This allows the PDFImageSet to release data associated with the PDFImages, such as temporary
	 * files and so forth. You may choose to call this method directly if you use a lot of
	 * <code>PDFImages</code>, or a lot of instances of <code>PDF</code>
	 */
	public void close() {
		closed = true;
		// Only converted images are closed; pages never requested stay as TiffImages.
		for (int i=0;i<images.size();i++) {
			Object o = images.get(i);
            if (o instanceof PDFImage) ((PDFImage)o).close();
		}
	}
	
}
