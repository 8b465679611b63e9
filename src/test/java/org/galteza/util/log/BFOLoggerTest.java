/*
 * Checks that a BFOLogger warning reaches the java.util.logging logger of the same name at WARNING
 * level, prefixed with its code. It also checks that a debug call for a topic not enabled logs
 * nothing.
 */
package org.galteza.util.log;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

class BFOLoggerTest {

    @Test
    void warningReachesJulWithItsLevel() {
        List<LogRecord> records = new ArrayList<>();
        Logger jul = Logger.getLogger("org.galteza.test.log");
        // Only the test handler sees records, so console handlers cannot upset the count below.
        jul.setUseParentHandlers(false);
        jul.addHandler(new Handler() {
            public void publish(LogRecord r) { records.add(r); }
            public void flush() { }
            public void close() { }
        });
        BFOLogger logger = BFOLogger.getLogger("org.galteza.test.log");
        logger.warning("XX1", "something odd");
        logger.debug("Topic", "not shown");
        assertFalse(logger.isDebug("Topic"));
        assertEquals(1, records.size());
        assertEquals(Level.WARNING, records.get(0).getLevel());
        assertEquals("XX1: something odd", records.get(0).getMessage());
        // PatternFormatter renders this record as level, code and message, then the line
        // separator.
        assertEquals("WARNING XX1: something odd" + System.lineSeparator(), new PatternFormatter().format(records.get(0)));
    }
}
