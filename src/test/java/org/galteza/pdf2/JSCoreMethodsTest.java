/*
 * Tests the core form formatters by giving each one an event holding a raw value, calling it and
 * checking the string it leaves in that value. AFNumber_Format, AFPercent_Format, AFSpecial_Format
 * and AFDate_FormatEx are called directly in Java, with a fresh event for each case.
 */
package org.galteza.pdf2;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class JSCoreMethodsTest {

    private final JSCoreMethods core = new JSCoreMethods();

    private static JSEvent event(String value) {
        // The formatters only read and write the event's value, so the event is made with a null
        // argument.
        JSEvent event = JSEvent.createExternalExec(null);
        event.setValue(value);
        return event;
    }

    @Test
    void formatsNumbers() {
        JSEvent e = event("-1234567.895");
        // Arguments after the event are decimals, separator style, negative style, currency style,
        // currency text and whether it goes first: -1234567.895 rounds to 1234567.90 and takes a
        // leading minus before the prepended symbol.
        core.AFNumber_Format(e, 2, 0, 0, 0, "$", true);
        assertEquals("-$1,234,567.90", e.getValue());
        e = event("-1234,5");
        // Separator style 2 reads the comma as the decimal mark and groups with dots, and negative
        // style 2 puts the number in parentheses.
        core.AFNumber_Format(e, 1, 2, 2, 0, " \u20ac", false);
        assertEquals("(1.234,5 \u20ac)", e.getValue());
        e = event("1234.5");
        core.AFNumber_Format(e, 0, 4, 0, 0, "", true);
        assertEquals("1'235", e.getValue());
        e = event("-0.001");
        // -0.001 rounds to zero at two decimals and is shown with no sign.
        core.AFNumber_Format(e, 2, 1, 0, 0, "", true);
        assertEquals("0.00", e.getValue());
        e = event("12abc");
        core.AFNumber_Format(e, 2, 0, 0, 0, "", true);
        assertEquals("", e.getValue());
        e = event("0.12345");
        core.AFPercent_Format(e, 2, 0);
        assertEquals("12.35%", e.getValue());
    }

    @Test
    void formatsSpecialNumbers() {
        // Each row is the special format index, the input and the result: the digits of a longer
        // zip are cut to five, and a seven-digit phone number has no area code.
        String[][] cases = {
            { "0", "123456", "12345" }, { "1", "12345 6789", "12345-6789" }, { "1", "12345", "12345" },
            { "2", "123.456.7890", "(123) 456-7890" }, { "2", "4567890", "456-7890" }, { "3", "123456789", "123-45-6789" },
        };
        for (String[] c : cases) {
            JSEvent e = event(c[1]);
            core.AFSpecial_Format(e, Integer.parseInt(c[0]));
            assertEquals(c[2], e.getValue(), c[1]);
        }
    }

    @Test
    void formatsDates() {
        // A two-digit year 24 becomes 2024, 31 April is no date and clears the value, and 13:05
        // under h:MM tt gives 1:05 pm.
        String[][] cases = {
            { "mm/dd/yyyy", "1/5/24", "01/05/2024" }, { "mmmm d, yyyy", "5-jan-1999", "January 5, 1999" },
            { "dddd d-mmm-yy", "29-Feb-2024", "Thursday 29-Feb-24" }, { "dd-mmm-yy", "31/4/2024", "" },
            { "h:MM tt", "13:05", "1:05 pm" }, { "HH:MM", "12:30 am", "00:30" }, { "mm/yy", "7/2031", "07/31" },
        };
        for (String[] c : cases) {
            JSEvent e = event(c[1]);
            core.AFDate_FormatEx(e, c[0]);
            assertEquals(c[2], e.getValue(), c[0]+" "+c[1]);
        }
    }
}
