/*
 * Describes an image of 8-bit byte samples stored band by band, with one band for each entry in a
 * list of names, so bands can be added after the model is built. Each band is its own bank of the
 * data buffer, and a pixel at (x, y) is always element y*width+x within that bank. Every accessor
 * checks the coordinates, turns them into that element index, then reads or writes through the
 * buffer's getElem/setElem family. addBand changes the inherited band count, so every loop over
 * bands picks up the new band at once. The names list and the signed flag are handed on unchanged
 * to the buffers and compatible models this model creates.
 */
package org.galteza.pdf2.dynimage;

import java.awt.image.DataBuffer;
import java.awt.image.SampleModel;
import java.util.List;

class DynamicBandedSampleModel extends SampleModel {

    /**
     * One name per band; its size equals the band count at construction and after each addBand.
     */
    private List<String> names;
    private final boolean signed;

    DynamicBandedSampleModel(int width, int height, List<String> names, boolean signed) {
        super(DataBuffer.TYPE_BYTE, width, height, names.size());
        this.names = names;
        this.signed = signed;
        this.width = width;
    }

    // The new list must hold exactly one more name than the current one
    void addBand(final List<String> names) {
        if (names.size()!=this.names.size()+1)
            throw new IllegalStateException();
        this.names = names;
        // numBands is the inherited field behind getNumBands, so getPixel, getPixels, setPixel and
        // the data-element methods all cover the added band from the next call on.
        numBands++;
    }

    @Override()
    public int getNumDataElements() {
        // A pixel holds one byte element per band, so the element count and the band count are
        // always the same.
        return getNumBands();
    }

    @Override()
    public int[] getSampleSize() {
        final int[] sampleSize=new int[getNumBands()];
        for (int i=0;i<sampleSize.length;i++)
            sampleSize[i]=8;
        return sampleSize;
    }

    @Override()
    public int getSampleSize(final int band) {
        return 8;
    }

    @Override()
    public String toString() {
        final StringBuilder output=new StringBuilder();
        output.append("DynamicBandedSampleModel@"+Integer.toHexString(hashCode()));
        output.append("{size=" + getWidth() + "x" + getHeight() + "x" + getNumBands() + "}");
        return output.toString();
    }

    @Override()
    public SampleModel createCompatibleSampleModel(final int w, final int h) {
        // The new model gets the same names list object, so its band count starts from that list's
        // current size.
        return new DynamicBandedSampleModel(w, h, names, signed);
    }

    @Override()
    public SampleModel createSubsetSampleModel(final int[] bands) {
        throw new UnsupportedOperationException();
    }

    @Override()
    public DataBuffer createDataBuffer() {
        // One element per pixel (width*height) is requested, and the names list tells the buffer
        // how many banks to make.
        return new DynamicByteDataBuffer(width * height, names, signed);
    }

    @Override()
    public Object getDataElements(final int x, final int y, final Object obj, final DataBuffer data) {
        if ((x < 0) || (y < 0) || (x >= width) || (y >= height))
            throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");
        final int numDataElems = getNumDataElements();
        int xOffset = (y * width) + x;
        byte bdata[] = (byte[]) obj;
        if (bdata == null) {
            bdata = new byte[numDataElems];
        }
        for (int i = 0; i < numDataElems; i++) {
            // The cast keeps only the low 8 bits, so a stored 200 comes back as the byte -56;
            // setDataElements masks it back to 200.
            bdata[i] = (byte) data.getElem(i, xOffset);
        }
        return bdata;
    }

    @Override()
    public int[] getPixel(final int x, final int y, final int[] iArray, final DataBuffer data) {
        if ((x < 0) || (y < 0) || (x >= width) || (y >= height))
            throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");
        final int numDataElems = getNumBands();
        int[] pixels = (iArray != null) ? iArray : new int[numDataElems];
        final int xOffset = (y * width) + x;
        for (int i = 0; i < numDataElems; i++)
            pixels[i] = data.getElem(i, xOffset);
        return pixels;
    }

    @Override()
    public int[] getPixels(final int x, final int y, final int w, final int h, final int[] iArray, final DataBuffer data) {
        final int maxX = x + w;
        final int maxY = y + h;
        if ((x < 0) || (x >= width) || (w > width) || (maxX < 0) || (maxX > width) || (y < 0) || (y >= height) || (h > height) || (maxY < 0) || (maxY > height))
            throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");
        int jj = 0;
        int xoff = y * width + x;
        final int numBands = getNumBands();
        int outOffset;
        int inOffset;
        int pixels[] = iArray;
        if (pixels == null)
            pixels = new int[w * h * numBands];
        // Works one band at a time across the whole rectangle. With 3 bands and w=2, band 2 of
        // pixel (1,0) starts at outOffset 2, steps by 3 after the first pixel, and lands at index
        // 5.
        for (int k = 0; k < numBands; k++) {
            outOffset = k;
            jj = xoff;
            for (int j = 0; j < h; j++) {
                inOffset = jj;
                for (int i = 0; i < w; i++) {
                    pixels[outOffset] = data.getElem(k, inOffset++);
                    outOffset += numBands;
                }
                // Moves the buffer index down one full image row; the output index only ever
                // advances by numBands.
                jj += width;
            }
        }
        return pixels;
    }

    @Override()
    public int getSample(final int x, final int y, final int b, final DataBuffer data) {
        if ((x < 0) || (y < 0) || (x >= width) || (y >= height)) {
            throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");
        }
        // The band number picks the bank, and the pixel position picks the element inside it.
        final int sample = data.getElem(b, (y * width) + x);
        return sample;
    }

    @Override()
    public float getSampleFloat(final int x, final int y, final int b, final DataBuffer data) {
        if ((x < 0) || (y < 0) || (x >= width) || (y >= height)) {
            throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");
        }
        // The float and double variants leave any conversion of the stored element to the buffer's
        // getElemFloat/getElemDouble.
        final float sample = data.getElemFloat(b, (y * width) + x);
        return sample;
    }

    @Override()
    public double getSampleDouble(final int x, final int y, final int b, final DataBuffer data) {
        if ((x < 0) || (y < 0) || (x >= width) || (y >= height)) {
            throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");
        }
        final double sample = data.getElemDouble(b, (y * width) + x);
        return sample;
    }

    @Override()
    public int[] getSamples(final int x, final int y, final int w, final int h, final int b, final int[] iArray, final DataBuffer data) {
        // Only the low edges and the far edges are checked here, so a rectangle that is too wide
        // is caught by x+w>width.
        if ((x < 0) || (y < 0) || (x + w > width) || (y + h > height))
            throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");
        int jj = y * width + x;
        int sample[] = iArray;
        if (sample == null)
            sample = new int[w * h];
        int outOffset = 0;
        for (int j = 0; j < h; j++) {
            int inOffset = jj;
            for (int i = 0; i < w; i++) {
                sample[outOffset++] = data.getElem(b, inOffset++);
            }
            jj += width;
        }
        return sample;
    }

    @Override()
    public void setDataElements(final int x, final int y, final Object obj, final DataBuffer data) {
        if ((x < 0) || (y < 0) || (x >= width) || (y >= height))
            throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");
        final int numDataElems = getNumDataElements();
        int xOffset = (y * width) + x;
        // obj must be a byte[] with at least one entry per band.
        final byte bdata[] = (byte[]) obj;
        for (int i = 0; i < numDataElems; i++) {
            // Masking with 0xFF stores the unsigned value, so the byte -56 is written as 200.
            data.setElem(i, xOffset, bdata[i] & 0xFF);
        }
    }

    @Override()
    public void setPixel(final int x, final int y, final int[] iArray, final DataBuffer data) {
        if ((x < 0) || (y < 0) || (x >= width) || (y >= height))
            throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");
        final int xOffset = (y * width) + x;
        for (int i = 0; i < numBands; i++) {
            data.setElem(i, xOffset, iArray[i]);
        }
    }

    @Override()
    public void setPixels(final int x, final int y, final int w, final int h, final int[] iArray, final DataBuffer data) {
        final int maxX = x + w;
        final int maxY = y + h;
        if ((x < 0) || (x >= width) || (w > width) || (maxX < 0) || (maxX > width) || (y < 0) || (y >= height) || (h > height) || (maxY < 0) || (maxY > height))
            throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");
        int jj = 0;
        int xoff = y * width + x;
        final int numBands = getNumBands();
        int outOffset;
        int inOffset;
        for (int k = 0; k < numBands; k++) {
            inOffset = k;
            jj = xoff;
            for (int j = 0; j < h; j++) {
                outOffset = jj;
                for (int i = 0; i < w; i++) {
                    data.setElem(k, outOffset++, iArray[inOffset]);
                    // Steps to the same band of the next pixel in the input array.
                    inOffset += numBands;
                }
                jj += width;
            }
        }
    }

    @Override()
    public void setSample(final int x, final int y, final int b, final int s, final DataBuffer data) {
        if ((x < 0) || (y < 0) || (x >= width) || (y >= height)) {
            throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");
        }
        data.setElem(b, (y * width) + x, s);
    }

    @Override()
    public void setSample(final int x, final int y, final int b, final float s, final DataBuffer data) {
        if ((x < 0) || (y < 0) || (x >= width) || (y >= height)) {
            throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");
        }
        data.setElemFloat(b, (y * width) + x, s);
    }

    @Override()
    public void setSample(final int x, final int y, final int b, final double s, final DataBuffer data) {
        if ((x < 0) || (y < 0) || (x >= width) || (y >= height)) {
            throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");
        }
        data.setElemDouble(b, (y * width) + x, s);
    }

    @Override()
    public void setSamples(final int x, final int y, final int w, final int h, final int b, final int[] iArray, final DataBuffer data) {
        if ((x < 0) || (y < 0) || (x + w > width) || (y + h > height))
            throw new ArrayIndexOutOfBoundsException("Coordinate out of bounds!");
        int jj = y * width + x;
        int outOffset = 0;
        for (int j = 0; j < h; j++) {
            int inOffset = jj;
            for (int i = 0; i < w; i++) {
                data.setElem(b, inOffset++, iArray[outOffset++]);
            }
            jj += width;
        }
    }

    @Override()
    public int hashCode() {
        // toString prints this value in hex, so the printed identity follows this XOR with the
        // inherited hash.
        return super.hashCode() ^ 0x97;
    }
}
