/*
 * Wraps a base Paint so it can be drawn one ink at a time into the DynamicBufferedImage held by an
 * InkHost. forInk hands out InkPaint objects that share one PaintContext and one ink-name list,
 * both built lazily by initContext on the first createContext call. initContext may also add spot
 * inks from a DeviceN paint to the image's colour model, and it rejects unknown process
 * components. Each InkPaintContext pulls the requested ink's band, plus alpha, out of the shared
 * context's Raster. Disposing an InkPaintContext lowers the reference count raised by forInk, and
 * the shared context is released when the count reaches zero.
 */
package org.galteza.pdf2.dynimage;

import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.galteza.pdf2.DeviceNColorSpace;
import org.galteza.pdf2.SpotColorSpace;

/**
 * Used to draw content in an arbitrary {@link ColorModel} into one or more
 * separations of a {@link DynamicBufferedImage}.
 */
class SeparationPaint implements Paint
{
    private final Paint basePaint;
    private final InkHost host;
    /**
     * Shared by every InkPaint of this wrapper; null until first use and again after the last
     * release.
     */
    private PaintContext context;
    /**
     * Names returned by host.createNames for the shared context's components; InkPaintContext
     * checks its ink against this list.
     */
    private List<String> inkNames;
    /**
     * Raised once per forInk call and lowered once per InkPaintContext dispose; the shared context
     * is disposed when it returns to zero.
     */
    private int refCount;

    SeparationPaint(Paint basePaint, InkHost host)
    {
        this.basePaint = basePaint;
        this.host = host;
    }
    
    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so wrappers of one paint and host hash alike
        // whatever their context state.
        return basePaint.hashCode() ^ host.hashCode();
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (o instanceof SeparationPaint) {
            SeparationPaint other = (SeparationPaint)o;
            return basePaint.equals(other.basePaint) && host.equals(other.host);
        }
        return false;
    }

    /**
     * Return a {@link Paint} that will only draw into the specified ink
     * 
     * @param ink the ink to return a Paint for
     */
    Paint forInk(String ink) 
    {
        refCount++;
        return new InkPaint(ink);
    }
    
    @Override
    public PaintContext createContext(ColorModel colorModel, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints) 
    {
        // Delegates straight to the base paint with no ink handling; initContext relies on this to
        // build the shared context.
        return basePaint.createContext(colorModel, deviceBounds, userBounds, xform, hints);
    }

    @Override
    public int getTransparency() 
    {
        return basePaint.getTransparency();
    }
    
    /**
     * Only the first call after creation or release builds the context, using that call's bounds,
     * transform and hints; later calls get the cached context whatever arguments they pass.
     */
    private PaintContext initContext(Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints)
    {
        if (context == null) {
            context = createContext(host.image.colorModel.getColorModel(), deviceBounds, userBounds, xform, hints);
            // Figure out what ColorSpace "context" actually draws in. If it's our default model then we know
            // it won't use an ink that's not in the image, but for anything else we can't just throw a
            // PaintContext at a Raster safely - it might draw any old rubbish. So, we check, and throw 
            // an IllegalStateException if it does that. 
            List<String> names = new ArrayList<String>();
            // Identity comparison: if the base paint drew in the image's own model object, its
            // components are the selected inks and are copied as they are.
            if (context.getColorModel() != host.image.colorModel.getColorModel()) { 
                List<String> newInks = new ArrayList<String>();
                ColorSpace colorSpace = context.getColorModel().getColorSpace();
                for (int i = 0; i  < colorSpace.getNumComponents(); i++) {
                    String name = colorSpace.getName(i);
                    // Every component name is recorded in order, so indexOf below maps a new ink
                    // back to its component index.
                    names.add(name);
                    for (String existing : host.image.getSelectedNames()) {
                        if (name.equals(existing)) {
                            name = null; // Component we're already drawing into, don't think about it
                            break;
                        }
                    }
                    // A component not yet in this Image (other than "All" or "None") can only be added
                    // if it's a Separation of a DeviceN space; a new process component, or any component
                    // of another kind of ColorSpace, can't be drawn.
                    if (name != null && !name.equals("All") && !name.equals("None")) {
                        // Any component of a non-DeviceN space counts as process; for example, in
                        // a DeviceN space whose components are the selected Cyan plus an
                        // unselected spot, only the spot reaches this test, and it is queued for
                        // adding.
                        boolean isProcess = !(colorSpace instanceof DeviceNColorSpace) || ((DeviceNColorSpace)colorSpace).isProcessComponent(i);
                        if (isProcess) {
                            StringBuilder sb = new StringBuilder();
                            sb.append("Paint " + basePaint + " was asked for a Raster in ColorModel " + host.image.getSelectedNames()+ " but returned one in [");
                            for (int j = 0; j < colorSpace.getNumComponents(); j++) {
                                if (j > 0) {
                                    sb.append(", ");
                                }
                                sb.append(colorSpace.getName(j));
                            }
                            // When the model has alpha, an extra entry is appended to the message
                            // for the alpha band.
                            if (context.getColorModel().hasAlpha()) {
                                sb.append(", \ud835\udefc");
                            }
                            sb.append("] - and \"" + name + "\" is a process component");
                            throw new IllegalStateException(sb.toString());
                        } else {
                            newInks.add(name);
                        }
                    }
                }
                // They're all Separation so they can be added to the ColorModel
                for (String newInk : newInks) {
                    int index = names.indexOf(newInk);
                    SpotColorSpace cs = ((DeviceNColorSpace)context.getColorModel().getColorSpace()).getComponentColorSpace(index);
                    host.image.colorModel.addInk(cs);
                }
            } else {
                names.addAll(host.image.getSelectedNames());
            }
            this.inkNames = host.createNames("paint", names);
        }
        return context;
    }

    private void release()
    {
        // The context is nulled as well as disposed, so the next createContext rebuilds it and
        // checks its inks again.
        refCount--;
        if (refCount == 0) {
            context.dispose();
            context = null;
        }
    }
    
    /**
     * This Paint only draws to one Ink
     */
    class InkPaint implements Paint
    {
        final String ink;

        InkPaint(String ink)
        {
            this.ink = ink;
        }
        
        @Override
        public PaintContext createContext(ColorModel colorModel, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints)
        {
            // The shared context does the drawing; the wrapper only reports the colour model the
            // caller asked for.
            PaintContext context = initContext(deviceBounds, userBounds, xform, hints);
            return new InkPaintContext(context, colorModel, deviceBounds, userBounds, xform, hints);
        }

        @Override
        public int getTransparency() 
        {
            return basePaint.getTransparency();
        }
        
        class InkPaintContext implements PaintContext
        {
            private final PaintContext delegate;
            private final ColorModel colorModel;
            private final Rectangle bounds;
            private final Rectangle2D userBounds;
            private final AffineTransform transform;
            private final RenderingHints hints;
            private WritableRaster skipRaster, clearRaster; 
            /**
             * Sentinels: -1 means not yet worked out, -2 means the ink is absent from inkNames
             * (skip), and -3 means the ink is not a component of the source (clear).
             */
            private int inkChannel = -1, allChannel = -1, alphaChannel = -1;
            
            InkPaintContext(PaintContext delegate, ColorModel colorModel, Rectangle bounds, Rectangle2D userBounds, AffineTransform transform, RenderingHints hints)
            {
                this.delegate = delegate;
                this.colorModel = colorModel;
                this.bounds = bounds;
                this.userBounds = userBounds;
                this.transform = transform;
                this.hints = hints;
            }
            
            @Override
            public void dispose() 
            {
                release();
            }
            
            @Override
            public ColorModel getColorModel() 
            {
                return this.colorModel;
            }

            /**
             * Synchronized because the channel lookup and the cached rasters are filled in lazily.
             */
            @Override
            public synchronized Raster getRaster(int x, int y, int width, int height) 
            {
                // The shared context is asked for its Raster on every call, even when the result
                // will be blank.
                Raster src = delegate.getRaster(x, y, width, height);

                // On the first call, work out the ink, "All" and alpha channels of the source Raster
                // and keep them for later calls
                if (inkChannel == -1) {
                    if (!inkNames.contains(ink)) {
                        inkChannel = allChannel = alphaChannel = -2;
                    } else {
                        ColorSpace cs = delegate.getColorModel().getColorSpace();
                        // Alpha is taken to be the last band of the source whenever the requested
                        // model has alpha.
                        this.alphaChannel = getColorModel().hasAlpha() ? src.getNumBands()-1 : -1;
                        this.inkChannel = -3;
                        for (int i = 0; i < cs.getNumComponents(); i++) {
                            if (ink.equals(cs.getName(i))) {
                                this.inkChannel = i;
                            } else if (cs.getName(i).equals("All")) {
                                this.allChannel = i;
                            }
                        }
                        // If the ink is not a component but "All" is, "All" stands in for it;
                        // inkChannel then equals allChannel, and the branch below still applies.
                        if (this.inkChannel == -3 && this.allChannel != -1) { 
                            this.inkChannel = this.allChannel;
                        }
                    }
                    if (InkGraphics.debug) {
                        System.out.println("## getRaster: ink=\""+ink+"\" channelIndex=" + (inkChannel >= 0 ? inkChannel : inkChannel == -3 ? "clear" : inkChannel == -2 ? "skip" : "unset") +
                        " allIndex=" + (allChannel >= 0 ? allChannel : allChannel == -3 ? "clear" : allChannel == -2 ? "skip" : "unset") +
                        " alphaIndex=" + (alphaChannel >= 0 ? alphaChannel : alphaChannel == -3 ? "clear" : alphaChannel == -2 ? "skip" : "unset"));
                    }
                }                
                // It's the special "All" key
                if (inkChannel >= 0 && allChannel >= 0) {
                    DynamicWritableRaster dest = new DynamicWritableRaster(width, height, Arrays.asList(ink, "\ud835\udefc"), false);
                    int alphaChannel = delegate.getColorModel().hasAlpha() ? this.alphaChannel : -1;
                    for (int yy = 0; yy < height; yy++) {
                        for (int xx = 0; xx < width; xx++) {
                            int alphaVal = src.getSample(xx, yy, allChannel);
                            int val = src.getSample(xx, yy, inkChannel);
                            int alpha = alphaChannel >= 0 ? src.getSample(xx, yy, alphaChannel) : 0xff;
                            dest.setSample(xx, yy, 0, Math.max(alphaVal, val));
                            dest.setSample(xx, yy, 1, alpha);
                        }
                    }
                    return dest;
                } else if (inkChannel >= 0) {
                    int[] bands = alphaChannel >= 0 ? new int[] {inkChannel, alphaChannel} : new int[] {inkChannel};
                    // createChild shares the source's data and only selects the ink band and the
                    // alpha band, so no pixels are copied.
                    return src.createChild(0, 0, src.getWidth(), src.getHeight(), 0, 0, bands);
                } else if (inkChannel == -3) {
                    // Ink is not drawn by this Paint. Return a Raster with no ink, keeping the Paint's alpha.
                    if (clearRaster == null || clearRaster.getWidth() != width || clearRaster.getHeight() != height) {
                        // Rebuilt only when the requested size changes; the cast assumes the
                        // requested model produces a DynamicWritableRaster.
                        clearRaster = getColorModel().createCompatibleWritableRaster(width, height);
                        if (alphaChannel < 0) {
                            ((DynamicWritableRaster)clearRaster).fillBands(255);
                        }
                    }
                    if (alphaChannel >= 0) {
                        // Band 1 of the cached raster is overwritten with the source alpha on
                        // every call, while band 0 keeps its initial contents.
                        WritableRaster child = clearRaster.createWritableChild(0, 0, width, height, 0, 0, new int[] { 1 });
                        child.setRect(src.createChild(0, 0, width, height, 0, 0, new int[] { alphaChannel }));
                    }
                    return clearRaster;
                } else if (inkChannel == -2) {
                    // Ink was not in this Image. Return a blank Raster.
                    if (skipRaster == null || skipRaster.getWidth() != width || skipRaster.getHeight() != height) {
                        // Created once per size and never written to, so every call returns its
                        // initial contents.
                        skipRaster = getColorModel().createCompatibleWritableRaster(width, height);
                    }
                    return skipRaster;
                } else {
                    throw new IllegalStateException("channelIndex is unset!");
                }
            }
        }
    
    }
}
