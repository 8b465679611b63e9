/*
 * Declares what a surface split into named inks must offer: registering an ink, setting a paint,
 * filling shapes, drawing images and compositing a DynamicBufferedImage into chosen inks.
 */
package org.galteza.pdf2.dynimage;

import java.awt.Composite;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.List;

/**
 * Something that content separated into inks can be drawn into.
 */
interface InkTarget
{
    void notifyInkAdded(String ink);
    Paint setPaint(Paint paint);
    void fill(Shape shape);
    void drawImage(BufferedImage image, List<String> selectedInks, int x, int y);
    void compose(Composite composite, List<String> selectedInks, DynamicBufferedImage source, Rectangle deviceBounds, RenderingHints hints);
}
