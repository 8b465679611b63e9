package org.galteza.util;

import java.util.IdentityHashMap;

/**
 * A Map whose keys are compared by identity, not by equals. The copying code passes one along
 * to remember which objects it has already copied, so shared and cyclic objects are copied once.
 */
public class IdentityMap<K, V> extends IdentityHashMap<K, V> {

    public IdentityMap() {
    }
}
