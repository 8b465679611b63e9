/*
 * Converts CSS-style lengths to points, parses colour values and stores many attribute values on
 * one Attributes object.
 */
package org.galteza.report;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import org.junit.jupiter.api.Test;

/**
 * Units and colours as Attributes reads them. (Matching and inheritance need Node, whose string
 * table is hidden.)
 */
class AttributesTest {

    /**
     * The argument 200 is the base for percentages (25% gives 50) and 10 the font size for em
     * (1.5em gives 15), with ex taken as half of it (1ex gives 5).
     */
    private static float pt(String s) {
        return Attributes.toPoints(s, 200, 10, null);
    }

    @Test
    void lengthsConvertToPoints() {
        // One inch is 72 points, and 2.54cm and 25.4mm are one inch each.
        assertEquals(72, pt("1in"), 1e-4);
        assertEquals(72, pt("2.54cm"), 1e-4);
        assertEquals(72, pt("25.4mm"), 1e-4);
        assertEquals(12, pt("1pc"), 1e-4);
        // A pixel counts as 0.75 pt, so 10px gives 7.5.
        assertEquals(7.5f, pt("10px"), 1e-4);
        assertEquals(15, pt("1.5em"), 1e-4);
        assertEquals(5, pt("1ex"), 1e-4);
        assertEquals(50, pt("25%"), 1e-4);
        // Surrounding spaces are trimmed and the unit is matched without regard to case.
        assertEquals(-3, pt(" -3PT "), 1e-4);
        // A bare number is taken as points.
        assertEquals(1.2f, pt("1.2"), 1e-4);
        assertEquals(-98145f, pt("normal"));
        // "auto" and an unknown unit both give 0.
        assertEquals(0, pt("auto"));
        assertEquals(0, pt("12furlongs"));
    }

    @Test
    void coloursParse() throws Exception {
        // Each digit of the short hex form is doubled: #123 becomes 11, 22, 33.
        assertEquals(new Color(0x11, 0x22, 0x33), Attributes.parseColor("#123"));
        assertEquals(new Color(0x12, 0x34, 0x56), Attributes.parseColor("#123456"));
        // A percentage channel scales to 255; a plain number is used as given.
        assertEquals(new Color(255, 128, 0), Attributes.parseColor("rgb(100%, 128, 0)"));
        assertEquals(Color.black, Attributes.parseColor(" Black "));
        // "transparent" gives the string "none" rather than a Color.
        assertEquals("none", Attributes.parseColor("transparent"));
        assertNull(Attributes.parseColor("#12"));
        assertNull(Attributes.parseColor("rgb(1,2)"));
        assertNull(Attributes.parseColor("bluish"));
        Attributes list = new Attributes(null, null);
        // List items may be separated by commas or by spaces, and may mix names, rgb() and hex;
        // the stored value is an Object[].
        list.set("colors", "red, rgb(0,0,255) #0f0");
        assertArrayEquals(new Object[] { Color.red, Color.blue, Color.green }, (Object[])list.getDirectObject(Atts.forName("colors")));
    }

    @Test
    void keepsManyAttributesOnOneNode() {
        Attributes a = new Attributes(null, null);
        // 200 distinct attribute ids set on one node must all read back.
        for (int att=0;att<200;att++) {
            a.set(att, "v"+att);
        }
        for (int att=0;att<200;att++) {
            assertEquals("v"+att, a.getDirectObject(att), "attribute "+att);
        }
    }
}
