package com.mc.test.common;

import java.awt.Color;

/**
 * Default adjust contrast implementation, this should never be instantiated directly
 *
 */
@Deprecated
public class TextAdjustContrastHelper extends com.mc.api.device.helper.TextAdjustContrastHelper {

    /**
     *
     * @param red - Red Component (0-255)
     * @param green - Green Component (0-255)
     * @param blue - Blue Component (0-255)
     * @param gradient is gradient to use with adjust contrast for text extraction
     */
    public TextAdjustContrastHelper( int red, int green, int blue, int gradient) {
        // java.awt.Color throws IllegalArgumentException if any component is outside 0-255, before
        // the superclass sees the value.
        super(new Color(red, green, blue), gradient);
    }

    /**
     *
     * @param color is color to use with adjust contrast for text extraction
     * @param gradient is gradient to use with adjust contrast for text extraction
     */
    public TextAdjustContrastHelper( Color color, int gradient ) {
        super( color, gradient);
    }

    /**
     * A convenience method to determine if an instance of TextAdjustContrastHelper is being used
     * @return always true
     */
    public final boolean isUseContrast() {
        // Final and constant: true for every instance, whatever its color or gradient, and no
        // subclass can change that.
        return true;
    }


}
