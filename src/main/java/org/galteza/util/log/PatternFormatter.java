package org.galteza.util.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * A java.util.logging Formatter laid out by a pattern, in which <code>%p</code> is the
 * level, <code>%m</code> the message, <code>%x</code> the context (the record's first
 * parameter, such as the document position) and <code>%%</code> a percent sign. Each
 * record ends with a line separator, followed by the stack trace of any exception.
 */
public class PatternFormatter extends Formatter {

    private String defaultPattern = "%p %m %x";
    private final Map<Level,String> patterns = new HashMap<Level,String>();

    /**
     * Set the pattern for records of one level, or for every level if <code>level</code> is null.
     */
    public synchronized void setFormat(Level level, String pattern) {
        if (level == null) {
            defaultPattern = pattern;
            patterns.clear();
        } else {
            patterns.put(level, pattern);
        }
    }

    public String format(LogRecord record) {
        String pattern;
        synchronized (this) {
            pattern = patterns.get(record.getLevel());
            if (pattern == null) {
                pattern = defaultPattern;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '%' && i + 1 < pattern.length()) {
                char d = pattern.charAt(++i);
                if (d == 'p') {
                    sb.append(record.getLevel().getName());
                } else if (d == 'm') {
                    sb.append(record.getMessage());
                } else if (d == 'x') {
                    Object[] params = record.getParameters();
                    if (params != null && params.length > 0 && params[0] != null) {
                        sb.append(params[0]);
                    }
                } else {
                    if (d != '%') {
                        sb.append('%');
                    }
                    sb.append(d);
                }
            } else {
                sb.append(c);
            }
        }
        int len = sb.length();
        while (len > 0 && sb.charAt(len - 1) == ' ') {
            len--;
        }
        sb.setLength(len);
        sb.append(System.lineSeparator());
        if (record.getThrown() != null) {
            StringWriter w = new StringWriter();
            record.getThrown().printStackTrace(new PrintWriter(w));
            sb.append(w);
        }
        return sb.toString();
    }
}
