/*
 * Text-matching settings for a black-and-white conversion, encoding the threshold by adding 1000,
 * for example 128 becomes 1128, and throwing UnsupportedOperationException when the customer model
 * lacks the needed capability.
 */
package com.mc.api.device.helper;

import com.mc.common.util.product.StaticCustomerModel;

import java.awt.Color;

/**
 * Convert image to black and white
 */
public class TextBlackWhiteHelper extends TextHelper {

    public TextBlackWhiteHelper(Color color, int threshold) {
        m_color = color;
        m_threshold = threshold;
    }
    
    @Override
    protected int getEncodedThreshold() {
        if (StaticCustomerModel.isABBYYAvailable()){ // encoded into threshold instead
            return getThreshold() + 1000;
        } 
        throw new UnsupportedOperationException("Black/white transformation requires ABBYY support");
    }
}
