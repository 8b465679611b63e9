/*
 * A dense matrix of doubles, stored row by row in data[row][col], while the constructor and the
 * get/set accessors take the column first and the row second. Every operation except set builds
 * and returns a new Matrix and leaves the receiver as it was. inverse runs Gauss-Jordan
 * elimination: it appends an identity block on the right, uses exchangeRows and pivot to turn the
 * left block into the identity, and then cuts out the right block with subMatrix.
 */
package org.galteza.graph.math;

public class Matrix {
  int rows, cols;
  double data[][];

  /**
   * The arguments are in column-then-row order, so Matrix(3, 2) has 3 columns and 2 rows.
   */
  public Matrix(int c, int r) {
    rows = r;
    cols = c;
    data = new double[rows][cols];
    for (int i=0;i<rows;i++)
      for (int j=0;j<cols;j++)
        data[i][j]=0;
  }

  public Matrix(Matrix m) {
    rows = m.rows;
    cols = m.cols;
    data = new double[rows][cols];
    for (int i=0;i<cols;i++)
      for (int j=0;j<rows;j++)
        set(i, j, m.get(i, j));
  }

  /**
   * i is the column and j is the row, so the value is stored at data[j][i]; an index outside the
   * bounds throws before anything is written.
   */
  public void set(int i, int j, double d) {
    if (j<rows && i<cols && j>=0 && i>=0)
      data[j][i] = d;
    else
      throw new ArrayIndexOutOfBoundsException("Trying to set element "+i+","+j+" in "+cols+"x"+rows+" matrix");
  }

  public double get(int i, int j) {
    if (j<rows && i<cols && j>=0 && i>=0)
      return data[j][i];
    else
      throw new ArrayIndexOutOfBoundsException("Trying to get element "+i+","+j+" in "+cols+"x"+rows+" matrix");
  }

  public String toString() {
    String s = "";
    for (int i=0;i<rows;i++) {
      for (int j=0;j<cols;j++)
        s+=data[i][j]+"   ";
      s+="\n";
    }
    return s;
  }

  /**
   * The copy constructor gives the copy its own row arrays, so swapping two row references in the
   * copy leaves this matrix unchanged.
   */
  public Matrix exchangeRows(int i, int j) {
    Matrix m = new Matrix(this);
    double d[] = m.data[j];
    m.data[j] = m.data[i];
    m.data[i] = d;
    return m;
  }

  public static Matrix identity(int n) {
    Matrix m = new Matrix(n, n);
    for (int i=0;i<n;i++)
      m.set(i, i, 1);
    return m;
  }

  public Matrix add(Matrix m) {
    if (cols != m.cols || rows != m.rows)
      throw new IllegalArgumentException("Cannot add "+cols+"x"+rows+" matrix by "+m.cols+"x"+m.rows);
    Matrix n = new Matrix(cols, rows);
    for (int j=0;j<rows;j++)
      for (int i=0;i<cols;i++)
        n.set(i, j, get(i, j)+m.get(i, j));
    return n;
  }

  public int getRows() {
    return rows;
  }

  public int getCols() {
    return cols;
  }

  public Matrix mul(double d) {
    Matrix m = new Matrix(cols, rows);
    for (int j=0;j<rows;j++)
      for (int i=0;i<cols;i++)
        m.set(i, j, get(i, j)*d);
    return m;
  }

  /**
   * Result entry (column j, row i) is row i of this matrix dotted with column j of m; a 1x2 row [1
   * 2] times a 2x1 column [3 4] gives the single value 1*3 + 2*4 = 11.
   */
  public Matrix mul(Matrix m) {
    if (cols != m.rows)
      throw new IllegalArgumentException("Cannot multiply "+cols+"x"+rows+" matrix by "+m.cols+"x"+m.rows);
    Matrix n = new Matrix(m.cols, rows);
    for (int i=0;i<rows;i++) {
      for (int j=0;j<m.cols;j++) {
        double f=0;
        for (int k=0;k<cols;k++)
          f+=get(k, i)*m.get(j, k);
        n.set(j, i, f);
      }
    }
    return n;
  }

  /**
   * Computes this times the inverse of m, so a singular m raises the ArithmeticException from
   * inverse.
   */
  public Matrix div(Matrix m) {
    return mul(m.inverse());
  }

  /**
   * Column j of n lands in column cols + j, so two 2x2 matrices give a 4-column, 2-row result.
   */
  public Matrix appendHorizontal(Matrix n) {
    if (n.rows != rows)
      throw new IllegalArgumentException("Can't append a "+n.rows+"-row matrix to a "+rows+"-row matrix");
    Matrix m = new Matrix(cols + n.cols, rows);
    for (int i=0;i<rows;i++) {
      for (int j=0;j<cols;j++)
        m.set(j, i, get(j, i));
      for (int j=0;j<n.cols;j++)
        m.set(cols + j, i, n.get(j, i));
    }
    return m;
  }

  public Matrix appendVertical(Matrix n) {
    if (n.cols != cols)
      throw new IllegalArgumentException("Can't append a "+n.cols+"-column matrix to a "+cols+"-column matrix");
    Matrix m = new Matrix(cols, rows + n.rows);
    for (int i=0;i<cols;i++) {
      for (int j=0;j<rows;j++)
        m.set(i, j, get(i, j));
      for (int j=0;j<n.rows;j++)
        m.set(i, rows + j, n.get(i, j));
    }
    return m;
  }

  /**
   * Reading past this matrix's bounds makes get throw instead of padding the result.
   */
  public Matrix subMatrix(int col, int row, int width, int height) {
    Matrix m = new Matrix(width, height);
    // col and row refer to the top left cell to be copied
    for (int i=col;i<col+width;i++)
      for (int j=row;j<row+height;j++)
        m.set(i - col, j - row, get(i, j));
    return m;
  }

  // Calculate the inverse of the matrix using gaussian elimination
  public Matrix inverse() throws ArithmeticException {
    // Builds the augmented block [A | I]; a 3x3 input becomes 3 rows by 6 columns.
    Matrix m = appendHorizontal(identity(Math.min(cols, rows)) );
    // Set the matrix X (top left) so it is the identity matrix, using gaussian elimination
    for (int l=0;l<Math.min(rows, cols);l++) {
      // Find a row (k > l-1) which has a nonzero value in the l's entry
      for (int k=l;k < rows - 1;k++) {
        // While the diagonal entry is zero, row l is swapped with the next lower row; the row
        // swapped in last is not tested inside this loop.
        if (m.get(l, l)!=0) break;
        m = m.exchangeRows(l, k+1);
      }
      // Catches the case where no row at or below l has a nonzero entry in column l.
      if (m.get(l, l)==0) throw new ArithmeticException("No inverse for this matrix");
      m = m.pivot(l, l);
    }
    // Return the right, inverted side of the matrix...
    return m.subMatrix(cols, 0, cols, rows);
  }

  /**
   * Every value is read from this unchanged matrix and written to the copy. For rows [2 4] and [6
   * 8] with pivot (0,0), the pivot row becomes [1 2], and the other row, with factor 6/2 = 3,
   * becomes [0 -4].
   */
  public Matrix pivot(int col, int row) {
    Matrix m = new Matrix(this);
    for (int j=0;j<cols;j++)
      m.set(j, row, (get(j, row) / get(col, row)));
    for (int i=0;i<rows;i++)  {
      double factor = get(col, i)/ get(col, row);
      for (int j=0;j<cols;j++) {
        if (i==row) continue;
        m.set(j, i, get(j, i) - get(j, row) * factor);
      }
    }
    return m;
  }

  /**
   * Prints the 3x3 product m1*m2 to standard error: 0.48 and 0.88 on the diagonal, with 100 and 50
   * kept in the last column.
   */
  public static void main(String args[]) {
    Matrix m1 = identity(3);
    Matrix m2 = identity(3);
    Matrix m3 = identity(3);
    m1.set(0, 2, 100);
    m1.set(1, 2, 50);
    m2.set(0, 0, 0.48);
    m2.set(1, 1, 0.88);
    m3.set(0, 2, -100);
    m3.set(1, 2, -50);
    Matrix m4 = m1.mul(m2);
    System.err.println(m4);
  }
}
