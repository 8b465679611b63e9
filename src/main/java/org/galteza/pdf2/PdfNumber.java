/*
 * Represents a PDF number in one of two kinds, whole or real, by storing it as a double plus a
 * flag that decides how it is written. The valueOf factories fold whole values into the integer
 * kind and return shared instances for 0 to 255; the constructors always make a new object. Output
 * goes through format, which prints reals in plain decimal without an exponent. toString uses the
 * same formatting, and updateDigest hashes that text.
 */
package org.galteza.pdf2;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;

/**
 * A PDF number, integer or real. This class is immutable.
 */
final class PdfNumber extends PdfObject implements Comparable<PdfNumber> {

    /**
     * Shared integer instances for 0 to 255, filled once in the static block. Returning them is
     * possible because the class is immutable and shallowCopy returns this.
     */
    private static final PdfNumber[] SMALL = new PdfNumber[256];
    static {
        for (int i = 0; i < SMALL.length; i++) {
            SMALL[i] = new PdfNumber(i);
        }
    }

    private final double value;
    private final boolean integer;

    PdfNumber(int value) {
        this.value = value;
        this.integer = true;
    }

    PdfNumber(long value) {
        this.value = value;
        this.integer = true;
    }

    PdfNumber(float value) {
        this.value = value;
        this.integer = false;
    }

    PdfNumber(double value) {
        this.value = value;
        this.integer = false;
    }

    static PdfNumber valueOf(int value) {
        // Only values in 0 to 255 come from the cache: 7 gives the shared SMALL[7], while -1 or
        // 300 gives a new object.
        return value >= 0 && value < SMALL.length ? SMALL[value] : new PdfNumber(value);
    }

    static PdfNumber valueOf(long value) {
        return value >= 0 && value < SMALL.length ? SMALL[(int) value] : new PdfNumber(value);
    }

    /** A float that is a whole number is stored as an integer */
    static PdfNumber valueOf(float value) {
        // 3.0f takes the cached integer 3, while 2.5f stays real. NaN never equals its int cast,
        // so it stays real too.
        return value == (int) value ? valueOf((int) value) : new PdfNumber(value);
    }

    static PdfNumber valueOf(double value) {
        return value == (long) value ? valueOf((long) value) : new PdfNumber(value);
    }

    static PdfNumber valueOf(Number n) {
        // Boxed integral types keep every digit by going through long. Any other Number, such as
        // Float or Double, goes through doubleValue.
        return n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte ? valueOf(n.longValue()) : valueOf(n.doubleValue());
    }

    boolean isInteger() {
        return integer;
    }

    @Override
    int intValue() {
        return (int) value;
    }

    long longValue() {
        return (long) value;
    }

    @Override
    float floatValue() {
        return (float) value;
    }

    /** Return the value as an Integer, Long or Double */
    Number getValue() {
        // Integer values that fit in an int come back as Integer (5 gives Integer 5), and larger
        // ones come back as Long.
        if (integer) {
            long l = (long) value;
            return l == (int) l ? Integer.valueOf((int) l) : Long.valueOf(l);
        }
        return Double.valueOf(value);
    }

    @Override
    boolean isImmutable() {
        return true;
    }

    @Override
    PdfObject shallowCopy() {
        return this;
    }

    @Override
    void write(XRef xref, OutputStream out, EncryptionHandler eh, int objnum, int gen) throws IOException {
        if (integer) {
            writeNumber((long) value, out);
        } else {
            writeNumber(value, out);
        }
    }

    static void writeNumber(int value, OutputStream out) throws IOException {
        writeString(Integer.toString(value), out);
    }

    static void writeNumber(long value, OutputStream out) throws IOException {
        writeString(Long.toString(value), out);
    }

    static void writeNumber(float value, OutputStream out) throws IOException {
        // The float's own shortest decimal text is passed to format, so 0.1f writes as .1 rather
        // than the digits of its widened double.
        writeString(format(value, Float.toString(value)), out);
    }

    static void writeNumber(double value, OutputStream out) throws IOException {
        writeString(format(value, Double.toString(value)), out);
    }

    /**
     * Format a real without an exponent, as PDF requires. Whole numbers have no decimal point,
     * and values that aren't finite are written as 0.
     */
    private static String format(double v, String s) {
        // Magnitudes below 0.000001 also become 0, so 1e-7 is written as 0.
        if (Double.isNaN(v) || Double.isInfinite(v) || Math.abs(v) < 0.000001) {
            return "0";
        }
        if (v == (long) v) {
            return Long.toString((long) v);
        }
        // The BigDecimal is built from the decimal text rather than the double, which keeps the
        // shortest digits. For example, "1.5E-5" becomes "0.000015" with no exponent.
        String t = new BigDecimal(s).stripTrailingZeros().toPlainString();
        // Drops the leading zero: 0.25 becomes .25, and -0.25 becomes -.25.
        if (t.startsWith("0.")) {
            t = t.substring(1);
        } else if (t.startsWith("-0.")) {
            t = "-" + t.substring(2);
        }
        return t;
    }

    @Override
    public int compareTo(PdfNumber o) {
        return Double.compare(value, o.value);
    }

    @Override
    public boolean equals(Object o) {
        // Only the value is compared, not the kind, so a constructed real 2.0 equals the integer
        // 2; hashCode matches this.
        return o instanceof PdfNumber && ((PdfNumber) o).value == value;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        return integer ? Long.toString((long) value) : format(value, Double.toString(value));
    }

    @Override
    String getTypeName() {
        return "number";
    }

    @Override
    void updateDigest(MessageDigest md) {
        md.update(asciiBytes(toString()));
    }
}
