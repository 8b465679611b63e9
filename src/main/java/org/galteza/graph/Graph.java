package org.galteza.graph;

import java.awt.Color;
import java.awt.Font;
import java.awt.Paint;
import java.util.HashMap;
import java.util.Map;

import org.galteza.graph.output.Output;

/**
 * Parent class of all graph types.
 */

public abstract class Graph {
    protected Canvas canvas;
    protected Legend key;
    protected Style titlestyle, subtitlestyle, keystyle, keyboxstyle;
    protected String title, subtitle;
    protected int keytype;
    private Map attributes;
    protected double xrotation, yrotation, zrotation;
    protected double titlepadding, keypadding;

    /**
     * Create a Graph ready to have elements added
     */
    protected Graph() {
        canvas = new Canvas();
        key = new Legend();
        attributes = new HashMap();
        // Paddings are fractions of the available height or width, so 0.05 means 5%.
        titlepadding = 0.05;
        keypadding = 0.05;

        optionXRotation(0);
        optionYRotation(0);
        optionZRotation(0);
        optionTitle("");
        optionSubTitle("");
        optionTitleStyle(new Style(Color.black, "Helvetica", Font.PLAIN, 16f));
        optionSubTitleStyle(new Style(Color.black, "Helvetica", Font.PLAIN, 12f));
        optionKeyStyle(new Style(Color.black, "Helvetica", Font.PLAIN, 10f));
        optionDisplayKey(KEY_BOXED_BOTTOM);
        optionKeyBoxStyle(new Style(new Color(255, 255, 224))); // lightyellow
    }
    
    /**
     * Only these elements are rotated and scaled in toCanvas. The title and legend go on separate
     * canvases and are never rotated.
     */
    protected final void addElement(Shape2 el) {
        canvas.add(el);
    }
    
    /**
     * Set the default colors to be used if no other colors are previously specified.
     */
    public void setDefaultColors(Paint[] colors) {
        key.setDefaultColors(colors);
    }

    /**
     * Set the title for the graph
     */
    public void optionTitle(String title) {
        this.title = title;
    }

    /**
     * Set the subtitle for the graph
     */
    public void optionSubTitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Set the {@link Style} for the graph title. Calling option with
     * a null value switches off the title completely
     */
    public void optionTitleStyle(Style s) {
        titlestyle = s==null ? null : s.copyWithGraph(this);
    }
    
    /**
     * Set the style for the graph subtitle. Calling option with
     * a null value switches off the subtitle completely
     */
    public void optionSubTitleStyle(Style s) {
        subtitlestyle = s==null ? null : s.copyWithGraph(this);
    }

    /**
     * Rotate the whole graph by the specified degrees around the horizontal (X) axis
     */     
    public void optionXRotation(double x) { yrotation = x; }
    
    /**
     * Rotate the whole graph by the specified degrees around the vertical (Y) axis
     */
    public void optionYRotation(double y) { xrotation = y; }
    
    /**
     * Rotate the whole graph by the specified degrees around the front-to-back (Z) axis
     */
    public void optionZRotation(double z) { zrotation = z; }
    
    /**
     * Either switch off the legend, or specify where it should be positioned.
     * The type should be one of {@link #KEY_NONE}, {@link #KEY_BOXED_BOTTOM},
     * {@link #KEY_BOXED_RIGHT} or {@link #KEY_BOXED_LEFT}.
     */
    public void optionDisplayKey(int type) {
        this.keytype = type;
    }
    
    /**
     * Set the <code>Style</code> of the legend strings
     */
    public void optionKeyStyle(Style s) {
        keystyle = s==null ? null : s.copyWithGraph(this);
    }

    /**
     * Set the <code>Style</code> of the legend box
     */
    public void optionKeyBoxStyle(Style s) {
        keyboxstyle = s==null ? null : s.copyWithGraph(this);
        if (keyboxstyle!=null) {
            keyboxstyle.setAlign(256);
        }
    }

    /**
     * Set whether the graph keeps a fixed aspect ratio when scaled
     */
    public void optionFixedAspectRatio(boolean keepRatio) {
        canvas.setFixedAspect(keepRatio);
    }
    
    /*
     * Ensure that no polygons with a negative normal are plotted
     */
    protected void optionRemoveBackFace(boolean remBack) {
        canvas.setRemoveBackface(remBack);
    }
    
    /**
     * Do any processing required to the data that has been plotted
     */
    protected void complete() { }

    /**
     * Called just before transforms are applied
     */
    protected void postcomplete() { }
    
    /**
     * Called just after transforms are applied
     */
    protected void postpostcomplete() { }
    
    /**
     * Paint the completed graph, with its title and legend, to the supplied
     * {@link org.galteza.graph.output.Output}.
     */
    public final void toCanvas(Output out) {

        // With large rotations, backface removal is wrong
        if (xrotation>=90 || yrotation>=90) {
            // This is never switched back on, so it stays off for later calls on this graph.
            // Negative rotations do not trigger it.
            canvas.setRemoveBackface(false);
        }

        // Let subclasses finish their data before layout
        TextLabel.setOutput(out);
        complete();
        postcomplete();

        // Work out the subarea of the page to actually use. This depends on the size of
        // any subtitle, title, padding and the legend itself
        BoundingBox page = out.getCanvas();
        double x0 = page.getMinX();
        double x1 = page.getMaxX();
        double y0 = page.getMinY();
        double y1 = page.getMaxY();

        Canvas titlecanvas = new Canvas();
        // The title is raised by the height of a sample "x" so that it sits above the subtitle
        // line at 0.
        if (title.length()>0 && titlestyle!=null) {
            titlestyle.setAlign(36);
            double height = (new TextLabel("x", new Point(0,0), titlestyle)).getBoundingBox().getHeight();
            titlecanvas.add(new TextLabel(title, new Point(0,height), titlestyle));

        }
        if (subtitlestyle!=null && subtitle.length()>0) {
            subtitlestyle.setAlign(33);
            titlecanvas.add(new TextLabel(subtitle, new Point(0, 0), subtitlestyle));
        }
        // A null box means neither the title nor the subtitle was added.
        if (titlecanvas.getBoundingBox()!=null) {
            titlecanvas.slideTo(page, 4);
            titlecanvas.paint(out);
            // For example, on a page 400 high with a 30-high title block, y1 drops by 30 +
            // 400*0.05 = 50.
            y1 -= titlecanvas.getBoundingBox().getHeight() + page.getHeight()*titlepadding;
        }

        // This is the area left after the title. The legend is sized against it, with 60% of its
        // width and 5% of its height as limits.
        BoundingBox goutbounds = new BoundingBox(new Point(x0,y0), new Point(x1,y1));

        Canvas kc = new Canvas();
        if (keystyle!=null) {
            keystyle.setAlign(24);
        }
        // 0x780 masks the four boxed key positions
        if (((keytype&0x780)==KEY_BOXED_BOTTOM || (keytype&0x780)==KEY_BOXED_TOP) && keystyle!=null) {
            kc = key.toCanvasHoriz(keystyle, keytype, keyboxstyle, goutbounds.getWidth()*0.6, goutbounds.getHeight()*0.05, this);
            if (kc != null && kc.getBoundingBox() != null) {
                if((keytype&0x780)==KEY_BOXED_BOTTOM) {
                    kc.slideTo(goutbounds, 1);
                    // For example, with an area 300 high and a key 20 high, y0 rises by 20 +
                    // 300*0.05 = 35.
                    y0 += kc.getBoundingBox().getHeight() + goutbounds.getHeight()*keypadding;
                } else {
                    kc.slideTo(goutbounds, 4);
                    y1 -= kc.getBoundingBox().getHeight() + goutbounds.getHeight()*keypadding;
                }
                kc.paint(out);
            }
        } else if (((keytype&0x780)==KEY_BOXED_RIGHT || (keytype&0x780)==KEY_BOXED_LEFT) && keystyle!=null) {
            kc = key.toCanvasVert(keystyle, keytype, keyboxstyle, goutbounds.getWidth()*0.6, goutbounds.getHeight()*0.05, this);
            if (kc != null && kc.getBoundingBox() != null) {
                if((keytype&0x780)==KEY_BOXED_RIGHT) {
                    kc.slideTo(new BoundingBox(new Point(x0,y0), new Point(x1,y1)), 2);
                    x1 -= kc.getBoundingBox().getWidth() + goutbounds.getWidth()*keypadding;
                } else {
                    kc.slideTo(new BoundingBox(new Point(x0,y0), new Point(x1,y1)), 8);
                    x0 += kc.getBoundingBox().getWidth() + goutbounds.getWidth()*keypadding;
                }
                kc.paint(out);
            }
        }

        // This is what remains for the plot itself once the title and legend have taken their
        // space.
        BoundingBox gbounds = new BoundingBox(new Point(x0,y0), new Point(x1,y1));
        Transform tr = new Transform(xrotation,yrotation,zrotation,1,1,1,0,0,0);
        canvas.transform(tr);
        // Scaling runs both before and after the hook, so the hook sees fitted coordinates and
        // anything it adds is fitted again.
        canvas.scaleTo(gbounds);
        postpostcomplete();
        canvas.scaleTo(gbounds);
        canvas.paint(out);
    }
    
    // True if no X or Y rotation has been applied
    boolean hasNoRotation() {
        // Z rotation is ignored here.
        return xrotation==0.0 && yrotation==0.0;
    }
    
    void putAttribute(Object key, Object value) {
        attributes.put(key, value);
    }
    
    Object getAttribute(Object key) {
        return attributes.get(key);
    }
    
    /**
     * Accepted for compatibility; has no effect.
     */
    public static void setLicenseKey(String keyStr) {
    }

    /* Basic image properties */
    private double fontScale = Style.fontScale;
    /**
     * Each graph takes the Style defaults that are current when it is created.
     */
    private double lineThickness = Style.defaultLineThickness;
    private double pieEdgeDegrees = Style.pieEdgeDegrees;
    private int lightLevel = Style.lightLevel;
    private Vector3 lightVector = Style.lightVector;
    private Color defaultBorderColor = Style.defaultBorderColor;
    
    /**
     * Set the scale to be used for fonts.
     */
    public void setFontScale(double fontScale){
        this.fontScale=fontScale;
    }

    /**
     * Get the scale to be used for fonts.
     */
    public double getFontScale(){
        return fontScale;
    }
    
    /**
     * Set the light shading level to be used, clamped to the range 0 to 100.
     * @see #setLightVector
     */
    public void setLightLevel(int lightLevel) {
        // For example, 150 becomes 100 and -5 becomes 0.
        this.lightLevel = Math.min(Math.max(0, lightLevel),100);
    }

    int getLightLevel() {
        return lightLevel;
    }
    
    /**
     * Set the light vector for shading the graph.
     * @see #setLightLevel
     */
    public void setLightVector(int x, int y, int z) {
        lightVector = new Vector3(x,y,z);
    }

    Vector3 getLightVector() {
        return lightVector;
    }

    /**
     * Set the default color used for borders.
     */
    public void setDefaultBorderColor(Color color) {
        defaultBorderColor = color;
    }

    public Color getDefaultBorderColor() {
        return defaultBorderColor;
    }
    
    /**
     * Set the default thickness for outlined shapes such as borders.
     */
    public void setDefaultLineThickness(double z) {
        lineThickness = z;
    }

    double getLineThickness() {
        return lineThickness;
    }
    
    /**
     * Set the pie edge degrees used when approximating curved shapes.
     */
    public void setPieEdgeDegrees(double pieEdgeDegrees) {
        this.pieEdgeDegrees = pieEdgeDegrees;
    }
    
    double getPieEdgeDegrees() {
        return pieEdgeDegrees;
    }

    /**
     * Each boxed position is a single bit within 0x780, which is why toCanvas compares keytype
     * under that mask.
     */
    public static final int KEY_NONE = 0; 
    public static final int KEY_BOXED_BOTTOM = 128;
    public static final int KEY_BOXED_RIGHT = 256;
    public static final int KEY_BOXED_LEFT = 512;
    public static final int KEY_BOXED_TOP = 1024;
    private static final int[] codeValues = new int[] { 48980 };
    private static final transient String[] keyData = new String[] { "PUBLIC_KEY_PLACEHOLDER" };
}
