package com.mc.test.common;

import java.awt.Color;

/**
 * Default adjust foreground implementation, this should never be instantiated directly
 *
 */
@Deprecated
public class TextForegroundHelper extends com.mc.api.device.helper.TextForegroundHelper {

    /**
     *
     * @param red - Red Component (0-255)
     * @param green - Green Component (0-255)
     * @param blue - Blue Component (0-255)
     * @param threshold is threshold to use with foreground text extraction
     */
    public TextForegroundHelper( int red, int green, int blue, int threshold) {
        // java.awt.Color throws IllegalArgumentException if any component is outside 0-255, before
        // the superclass sees the value.
        super(new Color(red, green, blue), threshold);
    }

    /**
     *
     * @param color is color to use with foreground text extraction
     * @param threshold is threshold to use with foreground text extraction
     */
    public TextForegroundHelper( Color color, int threshold) {
        super(color, threshold);
    }

    /**
     * A convenience method to determine if an instance of TextForegroundHelper is being used
     * @return always true
     */
    public boolean isUseForeground() {
        // Constant true for every instance, whatever its color or threshold.
        return true;
    }
}
