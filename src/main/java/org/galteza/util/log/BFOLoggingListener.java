package org.galteza.util.log;

/**
 * Receives the events of a {@link BFOLogger} and hands them on to a logging system.
 */
public interface BFOLoggingListener {

    /**
     * Return true if events of this level and category would be logged
     */
    public boolean isListening(BFOLoggingLevel level, String category);

    /**
     * Log an event.
     * @param level the level
     * @param category the category or message code, may be null
     * @param message the message, may be null
     * @param t an exception that goes with the event, or null
     * @param trigger the object the event is about (such as a SAX Locator), or null
     * @return true if the event was logged as a severe error
     */
    public boolean loggingEvent(BFOLoggingLevel level, String category, String message, Throwable t, Object trigger);

}
