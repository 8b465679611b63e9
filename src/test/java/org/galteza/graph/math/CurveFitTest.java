/*
 * Checks curve fits built from DataCurve points. A Catmull-Rom spline must pass through its points
 * and keep to their x range. Polynomial.fit must reproduce known polynomials, even when a y value
 * is zero. A Matrix inverse must cope with a zero on the diagonal.
 */
package org.galteza.graph.math;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CurveFitTest {

    static DataCurve points(double[] x, double[] y) {
        DataCurve c = new DataCurve();
        for (int i = 0; i < x.length; i++) c.set(x[i], y[i]);
        return c;
    }

    @Test
    void splinePassesThroughItsPoints() {
        double[] x = { 0, 1, 2, 4 }, y = { 1, 3, 2, 5 };
        Spline spline = new Spline(Spline.CATMULLROM, points(x, y));
        for (int i = 0; i < x.length; i++) {
            assertEquals(y[i], spline.get(x[i]), 1e-9);
            assertTrue(spline.point(x[i]));
        }
        // Between 1 and 2 the curve turns smoothly, not along the straight line.
        assertNotEquals(2.5, spline.get(1.5), 0.01);
        // Past the last x, 4, the spline has no value and returns NaN.
        assertTrue(Double.isNaN(spline.get(5)));
        assertEquals(0, spline.getMin());
        assertEquals(4, spline.getMax());
    }

    @Test
    void polynomialFitsPointsOfAQuadratic() {
        // y = 1 + 2x + 3x^2
        Polynomial p = Polynomial.fit(points(new double[] { 0, 1, 2, 3 }, new double[] { 1, 6, 17, 34 }));
        // 1 + 2·1.5 + 3·1.5² = 1 + 3 + 6.75 = 10.75.
        assertEquals(10.75, p.get(1.5), 1e-6);
        assertEquals(1, p.get(0), 1e-6);
        // A function curve has no range of its own.
        assertTrue(Double.isInfinite(p.getMin()));
        assertEquals(0, p.steps().length);
    }

    @Test
    void polynomialFitsPointsWithAZeroY() {
        // The cubic through these four points is 2/3 x^3 - 5/2 x^2 + 23/6 x; the first y is 0.
        Polynomial p = Polynomial.fit(points(new double[] { 0, 1, 2, 3 }, new double[] { 0, 2, 3, 7 }));
        // 2/3·0.125 − 5/2·0.25 + 23/6·0.5 = 0.0833 − 0.625 + 1.9167 = 1.375.
        assertEquals(1.375, p.get(0.5), 1e-6);
        assertEquals(2.375, p.get(1.5), 1e-6);
    }

    @Test
    void inverseFindsPivotBelowAZeroDiagonal() {
        // This matrix swaps the first two rows and has a zero at (0,0), so inverting it needs a
        // pivot from a lower row; it is its own inverse, so m times its inverse must be the
        // identity.
        Matrix m = new Matrix(3, 3);
        m.set(1, 0, 1);
        m.set(0, 1, 1);
        m.set(2, 2, 1);
        Matrix product = m.mul(m.inverse());
        for (int i = 0; i < 3; i++)
            for (int j = 0; j < 3; j++)
                assertEquals(i == j ? 1 : 0, product.get(i, j), 1e-9);
    }
}
