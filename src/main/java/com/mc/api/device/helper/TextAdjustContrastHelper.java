/*
 * Text-matching settings whose threshold is encoded for contrast adjustment, with the gradient
 * kept in the shared threshold field.
 */
package com.mc.api.device.helper;

import com.mc.common.util.product.StaticCustomerModel;

import java.awt.Color;

/**
 * Text matching with contrast adjustment; requires ABBYY support.
 */
public class TextAdjustContrastHelper extends TextHelper {
    public TextAdjustContrastHelper(Color color, int gradient) {
        m_color = color;
        m_threshold = gradient;
    }

    public final int getGradient() {
        return m_threshold;
    }
    
    @Override
    protected int getEncodedThreshold() {
        // A gradient of 40 is sent as 2040; without this capability the encoding is refused with
        // an exception.
        if (StaticCustomerModel.isABBYYAvailable()){ // encoded into threshold instead
            return getThreshold() + 2000;
        } 
        throw new UnsupportedOperationException("Contrast adjust requires ABBYY support");
    }
}
