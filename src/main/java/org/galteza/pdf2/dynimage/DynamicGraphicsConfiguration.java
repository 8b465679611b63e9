/*
 * Supplies a GraphicsConfiguration for drawing into DynamicBufferedImages, either for a bare
 * colorspace or for an existing image. getInstance caches one shared instance each for the CMYK,
 * Color.red and BLACK0 colorspaces, matched by identity, and builds a fresh one for any other
 * space. Exactly one of colorSpace and image is set, and getColorModel, getBounds and
 * createCompatibleImage branch on which one it is. Only translucent images and color models are
 * supported; volatile images, devices and buffer capabilities throw.
 */
package org.galteza.pdf2.dynimage;

import java.awt.BufferCapabilities;
import java.awt.Color;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.ImageCapabilities;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.VolatileImage;

import org.galteza.pdf2.CMYKColorSpace;

public class DynamicGraphicsConfiguration extends GraphicsConfiguration { 

    /**
     * Lazily created shared instances, guarded by the synchronized getInstance.
     */
    private static DynamicGraphicsConfiguration cmykInstance, rgbInstance, blackInstance;
    private final ColorSpace colorSpace;
    private final DynamicBufferedImage image;

    public static synchronized DynamicGraphicsConfiguration getInstance(ColorSpace colorSpace) {
        if (colorSpace == null) throw new IllegalArgumentException("ColorSpace is null");
        // Comparison is by reference, so an equal but distinct colorspace object falls through to
        // the uncached branch.
        if (colorSpace == CMYKColorSpace.getInstance()) {
            if (cmykInstance == null)
                cmykInstance = new DynamicGraphicsConfiguration(colorSpace);
            return cmykInstance;
        } else if (colorSpace == Color.red.getColorSpace()) {
            if (rgbInstance == null)
                rgbInstance = new DynamicGraphicsConfiguration(colorSpace);
            return rgbInstance;
        } else if (colorSpace == CMYKColorSpace.BLACK0.getColorSpace()) {
            if (blackInstance == null)
                blackInstance = new DynamicGraphicsConfiguration(colorSpace);
            return blackInstance;
        } else {
            return new DynamicGraphicsConfiguration(colorSpace);
        }
    }

    private DynamicGraphicsConfiguration(ColorSpace colorSpace) {
        this.colorSpace = colorSpace;
        this.image = null;
    }

    /**
     * Configuration tied to an image; its bounds and color model come from that image.
     */
    DynamicGraphicsConfiguration(DynamicBufferedImage image) {
        this.colorSpace = null;
        this.image = image;
    }

    public BufferedImage createCompatibleImage(int width, int height) {
        // Takes the colorspace from getColorModel, so the image-backed form uses its image's
        // space.
        ColorSpace cs = getColorModel().getColorSpace();
        return new DynamicBufferedImage(cs, width, height);
    }
    
    public BufferedImage createCompatibleImage(int width, int height, int transparency) {
        // Any mode other than TRANSLUCENT throws, since the color models here carry alpha.
        if (transparency != Transparency.TRANSLUCENT)
            throw new UnsupportedOperationException("Only translucent images supported");
        return createCompatibleImage(width, height);
    }
    
    public VolatileImage createCompatibleVolatileImage(int width, int height) {
        throw new UnsupportedOperationException("No VolatileImage support");
    }
    
    public VolatileImage createCompatibleVolatileImage(int width, int height, int transparency) {
        throw new UnsupportedOperationException("No VolatileImage support");
    }
    
    public VolatileImage createCompatibleVolatileImage(int width, int height, ImageCapabilities caps) {
        throw new UnsupportedOperationException("No VolatileImage support");
    }
    
    public VolatileImage createCompatibleVolatileImage(int width, int height, ImageCapabilities caps, int transparency) {
        throw new UnsupportedOperationException("No VolatileImage support");
    }
    
    public Rectangle getBounds() {
        // A colorspace-only configuration has no extent and reports an empty rectangle at the
        // origin.
        if (image != null)
            return new Rectangle(0,0,image.getWidth(),image.getHeight());
        else
            return new Rectangle();
    }

    public BufferCapabilities getBufferCapabilities() {
        throw new UnsupportedOperationException();
    }
    
    public ColorModel getColorModel() {
        if (image != null) {
            return image.getColorModel();
        } else {
            // Builds a new model on each call with the colorspace's own component names plus
            // alpha; models over the same colorspace are equal.
            return new DynamicComponentColorModel(colorSpace, null);
        }
    }

    public ColorModel getColorModel(int transparency) {
        if (transparency != Transparency.TRANSLUCENT)
            throw new UnsupportedOperationException("Only translucency supported");
        return getColorModel();
    }

    public AffineTransform getDefaultTransform() {
        // No device scaling: both this and the normalizing transform are identity.
        return new AffineTransform();
    }
    
    public GraphicsDevice getDevice() {
        throw new UnsupportedOperationException();
    }

    public ImageCapabilities getImageCapabilities() {
        throw new UnsupportedOperationException();
    }
    
    public AffineTransform getNormalizingTransform() {
        return new AffineTransform();
    }

    public boolean isTranslucencyCapable() {
        return true;
    }

}
