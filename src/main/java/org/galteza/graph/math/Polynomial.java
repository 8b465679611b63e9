package org.galteza.graph.math;

import java.text.DecimalFormat;

/**
 * A polynomial function curve.
 */
public class Polynomial extends FunctionCurve {

	private int degree;
	private double coeffs[];
	private static double fitTolerance = 0.05;

	/**
	 * Create a polynomial with the given degree and coefficients. Must be
	 * double[degree+1] - lowest order coefficient first.
	 */
	public Polynomial(int degree, double coeffs[]) {
		// Only the first degree+1 entries are copied, so a longer array is accepted and a shorter
		// one throws.
		this.degree = degree;
		this.coeffs = new double[degree + 1];
		for (int i = 0; i < this.coeffs.length; i++) {
			this.coeffs[i] = coeffs[i];
		}
	}

	public String toString() {
		String s = "";
		for (int i = degree; i >= 0; i--) {
			s += "(" + coeffs[i];
			if (i > 1)
				s += "*X^" + i;
			if (i == 1)
				s += "*X";
			s += ") + ";
		}
		return "[Poly " + degree + ": " + s.substring(0, s.length() - 3) + " ]";
	}

	public double get(double x) {
		double y = 0;
		for (int i = 0; i <= degree; i++)
			y += coeffs[i] * Math.pow(x, i);
		return y;
	}

	public static void setFitTolerance(double fitTolerance) {
		Polynomial.fitTolerance = fitTolerance;
	}

	/**
	 * Try to fit a polynomial to the provided data curve. The degree of the
	 * generated polynomial will be the lowest possible, where the maximum
	 * relative difference between the polynomial and curve will be less then
	 * setFitTolerance().
	 */
	public static Polynomial fit(DataCurve cpl) {
		double axis[][] = cpl.getForFit();
		return fit(axis[0], axis[1]);
	}

	/**
	 * Try to fit a polynomial to the given points. The degree of the generated
	 * polynomial will be the lowest possible, where the maximum relative
	 * difference between the polynomial and curve will be less then
	 * setFitTolerance().
	 */
	public static Polynomial fit(double x[], double y[]) {
		// Tries degrees 1, 2 and up, and stops at the first within fitTolerance. The highest
		// degree tried is 29, and it is returned even if it misses the tolerance.
		int degree = 1;
		double maxerr = 1;
		Polynomial cpl;
		do {
			cpl = fit(degree++, x, y);
			maxerr = cpl.maxMatchError(x, y);
		} while (degree < 30 && maxerr > fitTolerance);
		return cpl;
	}

	/**
	 * Generate a least-squares polynomial of the given degree for the given
	 * coordinates.
	 */
	public static Polynomial fit(int n, double x[], double y[]) {
		int np = x.length; // number of points
		// b[k] accumulates the sum of x^(k+1), giving the power sums x^1 to x^(2n). rhs[k]
		// accumulates the sum of y*x^k for k up to n. n must be at least 1, since b later receives
		// n+1 solution values.
		double b[] = new double[n * 2];
		double rhs[] = new double[n + 1]; // RHS of system
		double augMatrix[][] = new double[n + 1][n + 1];

		for (int i = 0; i < b.length; i++)
			b[i] = 0.0;
		for (int i = 0; i < rhs.length; i++)
			rhs[i] = 0.0;
		formatSystem("-3", n, augMatrix, rhs, b);

		for (int i = 0; i < np; i++) {
			double xi = x[i];
			double yi = y[i];
			double j = xi;
			for (int k = 0; k < n * 2; k++) {
				b[k] = b[k] + j;
				j = j * xi;
				if (k <= n) {
					rhs[k] = rhs[k] + yi;
					yi = yi * xi;
				}
			}
		}

		formatSystem("-2", n, augMatrix, rhs, b);

		// Normal equations: entry (i, j) is the sum of x^(i+j), and the zero power is the point
		// count. For n = 1 and points (1,2) and (2,3): matrix [[2,3],[3,5]], rhs [5,8], solution 1
		// + x.
		for (int i = 0; i <= n; i++) {
			for (int j = 0; j <= n; j++) {
				if (i + j == 0)
					augMatrix[i][j] = np;
				else
					augMatrix[i][j] = b[i + j - 1];
			}
		}

		formatSystem("-1", n, augMatrix, rhs, b);

		// The solution overwrites b, which is no longer needed
		solveLinearSystem(n, augMatrix, rhs, b);
		return new Polynomial(n, b);
	}

	public double maxMatchError(double x[], double y[]) {
		double maxerr = 0;
		int np = x.length;
		for (int i = 0; i < np; i++) {
			double hx = get(x[i]);
			double hy = y[i];
			// Divides by each nonzero y; a zero y uses the absolute difference instead.
			maxerr = Math.max(maxerr, hy == 0 ? Math.abs(hx - hy) : Math.abs((hx - hy) / hy));
		}
		return maxerr;
	}

	/**
	 * Solves the system matrix * x = rhs in place, writing the solution
	 * into xVector.
	 */
	private static void solveLinearSystem(int numberSize, double[][] matrix,
			double[] rhs, double[] xVector) {
		// The matrix is (N+1)x(N+1), so every loop bound includes N.
		int N = numberSize;
		// Gaussian elimination with partial pivoting
		for (int i = 0; i < N; i++) {
			// Find largest pivot row and swap
			int pi = i;
			double max = Math.abs(matrix[i][i]);

			for (int j = i + 1; j <= N; j++) {
				if (Math.abs(matrix[j][i]) > max) {
					pi = j;
					max = Math.abs(matrix[j][i]);
				}
			}
			// An Error, not an exception, is thrown when the column is zero from the diagonal
			// down.
			if (max == 0) {
				throw new Error("Coefficient Matrix is Singular"); // Singular
			} else if (pi != i) {
				// Switch rows i and pi
				for (int j = i; j <= N; j++) {
					double temp = matrix[i][j];
					matrix[i][j] = matrix[pi][j];
					matrix[pi][j] = temp;
				}
				double temp = rhs[i];
				rhs[i] = rhs[pi];
				rhs[pi] = temp;
			}

			// Eliminate column i rows below pivot
			double pv = matrix[i][i];
			// The pivot row is scaled so its diagonal counts as 1. The diagonal cell itself is
			// left unchanged, which is why back substitution never divides by it.
			for (int j = i + 1; j <= N; j++)
				matrix[i][j] /= pv;
			rhs[i] /= pv;
			// matrix[u][i] is read but never written here, so it stays the original multiplier for
			// every column j.
			for (int u = i + 1; u <= N; u++) {
				for (int j = i + 1; j <= N; j++) {
					matrix[u][j] = matrix[u][j] - matrix[u][i] * matrix[i][j];
				}
				rhs[u] = rhs[u] - matrix[u][i] * rhs[i];
			}
		}
		xVector[N] = rhs[N] / matrix[N][N];
		// Back substitution
		for (int i = N - 1; i >= 0; i--) {
			double sum = 0;
			for (int j = i + 1; j <= N; j++)
				sum += xVector[j] * matrix[i][j];
			xVector[i] = rhs[i] - sum;
		}
	}

	// Function to format a number
	private static final String formatCoefficient(double coefficient) {
		// At least five integer digits, three decimals, and a space before positives: 3.14159
		// prints " 00003.142".
		return new DecimalFormat(" #00000.000;-#00000.000").format(coefficient);
	}

	// Debug method that builds a listing of a matrix and RHS
	private static void formatSystem(String text, int coefSize,
			double[][] augMatrix, double[] rhs, double[] coef) {
		int coefN = coefSize;
		int coefN2 = (coefSize - 1) * 2;
		String debugText = text + ": ";
		for (int i = 0; i < coefN; i++) {
			for (int j = 0; j < coefN; j++) {
				debugText += formatCoefficient(augMatrix[i][j]) + " ";
			}
			debugText += "       " + formatCoefficient(rhs[i]) + "\n" + text
					+ ": ";
		}

		debugText += " --> ";

		for (int i = 0; i < coefN2; i++)
			debugText += i + "=" + formatCoefficient(coef[i]) + " ";
	}
}
