package org.galteza.tiff;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;

import org.galteza.util.BackedInputStream;
import org.galteza.util.log.BFOLogger;

/**
 * A class representing a TIFF (Tag Image File Format) image.
 * <p>
 * This class can be used to either read or write TIFF images.
 */

public class Tiff {

    /**
     * Shared by the package's TIFF classes to report problems.
     */
    static final BFOLogger	logger = BFOLogger.getLogger("org.galteza.tiff");

    final TiffWriter	writer;
    final TiffInputReader   reader;
    private final ArrayList<TiffImage> images;
    private TiffImage	currentImage;
    /**
     * A value of -1 means the first-image offset has not been read yet, and 0 means there are no
     * more images.
     */
    private int		nextImageOffset=-1;
    /**
     * Set once any image has been written, so close() knows whether the last image was preceded by
     * others.
     */
    private boolean	    pendingWrite;

    /**
     * Create a <code>Tiff</code> object from a byte array, for reading
     * @throws IOException if one is thrown
     */
    public Tiff(byte[] buf) throws IOException {
        this(BackedInputStream.getInstance(buf));
    }

    /**
     * Create a <code>Tiff</code> image for reading from a File
     * @throws IOException if one is thrown
     */
    public Tiff(File file) throws IOException {
        this(BackedInputStream.getInstance(file));
    }

    /**
     * Create a <code>Tiff</code> image from a URL
     * @throws IOException if one is thrown
     */
    public Tiff(URL url) throws IOException {
        this(BackedInputStream.getInstance(url, null, Collections.singletonMap("partial", "true")));
    }

    /**
     * Open a <code>Tiff</code> instance for reading, from an input stream.
     * @throws IOException if one is thrown
     */
    public Tiff(InputStream in) throws IOException {
        // An existing BackedInputStream is used as is rather than wrapped again.
        BackedInputStream bin;
        if (in instanceof BackedInputStream) {
            bin = (BackedInputStream) in;
        } else {
            bin = BackedInputStream.getInstance(in, false);
        }
        reader = new TiffInputReader(bin);
        images = new ArrayList<>();
        writer = null;
    }

    /**
     * Open a Tiff instance for writing to an output stream, in big-endian byte order
     */
    public Tiff(OutputStream out) throws IOException {
        reader=null;
        images=null;
        writer = new TiffWriter(new BufferedOutputStream(out));
        writer.write('M'); // Big Endian
        writer.write('M');
        writer.writeShort(42); // Tiff ID word
        // Offset of the first image directory, pointing just past this 4-byte field; from position
        // 4 that gives 8.
        writer.writeInt(writer.getPosition()+4);
    }

    /**
     * Add an image. The previously added image, if any, is written out first.
     */
    public void addImage(TiffImage image) throws IOException {
        if (writer==null) {
            throw new IllegalStateException("Trying to write to TIFF image opened for reading");
        }
        // An image is written only when the next one arrives or on close(). Only the call from
        // close() passes false as the first argument.
        if (currentImage!=null) {
            currentImage.writeImage(true, pendingWrite, writer);
            pendingWrite=true;
        }
        currentImage=image;
    }

    /**
     * Close the Tiff file after writing it, writing out the last added image.
     */
    public void close() throws IOException {
        if (writer==null) {
            throw new IllegalStateException("Trying to write to TIFF image opened for reading");
        }
        if (currentImage!=null) {
            currentImage.writeImage(false, pendingWrite, writer);
        }
        currentImage = null;
        writer.close();
    }

    /**
     * Get the next available TIFF image in the TIFF file, or null if there
     * are no more.
     */
    public TiffImage getNext() throws IOException {
        if (reader==null) {
            throw new IllegalStateException("Trying to read from TIFF image opened for writing");
        } else if (nextImageOffset==0) {
            return null;
        } else {
            if (nextImageOffset<0) {
                // Only the first call reads an offset from the reader.
                nextImageOffset = reader.readInt();
            }
            TiffImage image = new TiffImage(this, nextImageOffset);
            images.add(image);
            nextImageOffset = image.getNextOffset();
            // Offsets at or past the end of the data end the sequence rather than failing.
            if (nextImageOffset>=reader.length()) {
                nextImageOffset=0;
            }
            return image;
        }
    }

    /**
     * Returns the number of pages (TIFF Images) in this Tiff. This
     * allows random access
     * retrieval of TiffImages in this Tiff, using the
     * {@link #getImage} method.
     */
    public int getNumImages() throws IOException {
        while(getNext()!=null);
        return images.size();
    }

    /**
     * Returns the <i>n</i>th page of this Tiff as a TiffImage, or null if
     * no such page exists. Pages
     * are numbered from zero upwards. This method implicitly
     * calls the {@link #getNext} method for all preceeding pages of the
     * Tiff that have not yet been read.
     *
     * @param n the TIFF Image to return, numbered from zero.
     */
    public TiffImage getImage(int n) throws IOException {
        if (n<0) throw new IllegalArgumentException(Integer.toString(n));
        // Stops early if the file has fewer than n+1 images, so a null result means out of range.
        while( images.size()<=n && nextImageOffset!=0) {
            getNext();
        }
        return images.size()>n ? images.get(n) : null;
    }

}
