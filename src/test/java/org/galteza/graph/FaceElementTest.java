package org.galteza.graph;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;

import org.junit.jupiter.api.Test;

class FaceElementTest {

    @Test
    void clockwiseFaceFacesViewerAndSplitsAcrossPlane() {
        Style s = new Style(Color.red);
        s.getBits().setAll();
        // Clockwise as seen from +z (y up): its normal points to +z.
        FaceElement square = new FaceElement("sq", new Point(0, 2, 0), new Point(2, 2, 0),
                                             new Point(2, 0, 0), new Point(0, 0, 0), s);
        assertEquals(1, square.plane().getNormalZ(), 1e-9);

        Plane x1 = new Plane(1, 0, 0, -1); // x = 1, side 2 is x > 1
        assertEquals(3, square.side(x1));
        Shape2[] parts = square.split(x1);
        assertEquals(0, parts[0].getBoundingBox().getMinX(), 1e-9);
        assertEquals(1, parts[0].getBoundingBox().getMaxX(), 1e-9);
        assertEquals(1, parts[1].getBoundingBox().getMinX(), 1e-9);
        assertEquals(4, ((FaceElement)parts[1]).getNumVertices());
        // the centre of a box off the origin is its midpoint
        assertEquals(1.5, parts[1].getBoundingBox().center().x(), 1e-9);

        // A line is cut into two segments, not lost.
        FaceElement line = new FaceElement("ln", new Point(0, 0, 0), new Point(2, 0, 0), s);
        parts = line.split(x1);
        assertEquals(2, ((FaceElement)parts[0]).getNumVertices());
        assertEquals(1, parts[1].getBoundingBox().getMinX(), 1e-9);
        assertEquals(2, parts[1].getBoundingBox().getMaxX(), 1e-9);

        // Lying in the plane: both parts null.
        Shape2[] none = square.split(new Plane(0, 0, 1, 0));
        assertNull(none[0]);
        assertNull(none[1]);
    }
}
