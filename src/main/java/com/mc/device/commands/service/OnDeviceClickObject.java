package com.mc.device.commands.service;

import com.mc.api.script.StopInformer;
import com.mc.common.ensemble.DeviceIF;
import com.mc.device.commands.DeviceCommandList;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Vector;

public class OnDeviceClickObject {

    /**
     * Pixel value, not a percent: calculatePixelMargin returns it unchanged when the percent
     * margin is zero or negative.
     */
    private static final int DEFAULT_MARGIN = 25; 
    /**
     * This class defines an object to wait for, either by its text or by its frameId.
     */   
    public static class WaitMultipleObj{
        String frameId = null;
        String textToWaitFor = null;
        int index;
        Object forCustomerUseOnly; // this holds additional information that can be utilized by the caller of this function

        public WaitMultipleObj( String frameId, String textToWaitFor, int index, Object forCustomerUseOnly){
            this.frameId = frameId;
            this.textToWaitFor = textToWaitFor;
            this.index = index;
            this.forCustomerUseOnly = forCustomerUseOnly;
        }
    }

    public final static WaitMultipleObj waitForMultiple(WaitMultipleObj[] objects, long durationInSeconds, OnDeviceScroll.ScrollDirection direction, OnDeviceScroll.ScrollSize scrollSize, Vector<String> stringListOut, DeviceIF device, int percentMargin, boolean isBrowserAddressBarVisible, StringBuilder errorMessageOut){
        return waitForMultiple(objects, durationInSeconds, direction, scrollSize, stringListOut, device, percentMargin, isBrowserAddressBarVisible, errorMessageOut, false);
    }
    
    /**
     * Polls the screen, scrolling between passes, until one of the objects shows up inside the
     * vertical margin. Returns the first match in array order. Returns null on a layout error, a
     * failed scroll or a time out; only the time out appends its own message here. Always makes at
     * least one pass, even for a duration of zero. Unlike waitForText, there is no pause after a
     * scroll and no stop check.
     */
    public final static WaitMultipleObj waitForMultiple(WaitMultipleObj[] objects, long durationInSeconds, OnDeviceScroll.ScrollDirection direction, OnDeviceScroll.ScrollSize scrollSize, Vector<String> stringListOut, DeviceIF device, int percentMargin, boolean isBrowserAddressBarVisible, StringBuilder errorMessageOut, boolean useDescription){
        Vector<LFrame> screen = new Vector<LFrame>(0);
        Dimension screenSizeOut = new Dimension(0, 0);
   
        long startTime = System.currentTimeMillis(); //fetch starting time
        long now = startTime;
        // For example, 30 seconds gives 30000 ms; the multiplication is done in long.
        long timeoutMill = durationInSeconds*1000;
        int margin;

        do{
            screen = OnDeviceLayoutService.getCurrentScreenFromDevice(device, screenSizeOut, errorMessageOut);
            if(screen == null)
                return null; // we couldn't find part of the object because of an error. 
            // Recomputed each pass from the size reported for that screen.
            margin = calculatePixelMargin(screenSizeOut, percentMargin);
            WaitMultipleObj rv = findObjectOnCurrentScreen(objects, screen, screenSizeOut, margin, isBrowserAddressBarVisible, useDescription);
            if(rv != null){
                addTextToVector(screen, stringListOut, screenSizeOut, margin);
                return rv; //we're done here
            }   
            
            if(!OnDeviceScroll.doScroll(device, direction, scrollSize, errorMessageOut, screen)){
                return null; //if scroll fails
            }
            now = System.currentTimeMillis();
        }while(now-startTime < timeoutMill && now >= startTime);
        // These strings come from the last screen read, which is the one before the final scroll,
        // not what is shown now.
        addTextToVector(screen, stringListOut, screenSizeOut, margin);
        errorMessageOut.append("Didn't find text before time out");
        return null;    // timed out before finding text
    }
    /**
     * Click on frame
     * @param margin margin in percent of the screen height
     */
    public static boolean clickFrame(DeviceIF device, LFrame frameToClick, Dimension screenSize, int margin, long heldMilli, StringBuilder errorMessageOut) {
        // Unlike clickLFrame, there is no null check and a heldMilli of 0 is passed through
        // unchanged. margin arrives as a percent and holds pixels from here on.
        margin = calculatePixelMargin(screenSize, margin);
        Dimension pointToClick = findClickPointFromFrame(frameToClick, screenSize, margin);
        
        // Appending "" turns the frame address into the string the click command takes.
        return DeviceCommandList.getDeviceCommandList(device).clickPointOnDeviceScreen(pointToClick.width, pointToClick.height, heldMilli, (frameToClick.address + ""), errorMessageOut, null);
    }

    /**
     * @param heldMilli if 0, then tap, else press and hold for this many milliseconds 
     * @param stringList hold strings that were on page that could be looked for later
     * @param layoutXMLOut will hold xml while it is running and at the end. It can be looked at later in the event of an error. 
     * @param point offset added to the click point; on return it holds the point that was clicked
     * @return true if the click succeeded
     */
    public final static boolean waitForTextAndClickIt(long heldMilli, DeviceIF device, StopInformer si, String targetId, int index, long durationInSeconds, OnDeviceScroll.ScrollDirection scrollDir, OnDeviceScroll.ScrollSize scrollSize, Vector<String> stringList, int percentMargin, StringBuilder errorMessageOut, StringBuilder layoutXMLOut, Point point){
        return waitForTextAndClickIt(heldMilli, device, si, targetId, index, durationInSeconds, scrollDir, scrollSize, stringList, percentMargin, errorMessageOut, layoutXMLOut, point, false);
    }
    
    
    /**
     * Waits, then clicks the frame centre plus the offset in point. The offset is added after
     * clamping, so a large offset can move the click outside the bounds findClickPointFromFrame
     * keeps.
     */
    public final static boolean waitForTextAndClickIt(long heldMilli, DeviceIF device, StopInformer si, String targetId, int index, long durationInSeconds, OnDeviceScroll.ScrollDirection scrollDir, OnDeviceScroll.ScrollSize scrollSize, Vector<String> stringList, int percentMargin, StringBuilder errorMessageOut, StringBuilder layoutXMLOut, Point point, boolean useDescription){

        int xOffset = 0;
        int yOffset = 0;
        Dimension screenSize = new Dimension();
        LFrame frameToClick;
        
        // screenSize is filled by waitForText and is needed for the margin and clamping below.
        if(null == (frameToClick = waitForText(device, si, targetId, index, durationInSeconds, scrollDir, scrollSize, screenSize, stringList, percentMargin, errorMessageOut, layoutXMLOut, useDescription)))
            return false;
        // we've found the frame we should click on. Sleep for two seconds before clicking
        // get center of frame
        // click/tap it
        try {
            // An interrupt only restores the flag; the click still goes ahead.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        
        // percentMargin holds pixels from here on, not a percent.
        percentMargin = calculatePixelMargin(screenSize, percentMargin);
        Dimension pointToClick = findClickPointFromFrame(frameToClick, screenSize, percentMargin);
        if(point != null) {
        	xOffset = (int) point.getX();
        	yOffset = (int) point.getY();
        	pointToClick.width += xOffset;
        	pointToClick.height += yOffset;
        	// point is overwritten with the clicked coordinates so the caller can read them back.
        	point.setLocation(pointToClick.width, pointToClick.height);
        }
        return DeviceCommandList.getDeviceCommandList(device).clickPointOnDeviceScreen(pointToClick.width, pointToClick.height, heldMilli, (frameToClick.address + ""), errorMessageOut, si);
    }
    /**
     * Wait for the text to appear on the screen
     * @return the matching frame, or null on error, stop or time out
     */
    public final static LFrame waitForText(DeviceIF device, StopInformer si, String textToFind, int index, long durationInSeconds, OnDeviceScroll.ScrollDirection direction, 
                                    OnDeviceScroll.ScrollSize scrollSize, Dimension screenSizeOut, Vector<String> stringListOut, int percentMargin, StringBuilder errorMessageOut, StringBuilder layoutXMLOut){
        return waitForText(device, si, textToFind, index, durationInSeconds, direction, scrollSize, screenSizeOut, stringListOut, percentMargin, errorMessageOut, layoutXMLOut, false);    	
	}
    
    /**
     * Like waitForMultiple, but with a stop check and an 800 ms pause after each scroll. Every
     * return after a successful read appends only the last screen's XML to layoutXMLOut. With a
     * null layoutXMLOut, the XML goes to a local builder and is dropped.
     */
    public final static LFrame waitForText(DeviceIF device, StopInformer si, String textToFind, int index, long durationInSeconds, OnDeviceScroll.ScrollDirection direction, 
                                    OnDeviceScroll.ScrollSize scrollSize, Dimension screenSizeOut, Vector<String> stringListOut, int percentMargin, StringBuilder errorMessageOut, StringBuilder layoutXMLOut, boolean useDescription){
        long startTime = System.currentTimeMillis(); //fetch starting time
        long now = startTime;
        long timeoutMill = durationInSeconds*1000;
        Vector<LFrame> screen = new Vector<LFrame>(0);
        LFrame rv = null;
        int margin;
        if(layoutXMLOut == null)
        {
            layoutXMLOut = new StringBuilder();
        }

        StringBuilder layout;
        do{
            // A fresh builder per pass keeps earlier screens' XML out of layoutXMLOut.
            layout = new StringBuilder();
            screen = OnDeviceLayoutService.getCurrentScreenFromDevice(device, screenSizeOut, layout, errorMessageOut, si);
            if(screen == null)
                return null; // we couldn't find part of the object because of an error.
            margin = calculatePixelMargin(screenSizeOut, percentMargin);
            rv = searchLFramesForText(screen, textToFind, index, screenSizeOut, margin, useDescription);
            if(rv != null) {
                addTextToVector(screen, stringListOut, screenSizeOut, margin);
                layoutXMLOut.append(layout.toString());
                return rv; //we're done here            	
            }
            
            // Stop is checked only after the search, so a match on the current screen still wins
            // over a stop request.
            if(si != null) {
                if(si.isStopping()) {
                    errorMessageOut.append("Got stop request in OnDeviceClickObject");
                    layoutXMLOut.append(layout.toString());
                    return null;
                }
            }

            if(false == OnDeviceScroll.doScroll(device, direction, scrollSize, errorMessageOut, screen)){
                layoutXMLOut.append(layout.toString());
                return null; //if scroll fails
            }
            
            try {
                Thread.sleep(800);
            } catch (InterruptedException e1) {
                Thread.currentThread().interrupt();
                // Leaving here falls through to the time-out path, so an interrupt is reported as
                // "Didn't find text before time out".
                break;
            }
            now = System.currentTimeMillis();

        }while(now-startTime < timeoutMill && now >= startTime);
        
        if(layout != null) {
            layoutXMLOut.append(layout.toString());
        }
        addTextToVector(screen, stringListOut, screenSizeOut, margin);
        errorMessageOut.append("Didn't find text before time out");
        return null;    // timed out before finding text
    }
/**
 * One frame has been found. Click on object from frame found. 
 * 
 * @param margin margin in percent of the screen height
 * @param heldMilli hold time in milliseconds; 0 is sent as 50
 */
    public static boolean clickLFrame(DeviceIF device, LFrame frameToClick, Dimension screenSize, int margin, long heldMilli, StringBuilder errorMessageOut, StopInformer stopInformer) {
        boolean rv;
        // Both are checked before calculatePixelMargin and findClickPointFromFrame read them.
        if((frameToClick == null) ||  (screenSize == null)) {
            errorMessageOut.append("Couldn't find frame to click. (OnDeviceClickObject.java"+ screenSize + ")");
            return false;
        }
        
        if(heldMilli == 0) {
            heldMilli = 50; // pass a 50 msec tap value instead of 0
        }

        margin = calculatePixelMargin(screenSize, margin);
        Dimension pointToClick = findClickPointFromFrame(frameToClick, screenSize, margin);
        rv = DeviceCommandList.getDeviceCommandList(device).clickPointOnDeviceScreen(pointToClick.width, pointToClick.height, heldMilli, (frameToClick.address + ""), errorMessageOut, stopInformer);
        return rv;
    }
    
    /**
     * Convert the margin from a percent to a pixel value
     * A negative or zero value for marginPercent turns to DEFAULT_MARGIN 
     * @param screenSize
     * @param marginPercent
     * @return margin in pixels
     */
    private static int calculatePixelMargin(Dimension screenSize, int marginPercent){
        if((marginPercent <= 0) )
            return DEFAULT_MARGIN;
        // Percent of the height only, so 10 on a 1920-pixel-high screen gives 192 pixels.
        // Multiplying before dividing keeps small percents from truncating to zero.
        return screenSize.height * marginPercent/100;
    }
    
    /**
     * Find the middle of the frame, bounded by the screen with a pixel margin of margin
     * @param frameToClick the frame where we will find the center point
     * @param screenSize we will not allow the click point to be off screen
     * @param margin vertical margin in pixels
     * @return the point on the frame that is the center. Only if the point is off screen by a pixel margin of margin is the bound set to the edge of the screen. 
     */
    private static Dimension findClickPointFromFrame(LFrame frameToClick, Dimension screenSize, int margin){

        // x is kept 12 pixels from each side and y margin/2 from top and bottom. With margin 192
        // on a 1920-pixel-high screen, y stays in 96..1824. The upper bounds are applied last, so
        // they win on a screen too small for both.
        int x = frameToClick.deviceX + frameToClick.deviceW/2;
        int y = frameToClick.deviceY + frameToClick.deviceH/2;
        if(x < 12)
            x = 12;
        if(y < margin/2)
            y = margin/2;
        if(x >= screenSize.width - 12){
            x = screenSize.width - 12;
        }
        if(y >= screenSize.height - (margin/2))
            y = screenSize.height - margin/2;
        return new Dimension(x, y); 
    }

    /**
     * search for the frame on the screen that matches text
     * @return the matching frame if it is on the screen, otherwise null
     */
    private static LFrame searchLFramesForText(Vector<LFrame> screen, String textToFind, int index, Dimension screenSize, int margin, boolean useDescription){
        LFrame frame = OnDeviceLayoutService.getFrameThatMatchesText(screen, textToFind, index, useDescription);
        if(frame == null)
            return null;
        
        if(screenSize == null) // no screenSize available to check if it's on the screen. 
            return frame;

        // A matched frame outside the margin band counts as not found, so the caller scrolls and
        // looks again.
        if(OnDeviceLayoutService.isFrameOnScreenWithMargin(frame, screenSize, 0, margin))
            return frame;
        
        return null;        
    }
    
    /**
     * Appends without clearing or removing duplicates, using the same margin as the search.
     */
    private static void addTextToVector(Vector<LFrame> screen, Vector<String> stringListOut, Dimension screenSize, int margin){
        if( (stringListOut == null) ||  (screen == null) ){
            return;
        }
        for(LFrame frame : screen) {
            if( OnDeviceLayoutService.isFrameOnScreenWithMargin( frame, screenSize, 0, margin ) ==  true)
                stringListOut.add(frame.getTextForFrameMatching());
        }
        
        return;
    }

    /**
     * Array order is the priority order. For each object the text is tried before the frameId, and
     * a match on either returns that object. The browser address bar flag only affects the frameId
     * check.
     */
    private static WaitMultipleObj findObjectOnCurrentScreen(WaitMultipleObj[] objects, Vector<LFrame> screen, Dimension screenSize, int margin, boolean isBrowserAdressBarVisible, boolean useDescrption){
        LFrame frame; 
        for(WaitMultipleObj object : objects){
            if(object.textToWaitFor != null){
                frame = searchLFramesForText(screen, object.textToWaitFor, object.index, screenSize, margin, useDescrption); 
                if(frame != null) 
                    return object;
            }
            
            if(object.frameId != null){
                frame = OnDeviceLayoutService.screenContainsFrameWithMargin(screen, screenSize, object.frameId, margin, isBrowserAdressBarVisible);
                if(frame != null) {
                    return object;
                }
            }
        }
        
        return null;
    }
}
