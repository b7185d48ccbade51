package com.mc.test.common;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Helper class to set features for text extraction
 *
 */
public class TextHelperAPI {

    /**
     * One helper per device ID, shared by all threads. Entries are created on first use by any
     * setter and dropped only by removeTextHelper.
     */
    private static ConcurrentHashMap<Integer, TextHelper> s_textHelpers = new ConcurrentHashMap<Integer, TextHelper>();

    /**
     *  Utility class, hide the default constructor
     */
    private TextHelperAPI() {
        // Utility class, hide the default constructor
    }

    /**
     * Get the TextHelper associated with the specified MessageCenter Device
     * @param mcdID the ID of the device (MessageCenterDevice)
     * @return the TextHelper associated with the specified MessageCenter Device
     */
    public static TextHelper getTextHelper(int mcdID) {
        // Null until a setter has run for this ID, or after removeTextHelper.
        return s_textHelpers.get(mcdID);
    }

    /**
     * Remove the TextHelper associated with the specified MessageCenter Device
     * @param mcdID the ID of the device (MessageCenterDevice)
     */
    public static void removeTextHelper(int mcdID) {
        // The next setter for this ID creates a fresh helper with no mode and a null resource
        // path.
        s_textHelpers.remove(mcdID);
    }

    /**
     * Sets the text extraction color
     * @param mcdID the ID of the device (MessageCenterDevice)
     * @param red the red
     * @param green the green
     * @param blue the blue
     */
    public static void setRGB(int mcdID, int red, int green, int blue) {
        TextHelper textHelper = createTextHelper(mcdID);
        if(textHelper != null) {
            textHelper.setRGB(red, green, blue);
        }
    }

    /**
     * Set the adjust contrast
     * @param mcdID the ID of the device (MessageCenterDevice)
     * @param useContrast a {@code boolean} value used by adjust contrast to extract the text
     */
    public static void setUseContrast(int mcdID, boolean useContrast) {
        TextHelper textHelper = createTextHelper(mcdID);
        if(textHelper != null) {
            // False does not clear a mode already chosen on this device's helper.
            textHelper.setUseContrast(useContrast);
        }
    }

    /**
     * Set the black and white
     * @param mcdID the ID of the device (MessageCenterDevice)
     * @param useBlackWhite a {@code boolean} value used by black and white to extract the text
     */
    public static void setUseBlackWhite(int mcdID, boolean useBlackWhite) {
        TextHelper textHelper = createTextHelper(mcdID);
        if(textHelper != null) {
            textHelper.setUseBlackWhite(useBlackWhite);
        }
    }

    /**
     * Set the foreground
     * @param mcdID the ID of the device (MessageCenterDevice)
     * @param useForeground a {@code boolean} value used by foreground to extract the text
     */
    public static void setUseForeground(int mcdID, boolean useForeground) {
        TextHelper textHelper = createTextHelper(mcdID);
        if(textHelper != null) {
            textHelper.setUseForeground(useForeground);
        }
    }

    /**
     * Set the background
     * @param mcdID the ID of the device (MessageCenterDevice)
     * @param useBackground a {@code boolean} value used by background to extract the text
     */
    public static void setUseBackground(int mcdID, boolean useBackground) {
        TextHelper textHelper = createTextHelper(mcdID);
        if(textHelper != null) {
            textHelper.setUseBackground(useBackground);
        }
    }

    /**
     *
     * @param mcdID the ID of the device (MessageCenterDevice)
     * @param threshold the threshold value for text extraction
     */
    public static void setThreshold(int mcdID, int threshold) {
        TextHelper textHelper = createTextHelper(mcdID);
        if(textHelper != null) {
            // The threshold is stored as given. How it is encoded depends on the mode in effect
            // when getEncodedThreshold runs.
            textHelper.setThreshold(threshold);
        }
    }

    /**
     *
     * @param mcdID the ID of the device (MessageCenterDevice)
     * @param resourcePath the path for a particular text extraction resource file
     */
    public static void setResourcePath(int mcdID, String resourcePath) {
        TextHelper textHelper = createTextHelper(mcdID);
        if(textHelper != null) {
            // Stores the path only and does not select resource mode.
            textHelper.setResourcePath(resourcePath);
        }
    }

    /**
     * Utility method that creates a new TextHelper instance if necessary.
     * @param mcdID the ID of the device (MessageCenterDevice)
     * @return the text helper instance
     */
    private static TextHelper createTextHelper(int mcdID) {
        // Returns the existing helper or registers a new one, so it never returns null.
        TextHelper textHelper = s_textHelpers.get(mcdID);
        if(textHelper == null) {
            // The resetToDefault call below clears the resource mode this constructor sets. The
            // helper therefore starts with no mode and a null resource path.
            textHelper = new TextUseResourceHelper(null);
            textHelper.resetToDefault();
            s_textHelpers.put(mcdID, textHelper);
        }
        return textHelper;
    }

    /**
     * Sets the failure threshold of the TextHelper associated with the specified device
     * @param mcdID the ID of the device (MessageCenterDevice)
     * @param threshold the failure threshold for text extraction
     */
    public static void setFailureThreshold(int mcdID, int threshold) {
        TextHelper textHelper = createTextHelper(mcdID);
        // No null check here: createTextHelper always returns a helper.
        textHelper.setFailThreshold(threshold);
    }
}
