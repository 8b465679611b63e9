package org.galteza.graph.formatter;

import java.text.DecimalFormat;

/**
 * Simple formatter which relies on an externally supplied <code>DecimalFormat</code>
 * to provide the format.
 */
public class SimpleFormatter extends Formatter {
    DecimalFormat decimalFormat;

    public SimpleFormatter(DecimalFormat decimalFormat) {
        // The format object is kept by reference, so later changes by the caller show in every
        // label.
        this.decimalFormat = decimalFormat;
    }

    public String format(double val) {
        return decimalFormat.format(val);
    }
}
