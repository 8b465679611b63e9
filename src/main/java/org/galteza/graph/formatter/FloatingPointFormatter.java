package org.galteza.graph.formatter;

import java.text.NumberFormat;

/**
 * Formats Doubles with a range of fraction digits, trimming trailing zeros
 */
public class FloatingPointFormatter extends Formatter {
    private NumberFormat numberFormat;

    public FloatingPointFormatter() {
        this(0,8);
    }

    public FloatingPointFormatter(int min,int max) {
        this.numberFormat = NumberFormat.getNumberInstance();
        // With grouping off, a comma can only be the decimal separator.
        numberFormat.setGroupingUsed(false);
        numberFormat.setMaximumFractionDigits(max);
        numberFormat.setMinimumFractionDigits(min);
    }

    public String format(double val) {
        String s = numberFormat.format(val);
        if (s.indexOf(".")>0 || s.indexOf(",")>0) {
            // Trim trailing 0s, unless they would be before the minimum number
            // of decimal places
            int i = s.length()-1;
            // The absent separator's indexOf is -1, so the bound falls just after the min fraction
            // digits. For "1.2500" with min 2 the bound is 3, giving "1.25".
            while(i > s.indexOf(".")+s.indexOf(",")+1+numberFormat.getMinimumFractionDigits()) {
                if (s.charAt(i)=='0') {
                    s = s.substring(0,s.length()-1);
                    i--;
                } else {
                    break;
                }
            }
            // With no minimum digits, a dangling "." is removed, e.g. "3." becomes "3".
            if (numberFormat.getMinimumFractionDigits()==0 && s.endsWith(".")) {
                s = s.substring(0,s.length()-1);
            }
        }
        if (s.equals("-0")) s = s.substring(1); // Do not want -0.0 as a value..
        return s;
    }
}
