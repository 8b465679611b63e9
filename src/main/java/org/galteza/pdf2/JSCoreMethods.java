package org.galteza.pdf2;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * The methods that document scripts call and that need no viewer: the console, error reports
 * and the AF formats that form fields name in their Format scripts. A viewer extends this
 * class to show the console and to supply its own scripts.
 */
public class JSCoreMethods {

    private static final DateFormatSymbols SYMBOLS = DateFormatSymbols.getInstance(Locale.ENGLISH);
    private static final String[] DATE_TOKENS = {
        "mmmm", "mmm", "mm", "m", "dddd", "ddd", "dd", "d", "yyyy", "yy",
        "HH", "H", "hh", "h", "MM", "M", "ss", "s", "tt", "t"
    };

    private JSEngine engine;
    private boolean consoleShown;

    /** Set the engine that runs the scripts calling these methods */
    public void setEngine(JSEngine engine) {
        this.engine = engine;
    }

    /** Show the console: from now on, lines printed to it go to System.out */
    public void consoleShow() {
        consoleShown = true;
    }

    /** Print a line to the console */
    public void consolePrintln(String line) {
        if (consoleShown) {
            System.out.println(line);
        }
    }

    /**
     * Return the trusted script to run before the scripts of the event with this type and
     * name (for example "App" and "Init"), or null. There are none here; a viewer overrides this.
     */
    public String getCustomJavaScript(String type, String name) {
        return null;
    }

    /**
     * Report an error thrown by a script, at the line of the file if they're known (file null,
     * line -1 if not): it is logged as a warning and printed to the console.
     */
    public void reportThrowable(Throwable t, String file, int line) {
        String where = file == null ? "" : " at "+file+(line < 0 ? "" : ":"+line);
        PDF.LOGGER.warning("JS2", "JavaScript error"+where+": "+t, t);
        consolePrintln(t+where);
    }

    //------------------------------------------------------------------------------------
    // AF formats: each replaces the event's value with its formatted form

    /**
     * Format the value as a number.
     * @param nDec the number of decimal places
     * @param sepStyle 0 for "1,234.56", 1 for "1234.56", 2 for "1.234,56", 3 for "1234,56",
     * 4 for "1'234.56"
     * @param negStyle how a negative number is shown: 0 with a minus sign, 1 with no sign
     * (the viewer shows it red), 2 in parentheses, 3 in parentheses (and red)
     * @param currStyle not used
     * @param strCurrency the currency symbol, or ""
     * @param bCurrencyPrepend true to put the symbol before the number, false after it
     */
    public void AFNumber_Format(JSEvent event, int nDec, int sepStyle, int negStyle, int currStyle, String strCurrency, boolean bCurrencyPrepend) {
        BigDecimal value = parseNumber(event.getValue());
        if (value == null) {
            event.setValue("");
            return;
        }
        value = value.setScale(Math.max(0, nDec), RoundingMode.HALF_UP);
        String s = formatNumber(value.abs(), sepStyle);
        if (strCurrency != null) {
            s = bCurrencyPrepend ? strCurrency+s : s+strCurrency;
        }
        if (value.signum() < 0) {
            if (negStyle == 0) {
                s = "-"+s;
            } else if (negStyle == 2 || negStyle == 3) {
                s = "("+s+")";
            }
        }
        event.setValue(s);
    }

    /**
     * Format the value as a percentage: 0.125 is "12.50%" with two decimal places.
     * @param nDec the number of decimal places
     * @param sepStyle the separators, as for {@link #AFNumber_Format}
     */
    public void AFPercent_Format(JSEvent event, int nDec, int sepStyle) {
        BigDecimal value = parseNumber(event.getValue());
        if (value == null) {
            event.setValue("");
            return;
        }
        value = value.movePointRight(2).setScale(Math.max(0, nDec), RoundingMode.HALF_UP);
        event.setValue((value.signum() < 0 ? "-" : "")+formatNumber(value.abs(), sepStyle)+"%");
    }

    /**
     * Format the digits of the value: 0 as a zip code "12345", 1 as a zip+4 code "12345-6789",
     * 2 as a phone number "(123) 456-7890" ("456-7890" if it has fewer than ten digits),
     * 3 as a social security number "123-45-6789". Other characters of the value are skipped.
     */
    public void AFSpecial_Format(JSEvent event, int psf) {
        String value = event.getValue();
        if (value == null || psf < 0 || psf > 3) {
            return;
        }
        String mask;
        if (psf == 0) {
            mask = "99999";
        } else if (psf == 1) {
            mask = "99999-9999";
        } else if (psf == 2) {
            mask = value.replaceAll("[^0-9]", "").length() >= 10 ? "(999) 999-9999" : "999-9999";
        } else {
            mask = "999-99-9999";
        }
        StringBuilder sb = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        int pos = 0;
        for (int i = 0; i < mask.length(); i++) {
            char c = mask.charAt(i);
            if (c == '9') {
                while (pos < value.length() && !Character.isDigit(value.charAt(pos))) {
                    pos++;
                }
                if (pos == value.length()) {
                    break;
                }
                // Literals are written only once a digit follows them
                sb.append(literal).append(value.charAt(pos++));
                literal.setLength(0);
            } else {
                literal.append(c);
            }
        }
        event.setValue(sb.toString());
    }

    /**
     * Format the value, a date and/or time, with the format: "mmmm" the month's name, "mmm"
     * its first three letters, "mm" its number of two digits, "m" its number; "dddd", "ddd",
     * "dd", "d" the same for the day (the names being those of the weekday); "yyyy" and "yy"
     * the year; "HH", "H" the hour of 24, "hh", "h" the hour of 12, "MM", "M" the minute,
     * "ss", "s" the second, "tt" "am" or "pm", "t" "a" or "p"; "\" quotes the next character.
     * The value is read in the order of the format's fields, with months by name or number;
     * one that can't be read leaves the value empty.
     */
    public void AFDate_FormatEx(JSEvent event, String cFormat) {
        String value = event.getValue();
        if (value == null || value.trim().length() == 0) {
            return;
        }
        Calendar date = parseDate(value, cFormat);
        event.setValue(date == null ? "" : printDate(cFormat, date));
    }

    //------------------------------------------------------------------------------------

    /** Return the number in s ("1234.5", "-1234,5"), or null if s is no number */
    private static BigDecimal parseNumber(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        if (s.indexOf(',') >= 0 && s.indexOf('.') < 0) {
            s = s.replace(',', '.');
        }
        if (!s.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")) {
            return null;
        }
        return new BigDecimal(s);
    }

    private static String formatNumber(BigDecimal value, int sepStyle) {
        String group = sepStyle == 0 ? "," : sepStyle == 2 ? "." : sepStyle == 4 ? "'" : "";
        String point = sepStyle == 2 || sepStyle == 3 ? "," : ".";
        String s = value.toPlainString();
        int dot = s.indexOf('.');
        String digits = dot < 0 ? s : s.substring(0, dot);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            if (i > 0 && (digits.length()-i) % 3 == 0) {
                sb.append(group);
            }
            sb.append(digits.charAt(i));
        }
        if (dot >= 0) {
            sb.append(point).append(s, dot+1, s.length());
        }
        return sb.toString();
    }

    /** Split a date format into its field tokens and literal text */
    private static List<String> tokenize(String format) {
        List<String> tokens = new ArrayList<String>();
        for (int i = 0; i < format.length();) {
            if (format.charAt(i) == '\\' && i+1 < format.length()) {
                tokens.add(format.substring(i, i+2));
                i += 2;
                continue;
            }
            String token = format.substring(i, i+1);
            for (String t : DATE_TOKENS) {
                if (format.startsWith(t, i)) {
                    token = t;
                    break;
                }
            }
            tokens.add(token);
            i += token.length();
        }
        return tokens;
    }

    private static String printDate(String format, Calendar c) {
        StringBuilder sb = new StringBuilder();
        int hour = c.get(Calendar.HOUR_OF_DAY), hour12 = hour % 12 == 0 ? 12 : hour % 12;
        for (String t : tokenize(format)) {
            switch (t) {
                case "mmmm": sb.append(SYMBOLS.getMonths()[c.get(Calendar.MONTH)]); break;
                case "mmm": sb.append(SYMBOLS.getShortMonths()[c.get(Calendar.MONTH)]); break;
                case "mm": sb.append(pad(c.get(Calendar.MONTH)+1)); break;
                case "m": sb.append(c.get(Calendar.MONTH)+1); break;
                case "dddd": sb.append(SYMBOLS.getWeekdays()[c.get(Calendar.DAY_OF_WEEK)]); break;
                case "ddd": sb.append(SYMBOLS.getShortWeekdays()[c.get(Calendar.DAY_OF_WEEK)]); break;
                case "dd": sb.append(pad(c.get(Calendar.DAY_OF_MONTH))); break;
                case "d": sb.append(c.get(Calendar.DAY_OF_MONTH)); break;
                case "yyyy": sb.append(c.get(Calendar.YEAR)); break;
                case "yy": sb.append(pad(c.get(Calendar.YEAR) % 100)); break;
                case "HH": sb.append(pad(hour)); break;
                case "H": sb.append(hour); break;
                case "hh": sb.append(pad(hour12)); break;
                case "h": sb.append(hour12); break;
                case "MM": sb.append(pad(c.get(Calendar.MINUTE))); break;
                case "M": sb.append(c.get(Calendar.MINUTE)); break;
                case "ss": sb.append(pad(c.get(Calendar.SECOND))); break;
                case "s": sb.append(c.get(Calendar.SECOND)); break;
                case "tt": sb.append(hour < 12 ? "am" : "pm"); break;
                case "t": sb.append(hour < 12 ? "a" : "p"); break;
                default: sb.append(t.charAt(t.length()-1));
            }
        }
        return sb.toString();
    }

    /**
     * Return the {@link java.text.SimpleDateFormat} pattern for a date format of the kind
     * {@link #AFDate_FormatEx} takes: "mm/dd/yyyy HH:MM tt" gives "MM/dd/yyyy HH:mm a".
     * Other letters, and quotes, are quoted: "d o'clock" gives "d 'o''clock'".
     */
    public static String convertDateFormat(String format) {
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;     // sb ends with the closing quote of a quoted run
        for (String t : tokenize(format)) {
            char c = t.charAt(t.length()-1);
            if (Character.isLetter(c) && !Arrays.asList(DATE_TOKENS).contains(t) || c == '\'') {
                // reopen the run rather than start another, which would read as a quote
                if (quoted) {
                    sb.setLength(sb.length()-1);
                } else {
                    sb.append('\'');
                }
                sb.append(c == '\'' ? "''" : String.valueOf(c)).append('\'');
                quoted = true;
                continue;
            }
            quoted = false;
            switch (t) {
                case "mmmm": case "mmm": case "mm": case "m": sb.append(t.toUpperCase()); break;
                case "MM": case "M": sb.append(t.toLowerCase()); break;
                case "dddd": sb.append("EEEE"); break;
                case "ddd": sb.append("EEE"); break;
                case "tt": case "t": sb.append('a'); break;
                case "dd": case "d": case "yyyy": case "yy": case "HH": case "H": case "hh": case "h": case "ss": case "s":
                    sb.append(t);
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String pad(int n) {
        return n < 10 ? "0"+n : Integer.toString(n);
    }

    /**
     * Read a date from the value: the numbers in it fill the format's day, month and year
     * in the order the format names them (a month may also be given by name), then the hour,
     * minute and second. A missing year is this year's and a missing day the first.
     * Return null if the value gives no valid date.
     */
    private static Calendar parseDate(String value, String format) {
        List<Character> order = new ArrayList<Character>();
        for (String t : tokenize(format)) {
            char c = t.charAt(0);
            if ((c == 'd' && t.length() < 3 || c == 'm' || c == 'y') && !order.contains(c)) {
                order.add(c);
            }
        }
        List<String> numbers = new ArrayList<String>();
        int month = -1;
        Boolean pm = null;
        for (int i = 0; i < value.length();) {
            int j = i;
            char c = value.charAt(i);
            if (Character.isDigit(c)) {
                while (j < value.length() && Character.isDigit(value.charAt(j))) {
                    j++;
                }
                String digits = value.substring(i, j);
                try {
                    Integer.parseInt(digits);
                } catch (NumberFormatException e) {
                    return null;
                }
                numbers.add(digits);
            } else if (Character.isLetter(c)) {
                while (j < value.length() && Character.isLetter(value.charAt(j))) {
                    j++;
                }
                String word = value.substring(i, j).toLowerCase(Locale.ENGLISH);
                if (word.equals("am") || word.equals("a") || word.equals("pm") || word.equals("p")) {
                    pm = Boolean.valueOf(word.startsWith("p"));
                } else if (word.length() >= 3) {
                    for (int m = 0; m < 12; m++) {
                        if (SYMBOLS.getMonths()[m].toLowerCase(Locale.ENGLISH).startsWith(word)) {
                            month = m+1;
                        }
                    }
                }
            } else {
                j++;
            }
            i = j;
        }
        if (month > 0) {
            order.remove(Character.valueOf('m'));
        }
        Calendar now = Calendar.getInstance();
        int year = now.get(Calendar.YEAR), day = order.contains('d') ? -1 : 1;
        if (month < 0 && !order.contains('m')) {
            month = now.get(Calendar.MONTH)+1;
            if (!order.contains('y') && !order.contains('d')) {
                day = now.get(Calendar.DAY_OF_MONTH);
            }
        }
        int n = 0;
        for (char c : order) {
            if (n == numbers.size()) {
                break;
            }
            String s = numbers.get(n++);
            int v = Integer.parseInt(s);
            if (c == 'd') {
                day = v;
            } else if (c == 'm') {
                month = v;
            } else {
                year = s.length() <= 2 ? (v < 50 ? 2000+v : 1900+v) : v;
            }
        }
        int[] time = new int[3];
        for (int i = 0; i < 3 && n < numbers.size(); i++) {
            time[i] = Integer.parseInt(numbers.get(n++));
        }
        if (pm != null && time[0] <= 12) {
            time[0] = pm.booleanValue() ? (time[0] % 12)+12 : time[0] % 12;
        }
        Calendar c = new GregorianCalendar();
        c.clear();
        c.setLenient(false);
        try {
            c.set(year, month-1, day, time[0], time[1], time[2]);
            c.getTimeInMillis();
            return c;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
