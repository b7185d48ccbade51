package com.mc.test.common;

import java.awt.Color;

/**
 * Default black and white implementation, this should never be instantiated directly
 *
 */
@Deprecated
public class TextBlackWhiteHelper extends com.mc.api.device.helper.TextBlackWhiteHelper {

    /**
     *
     * @param red - Red Component (0-255)
     * @param green - Green Component (0-255)
     * @param blue - Blue Component (0-255)
     * @param threshold is the threshold to use with black & white text extraction
     */
    public TextBlackWhiteHelper( int red, int green, int blue, int threshold ) {
        // java.awt.Color throws IllegalArgumentException if any component is outside 0-255, before
        // the superclass sees the value.
        super( new Color(red, green, blue), threshold );
    }

    /**
     *
     * @param color is the color to use with black & white text extraction
     * @param threshold is the threshold to use with black & white text extraction
     */
    public TextBlackWhiteHelper( Color color, int threshold ) {
        super(color, threshold);
    }

    /**
     * A convenience method to determine if an instance of TextBlackWhiteHelper is being used.
     * @return always true
     */
    public boolean isUseBlackWhite() {
        // Constant true for every instance, whatever its color or threshold.
        return true;
    }

}
