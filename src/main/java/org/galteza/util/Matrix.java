package org.galteza.util;

/**
 * <p>A generic matrix class (<code>rows</code> x <code>cols</code>) which supports
 * adding, multiplying, pivoting, division and inverses.</p>
 */
public class Matrix {
    
    private int rows, cols;
    private double data[][];

    /**
     * Create a matrix with the specified number of rows and columns
     */    
    public Matrix(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
        data = new double[rows][cols];
    }

    /**
     * Construct a 3x3 <code>Matrix</code> with the specified affine transform values.
     * The values are applied column-wise, so the identity transform would be created as:
     *  <code>new Matrix(1,0,0,1,0,0)</code>.
     */ 
    public Matrix(double m00, double m10, double m01, double m11, double m02, double m12) {
        // Row 2 keeps its zeros apart from the 1 at (2,2), giving
        // [[m00,m01,m02],[m10,m11,m12],[0,0,1]].
        this(3, 3);
        set(0, 0, m00);
	    set(0, 1, m01);
	    set(0, 2, m02);
	    set(1, 0, m10);
	    set(1, 1, m11);
	    set(1, 2, m12);
	    set(2, 2, 1);
    }

    /**
     * Return the affine transform corresponding to a 3x3 Matrix as a double array.
     * The Matrix must be of the form returned by the
     * <code>Matrix(m00, m10, m01, m11, m02, m12)</code> constructor.
     */
    public double[] getAsAffineTransform() {
        // The translation terms are read from column cols-1, which is column 2 for a 3x3 matrix.
        // The identity matrix gives {1,0,0,1,0,0}.
        return new double[] { get(0,0), get(1,0), get(0,1), get(1,1), get(0,cols-1), get(1,cols-1) };
    }
    
    /**
     * Create a Matrix from an existing data array. A reference to the supplied
     * array is kept, so changes to the matrix elements after creation will also
     * change the array
     */
    public Matrix(double[][] data) {
        rows = data.length;
        cols = data[0].length;
        // rows and cols come from data[0], so an empty outer array throws. Row lengths are not
        // checked against each other.
        this.data = data;
    }
            
    /**
     * Create a Matrix from an existing data array
     */    
    public Matrix(float[][] data) {
        rows = data.length;
        cols = data[0].length;
        this.data = new double[rows][cols];
        // The values are copied and widened to double, so the float array is not shared.
        for (int x=0;x<cols;x++)
          for (int y=0;y<rows;y++)
            this.data[y][x] = data[y][x];
    }

    /**
     * Create a Matrix from an existing data array, which should be of length 
     * <i>rows * cols</i>. Elements are read row-by-row (ie value y,x comes from index 
     * <i>x</i> + (<i>y</i> * <i>cols</i>))
     */    
    public Matrix(double[] data, int cols) {
        // Integer division is used here. A length of 7 with cols 3 gives 2 rows, and 2*3 != 7, so
        // it throws. A cols of 0 throws ArithmeticException.
        int rows = data.length / cols;
        if (rows*cols != data.length)
          throw new IllegalArgumentException("Not evenly divisible by cols");
        this.rows = rows;
        this.cols = cols;
        this.data = new double[rows][cols];
        for (int i=0;i<data.length;i++)
          set(i / cols, i % cols, data[i]);
    }

    /**
     * Create a Matrix from an existing data array, which should be of length 
     * <i>rows * cols</i>. Elements are read row-by-row (ie value y,x comes from index 
     * <i>x</i> + (<i>y</i> * <i>cols</i>))
     */    
    public Matrix(float[] data, int cols) {
        int rows = data.length / cols;
        if (rows*cols != data.length)
          throw new IllegalArgumentException("Not evenly divisible by cols");
        this.rows = rows;
        this.cols = cols;
        this.data = new double[rows][cols];
        for (int i=0;i<data.length;i++)
          set(i / cols, i % cols, data[i]);
    }
    
    /**
     * Clone an existing Matrix.
     */
    public Matrix(Matrix matrix) {
        this.cols = matrix.cols;
        this.rows = matrix.rows;
        this.data = new double[rows][cols];
        for (int x=0;x<cols;x++)
          for (int y=0;y<rows;y++)
            this.set(y,x,matrix.get(y,x));
    }

    /**
     * Return the data array underlying the matrix, in a newly created
     * array of size <i>rows * cols</i>. Elements are stored row-by-row
     * (ie value y,x is stored at <i>x</i> + (<i>y</i> * <i>cols</i>))
     */    
    public double[] getAsArray() {
        // The layout is row-major. In a 2x3 matrix, element (1,2) is at index 2 + 1*3 = 5.
        double[] copy = new double[rows*cols];
        for (int i=0;i<copy.length;i++)
          copy[i] = get(i / cols, i % cols);
        return copy;
    }

    /**
     * Set a value of the matrix
     */    
    public void set(int y, int x, double value) {
        // This explicit check reports the matrix size in the message, which a plain array access
        // would not. Negative indices are also rejected here.
        if (y >= rows || x >= cols || y < 0 || x < 0)
          throw new ArrayIndexOutOfBoundsException("Trying to set element y="+y+",x="+x+" in "+rows+"x"+cols+" matrix");
        data[y][x] = value;
    }
    
    /**
     * Get a value of the matrix
     */
    public double get(int y, int x) {
        if (y >= rows || x >= cols || y < 0 || x < 0)
          throw new ArrayIndexOutOfBoundsException("Trying to get element y="+y+",x="+x+" in "+rows+"x"+cols+" matrix");
        return data[y][x];
    }
    
    /**
     * Display this matrix as a string
     */
    @Override
    public String toString() {
        // Each value is followed by two spaces, including the last one, and each row ends with a
        // newline.
        StringBuffer b = new StringBuffer();
        for (int y=0;y<rows;y++) {
            for (int x=0;x<cols;x++)
              b.append(get(y,x) + "  ");
            b.append("\n");
        }      
        return b.toString();
    }
    
    /**
     * Get the number of rows in this matrix
     */
    public int getRows() {
        return rows;
    }
    
    /**
     * Get the number of columns in this matrix
     */
    public int getCols() {
        return cols;
    }
    
    /**
     * Return an identity matrix of the specified size
     */
    public static Matrix identity(int size) {
        Matrix m = new Matrix(size, size); 
        for (int i=0;i<size;i++) {
            m.set(i, i, 1);
        }
        return m;
        
    }
    
    /**
     * Exchange the row index1 with row index2 and return new Matrix
     */
    public Matrix exchangeRows(int index1, int index2) {
        Matrix matrix = new Matrix(this);
        for (int x=0;x<cols;x++) {
            // The values are read from this matrix and written to the copy, so no temporary is
            // needed. When index1 equals index2 the rows are unchanged.
            matrix.set(index1,x,get(index2,x));
            matrix.set(index2,x,get(index1,x));
        }   
        return matrix;
    }
    
    /**
     * Delete row at index <i>row</i> and return a new Matrix.
     * The <code>rows</code> parameter of the object on which the
     * method was called is not changed, so this method can easily be
     * used to, for example, find the determinant. 
     */
    public Matrix deleteRow(int row) {
        // The row must be in 0..rows-1. Otherwise one copied row falls outside the smaller matrix
        // and set throws.
        Matrix matrix = new Matrix(rows-1, cols);
        for (int y=0;y<rows;y++)
          for(int x=0;x<cols;x++) {
            if (y < row)
              matrix.set(y,x,get(y,x));
            else if (y > row)
              matrix.set(y-1,x,get(y,x));
        }
        return matrix;
    }
    
    /**
     * Delete column at index <i>column</i> and return a new Matrix.
     */
    public Matrix deleteColumn(int column) {
        // The column must be in 0..cols-1, or set throws for the same reason.
        Matrix matrix = new Matrix(rows, cols-1);
        for (int y=0;y<rows;y++)
          for(int x=0;x<cols;x++) {
            if (x < column)
              matrix.set(y,x,get(y,x));
            else if (x > column)
              matrix.set(y,x-1,get(y,x));
        }
        return matrix;
    }
    
    /**
     * Add this matrix to another and return the result as a new
     * Matrix. Both matrices must of of the same dimensions.
     */
    public Matrix add(Matrix add) {
        if (cols != add.cols || rows != add.rows )
           throw new IllegalArgumentException("Cannot add "+rows+"x"+cols+" matrix by "+add.rows+"x"+add.cols);

        Matrix result = new Matrix(rows, cols);
        for (int y=0;y<rows;y++)
          for (int x=0;x<cols;x++)
            result.set(y,x,get(y,x) + add.get(y,x));
        return result;
    }
    
    /**
     * Multiply this matrix by a fixed value and return the result
     * as a new matrix
     */
    public Matrix mul(double value) {
        Matrix result = new Matrix(rows, cols); 
        for (int y=0;y<rows;y++)
          for (int x=0;x<cols;x++)
            result.set(y,x,get(y,x) * value);                    
        return result;
    }
    
    /**
     * Raise all values in this matrix to the power <code>exponent</code> and
     * return the result as a new matrix
     */
    public Matrix pow(double exponent) {
        Matrix result = new Matrix(rows, cols); 
        for (int y=0;y<rows;y++)
          for (int x=0;x<cols;x++)
            result.set(y,x,Math.pow(get(y,x),exponent));                    
        return result;
    }

    /**
     * Multiply this matrix by another and return the result
     * as a new matrix
     */
    public Matrix mul(Matrix multiply) {
        if (cols != multiply.rows)
           throw new IllegalArgumentException("Cannot multiply "+rows+"x"+cols+" matrix by "+multiply.rows+"x"+multiply.cols);
        // The result is rows by multiply.cols, so a 2x3 times a 3x4 gives a 2x4.
        Matrix result = new Matrix(rows, multiply.cols);
        for (int y=0;y<rows;y++)
          for (int x=0;x<multiply.cols;x++) {
            double value = 0;
            for (int i=0;i<cols;i++)
              value += get(y,i) * multiply.get(i,x);             
            result.set(y,x,value);
        }
        return result;
    }
    
    /**
     * Divide this Matrix by another (ie multiply by the inverse
     * of <code>div</code>)
     */
    public Matrix div(Matrix div) {
        // This throws the ArithmeticException from inverse when div has no inverse.
        return mul(div.inverse());
    }
    
    /**
     * Return the determinant of this matrix, or throw an IllegalStateException
     * if it is not an NxN matrix.
     */
    public double determinant() {
        if (rows != cols)
          throw new IllegalStateException("Can only find determinant of NxN matrix");

        // The 1x1 case ends the recursion. A 0x0 matrix skips the loop below and returns 0.
        if (rows == 1)
          return get(0,0);
        
        // Expand along column 0
        double result = 0;

        // And the determinants
        for (int i=0;i<rows;i++) {
            // Dropping column 0 and then row i leaves the minor of element (i,0). Its sign
            // alternates as (-1)^i, so [[a,b],[c,d]] gives a*d - c*b. Each level recurses into
            // rows smaller determinants, so the cost grows factorially with size.
            Matrix minor = subMatrix(0,1,rows,cols-1).deleteRow(i);
            result += Math.pow(-1,i) * get(i,0) * minor.determinant();    
        }
        return result;
    }
    
    /**
     * Return the reduced row-echelon form of this matrix
     */    
    public Matrix getRREF() {
        Matrix matrix = new Matrix(this);
        for (int x=0;x<rows;x++) {
                
            // Check whether row x has a non-zero value; if not, swap it with the next row
            boolean nonzero = true;
            // The flag is true while row x is all zero. Only the next row is tried as a swap.
            for (int i=0;i<cols;i++) 
              if (matrix.get(x,i) != 0) {
                  nonzero = false;
                  break;
              }
            if (nonzero)
              if (x < rows-1) {
                matrix = matrix.exchangeRows(x,x+1);
                for (int i=0;i<cols;i++) 
                    if (matrix.get(x,i) != 0) {
                        nonzero = false;
                        break;
                    }
            }
            
            // If the row is still all zero, stop
            if (nonzero)
              break;
       
            // Scale the row by its value on the diagonal
            double scale = matrix.get(x,x);
            for (int row = x + 1;row < rows && scale == 0;row++)
              if (matrix.get(row,x) != 0) {
                  matrix = matrix.exchangeRows(x,row);
                  scale = matrix.get(x,x);
              }
            if (scale == 0)
              continue;
            for (int i=0;i<cols;i++)
              matrix.set(x,i,matrix.get(x,i) / scale);
                    
            // Subtract the columns values away so the only non-zero is on
            // the pivot itself
            for (int row=0;row<rows;row++) {
                if (row == x)
                  continue;
                scale = matrix.get(row,x);
                for (int i=0;i<cols;i++) 
                    matrix.set(row,i,matrix.get(row,i) - matrix.get(x,i)*scale);
            }
        }
        // This zeroes rounding residue below 1e-10 and any NaN.
        matrix.clean();
        return matrix;    
    }    
    
    /**
     * Set all values in this matrix really near to 0, or NaN, to be 0.
     * This is useful for removing small inaccuracies in the floating point
     * representation.
     */
    public void clean() {
        for (int y=0;y<rows;y++) {
          for (int x=0;x<cols;x++) {
            double val = get(y,x);
            // val!=val is true only for NaN. Infinite values are left as they are.
            if (Math.abs(val) < 0.0000000001 || val!=val)
              set(y,x,0);
        }
      }
    }

    /**
     * Return a new Matrix of size <i>rows</i> by <i>cols</i> + <i>extracols</i>
     * where the new cols be appended to the right hand side of this matrix
     */
    public Matrix appendHorizontal(Matrix appendme) {
        if (appendme.rows != rows)
          throw new IllegalArgumentException("Can't append a "+appendme.rows+"-row matrix to a "+rows+"-row matrix");
                
        Matrix temp = new Matrix(rows, cols+appendme.cols);
        for (int y = 0;y<rows;y++) 
          for (int x = 0; x<cols;x++) {
            temp.set(y,x,get(y,x));
        }
        for (int y = 0;y<rows;y++) 
          for (int x = 0; x<appendme.cols;x++) 
            temp.set(y,cols+x,appendme.get(y,x));
        return temp;
    }
    
    /**
     * Return a new Matrix of size <i>rows</i>+<i>extrarows</i> by <i>cols</i>
     * where the new rows be appended to the bottom of this matrix
     */
    public Matrix appendVertical(Matrix appendme) {
        if (appendme.cols != cols)
          throw new IllegalArgumentException("Can't append a "+appendme.cols+"-column matrix to a "+cols+"-column matrix");
                
        Matrix temp = new Matrix(rows+appendme.rows,cols);
        for (int x = 0; x<cols;x++) {
            for (int y = 0;y<rows;y++) 
              temp.set(y,x,get(y,x));
            for (int y = 0;y<appendme.rows;y++) 
              temp.set(rows+y, x, appendme.get(y,x));
        }
        return temp;
    } 
    
    /**
     * Return a sub-Matrix of this Matrix, at the column and row specified, with 
     * width <i>width</i> and height <i>height</i>
     */
    public Matrix subMatrix(int row, int column, int height, int width) {
        Matrix submatrix = new Matrix(height,width);
        // The requested region must lie inside this matrix, or get throws.
        for (int x=column;x<column+width;x++)
          for (int y=row;y<row+height;y++)
            submatrix.set(y-row,x-column,get(y,x));
        return submatrix;
    } 
    
    /**
     * Return the inverse of this matrix, throwing ArithmeticException if it 
     * doesn't have an inverse (usual case is that rows != cols, or the determinant
     * is 0)
     */
    public Matrix inverse() throws ArithmeticException {
        // The identity is appended on the right. Once every column has been pivoted, the left
        // block is the identity and the right block is the inverse, which is then extracted.
        if (rows != cols)
          throw new ArithmeticException("No inverse for this matrix");
        Matrix temp = this.appendHorizontal(identity(cols < rows ? cols : rows));
        for (int x=0;x<(rows < cols ? rows : cols);x++) {
            // Rows below x are swapped into row x in search of a nonzero entry in column x.
            for (int row = x;row < rows - 1 && temp.get(x,x) == 0;row++)
              temp = temp.exchangeRows(x,row + 1);          
            // The test is for exactly 0.0, so a pivot that is merely tiny is accepted.
            if (temp.get(x,x) == 0)
              throw new ArithmeticException("No inverse for this matrix");
            temp = temp.pivot(x,x);
        }          
        return temp.subMatrix(0,cols,rows,cols);     
    }

    /**
     * Pivot the matrix at the given row and column. This in effect means
     * the value at <i>column</i> on <i>row</i> is scaled to 1, and the rest of
     * that column is scaled to zero.
    */
    public Matrix pivot(int row,int column) {
        // Every value is read from this matrix, which is never changed, and written into the copy.
        // The scale factors therefore use the original pivot row. For example, a pivot of 2 with 6
        // in the same column of row y gives a scale of 3. A zero pivot produces Infinity or NaN.
        Matrix temp = new Matrix(this);
        for (int x=0;x<cols;x++)
          temp.set(row,x,get(row,x) / get(row,column));
        for (int y=0;y<rows;y++) {
            double scale = get(y,column)/get(row,column);
            for (int x=0;x<cols;x++) {
                // The pivot row is skipped here so it keeps the values scaled above.
                if (y == row)
                  continue;
                temp.set(y,x,get(y,x) - get(row,x) * scale);
            }
        }
        return temp;
    }
        
    /**
     * Return the transpose of this matrix. Columns become rows and v.v.
     */
    public Matrix transpose() {
        Matrix temp = new Matrix(cols,rows);
        for (int y=0;y<rows;y++) 
          for (int x=0;x<cols;x++) 
            temp.set(x,y,get(y,x));        
        return temp;
    }
      
}
