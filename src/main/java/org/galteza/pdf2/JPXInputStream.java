/*
 * Abstract base for JPEG2000 decoding streams that report image size, component counts, color
 * space and index once constructed. openDecoder picks an implementation at runtime by reflection,
 * trying one class and then another. Static flags cache whether each class could be loaded, so
 * later calls skip one that failed. If neither gives a stream, the caller gets one whose reads
 * throw. The static helpers map an ICC profile or enumerated code to an AWT ColorSpace, using
 * private YCbCr spaces that convert to RGB in float or integer math, and pick a default space by
 * component count.
 */
package org.galteza.pdf2;

import java.awt.color.ColorSpace;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import org.galteza.pdf2.bitmap.RGBConverter;

/**
 * A base class for JPEG2000 decoding streams, which allows information
 * about the stream to be accessed once it has been constructed (eg retrieving the color space, etc)
 */
abstract class JPXInputStream extends java.io.InputStream {
    
    public abstract boolean isDepthNot8n();
    public abstract int getWidth();
    public abstract int getHeight();
    public abstract int getNumComponents();
    public abstract int getNumScanComponents();
    /**
     * May return null, which isBaseline treats as not baseline.
     */
    public abstract java.awt.color.ColorSpace getColorSpace();
    public abstract byte[] getIndex();
    
    /**
     * Returns true if the number of components - taken from the specified color space,
     * or from this stream's color space if that is null - is 1, 3 or 4.
     */
    public boolean isBaseline(ColorSpace2 colorSpace) {
    	// A given color space takes precedence over the stream's own; for example three components
    	// pass and two fail.
    	int ncomp;
    	if (colorSpace==null) {
    		java.awt.color.ColorSpace cs = getColorSpace();
    		if (cs==null)
    			return false;
	    	ncomp = cs.getNumComponents();
	    	if (ncomp!=1 && ncomp!=3 && ncomp!=4)
	    		return false;
	    } else {
	    	ncomp = colorSpace.getNumComponents();
	    	if (ncomp!=1 && ncomp!=3 && ncomp!=4)
	    		return false;
	    }
    	return true;
    }
    
    /**
     * The default is false; a subclass may override it.
     */
    public boolean isJab() {
    	return false;
    }

    /**
     * Each flag stays null until its decoder is first tried, then becomes TRUE or FALSE. Only
     * FALSE stops later attempts, and volatile makes a verdict written by one thread visible to
     * others.
     */
    private static volatile Boolean githubAvailable, builtinAvailable;

    /**
     * Construct a JPXInputStream from whichever decoder implementation is available,
     * or a stream that fails on every read if none is.
     */
    static InputStream openDecoder(InputStream in, int flags) {
        {
            InputStream ret = null;
            Throwable t1=null, t2=null;
            // The built-in class is tried first; the second class is reached only if ret is still
            // null after this block.
            if (ret==null && !Boolean.FALSE.equals(builtinAvailable)) {
                try {
                    Class< ? extends JPXInputStream> cl = (Class)Class.forName("org.galteza.pdf2.JPXInputStreamBFO");
                    // The class needs a public constructor taking an InputStream and an int; flags
                    // is passed through unchanged.
                    ret = cl.getConstructor(InputStream.class, Integer.TYPE).newInstance(in, flags);
                    builtinAvailable = Boolean.TRUE;
                } catch (Throwable t) {
                    // Unwrapping exposes the constructor's own exception. A failure thrown by the
                    // constructor for this particular stream leaves the decoder available; any
                    // other failure marks it unavailable for all later calls.
                    if (t instanceof InvocationTargetException)
                    	t = t.getCause();
                    else
                    	builtinAvailable = Boolean.FALSE;
                    t1 = t;
                }
            }
            // Tried only when the first decoder gave no stream, and its flag is cached by the same
            // rule.
            if (ret==null && !Boolean.FALSE.equals(githubAvailable)) {
                try {
                    Class< ? extends JPXInputStream> cl = (Class)Class.forName("org.galteza.pdf2.JPXInputStreamGithub");
                    ret = cl.getConstructor(InputStream.class, Integer.TYPE).newInstance(in, flags);
                    githubAvailable = Boolean.TRUE;
                } catch (Throwable t) {
                    if (t instanceof InvocationTargetException)
                    	t = t.getCause();
                    else
                    	githubAvailable = Boolean.FALSE;
                    t2 = t;
                }
            }

            if (ret==null) {
                // The cause is the first decoder's failure, which is null when that decoder was
                // skipped as already unavailable.
                final Throwable fin = t1;
                ret = new InputStream() {
                    // One exception is made per fallback stream and thrown from skip and every
                    // read overload, so any attempt to consume the stream fails the same way.
                    IOException e = (IOException)new IOException("Support classes for JPEG2000 decoding not installed").initCause(fin);

                    public long skip(long n) throws IOException { throw e; }
                    public int read() throws IOException { throw e; }
                    public int read(byte[] buf) throws IOException { throw e; }
                    public int read(byte[] b, int off, int len) throws IOException { throw e; }
                };
            }
            return ret;
        }
    }

    /**
     * Create a colorSpace based on the information in the JPX file: from the ICC
     * profile if one is given, otherwise from the enumerated color space code,
     * returning null if the code is not recognised.
     */
    public static java.awt.color.ColorSpace createColorSpace(int enumCode, byte[] ICC) {
        // An ICC profile takes precedence over enumCode. An IOException is rethrown through
        // PdfObject.wrap, since this method declares no checked exceptions.
        if (ICC!=null) { 
            try {
                return new ICCColorSpace(new ByteArrayInputStream(ICC));
            } catch (IOException e) { throw PdfObject.wrap(e); }
        }
        // Codes 0, 3, 11, 13 and 18 all give ycbcr3Space, and any code not listed gives null.
        switch(enumCode) {
            case 0:
            case 11:
            case 13:
            case 18:
                return ycbcr3Space;
            case 1:
                return ycbcr1Space;
            case 3:
                return ycbcr3Space;
            case 4:
                return ycbcr4Space;
            case 9:
                return ColorSpace.getInstance(ColorSpace.CS_PYCC);
            case 12:
                return CMYKColorSpace.getInstance();
            case 14: 
                return new org.galteza.pdf2.LabColorSpace(GrayColorSpaces.DEFAULT_WHITEPOINT, null, new float[] { -128, 128, -128, 128 });
            case 16:
                return ColorSpace.getInstance(ColorSpace.CS_sRGB);
            case 17:
                return GrayColorSpaces.getGray();
            case 20:
                return ColorSpace.getInstance(ColorSpace.CS_sRGB);
            case 21:
                return new CalRGBColorSpace(GrayColorSpaces.DEFAULT_WHITEPOINT, null,
                    new float[] { 1.346f,-0.2556f,-0.0511f,
                                -0.5446f, 1.5082f,0.0205f,
                                0     ,       0,1.2123f },
                    new float[] { 1.8f,1.8f,1.8f });
            default:
                return null;
        }
    }

    /**
     * Three-component spaces that convert only toward RGB and CIEXYZ; the anonymous instances
     * below supply both forms of toRGB.
     */
    private static abstract class YCbCrColorSpace extends java.awt.color.ColorSpace implements RGBConverter {
    	
        YCbCrColorSpace() {
            super(java.awt.color.ColorSpace.TYPE_YCbCr, 3);
        }

        public float[] toCIEXYZ(float[] in) {
            // CIEXYZ is reached through RGB, so it depends on the subclass's toRGB.
            return GrayColorSpaces.rgbToCIEXYZ(toRGB(in));
        }

        public float[] fromCIEXYZ(float[] in) {
            // Conversion into these spaces is unsupported, so they can only be decoded from.
            throw new UnsupportedOperationException();
        }

        public float[] fromRGB(float[] in) {
            throw new UnsupportedOperationException();
        }
        
        /**
         * Inputs run 0..1 with chroma centred on 0.5, so 0.701 is 1.402*0.5. For example,
         * Y=Cb=Cr=0.5 gives RGB 0.5,0.5,0.5, and each result is clamped to 0..1.
         */
        static float[] ycc601ToRgb(float Y, float Cb, float Cr, float[] rgb) {
            rgb[0] = Math.max(0, Math.min(1, Y + 1.402f*Cr - 0.701f));
            rgb[1] = Math.max(0, Math.min(1, Y - 0.714f*Cr - 0.344f*Cb + 0.529f));
            rgb[2] = Math.max(0, Math.min(1, Y + 1.772f*Cb - 0.886f));
            return rgb;
        }

        /**
         * Same layout with the 709 coefficients: 0.7874 is half of 1.5748, and each channel is
         * clamped to 0..1.
         */
        static float[] ycc709ToRgb(float Y, float Cb, float Cr, float[] rgb) {
            rgb[0] = Math.max(0, Math.min(1, Y + 1.5748f*Cr - 0.7874f));
            rgb[1] = Math.max(0, Math.min(1, Y - 0.4681f*Cr - 0.1872f*Cb + 0.3276f));
            rgb[2] = Math.max(0, Math.min(1, Y + 1.8556f*Cb - 0.9278f));
            return rgb;
        }

        // Above optimized into integer math
        static int[] ycc601ToRgbInt(int Y, int Cb, int Cr, int[] rgb) {
            // Coefficients are scaled by 65536 and shifted back, with chroma centred on 128:
            // 91881/65536 is about 1.402, and 179 is about 1.402*128. For Y=Cb=Cr=128 this gives
            // R=128+179-179, G=128-135+135 and B=128+226-226, so all three are 128.
            rgb[0] = Math.max(0, Math.min(255, Y + (91881 * Cr >> 16) - 179));
            rgb[1] = Math.max(0, Math.min(255, Y - ((22544 * Cb + 46793 * Cr) >> 16) + 135));
            rgb[2] = Math.max(0, Math.min(255, Y + ((116129 * Cb) >> 16) - 226));
            return rgb;
        }

        // Above optimized into integer math
        static int[] ycc709ToRgbInt(int Y, int Cb, int Cr, int[] rgb) {
            // Same scheme: 103206/65536 is about 1.5748, 201 is about 1.5748*128, and the outputs
            // are clamped to 0..255.
            rgb[0] = Math.max(0, Math.min(255, Y + (103206 * Cr >> 16) - 201));
            rgb[1] = Math.max(0, Math.min(255, Y - ((12268 * Cb + 30677 * Cr) >> 16) + 83));
            rgb[2] = Math.max(0, Math.min(255, Y + ((121608 * Cb) >> 16) - 237));
            return rgb;
        }

        public String toString() { return "[YCbCrColorSpace]"; }
        static final int[] lumaLut = new int[256];
        static final int[] chromaLut = new int[256];
        static { 
            try {
                for (int i=0; i<256; i++) {
                     // Luma 16..235 and chroma 16..240 are stretched to 0..255 after clamping, so
                     // 0 and 16 give 0 and 235 gives 255. For example, luma 125 gives
                     // round(109/0.8588), which is 127.
                     lumaLut[i] = Math.round((Math.max(16, Math.min(235, i)) - 16f) / ((235-16)/255f));
                     chromaLut[i] = Math.round((Math.max(16, Math.min(240, i)) - 16f) / ((240-16)/255f));
                }
            } catch (UnsupportedOperationException e) {
                throw e;
            }
        }

    }

    private static final java.awt.color.ColorSpace ycbcr1Space = new YCbCrColorSpace() {
        public float[] toRGB(float[] in) {
            float[] rgb = new float[3];
            return ycc709ToRgb((in[0]-16)*((235-16)/255f), (in[1]-16)*((240-16)/255f), (in[2]-16)*((240-16)/255f), rgb);
        }
        public int[] toRGB(int[] in, int[] out, int offset) {
            // Each input indexes a 256-entry table, so it must lie in 0..255; both tables expand
            // the range before the 709 conversion.
            return ycc709ToRgbInt(lumaLut[in[0]], chromaLut[in[1]], chromaLut[in[2]], out);
        }
        public String toString() { return "[YCBCR1]"; }
    };
    private static final java.awt.color.ColorSpace ycbcr3Space = new YCbCrColorSpace() {
        public float[] toRGB(float[] in) {
            float[] rgb = new float[3];
            return ycc601ToRgb(in[0], in[1], in[2], rgb);
        }
        public int[] toRGB(int[] in, int[] out, int offset) {
            // Values go straight to the 601 conversion with no range expansion, unlike ycbcr1Space
            // and ycbcr4Space.
            return ycc601ToRgbInt(in[0], in[1], in[2], out);
        }
        public String toString() { return "[YCBCR3]"; }
    };
    private static final java.awt.color.ColorSpace ycbcr4Space = new YCbCrColorSpace() {
        public float[] toRGB(float[] in) {
            float[] rgb = new float[3];
            return ycc601ToRgb((in[0]-16)*((235-16)/255f), (in[1]-16)*((240-16)/255f), (in[2]-16)*((240-16)/255f), rgb);
        }
        public int[] toRGB(int[] in, int[] out, int offset) {
            // Same table expansion as ycbcr1Space, but with the 601 coefficients.
            return ycc601ToRgbInt(lumaLut[in[0]], chromaLut[in[1]], chromaLut[in[2]], out);
        }
        public String toString() { return "[YCBCR4]"; }
    };

    /**
     * Return the default colorSpace for the specified number of components,
     * or null if there is none.
     */
    public static java.awt.color.ColorSpace getDefaultColorSpace(int numComponents) {
        // Exactly the component counts isBaseline accepts: 1 gives gray, 3 sRGB and 4 CMYK.
        switch (numComponents) {
            case 1:
                return GrayColorSpaces.getGray();
            case 3:
                return java.awt.color.ColorSpace.getInstance(java.awt.color.ColorSpace.CS_sRGB);
            case 4:
                return CMYKColorSpace.getInstance();
        }
        return null;
    }

    
}
