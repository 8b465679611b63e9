/*
 * Checks that six grey pixels in a row reduce to two palette colours, the dark three sharing one
 * index and the light three another.
 */
package org.galteza.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class QuantizerTest {

    @Test
    void reducesToPaletteByMedianCut() {
        int[] data = { 0x000000, 0x020202, 0x040404, 0xFAFAFA, 0xFCFCFC, 0xFFFFFF };
        Quantizer q = new ArrayQuantizer(6, 1, 1, 0, data, 6, false, false, 0, 0, 0);
        int[] palette = q.getPalette();
        assertEquals(2, palette.length);
        int dark = q.getIndex(0, 0), light = q.getIndex(5, 0);
        assertNotEquals(dark, light);
        // Each entry is its group's middle grey with opaque alpha: 0x02 from 00,02,04 and 0xFC
        // from FA,FC,FF.
        assertEquals(0xFF020202, palette[dark]);
        assertEquals(0xFFFCFCFC, palette[light]);
        for (int x = 0; x < 6; x++) {
            assertEquals(x < 3 ? dark : light, q.getIndex(x, 0));
        }
    }
}
