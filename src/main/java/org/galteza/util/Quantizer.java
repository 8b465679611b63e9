package org.galteza.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reduces an image to a palette of at most <code>1 &lt;&lt; depth</code> colours. The
 * constructor reads every pixel through {@link #getPixel}, so subclasses set their fields
 * before calling it. If the image has no more colours than the palette allows, the palette
 * holds exactly those colours; otherwise it is built by median cut and each pixel takes the
 * nearest palette colour.
 */
abstract class Quantizer {

    private final int width, height;
    private final boolean withAlpha;
    private final int[] palette;
    private final int[] indexes;

    /**
     * @param width the image width
     * @param height the image height
     * @param depth the number of bits per palette index, 1 to 8
     * @param outalpha non-zero if the palette is to keep each pixel's alpha (in pixel[3]);
     * zero if alpha is dropped and every palette colour is opaque
     */
    Quantizer(int width, int height, int depth, int outalpha) {
        this.width = width;
        this.height = height;
        this.withAlpha = outalpha != 0;
        int max = 1 << depth;
        int[] pixel = new int[4];
        int[] argb = new int[width * height];
        Map<Integer,int[]> counts = new HashMap<Integer,int[]>();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixel[3] = 255;
                getPixel(x, y, pixel);
                int a = withAlpha ? pixel[3] & 0xFF : 255;
                int c = (a << 24) | ((pixel[0] & 0xFF) << 16) | ((pixel[1] & 0xFF) << 8) | (pixel[2] & 0xFF);
                argb[y * width + x] = c;
                int[] n = counts.get(c);
                if (n == null) {
                    counts.put(c, n = new int[1]);
                }
                n[0]++;
            }
        }
        int[] colors = new int[counts.size()];
        int[] weights = new int[colors.length];
        int i = 0;
        for (Map.Entry<Integer,int[]> e : counts.entrySet()) {
            colors[i] = e.getKey();
            weights[i++] = e.getValue()[0];
        }
        if (colors.length <= max) {
            palette = colors;
        } else {
            palette = medianCut(colors, weights, max);
        }
        Map<Integer,Integer> lookup = new HashMap<Integer,Integer>();
        indexes = new int[argb.length];
        for (int p = 0; p < argb.length; p++) {
            Integer ix = lookup.get(argb[p]);
            if (ix == null) {
                lookup.put(argb[p], ix = nearest(argb[p]));
            }
            indexes[p] = ix;
        }
    }

    /**
     * Read the pixel at x, y into <code>pixel</code>: red, green, blue and (if the image has
     * alpha) alpha, each 0 to 255.
     */
    public abstract void getPixel(int x, int y, int[] pixel);

    /**
     * Return the palette, one ARGB value per entry
     */
    public int[] getPalette() {
        return palette.clone();
    }

    /**
     * Return the palette index of the pixel at x, y
     */
    public int getIndex(int x, int y) {
        return indexes[y * width + x];
    }

    private int nearest(int c) {
        int best = 0;
        long bestd = Long.MAX_VALUE;
        for (int i = 0; i < palette.length; i++) {
            long d = 0;
            for (int s = 0; s < 32; s += 8) {
                long v = ((c >>> s) & 0xFF) - ((palette[i] >>> s) & 0xFF);
                d += v * v;
            }
            if (d < bestd) {
                bestd = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Split the colours into at most max boxes, each time cutting the box with the widest
     * channel at its weighted median, and return the weighted mean of each box.
     */
    private static int[] medianCut(int[] colors, int[] weights, int max) {
        Integer[] order = new Integer[colors.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        List<int[]> boxes = new ArrayList<int[]>();     // {start, end} into order
        boxes.add(new int[] { 0, order.length });
        while (boxes.size() < max) {
            int bestBox = -1, bestShift = 0, bestRange = 0;
            for (int b = 0; b < boxes.size(); b++) {
                int[] box = boxes.get(b);
                if (box[1] - box[0] < 2) {
                    continue;
                }
                for (int s = 0; s < 32; s += 8) {
                    int lo = 255, hi = 0;
                    for (int i = box[0]; i < box[1]; i++) {
                        int v = (colors[order[i]] >>> s) & 0xFF;
                        lo = Math.min(lo, v);
                        hi = Math.max(hi, v);
                    }
                    if (hi - lo > bestRange) {
                        bestRange = hi - lo;
                        bestBox = b;
                        bestShift = s;
                    }
                }
            }
            if (bestBox < 0) {
                break;
            }
            int[] box = boxes.get(bestBox);
            final int shift = bestShift;
            Arrays.sort(order, box[0], box[1], (p, q) -> ((colors[p] >>> shift) & 0xFF) - ((colors[q] >>> shift) & 0xFF));
            long total = 0;
            for (int i = box[0]; i < box[1]; i++) {
                total += weights[order[i]];
            }
            long sum = 0;
            int cut = box[0] + 1;
            for (int i = box[0]; i < box[1] - 1; i++) {
                sum += weights[order[i]];
                cut = i + 1;
                if (sum * 2 >= total) {
                    break;
                }
            }
            boxes.set(bestBox, new int[] { box[0], cut });
            boxes.add(new int[] { cut, box[1] });
        }
        int[] result = new int[boxes.size()];
        for (int b = 0; b < result.length; b++) {
            int[] box = boxes.get(b);
            long w = 0;
            long[] sums = new long[4];
            for (int i = box[0]; i < box[1]; i++) {
                int c = colors[order[i]];
                int wt = weights[order[i]];
                w += wt;
                for (int s = 0; s < 4; s++) {
                    sums[s] += (long)((c >>> (s * 8)) & 0xFF) * wt;
                }
            }
            int c = 0;
            for (int s = 0; s < 4; s++) {
                c |= (int)((sums[s] + w / 2) / w) << (s * 8);
            }
            result[b] = c;
        }
        return result;
    }
}
