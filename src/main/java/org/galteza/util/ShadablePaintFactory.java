/*
 * Wraps any Paint in a ShadablePaint whose getShaded returns a lightened or darkened copy, picking
 * the wrapper by the paint's runtime type, and interpolates a color along a GradientPaint. Solid
 * colors are shifted in HSB brightness and clamped, gradients apply that color shading to both end
 * colors, and textures get an offset added to every pixel sample. In every shading wrapper, a
 * brightness of zero returns the wrapped paint itself, and paints of other types are returned
 * unchanged whatever the arguments.
 */
package org.galteza.util;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.color.ColorSpace;
import java.awt.image.RescaleOp;

/**
 * Class that wraps a Paint object in a ShadablePaint object.
 */ 
public final class ShadablePaintFactory {

    public static ShadablePaint getInstance(final Paint paint) {
        // This check comes first, so a paint that already implements ShadablePaint keeps its own
        // shading and is never wrapped twice.
        if (paint instanceof ShadablePaint) {
            return (ShadablePaint)paint;
        } else if (paint instanceof Color) {
            return new ShadedColor((Color)paint);
        } else if (paint instanceof GradientPaint) {
            return new ShadedGradientPaint((GradientPaint)paint);
        } else if (paint instanceof TexturePaint) {
            return new ShadedTexturePaint((TexturePaint)paint);
        } else {
            return new FixedPaint(paint);
        }
    }

    private static final class FixedPaint implements ShadablePaint {
        private final Paint paint;
        FixedPaint(final Paint paint) {
            this.paint = paint;
        }
        public Paint getShaded(final float brightness, final float minsat, final float maxsat) {
            return paint;
        }
    }
    
    private static class ShadedColor implements ShadablePaint {
        private final Color color;
        ShadedColor(final Color color) {
            this.color = color;
        }
        public Paint getShaded(float brightness, float minsat, float maxsat) {
            if (brightness == 0f) {
                return color;
            } else {
                ColorSpace cs = null;
                try {
                    cs = color.getColorSpace();
                    // The color space of the built-in Color constants, or a failure to fetch it,
                    // leaves cs null and sends the result down the packed ARGB path below.
                    if (cs == Color.red.getColorSpace()) {
                        cs = null;
                    }
                } catch (Throwable t) {
                    cs = null;
                }
                float cc[] = new float[3];
                int alpha = color.getAlpha();
                Color.RGBtoHSB(color.getRed(), color.getGreen(), color.getBlue(), cc);
                // Brightness is added to the HSB value, then clamped into minsat..maxsat, which
                // are first limited to 0..1; value 0.5 with brightness -0.2 and minsat 0.4 gives
                // 0.3, clamped to 0.4.
                cc[2] += brightness;
                if (maxsat > 1f) maxsat = 1f;
                if (minsat < 0f) minsat = 0f;
                if (cc[2] > maxsat) cc[2] = maxsat;
                if (cc[2] < minsat) cc[2] = minsat;
                int c = Color.HSBtoRGB(cc[0], cc[1], cc[2]);
                Color out = null;
                // For other color spaces the shaded RGB is scaled to 0..1 and converted back into
                // the original space with the old alpha; if that throws, the packed form below is
                // used.
                if (cs != null) {
                    try {
                        cc[0] = ((c >> 16) & 0xFF) / 255f;
                        cc[1] = ((c >> 8) & 0xFF) / 255f;
                        cc[2] = ((c >> 0) & 0xFF) / 255f;
                        cc = cs.fromRGB(cc);
                        out = new Color(cs, cc, alpha/255f);
                    } catch (Throwable t) {
                        cs = null;
                    }
                }
                if (cs == null) {
                    // Alpha goes into the top byte because the HSB round trip carries none, so the
                    // original transparency is kept.
                    out = new Color((c & 0xffffff) + (alpha << 24), true);
                }
                return out;
            }
        }
    }

    private final static class ShadedGradientPaint implements ShadablePaint {
        private final GradientPaint gp;
        ShadedGradientPaint(GradientPaint gp) {
            this.gp = gp;
        }
        public Paint getShaded(float brightness, float minsat, float maxsat) {
            if (brightness == 0f) {
                return gp;
            } else {
                Color c1 = (Color)(new ShadedColor(gp.getColor1()).getShaded(brightness, minsat, maxsat));
                Color c2 = (Color)(new ShadedColor(gp.getColor2()).getShaded(brightness, minsat, maxsat));
                return new GradientPaint(gp.getPoint1(), c1, gp.getPoint2(), c2, gp.isCyclic());
            }
        }
    }
    
    private final static class ShadedTexturePaint implements ShadablePaint {
        private final TexturePaint tp;
        ShadedTexturePaint(TexturePaint tp) {
            this.tp = tp;
        }
        public Paint getShaded(float brightness, float minsat, float maxsat) {
            if (brightness == 0f) {
                return tp;
            } else {
                // Scale 1 with offset brightness*256 adds a fixed amount to each sample, so
                // brightness 0.25 adds 64; minsat and maxsat play no part for textures.
                RescaleOp rs = new RescaleOp(1f, brightness*256f, null);
                return new TexturePaint(rs.filter(tp.getImage(), null), tp.getAnchorRect());
            }
        }
    }

    /**
     * Return the color of the GradientPaint at the specified fraction
     * (clamped to 0..1) between its two colors.
     */
    public static Color getColorAt(final GradientPaint paint, double fraction) {
        final Color c1 = paint.getColor1();
        final Color c2 = paint.getColor2();
        if (fraction < 0d) fraction = 0d;
        if (fraction > 1d) fraction = 1d;
        Color out;
        try {
            // Differing color spaces jump to the catch block, which mixes plain RGBA values
            // instead of components in a shared space.
            if (c1.getColorSpace() != c2.getColorSpace()) {
                throw new Exception();
            }
            float cc1[] = c1.getColorComponents(null);
            float cc2[] = c2.getColorComponents(null);
            for (int i=0; i<cc1.length; i++) {
                cc1[i] = (float)(cc1[i] + (cc2[i] - cc1[i]) * fraction);
            }
            out = new Color(c1.getColorSpace(), cc1, (float)((c1.getAlpha() + (c2.getAlpha() - c1.getAlpha()) * fraction)) / 255f);
        } catch (final Throwable e) {
            // Channels are mixed as ints with truncation toward zero; red 10 to 15 at fraction 0.5
            // gives 10 + (int)2.5 = 12.
            final int r = (int)((c2.getRed() - c1.getRed()) * fraction);
            final int g = (int)((c2.getGreen() - c1.getGreen()) * fraction);
            final int b = (int)((c2.getBlue() - c1.getBlue()) * fraction);
            final int a = (int)((c2.getAlpha() - c1.getAlpha()) * fraction);
            out = new Color(c1.getRed()+r, c1.getGreen()+g, c1.getBlue()+b, c1.getAlpha()+a);
        }
        return out;
    }
    
}
