/*
 * Turns a curve element of a report graph into a Curve: the element's tag picks between a curve
 * computed from a named method and a curve built from child point elements. addKid filters
 * children as they are attached. getCurve later reads the accepted points once, parsing each x as
 * a number or a date and each y as a number or special value, and caches the result in the curve
 * field. Malformed points are reported as document warnings and skipped.
 */
package org.galteza.report;

import java.awt.Color;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.galteza.graph.formatter.DateFormatter;
import org.galteza.graph.math.Curve;
import org.galteza.graph.math.DataCurve;
import org.galteza.graph.math.SimpleCurve;
import org.xml.sax.SAXException;

/**
 * This class represents a curve block within a graph block.
 */
class GraphCurve extends AbstractBlock {
    
    /**
     * The curve object that this block encapsulates
     */
    Curve curve;
    
    /**
     * The name of this curve. This is the value of the
     * <code>name</code> attribute.
     */
    public String getName() throws SAXException {
        return getStringAttribute(Atts.NAME);
    }
    
    /**
     * The colour of this curve. This is the value of the
     * <code>color</code> attribute, as read by <code>getColorAttribute()</code>.
     */
    public Color getColor() throws SAXException {
        return getColorAttribute(Atts.COLOR);
    }
    
    /**
     * The marker to use for this curve, read from the <code>marker</code> attribute.
     * The result is the index of the first known marker name found in the value,
     * plus flag bits (256, 128, 1024, 512) for each modifier word it contains.
     * Returns 0 if the attribute is missing or matches no marker.
     */
    public int getMarker() throws SAXException {
        // The position in this local array becomes the returned marker number, so reordering it
        // changes the numbers callers receive. The first entry found in the value wins, so a value
        // containing two marker names yields the earlier one.
        String[] markers = {strings[1], strings[7], strings[4], strings[3], strings[2], strings[9], strings[8], strings[6]};
        String m = getStringAttribute(Atts.MARKER);
        if (m != null) {
            // Lowercasing the value makes the match case-insensitive, but only for table entries
            // that are themselves lowercase.
            m = m.toLowerCase();
            for (int i=0;i<markers.length;i++) {
                if (m.indexOf(markers[i]) >= 0) {
                    // The modifier words are tested independently and their bits added. For
                    // example, a value holding the third marker name and the strings[10] word
                    // gives 2 + 128 = 130.
                    return i
                        + ((m.indexOf(strings[5])>=0) ? 256 : 0)
                        + ((m.indexOf(strings[10])>=0) ? 128 : 0)
                        + ((m.indexOf(strings[0])>=0) ? 1024 : 0)
                        + ((m.indexOf(strings[11])>=0) ? 512 : 0);
                }
            }
        }
        // Reached for a missing attribute or a value containing none of the marker names, so "no
        // match" and the first marker both come back as 0.
        return 0;
    }
    
    /**
     * Create a new GraphCurve object with the supplied attributes.
     */
    public GraphCurve(Map atts) throws SAXException {
        super(atts);
        // A missing name is reported at construction, so later calls to getName can still return
        // null.
        if (getAttribute(Atts.NAME)==null) {
            document.error(strings[34]);
        }
    }
    
    public void addKid(Node kid) throws SAXException  {
        // A curve with this tag is the method-built kind in getCurve, which reads no children, so
        // every child is warned about and dropped.
        if (getTag().equals(strings[16])) {
            document.warning(""+getTag()+strings[27]+kid.getTag()+"");
        } else if (getTag().equals(strings[12]) && !kid.getTag().equals(strings[28])) {
            // For the point-data kind, only children with the strings[28] tag are attached;
            // anything else is warned about and never reaches kids.
            document.warning(""+getTag()+strings[29]+kid.getTag()+"");
        } else {
            super.addKid(kid);
        }
    }
    
    /**
     * Get the {@link org.galteza.graph.math.Curve} object
     * represented by this block: either a
     * {@link org.galteza.graph.math.SimpleCurve} built from the method attribute,
     * or a {@link org.galteza.graph.math.DataCurve} built from the child points.
     */
    public Curve getCurve() throws SAXException {
        // The curve is built once and cached. Children added after the first call are not
        // reflected in it. If construction fails, the field stays null, so the next call tries
        // again.
        if (curve == null) {
            if (getTag().equals(strings[16])) {
                try {
                    curve = new SimpleCurve(getStringAttribute(Atts.METHOD));
                } catch (NoSuchMethodException e) {
                    // On an unknown method the warning is issued and null is returned. A tag
                    // matching neither kind also returns null.
                    document.warning(strings[14]+getAttribute(Atts.METHOD)+strings[19]);
                }
            } else if (getTag().equals(strings[12])) {
                curve = new DataCurve();
                for (int i=0;i<kids.size();i++) {
                    Node point = (Node)kids.get(i);
                    double d1=0, d2=0;
                    boolean invalid = false;
                    try {
                        // A null x attribute makes Double.parseDouble throw NullPointerException
                        // rather than NumberFormatException. That exception escapes parseNumeric
                        // and is handled by the generic catch below as an invalid point.
                        d1 = parseNumeric((String)point.getAttribute(Atts.X));
                    } catch (SAXException e) {
                        // SAXException is itself an Exception, so it must be caught first and
                        // rethrown. Otherwise errors raised through document.error would be turned
                        // into warnings.
                        throw e;
                    } catch (Exception e) {
                        document.warning(strings[13]+point.getAttribute(Atts.X)+strings[15]+getName()+strings[17]);
                        invalid = true;
                    }
                    try {
                        // The y value is parsed even when x already failed, so one bad point can
                        // produce two warnings before it is skipped.
                        d2 = parseValue((String)point.getAttribute(Atts.Y));
                    } catch (Exception e) {
                        document.warning(strings[18]+point.getAttribute(Atts.Y)+strings[15]+getName()+strings[17]);
                        invalid = true;
                    }
                    if (!invalid) {
                        ((DataCurve)curve).set(d1, d2);
                    }
                }
            }
        }
        return curve;
    }

    /**
     * Parse the supplied string into a numerical value, permitting special
     * values for NaN and positive and negative infinity.
     */
    private double parseValue(String s) {
        // The three special spellings are compared exactly, with case sensitivity. Any other text
        // goes to Double.parseDouble, whose NumberFormatException propagates to getCurve.
        if (s.equals(strings[33])) {
            return Double.NaN;
        } else if (s.equals(strings[32])) {
            return Double.POSITIVE_INFINITY;
        } else if (s.equals(strings[31])) {
            return Double.NEGATIVE_INFINITY;
        } else {
            return Double.parseDouble(s);
        }
    }

    /**
     * Parse the supplied string into a numerical value. Just like
     * Double.parseDouble(), except it permits dates as well. 
     */
    private double parseNumeric(String s) throws SAXException {
        double value = Double.NaN;
        try {
            // A plain number is tried first, so a date is only attempted for text that is not a
            // valid double.
            value = Double.parseDouble(s);
        } catch (NumberFormatException e) {
            Date date = parseDate(s);
            if (date == null) {
                document.error(strings[30]+s+"");
            }
            value = DateFormatter.toDouble(date);
        }
        return value;
    }
    
    private static Date parseDate(String s) {
        Date d = null;
        if (d==null) {
            // The formats are tried in this fixed order and the first one that accepts the whole
            // text wins. Changing the order changes which pattern reads input that more than one
            // pattern can accept.
            d = parseDateWithFormat(strings[24], s);
        }
        if (d==null) {
            d = parseDateWithFormat(strings[25], s);
        }
        if (d==null) {
            d = parseDateWithFormat(strings[26], s);
        }
        if (d==null) {
            d = parseDateWithFormat(strings[22], s);
        }
        if (d==null) {
            d = parseDateWithFormat(strings[23], s);
        }
        if (d==null) {
            d = parseDateWithFormat(strings[21], s);
        }
        if (d==null) {
            d = parseDateWithFormat(strings[20], s);
        }
        return d;
    }
    
    private static Date parseDateWithFormat(String fmt, String s) {
        DateFormat format = new SimpleDateFormat(fmt);
        ParsePosition p = new ParsePosition(0);
        // Strict parsing rejects out-of-range fields such as a 13th month instead of rolling them
        // over. The ParsePosition form signals failure by returning null rather than by throwing.
        format.setLenient(false);
        try {
            Date d = format.parse(s, p);
            // This runs only for patterns containing the strings[36] marker after their first
            // character, and only when text is left over. The leftover text is then read as a
            // numeric offset of three sign-and-hour characters followed by minutes.
            if (fmt.indexOf(strings[36])>0 && p.getIndex()!=s.length()) {
                String suffix = s.substring(p.getIndex());
                s = s.substring(0,p.getIndex());
                if (suffix.equals("")) {
                    suffix = strings[35];
                }
                // A colon after the hours is removed, so "+05:30" becomes "+0530".
                if (suffix.charAt(3)==':') {
                    suffix = suffix.substring(0,3)+suffix.substring(4);
                }
                String mins = suffix.substring(3);
                String hrs = suffix.substring(0,3);
                if (hrs.charAt(0)=='+') {
                    hrs = hrs.substring(1);
                }
                // Tracing "+0530": hrs "+05" loses its plus sign to become "05", mins is "30", and
                // the offset is (5*3600 + 30*60) * 1000 = 19800000 ms.
                int offsetMs = ((Integer.parseInt(hrs)*60*60)+(Integer.parseInt(mins)*60)) * 1000;

                TimeZone tz = TimeZone.getDefault();
                // The date was parsed in the default zone, so that zone's raw offset, plus its DST
                // saving when in effect, is taken off. The shift then moves the time from the
                // stated offset to the correct instant.
                offsetMs -= tz.getRawOffset();
                if (tz.inDaylightTime(d)) {
                    offsetMs -= tz.getDSTSavings();
                }
                d = new Date(d.getTime()-offsetMs);
            }
            // Because s was cut to the parsed part when an offset was consumed, only unconsumed
            // text that was not handled as an offset rejects the match here.
            if (p.getIndex() != s.length()) {
                d = null;
            }
            // Any exception from a malformed offset suffix, or from a failed parse, lands in the
            // catch and counts as this format not matching.
            return d;
        } catch (Exception e) {
            // not a match for this format
           return null;
        }
    }  

    /**
     * Text constants for the class, referred to only by index. Each entry is built by passing a
     * literal through stringToChars and then decode, once, when the class is initialised.
     */
    private static String[] strings = {
        decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")),
        decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")),
        decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")),
        decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")),
        decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")),
        decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")),
        decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")), decode(stringToChars("")),
        decode(stringToChars("")), decode(stringToChars(""))};

        private static char[] stringToChars(final String s) {
            final char[] chars = s.toCharArray();
            // For a one-character input, the first character gets an extra XOR with 0x12 before
            // decode applies its own key.
            if (chars.length < 2) chars[0] ^= 0x12;
            return chars;
        }

        private static String decode(final char[] str) {
            final char[] chars = str;
            for (int i=0,len=chars.length;i<len;i++) {
                // Each character is XORed in place with a key chosen by its position modulo 5,
                // cycling through 20, 76, 78, 35 and 18. For example, position 7 gives 7 % 5 = 2
                // and key 78.
                chars[i] ^= i%5==0?20:i%5==1?76:i%5==2?78:i%5==3?35:18;
            }
            // Interning lets equal table entries share one instance; comparisons elsewhere still
            // use equals.
            return new String(chars).intern();
        }

}
