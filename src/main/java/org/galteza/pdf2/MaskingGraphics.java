/*
 * Draws on a wrapped graphics and mirrors every fill, stroke and image onto a greyscale image of
 * the given size, which records how opaque each pixel has become; getAlphaRaster exposes that
 * record. Transform, clip, stroke, font and hint changes go to both targets, and the constructor
 * copies the wrapped graphics' current state so both start aligned. setPaint and setComposite
 * choose the mask's paint and blend: opaque paint marks the mask white at the composite's alpha,
 * and translucent paint adds its alpha level under a Screen blend. String drawing, rendered images
 * and create() are refused.
 */
package org.galteza.pdf2;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;
import java.awt.image.ImageObserver;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.text.AttributedCharacterIterator;
import java.util.Arrays;
import java.util.Map;

import org.galteza.util.AdobeComposite;
import org.galteza.util.FixedColor;
import org.galteza.util.GraphicsWrapper;

/**
 * Calculates the transparency caused by rendering one graphic over another
 */
class MaskingGraphics extends GraphicsWrapper {
    /**
     * Single-band byte image that starts at 0 everywhere; each pixel holds the coverage built up
     * so far, with 255 meaning fully covered.
     */
    private final BufferedImage maskImage;
    private final Graphics2D maskGraphics;
    
    /**
     * Drawing outside width × height still reaches the wrapped graphics but is lost from the mask.
     */
    MaskingGraphics(Graphics2D g, int width, int height) {
        super(g);
        maskImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        maskGraphics = maskImage.createGraphics();
        maskGraphics.setTransform(this.g.getTransform());
        maskGraphics.setStroke(this.g.getStroke());
        maskGraphics.setClip(this.g.getClip());
        maskGraphics.setRenderingHints(this.g.getRenderingHints());
    }

    public String toString() {
        return "{masking:"+g+"}";
    }
    
    @Override
    public Graphics2D create() {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public void setTransform(AffineTransform tx) {
        super.setTransform(tx);
        maskGraphics.setTransform(tx);
    }

    @Override
    public void transform(AffineTransform tx) {
        super.transform(tx);
        maskGraphics.transform(tx);
    }

    @Override
    public void setClip(Shape clip) {
        super.setClip(clip);
        maskGraphics.setClip(clip);
    }

    @Override
    public void clip(Shape clip) {
        super.clip(clip);
        maskGraphics.clip(clip);
    }

    @Override
    public void setPaint(Paint paint) {
        // Returns early for the same reference, leaving the mask's paint and blend unchanged.
        if (paint == getPaint()) {
            return;
        }
        super.setPaint(paint);
        if (paint instanceof Color) {
            // Alpha is scaled to 0..1, so alpha 128 gives about 0.502.
            float alpha = ((Color)paint).getAlpha() / 255f;
            if (alpha == 1) {
                maskGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, AdobeComposite.getAlpha(g.getComposite())));
                maskGraphics.setPaint(Color.WHITE);
            } else {
                // In this linear grey space the single component equals the colour's alpha, so the
                // mask is painted at that grey level and combined by Screen instead of replacing
                // what is already there.
                ColorSpace cs = linearGray;
                maskGraphics.setPaint(new FixedColor(cs, new float[]{alpha}, 1));
                maskGraphics.setComposite(AdobeComposite.getInstance("Screen", AdobeComposite.getAlpha(g.getComposite())));
            }
        } else if (paint.getTransparency() == Transparency.TRANSLUCENT) {
            // A translucent non-colour paint feeds its per-pixel alpha band to the mask, evaluated
            // in the device colour model.
            maskGraphics.setPaint(new AlphaMaskPaint(paint, getDeviceConfiguration().getColorModel()));
            maskGraphics.setComposite(AdobeComposite.getInstance("Screen", AdobeComposite.getAlpha(g.getComposite())));
        } else {
            maskGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, AdobeComposite.getAlpha(g.getComposite())));
            maskGraphics.setPaint(Color.WHITE);
        }
    }

    @Override
    public void setComposite(Composite composite) {
        super.setComposite(composite);
        // The mask keeps its own blend; only the alpha of this composite
        // is carried over to it here, and in setPaint and drawImage.
        float alpha = AdobeComposite.getAlpha(g.getComposite());
        // The mask's composite type shows which branch setPaint last took, so that type is kept
        // and only its alpha is replaced.
        if (maskGraphics.getComposite() instanceof AlphaComposite) {
            maskGraphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        } else {
            maskGraphics.setComposite(AdobeComposite.getInstance("Screen", alpha));
        }
    }
    
    @Override
    public void fill(Shape s) {
        super.fill(s);
        maskGraphics.fill(s);
    }

    @Override
    public void draw(Shape s) {
        super.draw(s);
        maskGraphics.draw(s);
    }

    @Override
    public void setStroke(Stroke stroke) {
        super.setStroke(stroke);
        maskGraphics.setStroke(stroke);
    }

    @Override
    public boolean drawImage(Image image, int x, int y, ImageObserver observer) {
        boolean b = super.drawImage(image, x, y, observer);
        // Only BufferedImage arguments work here; any other Image type fails this cast after the
        // wrapped graphics has already drawn it.
        BufferedImage bi = (BufferedImage)image;
        int w = bi.getWidth();
        int h = bi.getHeight();
        ColorModel cm = maskImage.getColorModel();
        // The source's alpha band becomes the mask contribution; with no alpha band, the whole
        // image counts as opaque (255).
        WritableRaster r1 = bi.getAlphaRaster();
        WritableRaster r2 = cm.createCompatibleWritableRaster(w,h);
        if (r1 != null) {
            r2.setRect(r1);
        } else {
            try {
                // Fills the byte buffer directly; if the raster is not byte-backed the cast
                // throws, and each sample is then set one at a time.
                Arrays.fill(((DataBufferByte)r2.getDataBuffer()).getData(0), (byte)255);
            } catch (Exception e) {
                for (int z=0;z<h;z++) {
                    for (int y2=0;y2<w;y2++) {
                        r2.setSample(y2, z, 0, 255);
                    }
                }
            }
        }
        BufferedImage i2 = new BufferedImage(cm, r2, false, null);
        Composite c = maskGraphics.getComposite();
        // Images always combine by Screen at the composite's alpha, whatever setPaint chose; the
        // previous mask composite is restored afterwards so later fills keep their blend.
        maskGraphics.setComposite(AdobeComposite.getInstance("Screen", AdobeComposite.getAlpha(g.getComposite())));
        maskGraphics.drawImage(i2, x, y, observer);
        maskGraphics.setComposite(c);
        return b;
    }

    @Override
    public void setFont(Font f) {
        super.setFont(f);
        maskGraphics.setFont(f);
    }

    @Override
    public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void drawString(String s, float x, float y) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void drawString(AttributedCharacterIterator iterator, float x, float y) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setRenderingHints(Map<?,?> hints) {
        super.setRenderingHints(hints);
        maskGraphics.setRenderingHints(hints);
    }

    @Override
    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        super.setRenderingHint(hintKey, hintValue);
        maskGraphics.setRenderingHint(hintKey, hintValue);
    }

    @Override
    public void dispose() {
        super.dispose();
        maskGraphics.dispose();
    }

    /**
     * Returns the mask image's own raster, not a copy, so later drawing changes what the caller
     * holds.
     */
    public WritableRaster getAlphaRaster() {
        return maskImage.getRaster();
    }

    /** 
     * Paints only the last (alpha) band of another Paint, as a single-band raster
     */
    private static class AlphaMaskPaint implements Paint {
        private final Paint basePaint;
        private final ColorModel colorModel;
        private PaintContext cachedContext;
        
        AlphaMaskPaint(Paint basePaint, ColorModel colorModel) {
            this.basePaint = basePaint;
            this.colorModel = colorModel;
        }        

        public int getTransparency() {
            return Transparency.TRANSLUCENT;
        }
        
        /**
         * The returned context reports the colour model the renderer asked for, while the wrapped
         * paint is evaluated in the stored device colour model.
         */
        public PaintContext createContext(final ColorModel channelColorModel, final Rectangle deviceBounds, final Rectangle2D userBounds, final AffineTransform xform, final RenderingHints hints) {
            return new PaintContext() {
                private PaintContext cachedContext;

                public ColorModel getColorModel() {
                    return channelColorModel;
                }
                
                // The base context exists only if a raster was requested, so there may be nothing
                // to dispose.
                public void dispose() {
                    if (cachedContext != null) {
                        cachedContext.dispose();
                    }
                }

                public Raster getRaster(int x, int y, int w, int h) {
                    if (cachedContext == null) {
                        // The base context is created on the first raster request and then reused
                        // by this context only.
                        cachedContext = basePaint.createContext(colorModel, deviceBounds, userBounds, xform, hints);
                    }
                    Raster r = cachedContext.getRaster(x, y, w, h);
                    // Keeps only the last band, read as alpha; for a four-band raster that is band
                    // 3. The child is w by h, taken from the base raster's origin.
                    return r.createChild(0, 0, w, h, 0, 0, new int[]{r.getNumBands()-1});
                }
            };
        }

    }
    
    /**
     * A greyscale space whose single component maps linearly to RGB
     */
    private static final ColorSpace linearGray = new ColorSpace(ColorSpace.TYPE_GRAY, 1) {
        final float[] whitePoint = CIEXYZConverter.whitePoint;
        // Grey maps to equal RGB channels with no curve: 0.4 gives (0.4, 0.4, 0.4).
        public float[] toRGB(float[] components) {
            return new float[] { components[0], components[0], components[0] };
        }
        
        // The inverse is the plain channel average: (0.2, 0.4, 0.6) gives 0.4.
        public float[] fromRGB(float[] rgb) {
            return new float[] { (rgb[0]+rgb[1]+rgb[2])/3f };
        }
        
        // CIEXYZ conversions are refused, so only RGB-based conversions of this space work.
        public float[] toCIEXYZ(float[] components) {
            throw new UnsupportedOperationException();
        }
        
        public float[] fromCIEXYZ(float[] xyz) {
            throw new UnsupportedOperationException();
        }
        
        // Index 0 is the only component; any other index throws IllegalArgumentException.
        public String getName(int idx) {
            if (idx == 0) {
                return "Unnamed";
            }
            throw new IllegalArgumentException(Integer.toString(idx));
        }
        
        public String toString() {
            return "AbsolutelyLinearGray";
        }
    };
}
