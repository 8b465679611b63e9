/*
 * Passes logging events to Log4j 2, with one shared listener per logger prefix. Each event goes to
 * a Log4j logger named prefix.level.category, so Log4j configuration can enable each level and
 * category separately. When a Locator is available, the text is sent as a map message carrying the
 * XML system id and position.
 */
package org.galteza.util.log;

import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.StringMapMessage;
import org.xml.sax.Locator;

class Log4jLoggingListener implements BFOLoggingListener {

	private final String		loggerPrefix;

	/**
	 * Read and filled only while synchronized on itself in newListener.
	 */
	private final static Map<String, Log4jLoggingListener> loggers = new HashMap<String, Log4jLoggingListener>();

	public static BFOLoggingListener newListener(String loggerPrefix) {
		synchronized (loggers) {
			// Touch the log4j classes so a missing library fails here
			LogManager.getLogger(loggerPrefix);
			Level.ERROR.toString();
			Log4jLoggingListener s = loggers.get(loggerPrefix);
			if (s == null) {
				loggers.put(loggerPrefix, s = new Log4jLoggingListener(loggerPrefix));
			}
			return s;
		}
	}

	private Log4jLoggingListener(String loggerName) {
		loggerPrefix = loggerName;
	}

	private static Level toLog4jLevel(BFOLoggingLevel level) {
		if (level == BFOLoggingLevel.DEBUG) {
			return Level.DEBUG;
		}
		if (level == BFOLoggingLevel.WARNING) {
			return Level.WARN;
		}
		if (level == BFOLoggingLevel.ERROR) {
			return Level.ERROR;
		}
		// Any other level maps to TRACE.
		return Level.TRACE;
	}

	@Override
	public boolean isListening(BFOLoggingLevel level, String category) {
		// A null category is concatenated as "null" in the logger name.
		Logger log4j = LogManager.getLogger(loggerPrefix + "." + level + "." + category);
		return log4j.isEnabled(toLog4jLevel(level));
	}

	@Override
	public boolean loggingEvent(BFOLoggingLevel level, String category, String message, Throwable t, Object trigger) {
		Level lvl = toLog4jLevel(level);
		Logger log4j = LogManager.getLogger(loggerPrefix + "." + level + "." + category);
		// toLog4jLevel never returns OFF, so isEnabled alone decides here.
		if (lvl == Level.OFF || !log4j.isEnabled(lvl)) {
			return false;
		}
		HashMap<String, String> logfields = null;
		// Without a Locator as the trigger, the position comes from the BFOLogger "locator" property.
		if (!(trigger instanceof Locator)) {
			trigger = BFOLogger.getProperty("locator");
		}
		if (trigger instanceof Locator) {
			Locator loc = (Locator) trigger;
			if (logfields == null) {
				logfields = new HashMap<String, String>();
			}
			String pos;
			// A line or column of 0 or less counts as unknown here. Line 12, column 5 gives "12:5".
			if (loc.getLineNumber() > 0) {
				if (loc.getColumnNumber() > 0) {
					pos = loc.getLineNumber() + ":" + loc.getColumnNumber();
				} else {
					pos = Integer.toString(loc.getLineNumber());
				}
			} else {
				pos = null;
			}
			logfields.put("xmlSystemId", loc.getSystemId());
			if (pos != null) {
				logfields.put("xmlLine", pos);
			}
		}
		if (logfields == null) {
			log4j.log(lvl, message, t);
		} else {
			// The text goes into the map beside xmlSystemId and, when known, xmlLine.
			logfields.put("message", message);
			StringMapMessage m = new StringMapMessage(logfields);
			log4j.log(lvl, m, t);
		}
		// Unlike the JUL listener, this returns false even for errors.
		return false;
	}
}
