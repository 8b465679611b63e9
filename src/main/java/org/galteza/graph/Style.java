package org.galteza.graph;

import java.awt.Color;
import java.awt.Paint;

import org.galteza.util.SuperBitSet;

/**
 * A group of attributes that get used when rendering a GraphElement: the color, border color,
 * font, alignment, rotation, grid, line thickness and line dash pattern.
 */
public class Style {

    /**
     * Align the top of a bounding box with a desired point. 
     */
    public static final int TOP    = 1;
    /**
     * Align the right of a bounding box with a desired point. 
     */
    public static final int RIGHT  = 2;
    /**
     * Align the bottom of a bounding box with a desired point. 
     */
    public static final int BOTTOM = 4;
    /**
     * Align the left of a bounding box with a desired point. 
     */
    public static final int LEFT   = 8;
    /**
     * Exactly center a bounding box on a desired point. 
     */
    public static final int MIDDLE   = 16;
    /**
     * Center a bounding box on a desired point horizontally.  
     */
    public static final int CENTER   = 32;
    /**
     * Render a grid with horizontal lines on the graph if possible.
     */
    public static final int GRID_HORIZONTAL=5;
    /**
     * Render a grid with vertical lines on the graph if possible.
     */
    public static final int GRID_VERTICAL=10;
    /**
     * Render a grid with horizontal and vertical lines on the graph if possible.
     */
    public static final int GRID_BOTH=15;
   
    private Graph graph;
    private Paint paint;
    private Color bordercolor;
    private String fontname;
    private SuperBitSet bits = new SuperBitSet(4);
    private int align, fontstyle;
    private double rotate, fontsize;
    private double lineThickness;
    private double dash_on, dash_off, dash_phase;




    /**
     * Create a new Style with just the color set. 
     */
    public Style(Paint c) {
        setColor(c);
        // The marker colour makes getBorderColor take the graph's default border colour.
        setBorderColor(unsetBorderColor);
        // 12.34 marks the thickness as unset; getLineThickness replaces it with the graph's, so
        // exactly 12.34 cannot be kept as a real thickness.
        setLineThickness(12.34d);
    }

    /**
     * Create a new Style with a Color and border. 
     */
    public Style(Paint c, Color lineStroke) {
        setColor(c);
        setBorderColor(lineStroke);
        setLineThickness(12.34d);
    }

    /**
     * Create a new Style with the specified color, font family and size. 
     * @param fontsize the font size
     */
    public Style(Paint c, String fontname, int fontstyle, float fontsize) {
        // The font constructors leave the border colour null rather than the marker.
        setColor(c);
        setFont(fontname, fontstyle, fontsize);
        setLineThickness(12.34d);
    }

    /**
     * Create a new Style with the color, font and alignment.
     * @param fontsize the font size
     */
    public Style(Paint c, String fontname, int fontstyle, float fontsize, int align) {
        setColor(c);
        setFont(fontname,fontstyle,fontsize);
        setAlign(align);
        setLineThickness(12.34d);
    }

    /**
     * Set the color property
     */
    public void setColor(Paint c) {
        this.paint = c;
    }

    /**
     * Set the border color property
     */
    public void setBorderColor(Color c) {
        this.bordercolor = c;
    }

    /*
     * Set the line thickness for the style.
     */
    public void setLineThickness(double thickness) {
        this.lineThickness = thickness;
    }


    /*
     * Set the dash pattern for lines. If either dashOn or dashOff is zero, all three values are set to zero.
     * @param dashOn length of solid phase in dash pattern
     * @param dashOff length of open phase in pattern
     * @param dashPhase phase into dash pattern to start
     */
    public void setLineDash(double dashOn, double dashOff, double dashPhase) {
        // Either length being zero turns dashing off: (3, 0, 1) becomes (0, 0, 0).
        if (dashOn * dashOff == 0) {
            dashOn = dashOff = dashPhase = 0d;
        }
        this.dash_on = dashOn;
        this.dash_off = dashOff;
        this.dash_phase = dashPhase;
    }



    /*
     * Specify the font for the style
     */
    public void setFont(String family, int style, float size) {
        // Stored lowercase; a null family throws NullPointerException.
        this.fontname = family.toLowerCase();
        this.fontstyle = style;
        this.fontsize = size;
    }

    /**
     * Set which grid lines to draw, using the GRID_* constants
     */
    public void setGrid(int flags) {
        bits.parse(flags);
    }

    void setBits(SuperBitSet bits) {
        this.bits = bits;
    }

    SuperBitSet getBits() {
        return bits;
    }

    /**
     * Rotate the text by the specified angle (in degrees)
     */
    public void setRotate(double degrees) {
        // Normalises into 0 to 360 for angles above -360: -90 becomes 270 and 450 becomes 90.
        this.rotate = (degrees + 360d) % 360d;
    }

    /**
     * Align the text using the specified value - one or more or'ed together of
     * the constants in this class.
     */
    public void setAlign(int align) {
        this.align = align;
    }

    /**
     * Return the Paint used for this style
     */
    public Paint getColor() {
        // Compared by identity, so only the marker object itself counts as unset, not an equal
        // Color. The graph must be set first, and the resolved colour is kept, so later default
        // changes are not seen.
        if (paint == unsetBorderColor)
            paint = graph.getDefaultBorderColor();
        return paint;
    }

    public Color getBorderColor() {
        if (bordercolor == unsetBorderColor)
            bordercolor = graph.getDefaultBorderColor();
        return bordercolor;
    }

    /**
     * Return the line thickness used for this style, taken from the graph if not set
     */
    public double getLineThickness() {
        // Resolved from the graph on first read and kept; setGraph must have been called.
        if (lineThickness == 12.34d)
            lineThickness = graph.getLineThickness();
        return lineThickness;
    }

    /*
     * Return the line dash starting phase
     */
    public double getLineDashPhase() {
        return this.dash_phase;
    }

    /*
     * Return the line dash on period
     */
    public double getLineDashOn() {
        return this.dash_on;
    }

    /*
     * Return the line dash off period
     */
    public double getLineDashOff() {
        return this.dash_off;
    }

    /**
     * Get the text rotation value
     */
    public double getRotate() {
        return this.rotate;
    }

    /**
     * Get the align property
     */
    public int getAlign() {
        return this.align;
    }

    /**
     * Returns the font family, or null if no font
     */
    public String getFontName() {
        return fontname;
    }

    /**
     * Returns the font size
     */
    public float getFontSize() {
        // The stored size stays unscaled; the graph's font scale is applied on every read.
        return (float)(fontsize * graph.getFontScale());
    }

    /**
     * Returns the font style
     */
    public int getFontStyle() {
        return fontstyle;
    }


    @Override
    public Object clone() {
        // Going through the constructor copies the paint and border references, so marker values
        // stay unresolved in the copy; the grid bits are cloned so setGrid on one style leaves the
        // other alone.
        Style copy = new Style(paint, bordercolor);
        copy.fontname = fontname;
        copy.fontsize = fontsize;
        copy.fontstyle = fontstyle;
        copy.bits = (SuperBitSet)bits.clone();
        copy.align = align;
        copy.lineThickness = lineThickness;

        copy.dash_on = dash_on;
        copy.dash_off = dash_off;
        copy.dash_phase = dash_phase;
        copy.rotate = rotate;
        copy.graph = graph;
        return copy;
    }

    Style copyWithGraph(Graph graph) {
        // The graph is set on this style as well, not only on the copy.
        setGraph(graph);
        return (Style)clone();
    }

    void setGraph(Graph graph) {
        this.graph = graph;
    }

    Graph getGraph() {
        return graph;
    }


    // Marker for a color that is taken from the graph's default border color
    static final Color unsetBorderColor = new Color(0,255,0,0);

    @Override
    public String toString() {
        // Alignment and rotation show only when a font is set, the border only when none is.
        String str = "(";
        if (this.paint != null)
            str += "Color: " + toHex(this.paint);
        if (fontname == null) {
            if (bordercolor != null)
                str += " Border: " + toHex(bordercolor);
        } else {
            str += " ta:";
            str += ((this.align & 1) == 1) ? "T" : "";
            str += ((this.align & 16) == 16) ? "M" : "";
            str += ((this.align & 4) == 4) ? "B" : "";
            str += ((this.align & 8) == 8) ? "L" : "";
            str += ((this.align & 32) == 32) ? "C" : "";
            str += ((this.align & 2) == 2) ? "R" : "";
            str += " r:" + (this.rotate);
        }
        str += ")";
        return str;
    }

    private static String toHex(Paint col) {
        if (col instanceof Color) {
            Color color = (Color)col;
            if (color != null) {
                char[] digits = {'0','1','2','3','4','5','6','7','8','9','A','B','C','D','E','F'};
                int blue = color.getBlue(), green = color.getGreen(), red = color.getRed();
                // Two hex digits per channel: red 200 gives "C8". Alpha is left out.
                return "#" + digits[red/16] + digits[red%16] + digits[green/16] + digits[green%16] + digits[blue/16] + digits[blue%16];
            } else {
                return "#null";
            }
        } else {
            // Non-Color paints print with their own toString.
            return col.toString();
        }
    }

    /**
     * These static defaults are shared by every style and graph in the JVM.
     */
    static double fontScale = 1.0d;
    static double defaultLineThickness = 1.0d;
    static double pieEdgeDegrees = 5d;

    static int lightLevel = 70;
    static Vector3 lightVector = new Vector3(1d,0d,0d);

    static Color defaultBorderColor = Color.black;

   /**
    * Scale the font size - e.g to make text bigger or smaller. 1 (the default) means no change.
    */
    public static void setFontScale(double delta) {
        fontScale = delta;
    }

    public static double getFontScale() {
        return fontScale;
    }

   /**
    * Set the light level, from 0 to 100. Values outside this range are clamped.
    */
    public static void setLightLevel(int percent) {
        // Clamped: 150 becomes 100, -5 becomes 0.
        lightLevel = Math.min(Math.max(0, percent), 100);
    }

    /**
     * Set the direction of the light source.
     */
    public static void setLightVector(int r,int g,int b) {
        lightVector = new Vector3(r, g, b);
    }

    public static void setDefaultBorderColor(Color c) {
        defaultBorderColor = c;
    }

    public static Color getDefaultBorderColor() {
        return defaultBorderColor;
    }

    /**
     * Set the default thickness of the lines drawn on bars and slices.
     */
    public static void setDefaultLineThickness(double t) {
        defaultLineThickness = t;
    }

    /**
     * Set the number of degrees used for the edges of pie slices.
     */
    public static void setPieEdgeDegrees(double t) {
        pieEdgeDegrees = t;
    }

}
