package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LayoutBoxTest {

    @Test
    void stackedFloatsKeepTheirPlaceAndHeight() {
        // Three left floats side by side; the fourth doesn't fit beside them and waits for the
        // cursor to pass the shortest, then sits beside the two that remain
        LayoutBox box = new LayoutBox(200);
        box.addBoxLeft(10, 100, LayoutBox.CLEAR_NONE);
        box.addBoxLeft(20, 80, LayoutBox.CLEAR_NONE);
        box.addBoxLeft(30, 20, LayoutBox.CLEAR_NONE);
        LayoutBox.Box fourth = box.addBoxLeft(145, 10, LayoutBox.CLEAR_NONE);
        box.flush();
        assertEquals(30, fourth.getLeft(), 0.001);

        // Two right floats, the deeper one first: the height reaches its bottom
        box = new LayoutBox(200);
        box.addBoxRight(50, 100, LayoutBox.CLEAR_NONE);
        box.addBoxRight(50, 20, LayoutBox.CLEAR_NONE);
        box.flush();
        assertEquals(100, box.getHeight(), 0.001);
    }
}
