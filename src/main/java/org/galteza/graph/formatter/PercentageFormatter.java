package org.galteza.graph.formatter;

import java.text.NumberFormat;

/**
 * Formatter for percentages. The underlying values are presented as a ratio,
 * so 0.51 will be presented as "51%".
 */
public class PercentageFormatter extends Formatter {
    NumberFormat numberFormat;
    public PercentageFormatter() {
        this(1);
    }
    public PercentageFormatter(int decimals) {
        this.numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMinimumFractionDigits(decimals);
        numberFormat.setMaximumFractionDigits(decimals);
    }
    public String format(double val) {
        // The ratio is scaled to a percentage. With one decimal, 0.51 gives "51.0%" using the
        // locale's separator.
        return numberFormat.format(val*100)+"%";
    }
}
