/*
 * Wraps a Graphics2D that draws into one channel of a DynamicBufferedImage, passing most calls
 * through GraphicsWrapper while turning composites into a subtractive or additive form chosen from
 * the image colorspace, and refusing fonts. Copies made by create() share the same image, so the
 * composite rule stays tied to it.
 */
package org.galteza.pdf2.dynimage;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import org.galteza.util.AdobeComposite;
import org.galteza.util.GraphicsWrapper;

/**
 * Graphics used when operating on a single "channel" of a DynamicBufferedImage.
 */
class ChannelGraphics extends GraphicsWrapper {

    /**
     * The image this object draws 
     */
    final DynamicBufferedImage image;

    ChannelGraphics(Graphics2D g, DynamicBufferedImage image) {
        super(g);
        this.image = image;
    }

    public Graphics2D create() {
        return new ChannelGraphics((Graphics2D)getWrappedGraphics().create(),image);
    }

    public void setFont(Font f) {
        throw new UnsupportedOperationException();
    }

    /**
     * Requires the image's colorspace to be a DynamicBufferedImage.LinearColorSpace, otherwise the
     * cast fails; the flag passed on is true when that space is not additive.
     */
    public void setComposite(Composite comp) {
        DynamicBufferedImage.LinearColorSpace cs = (DynamicBufferedImage.LinearColorSpace)image.getColorModel().getColorSpace();
        super.setComposite(AdobeComposite.deriveSubtractive(comp, !cs.isAdditive()));
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("ChannelGraphics@"+Integer.toHexString(hashCode()));
        buffer.append("{img="+image+" parent="+g+"}");
        return buffer.toString();
    }

  // -----------------------------------------------------

    // Trivial delegating/converting methods

    public final void setColor(Color c) {
        setPaint(c);
    }
    public final void fillRect(int x, int y, int w, int h) {
        fill(new Rectangle(x,y,w,h));
    }

}
