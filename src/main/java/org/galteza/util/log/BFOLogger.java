package org.galteza.util.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The logging front end the library calls. Each event has a level, a category (a message
 * code such as "XR1", or a debug topic), a message and optionally an exception and the
 * object it concerns. Events are handed to a {@link BFOLoggingListener}: the
 * java.util.logging one by default, or the log4j one if the configuration property
 * "org.galteza.util.log.BFOLogger.listener" is "log4j".
 */
public class BFOLogger {

    /**
     * The system properties, read without failing where a security manager forbids it.
     */
    public static final SystemProperties SYSTEM = new SystemProperties();

    private static final String LISTENER_PROPERTY = "org.galteza.util.log.BFOLogger.listener";
    private static final Map<String,BFOLogger> loggers = new ConcurrentHashMap<String,BFOLogger>();
    private static final ThreadLocal<Thread> primaryThread = new ThreadLocal<Thread>();

    private final String name;
    private volatile BFOLoggingListener listener;

    /**
     * Create a new logger with the specified name
     */
    public BFOLogger(String name) {
        this.name = name;
    }

    /**
     * Return the shared logger with the specified name
     */
    public static BFOLogger getLogger(String name) {
        BFOLogger logger = loggers.get(name);
        if (logger == null) {
            loggers.putIfAbsent(name, new BFOLogger(name));
            logger = loggers.get(name);
        }
        return logger;
    }

    /**
     * Return the listener events are handed to, creating it when first needed
     */
    private BFOLoggingListener getListener() {
        BFOLoggingListener l = listener;
        if (l == null) {
            if ("log4j".equalsIgnoreCase(getConfigProperty(LISTENER_PROPERTY))) {
                try {
                    l = Log4jLoggingListener.newListener(name);
                } catch (LinkageError e) {
                    // log4j is not on the classpath: fall back to java.util.logging
                }
            }
            if (l == null) {
                l = JulLoggingListener.create(name);
            }
            listener = l;
        }
        return l;
    }

    /**
     * Return true if debug events of this category are logged
     */
    public boolean isDebug(String category) {
        return getListener().isListening(BFOLoggingLevel.DEBUG, category);
    }

    public boolean debug(String category, String message) {
        return log(BFOLoggingLevel.DEBUG, category, message, null, null);
    }

    public boolean warning(String category, String message) {
        return log(BFOLoggingLevel.WARNING, category, message, null, null);
    }

    public boolean warning(String category, String message, Object trigger) {
        return log(BFOLoggingLevel.WARNING, category, message, null, trigger);
    }

    public boolean warning(String category, String message, Throwable t) {
        return log(BFOLoggingLevel.WARNING, category, message, t, null);
    }

    public boolean warning(String category, String message, Throwable t, Object trigger) {
        return log(BFOLoggingLevel.WARNING, category, message, t, trigger);
    }

    /**
     * Log an error with no category
     */
    public boolean error(String message, Throwable t) {
        return log(BFOLoggingLevel.ERROR, null, message, t, null);
    }

    /**
     * Hand an event to the listener, returning what it returns
     */
    private boolean log(BFOLoggingLevel level, String category, String message, Throwable t, Object trigger) {
        return getListener().loggingEvent(level, category, message, t, trigger);
    }

    /**
     * Return a configuration property: the system property of that name, or null
     */
    public static String getConfigProperty(String key) {
        return SYSTEM.getProperty(key);
    }

    /**
     * Return a property of the current thread's work, such as "locator", the SAX Locator of
     * the document being parsed. Nothing in this library sets one, so this is always null.
     */
    public static Object getProperty(String key) {
        return null;
    }

    /**
     * Return the thread that the current thread works for, as set by
     * {@link #setPrimaryThread}, or the current thread if none is set
     */
    public static Thread getPrimaryThread() {
        Thread t = primaryThread.get();
        return t == null ? Thread.currentThread() : t;
    }

    /**
     * Set the thread that events from the current thread are reported as coming from,
     * or null to clear it
     */
    public static void setPrimaryThread(Thread thread) {
        if (thread == null) {
            primaryThread.remove();
        } else {
            primaryThread.set(thread);
        }
    }

    /**
     * Reads system properties, returning null where a security manager forbids it
     */
    public static final class SystemProperties {
        private SystemProperties() {
        }

        public String getProperty(String key) {
            try {
                return System.getProperty(key);
            } catch (SecurityException e) {
                return null;
            }
        }
    }
}
