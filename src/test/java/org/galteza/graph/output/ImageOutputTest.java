/*
 * Renders a two-bar chart onto a 200 by 150 transparent image and reduces it to an indexed
 * palette. The test then counts the pixels that stayed exactly pure red, pure blue or fully
 * transparent.
 */
package org.galteza.graph.output;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;

import org.galteza.graph.BarGraph;
import org.junit.jupiter.api.Test;

class ImageOutputTest {

    @Test
    void reducedColourImageKeepsTheMainColours() throws Exception {
        BarGraph bar = new BarGraph();
        bar.set("A", 3); bar.set("B", 5);
        bar.setColor("A", Color.red); bar.setColor("B", Color.blue);
        ImageOutput out = new ImageOutput(200, 150, new Color(255, 255, 255, 0));
        out.render(bar);
        BufferedImage img = out.getReducedColorImage(4, new Color(255, 255, 255, 0));
        IndexColorModel model = (IndexColorModel)img.getColorModel();
        // The requested count of 4 is a cap, so the palette may be smaller.
        assertTrue(model.getMapSize() <= 4);
        int red = 0, blue = 0, clear = 0;
        for (int y = 0; y < 150; y++)
            for (int x = 0; x < 200; x++) {
                int argb = img.getRGB(x, y);
                if (argb == 0xffff0000) red++;
                if (argb == 0xff0000ff) blue++;
                // The unsigned shift leaves the top byte of the ARGB value, the alpha, and zero
                // means fully transparent.
                if ((argb >>> 24) == 0) clear++;
            }
        assertTrue(red > 1000 && blue > 1000 && clear > 1000, red + " " + blue + " " + clear);
    }
}
