package org.galteza.util.log;

/**
 * The level of a logging event. Its string form is the lower-case name
 * ("debug", "warning", "error"), as used in logger names and configuration keys.
 */
public enum BFOLoggingLevel {
    DEBUG("debug"), WARNING("warning"), ERROR("error");

    private final String name;

    private BFOLoggingLevel(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }
}
