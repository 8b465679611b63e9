/*
 * Turns logging events into java.util.logging records. Each event's level name and category
 * resolve to a JUL Level through a small cache and property lookups. Events that resolve to OFF,
 * or that the logger rejects, are dropped. The rest become ExtendedLogRecords whose text carries
 * the category and whose source fields carry the XML position. The create factory checks whether
 * JUL is still in its stock setup and, if so, gives the logger its own console output.
 */
package org.galteza.util.log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.SimpleFormatter;

import org.xml.sax.Locator;
import org.xml.sax.helpers.LocatorImpl;

class JulLoggingListener implements BFOLoggingListener {

	private final LogManager		logManager;
	private final java.util.logging.Logger		logger;
	private final String		loggerName;
	private final Map<String, Level> levelCache;

	private JulLoggingListener(LogManager lm, java.util.logging.Logger l, String name) {
		logManager = lm;
		logger = l;
		loggerName = name;
		// Access order plus the size check makes an LRU cache of at most 30 keys. The synchronized
		// wrapper matters because even get reorders entries in access-order mode.
		levelCache = Collections.synchronizedMap(new LinkedHashMap<String, Level>(75, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Level> entry) {
				return size() > 30;
			}
		});
	}

	public static boolean isDefaultHandler(String loggerName) {
		if (BFOLogger.SYSTEM.getProperty("java.util.logging.config.class") == null && BFOLogger.SYSTEM.getProperty("java.util.logging.config.file") == null) {
			LogManager logManager = LogManager.getLogManager();
			if (logManager.getLogger(loggerName) != null) {
				return false;
			}
			Handler[] h = logManager.getLogger("").getHandlers();
			// Stock setup means the root logger has no handlers, or exactly one ConsoleHandler
			// using SimpleFormatter; && binds before ||.
			return h.length == 0 || h.length == 1 && h[0].getClass() == ConsoleHandler.class && h[0].getFormatter().getClass() == SimpleFormatter.class;
		}
		return false;
	}

	static JulLoggingListener create(String loggerName) {
		boolean isdefault = isDefaultHandler(loggerName);
		LogManager logManager = LogManager.getLogManager();
		java.util.logging.Logger log = java.util.logging.Logger.getLogger(loggerName);
		if (isdefault) {
			ConsoleHandler h = new ConsoleHandler();
			PatternFormatter p = new PatternFormatter();
			p.setFormat(null, "%p %m %x");
			h.setFormatter(p);
			log.addHandler(h);
			// Parent handlers are turned off so the root console does not print each record a
			// second time.
			log.setUseParentHandlers(false);
		}
		return new JulLoggingListener(logManager, log, loggerName);
	}

	/**
	 * The key is loggerName.level.category, and it is looked up in this order: LogManager exact,
	 * LogManager with * as the category, BFOLogger config exact, config wildcard, then defaults.
	 * An empty config value maps debug to INFO, error to SEVERE and others to OFF, and an
	 * unparsable value gives OFF. With loggerName "bfo", level "debug" and a null category, the
	 * key is "bfo.debug.null".
	 */
	private Level resolveLevel(String level, String category) {
		if (level == null) {
			level = "null";
		}
		if (category == null) {
			category = "null";
		}
		StringBuilder sb = new StringBuilder(loggerName.length() + level.length() + category.length() + 2);
		sb.append(loggerName).append('.').append(level).append('.');
		int len = sb.length();
		sb.append(category);
		String key = sb.toString();
		sb.setLength(len);
		Level lvl = levelCache.get(key);
		if (lvl == null) {
			String lvls = logManager.getProperty(key);
			if (lvls == null) {
				sb.setLength(len);
				sb.append('*');
				String wildcardKey = sb.toString();
				lvls = logManager.getProperty(wildcardKey);
				if (lvls == null) {
					lvls = BFOLogger.getConfigProperty(loggerName + "." + level + "." + category);
					if (lvls == null) {
						lvls = BFOLogger.getConfigProperty(loggerName + "." + level + ".*");
						if (lvls == null) {
							lvls = level.equals("warning") ? "WARNING" : level.equals("error") ? "SEVERE" : "OFF";
						}
					}
					if (lvls.equals("")) {
						lvls = level.equals("debug") ? "INFO" : level.equals("error") ? "SEVERE" : "OFF";
					}
				}
			}
			try {
				lvl = Level.parse(lvls.toUpperCase());
			} catch (Exception e) {
				lvl = Level.OFF;
			}
			// Results stay cached, OFF included, so a property change reaches a key only after
			// that key is evicted.
			levelCache.put(key, lvl);
		}
		return lvl;
	}

	@Override
	public boolean isListening(BFOLoggingLevel level, String category) {
		Level lvl = resolveLevel(level.toString(), category);
		return lvl != Level.OFF && logger.isLoggable(lvl);
	}

	@Override
	public boolean loggingEvent(BFOLoggingLevel level, String category, String message, Throwable t, Object trigger) {
		Level lvl = resolveLevel(level.toString(), category);
		if (lvl == Level.OFF || !logger.isLoggable(lvl)) {
			return false;
		}
		String linePrefix = "";
		// Debug text gets a prefix on every line: category "font" with message "a\nb" becomes
		// "(debug.font) a\n(debug.font) b". Other levels put the category once in front.
		if (level == BFOLoggingLevel.DEBUG) {
			linePrefix = "(debug." + category + ") ";
		} else if (category != null) {
			message = (message == null) ? category : (category + ": " + message);
		}
		String fmessage;
		if (message == null) {
			fmessage = linePrefix.trim();
		} else {
			fmessage = linePrefix + message.trim().replaceAll("\n", "\n" + linePrefix);
		}
		ExtendedLogRecord record = new ExtendedLogRecord(lvl, fmessage);
		record.setLoggerName(loggerName);
		record.setRealThread(BFOLogger.getPrimaryThread());
		Locator loc = null;
		if (trigger instanceof Locator) {
			loc = (Locator) trigger;
		} else {
			trigger = BFOLogger.getProperty("locator");
			if (trigger instanceof Locator) {
				loc = (Locator) trigger;
			}
		}
		if (loc != null) {
			// LocatorImpl takes a snapshot of the current position, since a parser's live Locator
			// keeps moving.
			record.setLocator(new LocatorImpl(loc));
			String pos = null;
			if (loc.getLineNumber() >= 0) {
				if (loc.getColumnNumber() >= 0) {
					pos = ":" + loc.getLineNumber() + "." + loc.getColumnNumber();
				} else {
					pos = ":" + Integer.toString(loc.getLineNumber());
				}
			}
			// Setting both source fields stops ExtendedLogRecord from inferring them from the
			// stack.
			record.setSourceClassName(loc.getSystemId());
			record.setSourceMethodName(pos);
			record.setParameters(new Object[] { loc.getSystemId() + "(" + pos + ")" });
		}
		if (t != null) {
			record.setThrown(t);
		}
		logger.log(record);
		// Only SEVERE events report true to the caller.
		return lvl == Level.SEVERE;
	}

}
