package com.mc.api.device.helper;

import com.mc.common.util.product.StaticCustomerModel;

import java.awt.Color;

/**
 * Text look for a foreground color. With ABBYY the threshold is offset by
 * 3000; otherwise a non-zero threshold is sent negated.
 */
public class TextForegroundHelper extends TextHelper {

    public TextForegroundHelper(Color color, int threshold) {
        m_color = color;
        m_threshold = threshold;
    }
    
    @Override
    protected int getEncodedThreshold() {
        // With ABBYY, 30 is sent as 3030; without it, 30 is sent as -30 and 0 stays 0.
        int th = getThreshold();
        if (StaticCustomerModel.isABBYYAvailable()){
            return th + 3000;
        } else if (th != 0) {
            return th * (-1);
        } else {
            return 0;
        }
    }
}
