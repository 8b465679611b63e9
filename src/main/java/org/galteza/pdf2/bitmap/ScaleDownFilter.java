package org.galteza.pdf2.bitmap;

import java.awt.Color;
import java.awt.color.ColorSpace;
import java.io.IOException;

/**
 * A Bitmap that takes a 1-bit bitmap input and scales it down by a factor of 2, 4 or 8.
 */
public class ScaleDownFilter extends DelegatingBitmap {
    
	private static final ColorSpace grayColorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
	
	private final int rowSpan, width, scale, lastRowMask;
	private int readPos;
	private final byte[] blockBuffer, outBuffer;
	
	private static final int[] bitWeights = new int[256];
	static {
		for (int i = 0; i < bitWeights.length; i++) {
			// bitWeights[i] is 255 times the number of set bits in i; for example bitWeights[0x0f]
			// is 1020.
			bitWeights[i] = (i & 1) * 255 + bitWeights[i >> 1];
		}
	}
	
	/**
	 * Scale down a 1bpp Image by 2, 4 or 8
	 */
	public static Bitmap scaleDown(Bitmap source, int scale) {
		Bitmap bm = new ScaleDownFilter(source, scale);
        if (source.isIndexed()) {
            // The filter outputs grey values 0..255, which are then tinted between palette entries
            // 0 and 1.
            bm = TintImage.tint(bm, indexColor(source, 0), indexColor(source, 1));
        }
    	return bm;
	}
	
    private final static Color indexColor(Bitmap bm, int i) {
        ColorSpace cs = bm.getColorSpace();
        float[] comp = new float[cs.getNumComponents()];
        for (int j = 0; j < comp.length; j++) {
            comp[j] = bm.getIndexComponent(i, j) / 255f;
        }
        float alpha = bm.isAlpha() ? bm.getIndexComponent(i, comp.length) / 255f : 1;
        return new Color(cs, comp, alpha);    	
    }
    
	private ScaleDownFilter(Bitmap source, int scale) {
    	super(source);
    	if (source.getBitsPerComponent() != 1) {
    		throw new IllegalArgumentException("bpc!=1");
    	}
    	if (source.getNumScanComponents() != 1) {
    		throw new IllegalArgumentException("numc!=1");
    	}
    	if (scale != 2 && scale != 4 && scale != 8) {
    		throw new IllegalArgumentException("scale!=2, 4 or 8");
    	}
    	this.scale = scale;
    	this.rowSpan = source.getRowSpan();
    	int sourceWidth = source.getWidth();
    	int trailing = sourceWidth &  7;
		// Sets the padding bits after the last pixel of each row, so they count as set pixels in
		// the last average; for example width 13 gives 0x07.
		this.lastRowMask = trailing == 0 ? 0 : (0xff >> trailing);
		// Rounds up, so a partial block still gives a pixel; for example 13 / 4 gives 4.
		this.width = (int)Math.ceil((float)sourceWidth  / scale);
    	// Holds scale full source rows, one block of output.
    	this.blockBuffer = new byte[rowSpan * scale];
    	this.outBuffer = new byte[width];
    	this.readPos = outBuffer.length;
	}

    public ColorSpace getColorSpace() {
    	return source.isIndexed() ? grayColorSpace : source.getColorSpace();
    }
    
    public boolean isIndexed() {
    	return false;
    }

   	public int getWidth() { 
   		return width; 
   	}
   	
	public int getBitsPerComponent() { 
		return 8; 
	}

    public int getNumComponents() { 
    	return 1; 
    }

    public int getHeight() {
    	return (source.getHeight() + scale - 1) / scale; 
    }

    private boolean loadBlock() throws IOException {
    	
    	// The block can be partial at the end of the image. The unused bits at the
    	// end of each row are set with lastRowMask.
    	
   		int blen = 0;
   		for (int r; blen < blockBuffer.length;) {
   			if ((r = source.read(blockBuffer, blen, blockBuffer.length - blen)) < 0) {
   				break;
   			}
   			blen += r;
   		}
		// Only complete rows count. A short final block has fewer than scale rows.
		int arows = blen / rowSpan;
		if (arows == 0) {
			return false;
		}
		for (int r = 1; r <= arows; r++) {
			blockBuffer[(r * rowSpan) - 1] |= lastRowMask;
		}

	
		/*
		 * Now Pack the Bits in a Block.
		 * 
		 * To get a good grey value, the number must have 255 as it's maximum value, so
		 * that 128 of that is 50% grey etc. For a 2*2 block, this is equivalent to
		 * a right shift by 2 bits, for a 4*4 block a shift by 4 bits, and
		 * 8*8 by 6 bits.
		 */
		final int arowPlus = 255 * scale * (scale - arows); 
		if (scale == 8) {
			for (int y = 0; y < rowSpan; y++) {
				int value = arowPlus;
				for (int x = 0; x < arows; x++) {
					int k = blockBuffer[(x * rowSpan) + y] & 0xff;
					value += bitWeights[k];
				}
				// The maximum is 64 * 255 = 16320, which shifts down to 255.
				outBuffer[y] = (byte)(value >> 6);	// sum of 64 pixels, so divide by 64
			}
		}
		else if (scale == 4) {
			int pos = 0;
			for (int y = 0; y < rowSpan; y++) {
				int v1 = arowPlus;
				int v2 = arowPlus;
				for (int x = 0; x < arows; x++) {
					// k is sign-extended, but the nibble masks keep the index in 0..255. The high
					// nibble is the left pixel.
					int k = blockBuffer[(x * rowSpan) + y];
					v1 += bitWeights[k & 0xf0];
					v2 += bitWeights[k & 0xf];
				}
				outBuffer[pos++] = (byte)(v1 >> 4); 
				// When the width is odd, the last byte of a row yields only one output pixel.
				if (pos < width) {
					outBuffer[pos++] = (byte)(v2 >> 4);
				}
			}
		}
		else if (scale == 2) {
			int pos = 0;
			for (int y = 0; y < rowSpan; y++) {
				int k = blockBuffer[y] & 0xff;
				int v1 = bitWeights[k & 0xc0];
				int v2 = bitWeights[k & 0x30];
				int v3 = bitWeights[k & 0xc];
				int v4 = bitWeights[k & 0x3];
				// At scale 2 a block has one or two rows. The maximum of each sum is 4 * 255 =
				// 1020, which shifts down to 255.
				if (arows == 2) {
					k = blockBuffer[rowSpan + y] & 0xff;
					v1 += bitWeights[k & 0xc0];
					v2 += bitWeights[k & 0x30];
					v3 += bitWeights[k & 0xc];
					v4 += bitWeights[k & 0x3];
				}
				else {
					v1 += arowPlus;
					v2 += arowPlus;
					v3 += arowPlus;
					v4 += arowPlus;
				}
				outBuffer[pos++] = (byte)(v1 >> 2);
				if (pos < width) {
					outBuffer[pos++] = (byte)(v2 >> 2);
					if (pos < width) {
						outBuffer[pos++] = (byte)(v3 >> 2);
						if (pos < width) {
							outBuffer[pos++] = (byte)(v4 >> 2);
						}
					}
				}
			}
		}		
		readPos = 0;
		return true;
    }
    
    public int read() throws IOException {
    	if (readPos == width) {
    		if (!loadBlock()) {
    			return -1;
    		}
    	}
    	return (int)outBuffer[readPos++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			// A zero-length read is not supported and throws.
			throw new Error();
		}
    	if (readPos == width) {
    		if (!loadBlock()) {
    			return -1;
    		}
    	}
		// Never reads past the current output row; the caller must call again to get the next
		// block.
		len = Math.min(len, width - readPos);
		System.arraycopy(outBuffer, readPos, b, off, len);
		readPos += len;
		return len;
    }

    public long skip(long n) throws IOException {
    	if (n < 0) {
    		return 0;
    	}
    	// Within a loaded row, the skip stops at the end of that row.
    	if (readPos != width) {
    		n = Math.min(n, width - readPos);
    		readPos += n;
    		return n;
    	}
    	else if (n > width) {
	    	// Skip the bytes of one block of source rows
    		long remaining = (long)rowSpan * scale;
	    	for (long skip; remaining > 0 && (skip = source.skip(remaining)) > 0; remaining -= skip) {
	    	}
	    	// Check that we actually skipped the whole row...
	    	// but allow for the fact that we don't have
	    	// to skip the real last row in the data
	    	return remaining <= rowSpan * (scale - 1) ? width : 0;
    	}
    	else {
    		return super.skip(n);
    	}
   }
    
    public String toString() {
    	return "[ScaleDown(" + scale + "," + source.toString() + ")=" + super.toString() + "]";
    }
}
