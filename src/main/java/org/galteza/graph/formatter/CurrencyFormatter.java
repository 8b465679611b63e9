/*
 * Formats doubles as currency text using NumberFormat's currency instance for a locale chosen at
 * construction, or the default locale.
 */
package org.galteza.graph.formatter;

import java.text.NumberFormat;
import java.util.Locale;

public class CurrencyFormatter extends Formatter {
    private Locale locale;

    public CurrencyFormatter() {
        this(Locale.getDefault());
    }

    public CurrencyFormatter(Locale locale) {
        this.locale = locale;
    }

    public String format(double x) {
        return NumberFormat.getCurrencyInstance(locale).format(x);
    }
}
