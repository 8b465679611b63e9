package org.galteza.util;

import java.awt.Paint;

/**
 * A class that can modify the shading of a Paint object. In order to shade
 * an arbitrary paint object, wrap it using ShadablePaintFactory.getInstance().
 */

public interface ShadablePaint {
    /**
     * Returns the paint shifted by brightness. Zero brightness returns the paint unchanged.
     */
    public Paint getShaded(float brightness, float min, float max);
}
