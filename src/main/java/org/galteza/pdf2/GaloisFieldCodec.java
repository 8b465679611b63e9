package org.galteza.pdf2;

class GaloisFieldCodec
{
	private final int[] logTable, expTable;

	/**
	 * Construct a Galois Field.
	 * @param n the number of elements, a power of two
	 * @param primitive the primitive polynomial as a bit mask
	 */
	GaloisFieldCodec(int n, int primitive)
	{
		logTable = new int[n];
		expTable = new int[n];
		logTable[0] = 1-n;
		expTable[0] = 1;
		for (int i=1; i<n; i++) {
			expTable[i] = expTable[i-1]*2;
			// Doubling past the field size is reduced by the primitive, e.g. n=16, primitive 0x13:
			// 8*2=16 becomes 16^0x13=3.
			if (expTable[i] >= n) expTable[i] ^= primitive;
			logTable[expTable[i]] = i;
		}
	}
	
	private int[] computePolynomial(int size, boolean forward)
	{
		int[] result = new int[size];
		result[0] = 1;
		// Forward uses roots expTable[0..size-1], otherwise expTable[1..size].
		for (int i=(forward?0:1); i<(forward?size:size+1); i++) {
			if (!forward && i != size) {
				result[i] = result[i-1];
			}
			for (int j=(forward?size-1:i-1); j>=1; j--) {
				result[j] = result[j-1] ^ multiply(result[j], expTable[i]);
			}
			result[0] = multiply(result[0], expTable[i]);
		}
		return result;
	}

	private int multiply(int x, int y)
	{
		// A zero operand returns early, so the log of zero is never looked up.
		if (x*y == 0) return 0;
		final int m = logTable.length-1;
		int i = logTable[x];
		int j = logTable[y];
		int k = i + j;
		// Exponents wrap modulo n-1, the order of the nonzero elements.
		if (k > m) k -= m;
		return expTable[k];
	}

	/**
	 * Compute the <em>depth</em> parity values for <em>n</em> values in <em>src</em>
	 * starting at <em>offsetSrc</em>.
	 */
	int[] encode(int[] src, int offsetSrc, int n, int depth)
	{
		return process(src, offsetSrc, n, depth, true);
	}

	int[] encodeAll(int[] src, int depth)
	{
		return process(src, 0, src.length, depth, false);
	}

	/**
	 * Process <em>n</em> values in <em>src</em> starting at <em>offset</em>, returning
	 * the remainder.
	 */
	int[] decode(int[] src, int offset, int n, int depth)
	{
		return process(src, offset, n, depth, false);
	}
	
	/**
	 * Divides the n values by the generator polynomial; rem keeps the depth remainder terms, which
	 * are the parity when encoding.
	 */
	private int[] process(int[] src, int offset, int n, int depth, boolean encode)
	{
		int[] divisor = computePolynomial(depth, encode);
		int[] rem = new int[depth];
		for (int i=0; i<n; i++) {
			int f = src[offset+i];
			f ^= rem[0];
			for (int l=0; l<depth; l++) {
				int result = multiply(f, divisor[depth - l - 1]);
				rem[l] = (l == depth - 1) ? result : result ^ rem[l+1];
			}
		}
		return rem;
	}
}
