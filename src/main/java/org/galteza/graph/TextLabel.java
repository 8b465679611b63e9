/*
 * Places a text string at a point in 3D space as a Shape2, measuring it through a shared Output
 * and painting it with optional rotation. The bounding box is measured lazily and cached, as is
 * the plane z = location.z, and transform clears both whenever it moves the label. When a label is
 * built with a from point and a to point, transform also turns the text to follow the transformed
 * line between them. paint flips text that would read upside down and mirrors its alignment to
 * match.
 */
package org.galteza.graph;

import org.galteza.graph.output.Output;

class TextLabel extends Shape2 {

    protected Point location;
    protected final String text;
    protected BoundingBox box=null;
    private Point fromPoint, toPoint; // Arrow
    private Plane cachedPlane=null;

    /*
     * Set the Output instance used to measure text.
     */
    private static Output output;
    /**
     * Must be set before any bounding box is measured; every label shares it.
     */
    public static void setOutput(Output o) {
        output = o;
    }

    /*
     * Strip trailing spaces from the text.
     */
    private static final String trimTrailingSpaces(String s) {
        while (s.length()>0 && s.charAt(s.length()-1)==' ') {
            s = s.substring(0,s.length()-1);
        }
        return s;
    }

    public TextLabel(String text,Point location,Style style,Point from,Point to) {
        // Trailing spaces are dropped, so ab followed by spaces is stored and measured as ab.
        this.text = (text==null) ? null : trimTrailingSpaces(text);
        this.location = location;
        // The label works on its own clone, so later alignment or rotation changes leave the
        // caller's style object alone.
        this.style = (Style)(style==null?null:style.clone());
        this.fromPoint=from;
        this.toPoint=to;
    }

    public TextLabel(String text,Point location,Style style) {
        this.text = text==null ? null : trimTrailingSpaces(text);
        this.location = location;
        this.style = (Style)(style==null?null:style.clone());
        this.fromPoint=this.toPoint=null;
    }
    
    public Object clone() {
        // The copy shares the location Point and starts with no cached box.
        return new TextLabel(text,location,style, fromPoint,toPoint);
    }

    public boolean isNull() {
        return text.equals("");
    }

    public BoundingBox getBoundingBox() {
        if (box==null) {
            box = output.getTextBox(text, style);
            // Measured relative to the origin, then shifted by location: a box from (-2, -3) to
            // (40, 8) at location (100, 50) becomes (98, 47) to (140, 58).
            box = new BoundingBox(new Point(location.x() + box.getMinX(), location.y() + box.getMinY()),
                                  new Point(location.x() + box.getMaxX(), location.y() + box.getMaxY()));
        }
        return box;
    }

    public Plane plane() {
        if (cachedPlane == null)
            cachedPlane = new Plane(0, 0, 1, -location.z());
        return cachedPlane;
    }

    public void transform(Transform t) {
        location = t.transform(location);
        if (fromPoint!=null&&toPoint!=null) {
            fromPoint=t.transform(fromPoint);
            toPoint=t.transform(toPoint);
            // The rotation follows the transformed from-to line: PieSlice.atan of its x difference
            // and reversed y difference, minus 180 degrees.
            style.setRotate(PieSlice.atan(toPoint.x()-fromPoint.x(), fromPoint.y()-toPoint.y())-180);
        }
        cachedPlane=null;
        box=null;
    }

    public boolean equals(Object o) {
        if (o instanceof TextLabel) {
            TextLabel textlabel = (TextLabel)o;
            return location.equals(textlabel.location)&&text.equals(textlabel.text);
        } else {
            return false;
        }
    }

    public String toString() {
        return "[Text: text=\""+text+"\" p="+location+"]";
    }

    public void paint(Output output) {
        double rotate = style.getRotate();
        int align = style.getAlign();
        // Angles from 89 up to 270 are turned by 180, and the alignment is mirrored to keep the
        // anchor on the same side; rotate 180 with align 9 paints at 0 with align 6. Bit 32 blocks
        // the 8/2 swap and bit 16 blocks the 1/4 swap.
        if (output.canRotate() && rotate>=89 && rotate<270) {
            rotate-=180;
            // Implement Horizontal mirror
            if ((align & 32) != 32) {
                if ((align & 8) == 8) {
                    align-=8;
                    align+=2;
                }
                else if ((align & 2) == 2) {
                    align-=2;
                    align+=8;
                }
            }
            // Implement Vertical mirror
            if ((align & 16) != 16) {
                if ((align & 1) == 1) {
                    align-=1;
                    align+=4;
                }
                else if ((align & 4) == 4) {
                    align-=4;
                    align+=1;
                }
            }
        }
        // Painting uses a clone, so the stored rotation and alignment stay unchanged.
        Style s2 = (Style)style.clone();
        s2.setAlign(align);
        s2.setRotate(rotate);
        output.text(text, location.x(), location.y(), s2);
    }

    public Shape2[] split(Plane pl) {
        // Side 1 goes in the first slot and side 2 in the second; any other value leaves both
        // slots null.
        int side = pl.side(location);
        Shape2 shape2[] = new Shape2[2];
        shape2[1] = shape2[0] = null;
        if (side == 1)
            shape2[0] = this;
        else if (side == 2)
            shape2[1] = this;
        return shape2;
    }

}
