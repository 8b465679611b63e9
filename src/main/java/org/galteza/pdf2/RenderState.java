package org.galteza.pdf2;

import java.awt.GraphicsConfiguration;
import java.awt.geom.AffineTransform;
import java.util.List;

/**
 * <p>Holds the state information used while rendering.</p>
 */
interface RenderState {
    /**
     * Get the GraphicsConfiguration which defines the output device.
     */
    GraphicsConfiguration getGraphicsConfiguration();

    /**
     * Get the colorspace identified by the name specified
     */
    ColorSpace2 getColorSpace(String key);

    /**
     * Instruct the rendering process to fix a colorspace object
     */
    ColorSpace2 fixColorSpace(ColorSpace2 cs);

    /**
     * Produces a list of suitable colour spaces for blending colours in this document
     */
    public List<ColorSpace2> getBlendingColorSpaces();

    /**
     * Get the DocumentResources for the run
     */
    public DocumentResources getRenderCache();

    /**
     * Get the AffineTransform at the start of the current XObject
     */
    public AffineTransform getTransformAtStartOfXObject();

    /**
     * Get the page being rendered, if applicable
     */
    public PDFPage getPage();

    /**
     * Get true if rendering an annotation, not a page
     */
    public boolean isAnnotation();

    /**
     * Get a colour space without applying the fix transform
     */
    ColorSpace2 getBeforeFixColorSpace(final ColorSpace2 color);

}
