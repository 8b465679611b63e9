package org.galteza.graph.math;

/**
 * <p>A Spline is a Curve which is able to pass exactly through each of 
 * the points on its underlying data curve.</p>
 *
 * <p>Each Spline is constructed with a cubic basis matrix. The Matrix used
 * is important, because different matrices produce different types of
 * curves - contrast CATMULLROM splines with BSplines.
 * <p>The following cubic matricies are pre-defined for convenience -
 * <ul>
 *   <li>{@link #CATMULLROM}
 *   <li>{@link #BSPLINE}
 * </ul>
 * @see DataCurve
 */
public class Spline extends FunctionCurve {

    /**
     * Knots are in ascending X order. When built from a DataCurve, the first and last index hold
     * padding knots, and the data points sit between them.
     */
    double[] knotsX,knotsY;
    double min = Double.POSITIVE_INFINITY;
    double max = Double.NEGATIVE_INFINITY;
    Matrix basis;
    int rows;

    /**
     * Construct a Spline from the specified a 4x4 Matrix cubic basis,
     * and the points along the specified DataCurve.
     * @param basis the 4x4 cubic basis Matrix to use
     * @param source the DataCurve to use
     */
    public Spline(Matrix basis, DataCurve source) {
        // Only the row count is checked. Since rows is then 4, knotsX.length-rows+2 below equals
        // knotsX.length-2.
        if(basis.getRows() != 4) throw new IllegalArgumentException("Matrix must have 4 rows");
        // An empty curve has no first point, so the padding step below throws an index exception.
        double[][] data = source.getForFit();
        knotsX = new double[data[0].length+2];
        knotsY = new double[data[0].length+2];
        for(int i=0,l=data[0].length;i<l;i++) {
            knotsX[i+1] = data[0][i];
            knotsY[i+1] = data[1][i];
        }
        // Choose two arbitrary points off the end of the curve. using a straight line.
        knotsX[0] = data[0][0] - (data[0][data[0].length==1?0:1] - data[0][0]);
        // Each padding knot mirrors its neighbour across the end point: last X values 8 and 10
        // give 12. With a single point the padding equals that point.
        knotsX[knotsX.length-1] = data[0][data[0].length-1] + (data[0][data[0].length-1] - data[0][data[0].length==1?0:data[0].length-2]);
        knotsY[0] = data[1][0] - (data[1][data[0].length==1?0:1] - data[1][0]);
        knotsY[knotsY.length-1] = data[1][data[1].length-1] + (data[1][data[1].length-1] - data[1][data[0].length==1?0:data[1].length-2]);
        this.basis = basis;
        this.rows = this.basis.getRows();
        this.min = source.getMin();
        this.max = source.getMax();
    }

    /**
     * Construct a Spline from the specified a 4x4 Matrix cubic basis,
     * and the specified arrays of values.
     * @param basis the 4x4 cubic basis Matrix to use
     * @param knotsX the X values
     * @param knotsY the Y values
     */
    public Spline(Matrix basis, double[] knotsX, double[] knotsY) {
        if(basis.getRows() != 4) throw new IllegalArgumentException("Matrix must have 4 rows");
        this.knotsX = knotsX;
        this.knotsY = knotsY;
        this.basis = basis;
        this.rows = this.basis.getRows();
    }

    /**
     * Returns the point along this spline at the specified X value
     * @param x the X value to get the Y value for
     */
    public double get(double x) {
        // Only X between the first and last real knot is accepted.
        if(x<knotsX[1] || x>knotsX[knotsX.length-rows+2]) {
            return Double.NaN;
        }
        // Picks the first segment [i, i+1] whose end is not below x. That segment also draws on
        // knots i-1 and i+2, which the padding supplies.
        for(int i=1;i<knotsX.length-rows+2;i++) {
            if(x <= knotsX[i+1])
                return evaluate(x,i);
        }
        // Reached for NaN input, and for a single-point spline, whose loop has no segment.
        return Double.NaN;
    }

    /*
     * Uses the standard formula y=TMC for spline calculation, where T holds the powers
     * of the position within the segment starting at knot "hint", M is the basis matrix
     * and C holds the knots from hint-1 onwards.
     */
    private double evaluate(double px, int hint) {
        // Fraction of the way through the segment: knots 2 and 6 with x = 3 give 0.25.
        double step = (px-knotsX[hint])/(knotsX[hint+1]-knotsX[hint]);
        
        Matrix T,M,C;
        T = new Matrix(rows,1);
        // T is [t^3, t^2, t, 1], so t = 0.5 gives 0.125, 0.25, 0.5, 1.
        for(int i=0;i<rows;i++) T.set(i,0, Math.pow(step,rows-i-1));

        // Column 0 holds X and column 1 holds Y of the four surrounding knots. Only the Y result
        // is returned.
        C = new Matrix(2,rows);
        for(int i=0;i<rows;i++) {
            C.set(0,i, knotsX[i+hint-1]);
            C.set(1,i, knotsY[i+hint-1]);
        }
        M = T.mul(basis).mul(C);
        return M.get(1,0);
    }

    /**
     * Stays infinite for a Spline built from arrays, since only the DataCurve constructor sets min
     * and max.
     */
    public double getMin() {
        return min;
    }

    public double getMax() {
        return max;
    }

    /**
     * Drops the first and last knot, which are the padding knots when built from a DataCurve.
     */
    public double[] steps() {
        double[] s = new double[knotsX.length-2];
        System.arraycopy(knotsX,1,s,0,s.length);
        return s;
    }

    /**
     * Returns true IF AND ONLY IF the Spline is guaranteed to return
     * a specific point for all scalings of the graph. The matrix
     * Spline.CATMULLROM is guaranteed to return a specific point under
     * these rules.
     */
    public boolean point(double point) {
        // Identity test: only the shared CATMULLROM instance qualifies, not an equal copy. The
        // padding knots are checked too.
        if(basis == CATMULLROM) {
            for(int u=0;u<knotsX.length;u++)
                if(knotsX[u] == point) return true;
        }
        return false;
    }

    /**
     * The CATMULLROM basis matrix, built with a tension of 0.5.
     */
    public static final Matrix CATMULLROM,BSPLINE;
    private static final Matrix BEZIER;

    static {
        // Each source line below fills one row. With k = 0.5 the top row is -0.5, 1.5, -1.5, 0.5.
        float k = 0.5f;
        CATMULLROM = new Matrix(4,4);
        CATMULLROM.set(0,0, 0-k); CATMULLROM.set(1,0,  2-k); CATMULLROM.set(2,0, k-2); CATMULLROM.set(3,0,  k-0);
        CATMULLROM.set(0,1, 2*k); CATMULLROM.set(1,1,  k-3); CATMULLROM.set(2,1, 3-k*2); CATMULLROM.set(3,1, 0-k);
        CATMULLROM.set(0,2, 0-k); CATMULLROM.set(1,2,  0  ); CATMULLROM.set(2,2, k-0  ); CATMULLROM.set(3,2, 0  ); 
        CATMULLROM.set(0,3,   0); CATMULLROM.set(1,3,  1  ); CATMULLROM.set(2,3,   0  ); CATMULLROM.set(3,3, 0  );

        BSPLINE = new Matrix(4,4);
        // Entries are scaled by 1/6. This basis is not CATMULLROM, so point() always returns false
        // for it.
        BSPLINE.set(0,0,(-0x1)/6.0f);  BSPLINE.set(1,0,(3)/6.0f);  BSPLINE.set(2,0,(-3)/6.0f); BSPLINE.set(3,0,(0x1)/6.0f);
        BSPLINE.set(0,1,(0x3)/6.0f);  BSPLINE.set(1,1,(-6)/6.0f);  BSPLINE.set(2,1,(3)/6.0f); BSPLINE.set(3,1, 0);
        BSPLINE.set(0,2,(-0x3)/6.0f);   BSPLINE.set(1,2,(0)/6.0f);  BSPLINE.set(2,2,(3)/6.0f); BSPLINE.set(3,2, 0);
        BSPLINE.set(0,3,(0x1)/6.0f); BSPLINE.set(1,3,(4)/6.0f);  BSPLINE.set(2,3,(0x1)/6.0f);  BSPLINE.set(3,3, 0);

        BEZIER = new Matrix(4,4);
        BEZIER.set(0,0, -1);  BEZIER.set(1,0,   3);  BEZIER.set(2,0,  -3);  BEZIER.set(3,0,  1);
        BEZIER.set(0,1, 3);  BEZIER.set(1,1,  -6);  BEZIER.set(2,1,   3);  BEZIER.set(3,1,  0);
        BEZIER.set(0,2, -3);  BEZIER.set(1,2,   3);  BEZIER.set(2,2,   0);  BEZIER.set(3,2,  0);
        BEZIER.set(0,3, 1);  BEZIER.set(1,3,   0);  BEZIER.set(2,3,   0);  BEZIER.set(3,3,  0);
    }
}
