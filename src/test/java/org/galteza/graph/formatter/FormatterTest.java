/*
 * Checks that number, date and list formatters pick tick steps for a value range and label them as
 * expected. The labels helper asks a formatter for its steps from min to max and formats each one,
 * so each assertion covers both the step choice and the text. The default locale and time zone are
 * set to US and UTC before any test and put back afterwards, because currency, decimal and date
 * output depend on them.
 */
package org.galteza.graph.formatter;

import static org.junit.jupiter.api.Assertions.*;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FormatterTest {
    static Locale locale;
    static TimeZone zone;

    /**
     * Runs once before all tests; the defaults it saves are the ones restore puts back.
     */
    @BeforeAll
    static void fix() {
        locale = Locale.getDefault();
        zone = TimeZone.getDefault();
        Locale.setDefault(Locale.US);
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @AfterAll
    static void restore() {
        Locale.setDefault(locale);
        TimeZone.setDefault(zone);
    }

    static String labels(Formatter f, double min, double max) {
        double[] steps = f.steps(min, max);
        String[] s = new String[steps.length];
        for (int i = 0; i < s.length; i++) s[i] = f.format(steps[i]);
        return String.join(" ", s);
    }

    @Test
    void numberFormattersLabelARange() {
        // With no density set, the steps run in tens and round outward to 0 and 100, so the whole
        // range 3 to 97 is covered.
        assertEquals("0 10 20 30 40 50 60 70 80 90 100", labels(new IntegerFormatter(), 3, 97));
        assertEquals("0 20 40 60 80 100", labels(new IntegerFormatter(5), 3, 97));
        IntegerFormatter fixed = new IntegerFormatter(5);
        fixed.setFixedEnds(true);
        // Fixed ends replace the rounded first and last steps with the range's own ends, 3 and 97,
        // while the inner steps stay on the grid of 20.
        assertEquals("3 20 40 60 80 97", labels(fixed, 3, 97));
        FloatingPointFormatter floating = new FloatingPointFormatter();
        floating.setDensity(5);
        assertEquals("0 0.1 0.2 0.3 0.4 0.5", labels(floating, 0.02, 0.48));
        PercentageFormatter percent = new PercentageFormatter(0);
        percent.setDensity(2);
        assertEquals("0% 50% 100%", labels(percent, 0, 1));
        CurrencyFormatter currency = new CurrencyFormatter(Locale.US);
        currency.setDensity(2);
        assertEquals("$0.00 $0.50 $1.00", labels(currency, 0, 1));
        SimpleFormatter simple = new SimpleFormatter(new DecimalFormat("0.0#", DecimalFormatSymbols.getInstance(Locale.US)));
        simple.setDensity(2);
        assertEquals("0.0 50.0 100.0", labels(simple, 0, 100));
        // A null formatter gives no steps, so the joined label string is empty.
        assertEquals("", labels(new NullFormatter(), 0, 100));
        // Steps 0, 1 and 2 are labelled with the list entries in order.
        assertEquals("a b c", labels(new DiscreteFormatter(Arrays.asList("a", "b", "c")), 0, 2));
    }

    @Test
    void dateFormatterStepsStayDailyPast2038() throws Exception {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd");
        for (String start : new String[] { "2020-03-01", "2040-03-01" }) {
            // The second start lies past 2038, where a signed 32-bit count of seconds overflows.
            double from = DateFormatter.toDouble(iso.parse(start));
            DateFormatter f = new DateFormatter(new SimpleDateFormat("dd"));
            // A day is 86400 units here, so a range of five days gives six daily labels; start is
            // the failure message.
            assertEquals("01 02 03 04 05 06", labels(f, from, from + 5 * 86400), start);
        }
    }
}
