package com.mc.test.common;

/**
 * Default resource implementation, this should never be instantiated directly
 *
 */
public class TextUseResourceHelper extends TextHelper {

    /**
     *
     * @param resourcePath - Path of resource file for use with Text Extraction
     */
    public TextUseResourceHelper( String resourcePath ) {
        // The TextHelper constructor has already reset the fields, so this mode and path hold
        // until resetToDefault is called again.
        m_mode = ExtractionMode.MODE_USE_RESOURCE;
        m_resourcePath = resourcePath;
    }
}
