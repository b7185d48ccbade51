package com.mc.api.device.helper;

import com.mc.api.common.HelperBase;
import com.mc.netobjects.ScrollingImageRequest;

import java.awt.Rectangle;

/**
 * Data used to configure a scrolling image capture
 */
public class ScrollingCaptureHelper extends HelperBase {

    private ImageHelper imageHelper;
    private String keyVirtual;
    private KeyMode keyMode;
    private KeysHelper keyHelper;
    private int maxScrolls;
    private long timeout;

    /**
     * Forget everything we knew before
     */
    @Override
    public void resetToDefault() {
        // By default it sends "[Down]" up to 30 times, for at most 120000 ms.
        imageHelper = new ImageHelper();
        keyVirtual = "[Down]";
        keyMode = KeyMode.ALPHA;
        keyHelper = new KeysHelper();
        maxScrolls = 30;
        timeout = 120000;
    }
    
    /**
     * Set the region to scroll and whether it is on the secondary display
     * @param imageHelper
     */
    public void setScrollingRegion(ImageHelper imageHelper) {
        // The helper is kept by reference, so later changes to it show up in the request built
        // from it.
        this.imageHelper = imageHelper;
    }
    
    /**
     * Set the key to scroll and other keys related data
     * @param keyVirtual Virtual key to send to scroll
     * @param keyMode Key mode to send in
     * @param keyHelper Key helper information
     */
    public void setScrollingKey(String keyVirtual, KeyMode keyMode, KeysHelper keyHelper) {
        // keyMode and keyHelper must be non-null, or populateScrollingImageRequest throws
        // NullPointerException when it reads them.
        this.keyVirtual = keyVirtual;
        this.keyMode = keyMode;
        this.keyHelper = keyHelper;
    }
    
    /**
     * Get the region bounds we want to compare for scrolling
     * 
     * @return Region bounds for our capture
     */
    public Rectangle getScrollingRegion() {
        return this.imageHelper.getRegion();
    }
    
    /**
     * Get the scrolling key
     * @return Virtual key used to scroll
     */
    public String getScrollingKey() {
        return keyVirtual;
    }
    
    public KeyMode getScrollingKeyMode() {
        return keyMode;
    }
    
    public KeysHelper getScrollingKeyHelper() {
        return keyHelper;
    }
    
    public int getMaxScrolls() {
        return maxScrolls;
    }
    
    public void setMaxScrolls(int maxScrolls) {
        this.maxScrolls = maxScrolls;
    }
    
    public long getTimeout() {
        return this.timeout;
    }
    
    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    /**
     * Populate request with information from here
     * 
     * @param request
     *            Request we want to update
     */
    public void populateScrollingImageRequest(ScrollingImageRequest request) {
        Rectangle region = imageHelper.getRegion();
        // An empty region leaves the request's region fields untouched.
        if (!region.isEmpty()) {
            request.setRegionX((int) region.getX());
            request.setRegionY((int) region.getY());
            request.setRegionWidth((int) region.getWidth());
            request.setRegionHeight((int) region.getHeight());
        }
        request.setSecondaryDisplay(imageHelper.isSecondaryDisplay());
        
        request.setKeyVirtual(keyVirtual);
        request.setKeyMode(keyMode.toString());
        // Only hold and delay times go from the key helper into the request; its offsets,
        // completion wait and touch-down flag are not sent.
        request.setKeyHoldTime(keyHelper.getHoldTime());
        request.setKeyDelayTime(keyHelper.getDelayTime());
        
        request.setMaxScrolls(maxScrolls);
        // Milliseconds are cut down to whole seconds: 120000 gives 120, 1999 gives 1, and anything
        // under 1000 gives 0.
        request.setMaxTime((int)(timeout / 1000));
    }
}
