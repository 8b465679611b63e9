package org.galteza.util;

/**
 * A stream that can tell whether the data it read was damaged - truncated, or
 * recovered from an error - even though reading went on.
 */
public interface DamageSensing {

    /**
     * Return true if the data read so far was found to be damaged.
     */
    public boolean isDamaged();

}
