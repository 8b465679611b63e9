package org.galteza.pdf2.bitmap;

import java.awt.geom.Area;
import java.io.IOException;

import org.galteza.util.SimplePath;

/**
 * <p>A Bitmap, clipped with a redaction area, replacing all pixels within the area with a given set of
 * colour components. The number of redact components must be identical to {@link #getNumScanComponents},
 * so for example would specify {@code 3} components for an RGB image or {@code 1} for a
 * Grayscale image.
 */
public class RedactFilter extends DelegatingBitmap {

	private final int componentCount;
	private final int width;
	private final int bitsPerPixel;
	private final int bytesPerComponent;
	private final int[] redactValues;
	private final Area area;
	private int componentIndex;
	private int byteIndex;
	private int column;
	private int row;

    public static Bitmap createRedacted(Bitmap bitmap, Area area, byte[] redactValues) {
		return new RedactFilter(bitmap, area, redactValues);
	}
	
    private RedactFilter(Bitmap source, Area area, byte[] redactValues)  {
        super(source);
        // One redact value is needed per scan component, so the lengths must match exactly.
        if (redactValues.length != source.getNumScanComponents()) { 
        	throw new IllegalArgumentException(redactValues.length + " != " + source.getNumScanComponents());
        }
		this.area = area;
		this.redactValues = new int[redactValues.length];
		componentCount = redactValues.length;
		width = source.getWidth();
		// At 8 bits or fewer per pixel, each byte holds one or more whole pixels.
		bitsPerPixel = componentCount * source.getBitsPerComponent();
		bytesPerComponent = Math.max(1, source.getBitsPerComponent() / 8);
		for (int i = 0; i < componentCount; i++) {
			this.redactValues[i] = redactValues[i] & 0xff;
    	}
    }

    public int read() throws IOException {
    	int v = super.read();
    	if (v < 0) { 
    		return v;
    	}
    	if (bitsPerPixel <= 8) {
    		int bits = 0;
    		// Walks the pixels of the byte from the high bits down; for example at 2 bits per
    		// pixel bp is 6, 4, 2 and 0 with mask 0x03.
    		for (int bp = 8 - bitsPerPixel; bp >= 0; bp -= bitsPerPixel) {
    			int out = v >> (bp);
    			if (bitsPerPixel < 8) {
    				out &= (0xff >> (8 - bitsPerPixel));
    			}
    			// The pixel is tested at its integer column and row position.
    			if (area.contains(column, row)) {
    				out = redactValues[componentIndex];
    			}
    			bits |= (out << bp);
    			column++;
    		}
    		v = bits;
    	}
    	else {
    		if (area.contains(column, row)) {
        		v = redactValues[componentIndex];
        	}
    		// With bytes per component, the column advances only after every component of the
    		// pixel has been read.
    		if (++byteIndex == bytesPerComponent) {
    			byteIndex = 0;
    			if (++componentIndex == componentCount) {
    				column++;
    				componentIndex = 0;
    			}
    		}
    	}
    	// A packed row's last byte may overrun the width with padding bits, and resetting to 0
    	// drops that excess.
    	if (column >= width) {
    		column = 0;
    		row++;
    	}
    	return v;
    }

    public String toString() {
        return "[Redact(" + source.toString() + "/" + new SimplePath(area) + "]";
    }
}
