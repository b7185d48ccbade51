package com.mc.test.common;

import com.mc.common.util.product.StaticCustomerModel;

import java.awt.Color;

/**
 * Implementation to wrap around the Text Extraction functionality. This class can have one of the settings selected at a time.
 * It is thereby ensured that the setting in this class is AT MOST one of the specific implementations.
 */
@Deprecated
public class TextHelper extends com.mc.api.device.helper.TextHelper {
    protected static enum ExtractionMode {
        MODE_USE_FOREGROUND, MODE_USE_BACKGROUND, MODE_ADJUST_CONTRAST, MODE_BLACK_WHITE, MODE_USE_RESOURCE
    }
    protected ExtractionMode m_mode;
    protected String m_resourcePath;

    @Deprecated
    public TextHelper() {
        resetToDefault();
    }

    /**
     * Sets the RGB value of the TextHelper
     * @param red - Red Component (0-255)
     * @param green - Green Component (0-255)
     * @param blue - Blue Component (0-255)
     */
    public void setRGB( int red, int green, int blue ) {
        this.m_color = new Color(red, green, blue);
    }

    /**
     * Set whether or not the instance is used with adjust contrast
     * @param useContrast - used to configure the text extraction called
     */
    public void setUseContrast( boolean useContrast) {
        if (useContrast) {
            m_mode = ExtractionMode.MODE_ADJUST_CONTRAST;
        }
    }

    /**
     * Set whether or not the instance is used with black and white
     * @param useBlackWhite - used to configure the text extraction called
     */
    public void setUseBlackWhite( boolean useBlackWhite ) {
        if (useBlackWhite) {
            m_mode = ExtractionMode.MODE_BLACK_WHITE;
        }
    }

    /**
     *  Set whether or not the instance is used with the foreground call
     * @param useForeground - used to configure the text extraction called
     */
    public void setUseForeground( boolean useForeground ) {
        if (useForeground) {
            m_mode = ExtractionMode.MODE_USE_FOREGROUND;
        }
    }

    /**
     * Set whether or not the instance is used with the background call
     * @param useBackground - used to configure the text extraction called
     */
    public void setUseBackground( boolean useBackground ) {
        if (useBackground) {
            m_mode = ExtractionMode.MODE_USE_BACKGROUND;
        }
    }

    /**
     * Resets to default values
     */
    @Override
    public final void resetToDefault() {
        super.resetToDefault();
        m_resourcePath = null;
        m_mode = ExtractionMode.MODE_USE_RESOURCE;
    }

    /**
     * Returns the Red portion of the text extraction color
     * @return the Red portion of the text extraction color
     */
    public int getRed() {
        return m_color.getRed();
    }

    /**
     * Returns the Green portion of the text extraction color
     * @return the Green portion of the text extraction color
     */
    public int getGreen() {
        return m_color.getGreen();
    }

    /**
     * Returns the Blue portion of the text extraction color
     * @return the Blue portion of the text extraction color
     */
    public int getBlue() {
        return m_color.getBlue();
    }

    /**
     * Get whether or not the adjust contrast mode should be used
     * @return true if the instance is one used with adjust contrast. False otherwise.
     */
    public boolean isUseContrast() {
        return (m_mode == ExtractionMode.MODE_ADJUST_CONTRAST);
    }

    /**
     * Gets whether or not the instance is one used with the black and white mode.
     * @return true if the instance is one used for black and white. False otherwise
     */
    public boolean isUseBlackWhite() {
        return (m_mode == ExtractionMode.MODE_BLACK_WHITE);
    }

    /**
     * Get whether or not the foreground mode should be used
     * @return true if the instance is one used with foreground
     */
    public boolean isUseForeground() {
        return (m_mode == ExtractionMode.MODE_USE_FOREGROUND);
    }

    /**
     * Get whether or not the background mode should be used
     * @return true if the instance is one used with background
     */
    public boolean isUseBackground() {
        return (m_mode == ExtractionMode.MODE_USE_BACKGROUND);
    }

    /**
     * Sets the color
     * @param color - the default black and white color rgb integer value
     */
    public void setColor( int color ) {
        m_color = new Color(color);
    }

    /**
     * Sets the threshold value
     * @param threshold the default black and white threshold value
     */
    public void setThreshold( int threshold ) {
        m_threshold = threshold;
    }

    /**
     * Get the path for a particular text extraction resource file, if used.
     * @return the path for a particular text extraction resource file
     */
    public String getResourcePath() {
        return m_resourcePath;
    }

    /**
     * Set the path for a particular text extraction resource file
     * @param path the path for a particular resource file. By default set to null
     */
    public void setResourcePath( String path ) {
        m_resourcePath = path;
    }

    /**
     * Returns the encoded threshold that contains threshold.
     * @return the encoded threshold that contains threshold
     */
    @Override
    protected int getEncodedThreshold() {
        int encodedThreshold = getThreshold();

        if(StaticCustomerModel.isABBYYAvailable()) {
            //For ABBYY, the mode is encoded as an offset to the threshold:
            //Black and White: +1000
            //Adjust Contrast: +2000
            //Foreground: +3000
            //Background: +4000
            if (m_mode == ExtractionMode.MODE_BLACK_WHITE) {
                encodedThreshold += 1000;
            } else if (m_mode == ExtractionMode.MODE_ADJUST_CONTRAST) {
                encodedThreshold += 2000;
            } else if (m_mode == ExtractionMode.MODE_USE_FOREGROUND) {
                encodedThreshold += 3000;
            } else if (m_mode == ExtractionMode.MODE_USE_BACKGROUND) {
                encodedThreshold += 4000;
            } else {
                encodedThreshold = 0;
            }
        }
        else {
            //Without ABBYY only foreground and background are encoded
            if (m_mode == ExtractionMode.MODE_USE_FOREGROUND) {
                if (getThreshold() != 0) {
                    encodedThreshold *= -1; //Foreground threshold is implied via negative
                }
                else {
                    encodedThreshold = 0;
                }
            } else if (m_mode == ExtractionMode.MODE_USE_BACKGROUND) {
                if (getThreshold() != 0) {
                    encodedThreshold += 10; //Background threshold is implied via +10
                }
                else {
                    encodedThreshold = 1; //One instead of zero, zero stays with the foreground encoding
                }
            } else if (m_mode != ExtractionMode.MODE_USE_RESOURCE) {
                throw new UnsupportedOperationException(m_mode + " requires ABBYY support");
            } else {
                encodedThreshold = 0;
            }
        }

        return encodedThreshold;
    }
}
