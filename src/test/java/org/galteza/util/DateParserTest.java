/*
 * Checks DateParser.parse against patterns, printing each result as yyyy-MM-dd HH:mm:ss in the
 * default time zone for comparison.
 */
package org.galteza.util;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.jupiter.api.Test;

class DateParserTest {

    private static String parse(String value, String format) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(DateParser.parse(value, format));
    }

    @Test
    void readsFieldsInPatternOrder() {
        // Fields are read in pattern order, so other separators and unpadded numbers still match:
        // 21-01-2011 reads like 21/1/2011.
        assertEquals("2011-01-21 00:00:00", parse("21/1/2011", "dd/MM/yyyy"));
        assertEquals("2011-01-21 00:00:00", parse("21-01-2011", "dd/MM/yyyy"));
        assertEquals("2011-01-21 00:00:00", parse("20110121", "yyyyMMdd"));
        // Two-digit years 11 and 99 become 2011 and 1999; 12:07 am is 00:07 and 3 pm is 15:00.
        assertEquals("2011-03-05 15:07:09", parse("Mar 5, 11 3:07:09 pm", "MMM d, yy h:mm:ss a"));
        assertEquals("2011-12-05 00:07:00", parse("5 December 2011 12:07 am", "d MMMM yyyy hh:mm a"));
        assertEquals("1999-02-01 00:00:00", parse("02/99", "MM/yy"));
    }

    @Test
    void missingFieldsTakeDefaults() {
        // Missing fields fall back to 1 January of the current year at midnight, so 4/7 sets only
        // day 4 and month 7.
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertEquals(year + "-01-01 00:00:00", parse("", "dd/MM/yyyy"));
        assertEquals(year + "-07-04 00:00:00", parse("4/7", "dd/MM/yyyy"));
    }
}
