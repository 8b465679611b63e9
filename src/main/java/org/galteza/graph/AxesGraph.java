package org.galteza.graph;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Paint;

import org.galteza.graph.formatter.FloatingPointFormatter;
import org.galteza.graph.formatter.Formatter;
import org.galteza.graph.formatter.IntegerFormatter;
import org.galteza.util.PaintMixer;

/**
 * Graph with XYZ axes. The ranges of the axes are determined from the
 * min and max values of the input data, unless set explicitly.
 */

public abstract class AxesGraph extends Graph {
    private FaceElement maxYFace, minYFace;

    /**
     * Null means take the value from the data in postcomplete. Afterwards these hold the final
     * rounded ranges.
     */
    protected Double axesminx, axesmaxx, axesminy, axesmaxy, axesminz, axesmaxz;                // Max and min values for axes (but not necessarily graph!!)
    /**
     * Infinity on either side means no limit; the checks below use isInfinite.
     */
    protected double absolutemaxy, absoluteminy;        // Limits set by optionMaxY / optionMinY
    protected SampleSet data = new SampleSet();
    protected Style axesstyle, zwallstyle, ywallstyle, xwallstyle, yaxestextstyle, xaxestextstyle, zaxestextstyle, xaxeslabelstyle, yaxeslabelstyle, boxstyle;
    private boolean yAxisAtZero, xAxisAtZero, xStretchToZero, yStretchToZero, zStretchToZero;
    protected boolean zfloat, yfloat, xfloat;                      // Should the axes values by floating point or ints
    protected Formatter xformatter, yformatter, zformatter;     // If not set, chosen from xfloat, yfloat and zfloat
    private String xAxisLabelText, yAxisLabelText;
    
    /**
     * Create a new <code>AxesGraph</code>
     */
    protected AxesGraph() {
        super();
        // Everything null, so postcomplete derives ranges and formatters from the data.
        axesmaxz = axesminz = axesmaxy = axesminy = axesmaxx = axesminx = null;
        zformatter = yformatter = xformatter = null;
        xfloat = yfloat = zfloat = false;          // default false
        
        Style s = new Style(Style.unsetBorderColor);
        s.setLineThickness(1);
        optionAxisStyle(s);
        optionBoxColor(null);
        optionXAxisLabelStyle(new Style(Color.black, "Helvetica", Font.BOLD, 10f));
        optionYAxisLabelStyle(new Style(Color.black, "Helvetica", Font.BOLD, 10f));
        optionXAxisStyle(new Style(Color.black, "Helvetica", Font.PLAIN, 8f));
        optionYAxisStyle(new Style(Color.black, "Helvetica", Font.PLAIN, 8f));
        optionZAxisStyle(new Style(Color.black, "Helvetica", Font.PLAIN, 8f));
        optionFloorStyle(null);
        optionYWallStyle(null);
        optionZWallStyle(null);  
        optionXAxisLabel("");
        optionYAxisLabel("");
        optionXAxisAtZero(false);
        optionYAxisAtZero(false);
        // The infinite defaults disable both limits.
        optionMinY(Double.NEGATIVE_INFINITY);
        optionMaxY(Double.POSITIVE_INFINITY);
        zStretchToZero = yStretchToZero = xStretchToZero = false;
    }
    
    /**
     * Give String for X axis label. Default blank.
     */
    
    public void optionXAxisLabel(String s) {
        this.xAxisLabelText = s;
    }
    
    /**
     * Give String for Y axis label. Default blank.
     */
    
    public void optionYAxisLabel(String s) {
        this.yAxisLabelText = s;
    }
    
    /**
     * Set Style to X axis label.  Default Helvetica bold, 10pt, black, center aligned, 0 degrees
     */
    
    public void optionXAxisLabelStyle(Style s) {
        xaxeslabelstyle = (s == null) ? null : s.copyWithGraph(this);
    }
    
    /**
     * Set style of Y axis label. Default Helvetica bold, 10pt, black, center aligned, 90 degree rotation
     */
    
    public void optionYAxisLabelStyle(Style s) {
        yaxeslabelstyle = (s == null) ? null : s.copyWithGraph(this);
    }
    
    /**
     * Place the Y axis at X=0, rather than the edge of the graph. Default false.
     */
    
    public void optionXAxisAtZero(boolean bool) {
        xAxisAtZero = bool;
    }
    
    /**
     * Place the X axis at Y=0, rather than the edge of the graph. Default false.
     */
    
    public void optionYAxisAtZero(boolean bool) {
        yAxisAtZero = bool;
    }
    
    /**
    * Stretch the X portion of the graph so that zero is included. Default false.
    */
    
    public void optionXStretchToZero(boolean bool) {
        xStretchToZero = bool;
    }
    
    /**
    * Stretch the Y portion of the graph so that zero is included. Default false.
    */
    
    public void optionYStretchToZero(boolean bool) {
        yStretchToZero = bool;
    }
    
    /**
     * Set style for floor (x/z plane). Default null.
     */
    
    public void optionFloorStyle(Style s) {
        xwallstyle = null;
        if(s != null) {
            xwallstyle = s.copyWithGraph(this);
            xwallstyle.setAlign(256);
            // A style with no edge bits set draws all edges.
            if (xwallstyle.getBits().allClear()) {
                xwallstyle.getBits().setAll();
            }
        }
    }
    
    /**
     * Set style for Y walls (y/z plane). Default null.
     */
    
    public void optionYWallStyle(Style s) {
        ywallstyle = null;
        if(s != null) {
            ywallstyle = s.copyWithGraph(this);
            ywallstyle.setAlign(256);
            if (ywallstyle.getBits().allClear()) {
                ywallstyle.getBits().setAll();
            }
        }
    }
    
    /**
     * Set style for Z walls (x/y plane). Default null.
     */
    
    public void optionZWallStyle(Style s) {
        zwallstyle = null;
        if(s != null) {
            zwallstyle = s.copyWithGraph(this);
            zwallstyle.setAlign(256);
            if (zwallstyle.getBits().allClear()) {
                zwallstyle.getBits().setAll();
            }
        }
    }
    
    /** 
     * Set the style to be used for X axis text. Default Helvetica, Plain, 8pt, black
     */
    
    public void optionXAxisStyle(Style s) {
        xaxestextstyle = (s == null) ? null : s.copyWithGraph(this);
    }
    
    /** 
     * Set the style to be used for Y axis text. Default Helvetica, Plain, 8pt, black
     */
    
    public void optionYAxisStyle(Style s) {
        yaxestextstyle = (s == null) ? null : s.copyWithGraph(this);
    }
    
    /** 
     * Set the style to be used for Z axis text. Default Helvetica, Plain, 8pt, black
     */
    
    public void optionZAxisStyle(Style s) {
        zaxestextstyle = (s == null) ? null : s.copyWithGraph(this);
    }
    
    /**
     * Set rotation of Y axis text.
     */
    
    public void optionYAxisTextRotation(double rot) {
        // Requires a non-null Y axis text style; setting it to null first makes this throw.
        yaxestextstyle.setRotate(rot);
    }
    
    /**
     * Set rotation of X axis text.
     */
    
    public void optionXAxisTextRotation(double rot) {
        // Requires a non-null X axis text style; setting it to null first makes this throw.
        xaxestextstyle.setRotate(rot);
    }

    /**
     * Use a {@link Formatter} to format the graph X-axis.
     */
    public void optionXFormatter(Formatter f) {
        xformatter = f;
    }

    /**
     * Use a {@link Formatter} to format the graph Y-axis. If this parameter is not set,
     * an integer or floating point Formatter is used depending on whether the Y values are floating point.
     */
    public void optionYFormatter(Formatter f) {
        yformatter = f;
    }
    /**
     * Use a {@link Formatter} to format the graph Z-axis. If this parameter is not set,
     * an integer or floating point Formatter is used depending on whether the Z values are floating point.
     */
    public void optionZFormatter(Formatter f) {
        zformatter = f;
    }
    
    /**
     * Set the style for thin axis lines 
     */
    
    public void optionAxisStyle(Style axesstyle) {
        this.axesstyle = (axesstyle == null) ? null : axesstyle.copyWithGraph(this);
    }
    
    /**
     * Outlines the graph in a rectangular box if set to a non-null color. Default null.
     */
    
    public void optionBoxColor(Color c) {
        boxstyle = (c == null) ? null : new Style(null, c).copyWithGraph(this);
    }
    
    /**
     * Set the minimum Y value which the axis must show. Default - algorithm determines minimum value that makes sense.
     */
    
    public void optionMinY(double d) {
        this.absoluteminy = d;
    }
    
    /**
     * Set the maximum Y value which the axis must show.  Default - algorithm determines maximum value that makes sense.
     */
    
    public void optionMaxY(double d) {
        this.absolutemaxy = d;
    }
    
    /**
     * Align 0 means unset. Defaults are filled in here from zrotation and the text rotation (below
     * 20, below 70, or otherwise), so explicit alignments set earlier are kept.
     */
    protected void postcomplete() {
        if(xaxeslabelstyle != null && xaxeslabelstyle.getAlign() == 0) {
            xaxeslabelstyle.setAlign(33);
        }
        if(yaxeslabelstyle != null && yaxeslabelstyle.getAlign() == 0) {
            yaxeslabelstyle.setAlign(33);
        }
        if(xaxestextstyle != null &&xaxestextstyle.getAlign() == 0) {
            if(zrotation == 90d) {
                xaxestextstyle.setAlign(18);
            } else {
                if(xaxestextstyle.getRotate() < 20)
                    xaxestextstyle.setAlign(33);
                else if(xaxestextstyle.getRotate() < 70)
                    xaxestextstyle.setAlign(9);
                else
                    xaxestextstyle.setAlign(24);
            }
        }
        if(yaxestextstyle != null && yaxestextstyle.getAlign() == 0) {
            if(zrotation == 90d) {
                yaxestextstyle.setAlign(36);
            } else {
                if(yaxestextstyle.getRotate() < 20)
                    yaxestextstyle.setAlign(18);
                else if(yaxestextstyle.getRotate() < 70)
                    yaxestextstyle.setAlign(6);
                else
                    yaxestextstyle.setAlign(36);
            }
        }
        if(zaxestextstyle != null && zaxestextstyle.getAlign() == 0) {
            zaxestextstyle.setAlign(24);
        }
        // Explicit axes values win; null falls back to the data extremes.
        if(axesminx == null)
            axesminx = data.getMinX();
        if(axesmaxx == null)
            axesmaxx = data.getMaxX();
        if(axesminy == null)
            axesminy = data.getMinY();
        if(axesmaxy == null)
            axesmaxy = data.getMaxY();
        if(axesminz == null)
            axesminz = data.getMinZ();
        if(axesmaxz == null)
            axesmaxz = data.getMaxZ();
        // Stretching to zero only widens the range; for example, y from 3 to 8 becomes 0 to 8, and
        // -4 to -1 becomes -4 to 0.
        double minx = xStretchToZero ? Math.min(0d, axesminx.doubleValue()) : axesminx.doubleValue();
        double maxx = xStretchToZero ? Math.max(0d, axesmaxx.doubleValue()) : axesmaxx.doubleValue();
        double miny = yStretchToZero ? Math.min(0d, axesminy.doubleValue()) : axesminy.doubleValue();
        double maxy = yStretchToZero ? Math.max(0d, axesmaxy.doubleValue()) : axesmaxy.doubleValue();
        double minz = zStretchToZero ? Math.min(0d, axesminz.doubleValue()) : axesminz.doubleValue();
        double maxz = zStretchToZero ? Math.max(0d, axesmaxz.doubleValue()) : axesmaxz.doubleValue();
        // Both limits widen the range before stepping; ticks beyond them are trimmed afterwards,
        // and the axis keeps the limit instead of snapping to the outermost tick.
        if(! Double.isInfinite(absoluteminy))
            miny = Math.min(absoluteminy, miny);
        if(! Double.isInfinite(absolutemaxy))
            maxy = Math.max(absolutemaxy, maxy);
        // A zero range becomes one unit wide, so all y values of 5 give 5 to 6. Without this, the
        // division by (maxy - miny) in the transform below and the tick lengths would be zero or
        // undefined.
        if(miny == maxy)
            maxy += 1d;
        if(minx == maxx)
            maxx += 1d;
        // Reached only when explicit axes values are inverted. Note this throws Error, not an
        // Exception.
        if(miny > maxy)
            throw new Error("MinY > MaxY!! miny=" + miny + " maxy=" + maxy);
        if(minx > maxx)
            throw new Error("MinX > MaxX!! minx=" + minx + " maxx=" + maxx);

        final IntegerFormatter intformatter = new IntegerFormatter();
        final FloatingPointFormatter floatformatter = new FloatingPointFormatter();
        // X always gets its own formatter with fixed ends. Y and Z share the two local instances
        // when not set explicitly.
        if(xformatter == null) {
            if(this instanceof AxesGraph) {
                if (xfloat) {
                    xformatter = new FloatingPointFormatter();
                } else {
                    xformatter = new IntegerFormatter();
                }                
                xformatter.setFixedEnds(true);
            } else {
                xformatter = (xfloat) ? (Formatter)floatformatter : (Formatter)intformatter;
            }
        }        
        if(yformatter == null)
            yformatter = (yfloat) ? (Formatter)floatformatter : (Formatter)intformatter;
        if(zformatter == null)
            zformatter = (zfloat) ? (Formatter)floatformatter : (Formatter)intformatter;        
        double[] xs = xformatter.steps(minx, maxx);                   // x values don't care about absolute
        double[] ys = yformatter.steps(miny, maxy);
        double[] zs = zformatter.steps(minz, maxz);
        
        // Each limit can remove at most one tick, the outermost one. For example, with
        // optionMaxY(95) and steps 0,20,...,100, the 100 is dropped and maxy stays 95, not the
        // last tick.
        if(ys.length > 0 && ! Double.isInfinite(absoluteminy) && ys[0] < absoluteminy) {        // Suppress rounded number which isn't the absolute
            double[] tmp = new double[ys.length-1];
            System.arraycopy(ys, 1, tmp, 0, tmp.length);
            ys = tmp;
        }
        if(ys.length > 0 && ! Double.isInfinite(absolutemaxy) && ys[ys.length-1] > absolutemaxy) {
            double[] tmp = new double[ys.length-1];
            System.arraycopy(ys, 0, tmp, 0, tmp.length);
            ys = tmp;
        }
        
        // If the formatter returns no steps, the bare range ends serve as the only tick values, so
        // later indexing of xs, ys and zs always finds at least two entries.
        if(xs.length > 0) {
            minx = xs[0];
            maxx = xs[xs.length-1];
        } else {
            xs = new double[] { minx, maxx };
        }
        
        // With a limit set, the axis ends at that limit rather than at the rounded tick; without
        // one, it snaps to the outermost tick.
        if(ys.length > 0) {
            if(Double.isInfinite(absoluteminy))
                miny = ys[0];
            if(Double.isInfinite(absolutemaxy))
                maxy = ys[ys.length-1];
        } else {
            ys = new double[] { miny, maxy };
        }

        if(zs.length > 0) {
            minz = zs[0];
            maxz = zs[zs.length-1];
        } else {
            zs = new double[] { minz, maxz };
        }
        
        // The axis at zero is clamped into the visible range; for example, x from 5 to 20 puts the
        // Y axis at 5.
        final double yaxisx = xAxisAtZero ? Math.min(Math.max(minx, 0d), maxx) : minx;
        final double xaxisy = yAxisAtZero ? Math.min(Math.max(miny, 0d), maxy) : miny;
        
        // Invisible reference faces at the top and bottom y; blendPaint measures plane distances
        // and directions against them. blendPaint must not run before postcomplete has created
        // them.
        maxYFace = new FaceElement("MAXYFACE", new Point(minx, maxy, minz), new Point(minx, maxy, maxz), new Point(maxx, maxy, maxz), new Point(maxx, maxy, minz), new Style(Color.black));
        minYFace = new FaceElement("MINYFACE", new Point(minx, miny, minz), new Point(minx, miny, maxz), new Point(maxx, miny, maxz), new Point(maxx, miny, minz), new Style(Color.black));
        maxYFace.setInvisible();
        minYFace.setInvisible();
        addElement(maxYFace);
        addElement(minYFace);
        
        if(xaxestextstyle != null && xs.length > 0) {
            // Tick length is 1% of the perpendicular axis range.
            addXTicks(xs, xaxisy, maxz, (maxy-miny) /100d, xformatter);
        }
        if(yaxestextstyle != null && ys.length > 0) {
            addYTicks(ys, yaxisx, maxz, (maxx-minx)/100d, yformatter);
        }
        if(zaxestextstyle != null && zs.length > 0) {
            addZTicks(zs, maxx, xaxisy, (maxx-minx)/100d, zformatter);
        }
        if (boxstyle != null) {
            boxstyle.getBits().setAll();
            addElement(new Box2("Box", new Point(maxx, maxy, maxz), new Point(minx, miny, minz), boxstyle));
        }
        
        addElement(new FaceElement("XAxis", new Point(minx, xaxisy, maxz), new Point(maxx, xaxisy, maxz), axesstyle));
        addElement(new FaceElement("YAxis", new Point(yaxisx, miny, maxz), new Point(yaxisx, maxy, maxz), axesstyle));
        addElement(new FaceElement("ZAxis", new Point(maxx, xaxisy, maxz), new Point(maxx, xaxisy, minz), axesstyle));
        
        // Writes the final rounded ranges back, so subclasses and any later postcomplete call use
        // them instead of the data min and max.
        axesminx = minx;
        axesmaxx = maxx;
        axesminy = miny;
        axesmaxy = maxy;
        axesminz = minz;
        axesmaxz = maxz;
        // Walls sit 0.1% of the range behind the axis planes; for example, minz 0 and maxz 10 give
        // z = -0.01.
        final double z = minz - (maxz - minz) * 0.001d ;                  // Walls are offset slightly from the axes planes
        final double x = yaxisx - (maxx - minx) * 0.001d;
        // Pads ys so the wall grid always spans exactly miny to maxy, even when the limits trimmed
        // the end ticks. ys is never empty here, because the fallback above guarantees it.
        if(ys[0] != miny) {
            double[] tmp = new double[ys.length+1];
            System.arraycopy(ys, 0, tmp, 1, ys.length);
            tmp[0] = miny;
            ys = tmp;
        }
        if(ys[ys.length-1] != maxy) {
            double[] tmp = new double[ys.length+1];
            System.arraycopy(ys, 0, tmp, 0, ys.length);
            tmp[tmp.length-1] = maxy;
            ys = tmp;
        }
        
        if(zwallstyle != null) {
            // At most one extra edge bit is added per cell, chosen by the first matching else-if,
            // and only on a clone. This keeps the shared wall style unchanged for the inner cells.
            for(int i=0;i<xs.length-1;i++) {
                for(int j=0;j<ys.length-1;j++) {
                    Style ws = zwallstyle;
                    if(i==0 && ! ws.getBits().get(3)) {
                        ws = (Style)ws.clone();
                        ws.getBits().set(3);
                    } else if(j==0 && ! ws.getBits().get(2)) {
                        ws = (Style)ws.clone();
                        ws.getBits().set(2);
                    } else if(i==xs.length-2 && ! ws.getBits().get(1)) {
                        ws = (Style)ws.clone();
                        ws.getBits().set(1);
                    } else if(j==ys.length-2 && ! ws.getBits().get(0)) {
                        ws = (Style)ws.clone();
                        ws.getBits().set(0);
                    }
                    addElement(new FaceElement("ZWall"+i+","+j, new Point(xs[i], ys[j+1], z), new Point(xs[i+1], ys[j+1], z), new Point(xs[i+1], ys[j], z), new Point(xs[i], ys[j], z), ws));
                }
            }
        }
        
        if(ywallstyle != null) {
            for(int k=0;k<zs.length-1;k++) {
                for(int j=0;j<ys.length-1;j++) {
                    Style ws = ywallstyle;
                    if(j==0 && ! ws.getBits().get(2)) {
                        ws = (Style)ws.clone();
                        ws.getBits().set(2);
                    } else if(k==0 && ! ws.getBits().get(3)) {
                        ws = (Style)ws.clone();
                        ws.getBits().set(3);
                    } else if(j==ys.length-2 && ! ws.getBits().get(0)) {
                        ws = (Style)ws.clone();
                        ws.getBits().set(0);
                    } else if(k==zs.length-2 && ! ws.getBits().get(1)) {                // don't need to remove, bits are cloned
                        ws = (Style)ws.clone();
                        ws.getBits().set(1);
                    }
                    addElement(new FaceElement("YWall"+k+","+j, new Point(x, ys[j], zs[k+1]), new Point(x, ys[j+1], zs[k+1]), new Point(x, ys[j+1], zs[k]), new Point(x, ys[j], zs[k]), ws));
                }
            }
        }
        
        if(xwallstyle != null) {
            for(int i=0;i<xs.length-1;i++) {
                for(int k=0;k<zs.length-1;k++) {
                    Style ws = xwallstyle;
                    if(i==0 && ! ws.getBits().get(3)) {
                        ws = (Style)ws.clone();
                        ws.getBits().set(3);
                    } else if(k==0 && ! ws.getBits().get(2)) {
                        ws = (Style)ws.clone();
                        ws.getBits().set(2);
                    } else if(i==xs.length-2 && ! ws.getBits().get(1)) {
                        ws = (Style)ws.clone();
                        ws.getBits().set(1);
                    } else if(k==zs.length-2 && ! ws.getBits().get(0)) {                // don't need to remove, bits are cloned
                        ws = (Style)ws.clone();
                        ws.getBits().set(0);
                    }
                    addElement(new FaceElement("XWall"+k+","+i, new Point(xs[i+1], xaxisy, zs[k]), new Point(xs[i+1], xaxisy, zs[k+1]), new Point(xs[i], xaxisy, zs[k+1]), new Point(xs[i], xaxisy, zs[k]), ws));
                }
            }
        }
                
        prescalecomplete();
        // Scales by the x/y range ratio; this relies on maxy != miny, which is guaranteed above.
        Transform x1 = new Transform(0,0,0,100,100d * (maxx - minx) / (maxy - miny) ,100, 0,0,0);
        canvas.transform(x1);
        // Fixed aspect is forced only for this scale to 1000x1000, and the caller's setting is
        // then restored.
        final boolean fixedaspect = canvas.getFixedAspect();
        canvas.setFixedAspect(true);
        canvas.scaleTo(new BoundingBox(new Point(0,0),new Point(1000,1000)));
        canvas.setFixedAspect(fixedaspect);
        super.postcomplete();
    }    
    
    /**
     * Perform stuff you want to do once the Graph data is laid out and the
     * Y axis values etc have been finalized, but *before* that data is scaled
     * to its final size.
     */
    protected void prescalecomplete() {}
    
    /**
     * Labels are placed after scaling, relative to the final bounding box, and their align and
     * rotation are overwritten here. Only zrotation 0 and 90 get axis labels.
     */
    protected void postpostcomplete() {
        BoundingBox bb = canvas.getBoundingBox();
        if(zrotation == 0d) {
            if (yaxeslabelstyle != null && yAxisLabelText != null && yAxisLabelText.length() > 0) {
                final float shift;
                // Align bit 8 puts the label at the bottom of the box and bit 2 at the top;
                // otherwise it is centred. The shift is the fraction of the height used.
                if ((yaxeslabelstyle.getAlign() & 8) != 0) {
                    shift = 0;
                    yaxeslabelstyle.setAlign(3);
                } else if ((yaxeslabelstyle.getAlign() & 2) != 0) {
                    shift = 1;
                    yaxeslabelstyle.setAlign(9);
                } else {
                    shift = 0.5f;
                    yaxeslabelstyle.setAlign(33);
                }
                yaxeslabelstyle.setRotate(90);
                // Placed to the left of the box by 4% of its width.
                canvas.add(new TextLabel(yAxisLabelText, new Point(bb.getMinX() - bb.getWidth() * 0.04, bb.getMinY() + (bb.getHeight() * shift)), yaxeslabelstyle));
            }
            if (xaxeslabelstyle != null && xAxisLabelText != null && xAxisLabelText.length() > 0) {
                final float shift3;
                if ((xaxeslabelstyle.getAlign() & 8) != 0) {
                    shift3 = 0;
                    xaxeslabelstyle.setAlign(9);
                } else if ((xaxeslabelstyle.getAlign() & 2) != 0) {
                    shift3 = 1;
                    xaxeslabelstyle.setAlign(3);
                } else {
                    shift3 = 0.5f;
                    xaxeslabelstyle.setAlign(33);
                }
                xaxeslabelstyle.setRotate(0d);
                canvas.add(new TextLabel(xAxisLabelText, new Point(bb.getMinX() + (bb.getWidth() * shift3), bb.getMinY() -(bb.getHeight() * 0)), xaxeslabelstyle));
            }                    
        } else if(zrotation == 90d) {
            if (xaxeslabelstyle != null && xAxisLabelText != null && xAxisLabelText.length() > 0) {
                xaxeslabelstyle.setAlign(33);
                xaxeslabelstyle.setRotate(90);
                canvas.add(new TextLabel(xAxisLabelText, new Point(bb.getMinX() - bb.getWidth() * 0.04, bb.getMinY() + (bb.getHeight() / 2)), xaxeslabelstyle));        // rotated at zrotation==90d
            }
            if (yaxeslabelstyle != null && yAxisLabelText != null && yAxisLabelText.length() > 0) {
                yaxeslabelstyle.setAlign(33);
                yaxeslabelstyle.setRotate(0);
                canvas.add(new TextLabel(yAxisLabelText, new Point(bb.getMinX() + (bb.getWidth() / 2), bb.getMaxY() +bb.getHeight() * 0.04), yaxeslabelstyle));        // placed above the graph
            }                    
            
        }
        super.postpostcomplete();
    }
    
    // XAxis ticks and labels - xs[] is an array of x values to render
    private void addXTicks(final double[] xs, final double y, final double z, final double d, final Formatter formatter) {
        // A discrete formatter centres each tick half a unit into its category and drops the last
        // value, because (int)(length - 0.5) is length - 1; for example, 5 step values give 4
        // ticks, at 0.5, 1.5, 2.5 and 3.5 when the values are 0 to 4.
        final double fudge = formatter.isDiscrete() ? 0.5 : 0;
        for(int i=0;i<(int)(xs.length-fudge);i++) {
            addElement(new FaceElement("XTick"+i, new Point(xs[i]+fudge, y, z), new Point(xs[i]+fudge, y -d, z), axesstyle));
            // Labels rotated past 70 degrees are pushed further out, 2.2 tick lengths instead of
            // 1.4.
            addElement(new TextLabel(formatter.format(xs[i]), new Point(xs[i]+fudge, y -d * ((xaxestextstyle.getRotate() > 70) ? 2.2 : 1.4), z), xaxestextstyle));
        }
    }
    
    // YAxis ticks and labels - ys[] is an array of y values to render
    private void addYTicks(final double[] ys, final double x, final double z, final double d, final Formatter formatter) {
        final double fudge = formatter.isDiscrete() ? 0.5 : 0;
        for(int i=0;i<(int)(ys.length-fudge);i++) {
            addElement(new FaceElement("YTick"+i, new Point(x, ys[i]+fudge, z), new Point(x-d, ys[i]+fudge, z), axesstyle));
            addElement(new TextLabel(formatter.format(ys[i]), new Point(x-d * 1.2d, ys[i]+fudge, z), yaxestextstyle));
        }
    }
    
    // ZAxis ticks and labels - zs[] is an array of z values to render
    private void addZTicks(final double[] zs, final double x, final double y, final double d, final Formatter formatter) {
        final double fudge = formatter.isDiscrete() ? 0.5 : 0;
        for(int i=0;i<(int)(zs.length-fudge);i++) {
            addElement(new FaceElement("ZTick"+i, new Point(x, y, zs[i]+fudge), new Point(x+d, y, zs[i]+fudge), axesstyle));
            addElement(new TextLabel(formatter.format(zs[i]), new Point(x+d * 3.0, y, zs[i]+fudge), zaxestextstyle));
        }
    }
    
    /**
     * Cache key for blendPaint, built from the plane and the gradient.
     */
    private class PaintKey {
        public final Plane plane;
        public final GradientPaint blend;
        
        public PaintKey(Plane plane, GradientPaint blend) {
            this.plane = plane;
            this.blend = blend;
        }
        /**
         * Keys compare equal whenever the hashes of their strings match, which combine the plane's
         * string with the blend's hashCode.
         */
        public int hashCode() {
            return toString().hashCode();
        }
        public boolean equals(Object o) {
            return (o instanceof PaintKey && o.hashCode() == hashCode());
        }
        public String toString() {
            return ""+ plane + blend.hashCode();
        }
    }    
        
    /**
     * Return a Paint that represents a GradientPaint blend against a plane, as if
     * viewed from the current graph viewpoint. The result is cached per plane
     * and blend.
     */
     
    Paint blendPaint(Plane plane, String id, GradientPaint gp) {
        // Cached in the graph's attributes per plane and blend. Requires postcomplete to have run,
        // since maxYFace and minYFace are dereferenced.
        PaintKey pk = new PaintKey(plane, gp);
        Paint paint = (Paint)getAttribute(pk);
        if(paint == null) {
            // Always positive, since maxy is kept above miny.
            final float totaldistance = (float)maxYFace.plane().distance(minYFace.plane());
            final Vector3 intersect = Plane.intersectionVector(plane, maxYFace.plane());
            // A plane with no intersection with the top face is parallel to it, so it gets the
            // single colour at its relative height between the two faces.
            if(intersect == null) {             // parallel with final axis; paint should be a solid colour
                paint = PaintMixer.getColorAt(gp, (float)Math.abs(plane.distance(minYFace.plane()) / totaldistance));
            } else {
                final Vector3 vec = (Vector3)intersect.clone();
                // Perpendicular to the intersection line; a zero vector means no usable direction,
                // so the first colour is used.
                final Vector3 vec2 = new Vector3(intersect.y(), - intersect.x(), 0);  // Rotate CCW, vector facing toward top of page
                if(vec2.x() == 0 && vec2.y() == 0) { // parallel with final axis; paint should be a solid colour
                    paint = gp.getColor1();
                } else {
                    vec2.normalize();
                    final Point p = Plane.intersectionPoint(plane, minYFace.plane());
                    final Point q = new Point(minYFace.getp(0).x(), minYFace.getp(0).y(), maxYFace.getp(0).z());
                    // The gradient length is the face diagonal times the sine of the gradient
                    // angle relative to zrotation, with degrees converted to radians.
                    vec2.mul(new Vector3(maxYFace.getp(0), q).len() * Math.sin((PieSlice.atan(vec2.x(), - vec2.y()) - zrotation) * Math.PI / 180d));
                    final Point w = p.moveByClone(vec2);
                    paint = new GradientPaint((float)p.x(),(float)p.y(),gp.getColor1(),(float)w.x(),(float)w.y(),gp.getColor2());
                }
            }
            putAttribute(pk, paint);
        }
        return paint;
    }

}
