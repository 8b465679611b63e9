/*
 * Renders graphs to images and checks them by their pixels. draw paints a graph on a white 400 by
 * 300 image, and count tallies the pixels of one hue, so the tests compare the areas of bars,
 * slices and bands as ratios with a tolerance rather than as exact pixel counts. Other tests paint
 * into a canvas set inside a larger image and check the painted pixels stay within it, collect the
 * strings passed to ImageOutput.text, and measure text boxes under alignment and rotation.
 */
package org.galteza.graph;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.galteza.graph.math.DataCurve;
import org.galteza.graph.math.Polynomial;
import org.galteza.graph.math.SimpleCurve;
import org.galteza.graph.math.Spline;
import org.galteza.graph.output.ImageOutput;
import org.junit.jupiter.api.Test;

class ChartImageTest {

    static BufferedImage draw(Graph graph) throws IOException {
        ImageOutput out = new ImageOutput(400, 300, Color.white);
        out.render(graph);
        // The image is read only after render has painted into it.
        return out.getImage();
    }

    /** Pixels of the colour's hue, however light or shaded. */
    static int count(BufferedImage img, Color c) {
        // Index 0 of RGBtoHSB is the hue, from 0 to 1; the other two are saturation and
        // brightness.
        float hue = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null)[0];
        int n = 0;
        for (int y = 0; y < img.getHeight(); y++)
            for (int x = 0; x < img.getWidth(); x++) {
                Color p = new Color(img.getRGB(x, y));
                float[] hsb = Color.RGBtoHSB(p.getRed(), p.getGreen(), p.getBlue(), null);
                // Hue wraps round, so a difference of 0.99 counts as 0.01: reds just below 1 and
                // just above 0 both match Color.red.
                float d = Math.abs(hsb[0] - hue);
                // The saturation and brightness floors drop the white background, black or grey
                // text and axes, and pale anti-aliased edges, while darker shaded faces of a bar
                // keep its hue and still count.
                if (Math.min(d, 1 - d) < 0.02 && hsb[1] > 0.5 && hsb[2] > 0.3) n++;
            }
        return n;
    }

    @Test
    void barGraphsDrawBarsInTheirColours() throws IOException {
        BarGraph bar = new BarGraph();
        bar.set("A", 3); bar.set("B", 7);
        bar.setColor("A", Color.red); bar.setColor("B", Color.blue);
        BufferedImage img = draw(bar);
        // Equal widths, so the areas follow the values 3 and 7.
        double ratio = count(img, Color.blue) / (double)count(img, Color.red);
        // 7/3 is about 2.33; the 0.25 allows for edges and outlines that count loses.
        assertEquals(7 / 3d, ratio, 0.25);

        MultiBarGraph multi = new MultiBarGraph();
        // Series x has a bar in Q1 and in Q2, but y only in Q1, all of value 3, so red covers
        // twice the area of blue.
        multi.set("Q1", "x", 3); multi.set("Q1", "y", 3); multi.set("Q2", "x", 3);
        multi.setColor("x", Color.red); multi.setColor("y", Color.blue);
        img = draw(multi);
        assertEquals(2, count(img, Color.red) / (double)count(img, Color.blue), 0.2);

        TowerBarGraph tower = new TowerBarGraph();
        // Both series stack in the one column A, y of 3 on x of 1, so blue is three times as tall
        // as red.
        tower.set("A", "x", 1); tower.set("A", "y", 3);
        tower.setColor("x", Color.red); tower.setColor("y", Color.blue);
        img = draw(tower);
        assertEquals(3, count(img, Color.blue) / (double)count(img, Color.red), 0.3);

        FloatingBarGraph floating = new FloatingBarGraph();
        floating.set("A", 1, 2, 5);
        img = draw(floating);
        // MIN (blue) runs 1 to 2, MAX (red) 2 to 5.
        assertEquals(3, count(img, Color.red) / (double)count(img, Color.blue), 0.3);
    }

    @Test
    void readmeChartsLieInsideTheCanvasAndFillIt() throws IOException {
        // The README's 400 by 300, and a taller canvas, which the bar chart overran by 1.7 pixels
        // a side.
        for (int h : new int[] { 300, 600 }) {
            // The same charts are checked at h of 300 and 600, so a fault that shows only when the
            // canvas is tall is caught.
            BarGraph bar = new BarGraph();
            bar.set("North", 3); bar.set("South", 7); bar.set("East", 5);
            bar.setColor("North", Color.red); bar.setColor("South", Color.blue);
            bar.optionTitle("Sales");
            bar.optionXRotation(15); bar.optionYRotation(30);
            DataCurve points = new DataCurve();
            points.set(0, 1); points.set(1, 3); points.set(2, 2); points.set(3, 5);
            LineGraph line = new LineGraph();
            line.setCurve("measured", points, Color.red);
            line.setCurve("smoothed", new Spline(Spline.CATMULLROM, points), Color.blue);
            for (Graph graph : new Graph[] { bar, line }) {
                // The canvas is the middle of a larger image, pixels 100 to 499 across and 100 to
                // h+99 down: nothing may be painted around it.
                ImageOutput out = new ImageOutput(600, h + 200, Color.white) {
                    // The canvas is moved inside the image so that anything painted outside it
                    // lands on a visible white margin.
                    public BoundingBox getCanvas() {
                        return new BoundingBox(new Point(100, 100), new Point(500, h + 100));
                    }
                };
                out.render(graph);
                BufferedImage img = out.getImage();
                // The bounds start inverted, so the first non-white pixel sets all four; if
                // nothing were painted, x1 would stay -1 and the second check would fail.
                int x0 = 600, x1 = -1, y0 = h + 200, y1 = -1;
                for (int y = 0; y < h + 200; y++)
                    for (int x = 0; x < 600; x++)
                        if (img.getRGB(x, y) != Color.white.getRGB()) {
                            x0 = Math.min(x0, x); x1 = Math.max(x1, x);
                            y0 = Math.min(y0, y); y1 = Math.max(y1, y);
                        }
                String painted = h + ": " + x0 + ".." + x1 + ", " + y0 + ".." + y1;
                // Inside: every painted pixel lies in the canvas, from 100 to 499 across and 100
                // to h+99 down.
                assertTrue(x0 >= 100 && x1 < 500 && y0 >= 100 && y1 < h + 100, painted);
                // Filling: the painting spans more than 390 of the 400 columns and comes within 15
                // pixels of the full height.
                assertTrue(x1 - x0 > 390 && y1 - y0 > h - 15, painted);
            }
        }
    }

    @Test
    void depthBarGraphPaintsFrontRowOverBackRow() throws IOException {
        DepthBarGraph depth = new DepthBarGraph();
        depth.set("A", "front", 4); depth.set("A", "back", 4);
        depth.setColor("front", Color.red); depth.setColor("back", Color.blue);
        // With rotation the back bar is seen past the edge of the front one, so both colours show.
        depth.optionXRotation(20); depth.optionYRotation(20);
        BufferedImage img = draw(depth);
        int red = count(img, Color.red), blue = count(img, Color.blue);
        // The back bar shows only where the front one does not cover it.
        assertTrue(red > 1.5 * blue && blue > 0, "red " + red + " blue " + blue);
    }

    @Test
    void floatingBarsStayInsideTheirDepthSlot() {
        FloatingBarGraph floating = new FloatingBarGraph();
        floating.set("A", 1, 2, 5);
        floating.optionBarDepth(0.4);
        // complete lays out the canvas without rendering, so its bounding box can be read
        // directly.
        floating.complete();
        // The slot runs from z = -1 to 0; the bar is centred in it.
        assertEquals(-0.3, floating.canvas.getBoundingBox().getMaxZ(), 1e-9);
        assertEquals(-0.7, floating.canvas.getBoundingBox().getMinZ(), 1e-9);
    }

    @Test
    void lineAndAreaGraphsDrawEachCurve() throws Exception {
        DataCurve data = new DataCurve();
        data.set(0, 1); data.set(1, 3); data.set(2, 2); data.set(3, 5);
        LineGraph line = new LineGraph();
        line.setCurve("data", data, Color.red);
        line.setCurve("spline", new Spline(Spline.CATMULLROM, data), Color.blue);
        line.setCurve("poly", new Polynomial(1, new double[] { 6, -1 }), Color.green);
        line.setCurve("sin", new SimpleCurve("java.lang.Math.sin"), Color.magenta);
        // A fixed x range and a thickness of 3 give each curve enough pixels to pass the threshold
        // of 300.
        line.optionMinX(0); line.optionMaxX(3); line.optionLineThickness(3);
        // With no key, its colour swatches add no pixels to the counts.
        line.optionDisplayKey(Graph.KEY_NONE);
        BufferedImage img = draw(line);
        for (Color c : new Color[] { Color.red, Color.blue, Color.green, Color.magenta })
            assertTrue(count(img, c) > 300, c.toString());

        AreaGraph area = new AreaGraph();
        DataCurve flat = new DataCurve();
        // A flat curve of height 2 across x from 0 to 3 gives each band the same rectangle.
        flat.set(0, 2); flat.set(3, 2);
        area.setCurve("low", flat, Color.orange);
        area.setCurve("high", flat, Color.cyan);
        area.optionDisplayKey(Graph.KEY_NONE);
        img = draw(area);
        // Cumulative: the second band is stacked on the first, and as tall.
        assertEquals(1, count(img, Color.cyan) / (double)count(img, Color.orange), 0.1);
    }

    @Test
    void pieGraphSlicesFollowTheValues() throws IOException {
        PieGraph pie = new PieGraph();
        pie.set("A", 10); pie.set("B", 30);
        pie.setColor("A", Color.red); pie.setColor("B", Color.blue);
        BufferedImage img = draw(pie);
        assertEquals(3, count(img, Color.blue) / (double)count(img, Color.red), 0.3);
    }

    @Test
    void inlinePercentageJoinsTheSliceLabel() throws IOException {
        PieGraph pie = new PieGraph();
        pie.set("A", 10); pie.set("B", 30);
        pie.optionDisplayKey(PieGraph.KEY_FLAT_INNER_FLAT_OUTER);
        pie.optionDisplayPercentage(PieGraph.PERCENTAGE_INLINE);
        List<String> texts = new ArrayList<>();
        Locale locale = Locale.getDefault();
        // The US locale makes the percentages use a decimal point; the default is restored in
        // finally even if rendering throws.
        Locale.setDefault(Locale.US);
        try {
            new ImageOutput(400, 300, Color.white) {
                // Overriding text records each string instead of drawing it, so the list holds
                // every text the render asks for.
                public void text(String text, double x, double y, Style style) {
                    texts.add(text);
                }
            }.render(pie);
        } finally {
            Locale.setDefault(locale);
        }
        // 10 of 40 is 25.0% and 30 of 40 is 75.0%, each joined to its slice name.
        assertEquals(Arrays.asList("A (25.0%)", "B (75.0%)"), texts);
    }

    @Test
    void inlinePercentageWithoutKeyStyleStillDrawsThePie() throws IOException {
        PieGraph pie = new PieGraph();
        pie.set("A", 10); pie.set("B", 30);
        pie.setColor("A", Color.red); pie.setColor("B", Color.blue);
        pie.optionDisplayKey(Graph.KEY_NONE);
        // A null key style with inline percentages must still let the slices be drawn in their
        // value ratio.
        pie.optionKeyStyle(null);
        pie.optionDisplayPercentage(PieGraph.PERCENTAGE_INLINE);
        BufferedImage img = draw(pie);
        assertEquals(3, count(img, Color.blue) / (double)count(img, Color.red), 0.3);
    }

    @Test
    void keyBelowOrBesideWithoutKeyStyleIsLeftOut() throws IOException {
        // A boxed key below or to the right with a null key style must not stop the bar from being
        // painted.
        for (int where : new int[] { Graph.KEY_BOXED_BOTTOM, Graph.KEY_BOXED_RIGHT }) {
            BarGraph bar = new BarGraph();
            bar.set("A", 3);
            bar.setColor("A", Color.red);
            bar.optionDisplayKey(where);
            bar.optionKeyStyle(null);
            assertTrue(count(draw(bar), Color.red) > 0);
        }
    }

    @Test
    void textBoxFollowsAlignmentAndRotation() {
        ImageOutput out = new ImageOutput(10, 10, Color.white);
        Style s = new Style(Color.black, "Helvetica", Font.PLAIN, 20f);
        s.setGraph(new BarGraph());
        s.setAlign(Style.RIGHT | Style.TOP);
        BoundingBox b = out.getTextBox("Label", s);
        // Right alignment ends the box at the anchor's x of 0.
        assertEquals(0, b.getMaxX(), 1e-6);
        // The checks require the box, for a 20 point font, to run from below -10 to under 5 in y.
        assertTrue(b.getMaxY() < 5 && b.getMinY() < -10, b.toString());
        s.setAlign(Style.MIDDLE);
        b = out.getTextBox("Label", s);
        // Middle alignment centres the box on x 0, so minX is the negative of maxX.
        assertEquals(0, b.getMinX() + b.getMaxX(), 1e-6);
        s.setRotate(90);
        BoundingBox r = out.getTextBox("Label", s);
        // A 90 degree rotation turns the box, so its height equals the unrotated width.
        assertEquals(b.getWidth(), r.getHeight(), 1e-6);
    }
}
