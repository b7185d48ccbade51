/*
 * Text-matching settings for a background color: the threshold gets a background-specific encoding
 * and the color is sent as both foreground and background.
 */
package com.mc.api.device.helper;

import com.mc.common.util.product.StaticCustomerModel;
import com.mc.netobjects.ExtractText;
import com.mc.netobjects.UploadText;

import java.awt.Color;

/**
 * Text look for a background color
 */
public class TextBackgroundHelper extends TextHelper {
    /**
     * Keeps the red, green and blue bytes of Color.getRGB and drops alpha, so opaque white
     * 0xFFFFFFFF is sent as 0x00FFFFFF.
     */
    private static final int COLOR_MASK = 0x00ffffff;
    
    public TextBackgroundHelper(Color color, 
            int threshold) {
        m_color = color;
        m_threshold = threshold;
    }
    
    @Override
    protected int getEncodedThreshold() {
        int th = getThreshold();
        // With the capability a threshold of 25 becomes 4025, otherwise 35; zero maps to 1.
        if (StaticCustomerModel.isABBYYAvailable()){
            return th + 4000;
        } else if (th != 0) {
            return th + 10;
        } else {
            return 1;
        }
    }

    @Override
    public void populateTextUpload(UploadText upload) {
        super.populateTextUpload(upload);
        upload.setForegroundColor(getColor().getRGB() & COLOR_MASK);
        upload.setBackgroundColor(getColor().getRGB() & COLOR_MASK);
    }

    @Override
    public void populateTextExtract(ExtractText upload) {
        super.populateTextExtract(upload);
        upload.setForegroundColor(getColor().getRGB() & COLOR_MASK);
        upload.setBackgroundColor(getColor().getRGB() & COLOR_MASK);
    }
    
}
