package org.galteza.util;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Reads a date the way a person types it, against a {@link java.text.SimpleDateFormat}
 * pattern: the fields of the pattern are read from the value in order, and any run of
 * other characters in the value separates them, so "21/1/2011", "21-01-2011" and "21 1 2011"
 * all read with "dd/MM/yyyy". Two numeric fields with nothing between them in the pattern
 * ("yyyyMMdd") take as many digits as the pattern gives. Months may be given by name
 * ("Jan", "January") wherever the pattern has one.
 */
public final class DateParser {

    private static final DateFormatSymbols SYMBOLS = DateFormatSymbols.getInstance(Locale.ENGLISH);

    private DateParser() {
    }

    /**
     * Parse the value with the pattern. Fields the value runs out before keep their defaults:
     * this year, January, the first, midnight. Two-digit years fall in the 80 years before and
     * the 20 after now, as SimpleDateFormat reads them. Never returns null.
     * @param value the date as typed
     * @param format the SimpleDateFormat pattern, for example "dd/MM/yyyy HH:mm"
     */
    public static Date parse(String value, String format) {
        Calendar now = new GregorianCalendar();
        int[] fields = { now.get(Calendar.YEAR), 1, 1, 0, 0, 0, 0 };    // y M d H m s S
        int pm = -1;
        int pos = 0;
        for (int i = 0; i < format.length();) {
            char c = format.charAt(i);
            int j = i;
            while (j < format.length() && format.charAt(j) == c) {
                j++;
            }
            if (c == '\'') {
                // quoted text, which the separators in the value stand for
                j = format.indexOf('\'', i+1) + 1;
                if (j == 0) {
                    j = format.length();
                }
            } else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) {
                int count = j - i;
                while (pos < value.length() && !Character.isLetterOrDigit(value.charAt(pos))) {
                    pos++;
                }
                if (pos == value.length()) {
                    break;
                }
                int end = pos;
                if (Character.isDigit(value.charAt(pos))) {
                    // a field followed at once by another letter of the pattern takes its width
                    boolean packed = j < format.length() && Character.isLetter(format.charAt(j));
                    while (end < value.length() && Character.isDigit(value.charAt(end)) && (!packed || end - pos < count)) {
                        end++;
                    }
                    int n = Integer.parseInt(value.substring(pos, end));
                    switch (c) {
                        case 'y':
                            if (end - pos <= 2 && count <= 2) {
                                int year = now.get(Calendar.YEAR) - 80;
                                n += year - year % 100;
                                if (n < year) {
                                    n += 100;
                                }
                            }
                            fields[0] = n;
                            break;
                        case 'M': fields[1] = n; break;
                        case 'd': fields[2] = n; break;
                        case 'H': case 'k': fields[3] = n % 24; break;
                        case 'h': case 'K': fields[3] = n % 12; break;
                        case 'm': fields[4] = n; break;
                        case 's': fields[5] = n; break;
                        case 'S': fields[6] = n; break;
                        default:
                    }
                } else {
                    while (end < value.length() && Character.isLetter(value.charAt(end))) {
                        end++;
                    }
                    String word = value.substring(pos, end).toLowerCase(Locale.ENGLISH);
                    if (c == 'M') {
                        for (int m = 0; m < 12; m++) {
                            if (SYMBOLS.getMonths()[m].toLowerCase(Locale.ENGLISH).startsWith(word)) {
                                fields[1] = m + 1;
                                break;
                            }
                        }
                    } else if (c == 'a') {
                        pm = word.startsWith("p") ? 1 : 0;
                    }
                }
                pos = end;
            }
            i = j;
        }
        if (pm == 1) {
            fields[3] = fields[3] % 12 + 12;
        }
        Calendar cal = new GregorianCalendar(fields[0], fields[1] - 1, fields[2], fields[3], fields[4], fields[5]);
        cal.set(Calendar.MILLISECOND, fields[6]);
        return cal.getTime();
    }
}
