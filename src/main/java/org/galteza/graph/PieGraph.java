package org.galteza.graph;

import java.awt.Paint;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.galteza.graph.formatter.PercentageFormatter;

/**
 * A pie chart. Each slice is set by name with {@link #set set(String, double)}, and its color
 * with {@link #setColor setColor(String, Paint)}. Values must be zero or more; slices with a
 * value of zero are dropped unless {@link #optionDisplayZeros optionDisplayZeros(true)} is called.
 * <p>
 * If more than one slice is smaller than the percentage given to
 * {@link #optionOtherPercentage optionOtherPercentage}, those slices are combined into a single
 * slice labelled with the label set by {@link #optionOtherLabel optionOtherLabel} (by default "Other").
 */
public class PieGraph extends Graph {

    /**
     * Key type: labels drawn flat inside the pie, and flat outside it for small slices.
     */
    public static final int KEY_FLAT_INNER_FLAT_OUTER=4;
    /**
     * Key type: labels drawn rotated inside the pie, and flat outside it for small slices.
     */
    public static final int KEY_ROTATED_INNER_FLAT_OUTER=5;

    /**
     * Key type: labels drawn flat inside the pie, and rotated outside it for small slices.
     */
    public static final int KEY_FLAT_INNER_ROTATED_OUTER=6;
    /**
     * Key type: labels drawn rotated inside the pie, and rotated outside it for small slices.
     */
    public static final int KEY_ROTATED_INNER_ROTATED_OUTER=7;
    /**
     * Key type: labels drawn flat outside the pie.
     */
    public static final int KEY_FLAT_OUTER=8;
    /**
     * Key type: labels drawn rotated outside the pie.
     */
    public static final int KEY_ROTATED_OUTER=10;


    /**
     * Don't display percentages.
     */
    public static final int PERCENTAGE_NONE=0;

    /**
     * Append the percentage of each slice to its key label.
     */
    public static final int PERCENTAGE_WITH_KEY=9;

   /**
     * Display the percentage of each slice inside the slice.
     */
    public static final int PERCENTAGE_INLINE=17;

   
    private double pieHeight;
    private double outerKeyAngle;
    private double outerKeyLineLength;
    private double otherThreshold;
    private double largeSliceDegrees; 
    private boolean displayZeros;
    private int percentageMode;
    private String otherLabel;
    private Map sliceOffsets;
    
    private double yRotation = 0d;
    private SampleSet data;

    /**
     * Defaults: a pie 22.5 units high on a radius of 150, inner labels moved outside for slices
     * under 10.8°, key leaders reaching 1.2 times the radius, no Other grouping, and slices over
     * 90° counted as large.
     */
    public PieGraph() {
        data = new SampleSet();
        sliceOffsets = new HashMap();
        optionHeight(15d);
        optionOuterKeyPercentage(3d);
        optionOuterKeyLineLength(20d);
        optionOtherLabel("Other");
        // A threshold of 0° groups nothing, since no slice angle is below zero.
        optionOtherPercentage(0);
        optionFixedAspectRatio(true);
        optionDisplayZeros(false);
        largeSliceDegrees = 90d;
    }

   /**
    * Specify the color to be used for the given label
    */
    public void setColor(String name, Paint p) {
        key.setKey(name, p);
    }

   /**
    * Extend the specified slice out from the center by the given amount.
    */
    public void extendSlice(String name, double amount) {
        sliceOffsets.put(name, amount);
    }

   /**
    * Set the value of the given slice
    */
    public void set(String attrib, double value) {
        // Negative values are rejected; each slice's angle is its value's share of the total.
        if (value < 0)
            throw new IllegalArgumentException("Pie graph values must always >= zero");
        // The slice's key index serves as its x coordinate in the sample set.
        data.set(key.find(attrib), 0d, 0d, value);
    }

    @Override
    public void optionDisplayKey(int type) {
        super.optionDisplayKey(type);
    }

    public void optionHeight(double perc) {
        // The height is a percentage of the pie radius of 150, so 15 gives 22.5.
        pieHeight = perc / 100d * 150d;
    }

    public void optionDisplayZeros(boolean t) {
        displayZeros = t;
    }

    public void optionDisplayPercentage(int mode) {
        percentageMode = mode;
    }

   /**
    * If more than one slice is smaller than the given percentage, those slices are
    * consolidated into one slice labelled with the Other label.
    */
    public void optionOtherPercentage(double amount) {
        // 3.6 degrees per percent, so 5% becomes 18°.
        otherThreshold = 3.6d * amount; // convert to degrees
    }

   /**
    * Set the label for the Other slice. Default is "Other".
    */
    public void optionOtherLabel(String label) {
        otherLabel = label;
    }

    public void optionOuterKeyPercentage(double percentage) {
        outerKeyAngle = 3.6d * percentage;
    }

    public void optionOuterKeyLineLength(double percentage) {
        // Stored as a multiple of the radius: 20 gives 1.2, and the result is never below 1.01.
        outerKeyLineLength = 1.0d + Math.max(0.01d, percentage / 100.0d);
    }

    @Override
    public void optionYRotation(double rotation) {
        this.yRotation = rotation;
    }

    @Override
    public void optionXRotation(double r) {
        // The base class receives the negated rotation.
        super.optionXRotation(-r);
    }

    @Override
    protected void complete() {
        super.complete();

        // Key types with bit 4 or 8 set draw their labels around the pie itself.
        if ((keytype & 0xc) != 0) {
            if ((percentageMode & 0x18) == (PERCENTAGE_INLINE & 0x18)) {
                percentageMode = (percentageMode & 7) + (PERCENTAGE_WITH_KEY & 0x18);
            }

            // With an outer-only key, any label placed with location 4 (the inline percentages) on
            // a slice under 360° is moved outside the pie.
            if ((keytype & 4) == 0) {
                outerKeyAngle = 360d;
            }
        }

       // Sum the slice values, dropping zero slices unless they are to be displayed

        double sum = 0d;
        double angle = 0d;
        double smallsum = 0d;
        Point p = new Point(0d,0d,0d);
        Set set = data.getXSet();
        // Zero slices are removed through the iterator, so the later passes over the same set skip
        // them.
        for (Iterator i=set.iterator(); i.hasNext(); ) {
            double value = data.get((Double)i.next(), 0d, 0d);

            if (value == 0d && !displayZeros) {
                i.remove();
                continue;
            }

            sum += value;
        }
       
        // An empty or all-zero pie draws nothing and returns before the key style is reset; this
        // also keeps the divisions below off a zero total.
        if (sum == 0d)
            return;

        
        // Grouping happens only when two or more slices fall below the threshold; a single small
        // slice keeps its own place.
        int smallcount = 0;
        for (Iterator i = set.iterator(); i.hasNext();) {
            Double slice = (Double)i.next();
            double value = data.get(slice, 0d, 0d);
            // Despite its name this is in degrees: a value of 10 out of a total of 40 gives 90.
            double percent = ((value / sum) * 360d);
            if (percent < otherThreshold)
                smallcount++;
        }
        for (Iterator i = set.iterator(); i.hasNext();) {
            Double slice = (Double)i.next();
            double value = data.get(slice, 0d, 0d);
            double percent = ((value / sum) * 360d);
            if (smallcount > 1 && percent < otherThreshold) {
                smallsum = smallsum + value;
            } else {
                Style style = new Style(key.getColor(slice.intValue()));
                style.setGraph(this);
                // Angles come from the running value total, so values 10 and 30 give slices from
                // 0° to 90° and 90° to 360°, both shifted by the Y rotation. Grouped slices don't
                // advance the total.
                addSlice(p, style, key.getKey(slice.intValue()), ((angle / sum) * 360d) + yRotation, (((angle + value) / sum) * 360d) + yRotation, value);
                angle = angle + value;
            }
        }
        // The Other slice goes last, and is skipped when every grouped slice is zero.
        if (smallsum != 0) {
             Style style = new Style(key.getColor(key.find(otherLabel)));
             style.setGraph(this);
             addSlice(p, style, otherLabel, ((angle / sum) * 360d) + yRotation, (((angle + smallsum) / sum) * 360d) + yRotation, smallsum);
        }


       // Reset the rotation and alignment of the key style
        if (keystyle != null) {
            keystyle.setRotate(0d);
            keystyle.setAlign(Style.LEFT|Style.MIDDLE);
        }
    }

    private void addSlice(Point p, Style style, String name, double startAngle, double endAngle, double value) {
        Style wstyle = new Style(Style.getDefaultBorderColor());
        wstyle.setGraph(this);
        key.needKey(key.find(name));
        // Move the slice outward if an offset was set for it
        int flags = 24;
        // Once any slice has an offset, every slice gets flag bits 3, not just the offset one.
        if (sliceOffsets.size() > 0) 
            flags = flags | 3;
        // Twice the mid angle: a slice from 0° to 90° is pushed out along 45°.
        double z = startAngle + endAngle;
        if (sliceOffsets.containsKey(name))
            p = PieSlice.piePoint(p, z / 2d, (Double)sliceOffsets.get(name), 0, false);

       // Label origin, raised to about half the height of the pie
        Point q = PieSlice.piePoint(p, 0d, 0d, pieHeight / 1.98d, false);
        // Zero slices kept by optionDisplayZeros draw no wedge but still get their key entry and
        // labels.
        if (value != 0d) {
        	addElement(new PieSlice(name, p, startAngle, endAngle, 150d, pieHeight, flags, style));
        }

        if ((percentageMode & 0x18) == 8) {
        	// The low three bits of the mode go to the formatter; the fraction is the slice's
        	// share of a full turn, so 90° gives 0.25.
        	String percentagelabel = new PercentageFormatter(percentageMode & 7).format((endAngle - startAngle) / 360d);
        	int index = key.find(name);
        	// The key entry is renamed, and the slice label drawn below carries the percentage
        	// too.
        	name += " ("+percentagelabel+")";
            key.setKey(index, name);
        } else if ((percentageMode & 0x18) == 16 && keystyle != null) {
        	// Inline percentages are placed as flat inner labels, moving outside for slices under
        	// the outer key angle.
        	addSliceLabel(new PercentageFormatter(percentageMode & 7).format((endAngle - startAngle) / 360d), 4, q, startAngle, endAngle, wstyle);
        }

        // Slice labels are drawn only when a key style is set.
        if (keystyle != null) {
        	addSliceLabel(name, keytype, q, startAngle, endAngle, wstyle);
        }
    }

   /**
    * draw the text at the mid point of the slice or outside it with (arrow + label)
    */
    private void addSliceLabel(String name, int location, Point p, double z1, double z2, Style localfill) {
        // Working on a copy keeps the alignment and rotation set below off the shared key style;
        // keystyle must not be null here.
        Style labelfill = (Style) keystyle.clone();
           // extract angle of key for further processing - at this point, either
           // KEY_INNER or KEY_OUTER is being used
           if ((location & 0xc) != 0) {
            double angle1 = (z1 + z2) / 2d;
            // Brings the mid angle into 0 to 360 for angles above -360: 400 becomes 40 and -30
            // becomes 330.
            angle1 = (angle1 + 360d) % 360d;
               // slices too small for an inner label are labelled outside the pie
               if ((location & 4) == 4 && z2-z1 < outerKeyAngle) {
                 // Keeps the rotated bit and swaps inner for outer: 4 and 5 become 8, 6 and 7
                 // become 10. Clearing bit 4 also skips the inner block below.
                 location = (location & 2) + 8; 
               }
            if ((location & 8) == 8) {
                   // 180 by default: the radius times the outer key line length.
                   double keydistance = 150d * outerKeyLineLength;
                   Point q = PieSlice.piePoint(p, angle1, 150d, 0, false);
                   if ((location & 2) == 2) {
                       labelfill.setAlign(Style.LEFT|Style.MIDDLE);
                       // Turns the text to run outward along the slice's radius.
                       labelfill.setRotate(angle1 - 90d);
                       Point r = PieSlice.piePoint(p, angle1, keydistance, 0, false);
                       addElement(new TextLabel(name, r, labelfill, p, PieSlice.piePoint(p, angle1, 150d, 0, false)));
                       // The leader line runs from the rim to 95% of the key distance, stopping
                       // short of the label.
                       r = PieSlice.piePoint(p, angle1, keydistance*0.95d, 0, false);
                       addElement(new FaceElement(name+"-OutKey", q, r, localfill));
                   } else {
                       int arrowalign = 0;
                       // Eight sectors about 45° wide, centred on multiples of 45°, each choose an
                       // alignment; the first wraps through 0°.
                       if (angle1 < 22d || angle1 >= 338d) {
                    	   arrowalign = Style.BOTTOM|Style.CENTER; 
                       } else if (angle1 < 67d) {
                    	   arrowalign = Style.BOTTOM|Style.LEFT; 
                       } else if (angle1 < 112d) {
                    	   arrowalign = Style.LEFT|Style.MIDDLE; 
                       } else if (angle1 < 157d) {
                    	   arrowalign = Style.TOP|Style.LEFT; 
                       } else if (angle1 < 202d) {
                    	   arrowalign = Style.TOP|Style.CENTER; 
                       } else if (angle1 < 247d) {
                    	   arrowalign = Style.TOP|Style.RIGHT; 
                       } else if (angle1 < 292d) {
                    	   arrowalign = Style.MIDDLE|Style.RIGHT; 
                       } else if (angle1 < 338d) {
                    	   arrowalign = Style.BOTTOM|Style.RIGHT; 
                       }

                       labelfill.setAlign(arrowalign);
                       Point r = PieSlice.piePoint(p, angle1, keydistance, 0, false);
                       addElement(new ArrowLabel(name, r, q, labelfill));
                   }
               } 
            
    
               if ((location & 4) == 4) {
                   if ((location & 1) == 1) {
                       // A slice wider than the large-slice size whose mid angle plus the Z
                       // rotation lies between 135 and 225, above 315 or below 45 gets a centred
                       // label; the sum is not normalised.
                       if ((z2 - z1) > largeSliceDegrees && (((angle1+zrotation) > 135 && (angle1+zrotation) < 225) || (angle1+zrotation) > 315 || (angle1+zrotation) < 45)) {
                           labelfill.setAlign(Style.MIDDLE|Style.CENTER);
                           // Distance from the centre shrinks as the slice widens, never below
                           // half the radius: 100° gives 120, 200° gives 75.
                           Point r = PieSlice.piePoint(p, angle1, 150d*Math.max(0.5, 80d/(z2-z1)), 0, false);
                           Point s1 = PieSlice.piePoint(p, z1, 150d, 0, false);
                           Point s2 = PieSlice.piePoint(p, z2, 150d, 0, false);
                           addElement(new TextLabel(name, r, labelfill, s1, s2));
                       } else {
                           labelfill.setAlign(Style.MIDDLE|Style.RIGHT);
                           // 142.5 is 95% of the radius; right alignment makes the text end just
                           // inside the rim.
                           Point r = PieSlice.piePoint(p, angle1, 142.5d, 0.0d, false);
                           addElement(new TextLabel(name, r, labelfill, p, r));
                       }
                   } else {
                       labelfill.setAlign(Style.MIDDLE|Style.CENTER);
                       // 75% of the radius.
                       Point r = PieSlice.piePoint(p, angle1, 112.5d, 0.0d, false);
                       addElement(new TextLabel(name, r, labelfill));
                   }
               }
           }
    }

    @Override
    protected void postpostcomplete() {
        canvas.flushPending();
    }
}
