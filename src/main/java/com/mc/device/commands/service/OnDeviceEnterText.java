/*
 * Enters text into a device UI object found by id, retrying until the object shows up on screen, a
 * stop is requested or the timeout passes. enterTextInObject runs the loop, tryToEnterText looks
 * up the frame and may clear it, and enterTextIntoFrame may tap to focus, waits, then sends the
 * text through the device command list. On the ENSEMBLE_BRIDGE application platform, which this
 * code treats as iOS, a comma-separated parameter string goes with the text. That string describes
 * the frame, whether the UI automation app runs, and whether clearing was asked for.
 */
package com.mc.device.commands.service;

import com.mc.api.script.StopInformer;
import com.mc.common.device_bridge.Platform;
import com.mc.common.device_bridge.PlatformComponentType;
import com.mc.common.ensemble.DeviceIF;
import com.mc.device.commands.DeviceCommandList;
import com.mc.obmodel.Device;

import java.awt.Dimension;
import java.util.Vector;

public class OnDeviceEnterText {
	private static String currentUIAutomationApp;
	/**
	 * Skips lookup and scrolling: the frame must already be known, focus is taken by a tap, and no
	 * clearing or stop check is done.
	 */
	public static boolean enterTextInLframe(DeviceIF device, LFrame frame, String textToEnter, Dimension screenSize, StringBuilder errorMessageOut){
		return enterTextIntoFrame(device, screenSize, true, frame, textToEnter, errorMessageOut, false, null);
	}
	
	/**
	 * Returns true only when an attempt reports SUCCESS; stop, interrupt and timeout append a
	 * reason to errorMessageOut before returning false.
	 */
	public static boolean enterTextInObject(DeviceIF device, String xmlString, String targetId, StopInformer si, String textToEnter, 
			boolean shouldClearTextbox, int charsToClear, boolean shouldClickToFocus, OnDeviceScroll.ScrollDirection scrollDirection, OnDeviceScroll.ScrollSize scrollSize, 
			int timeoutSeconds, StringBuilder errorMessageOut, StringBuilder layoutXML){

        long startTime = System.currentTimeMillis(); //fetch starting time
        long now = startTime;
        long timeoutMill = timeoutSeconds*1000;
        boolean isBrowserEditWindowInXML = false;
       
        // The browser address bar check is made once from xmlString and reused by every attempt.
        isBrowserEditWindowInXML = OnDeviceLayoutService.isBrowserAddressbar(device, xmlString);
        do{
            // Each attempt reads the screen anew; TRY_AGAIN means the frame was not on it, so the
            // loop scrolls and tries again.
            Result result = tryToEnterText(device, targetId, textToEnter, shouldClearTextbox, charsToClear, shouldClickToFocus, errorMessageOut, isBrowserEditWindowInXML,si, timeoutSeconds, layoutXML);
            if(result == Result.SUCCESS)
                return true;
            if(result == Result.ERROR)
                return false;
            if(si != null) {
                if(si.isStopping()) {
                    errorMessageOut.append("Stopped in OnDeviceEnterText");
                    return false;
                }
            }
            if(false == OnDeviceScroll.doScroll(device, scrollDirection, scrollSize, errorMessageOut)){
                return false; //if scroll fails
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e1) {
                errorMessageOut.append("Interrupted running OnDeviceEnterText");
                return false;
            }
            // The loop continues while elapsed time is at most the timeout, so with 10 seconds an
            // attempt starting at 9990 ms elapsed still runs; a clock that goes backwards ends it.
            now = System.currentTimeMillis();
        }while(now-startTime <= timeoutMill && now >= startTime);
        errorMessageOut.append("Timeout without finding object");
        return false;   	
	}
	
	/**
	 * Press the delete key the number of times passed in.
	 * @param device
	 * @param x > 0
	 * @param address
	 * @param errorMessageOut
	 * @return true if the keys were sent
	 */
     public static boolean sendDeleteKey(DeviceIF device, int x, String address, StringBuilder errorMessageOut) {
    		return DeviceCommandList.getDeviceCommandList(device).typeDeleteKeyWait(x, address, errorMessageOut);
    	}
     
    /**
     * TRY_AGAIN is the only result that keeps enterTextInObject looping.
     */
    private enum Result {SUCCESS, ERROR, TRY_AGAIN};
    /**
     * Attempt a text enter.
     * @param device
     * @param targetId
     * @param layoutXMLOut will hold xml while it is running and at the end. It can be looked at later in the event of an error. 
     * @return SUCCESS if the text was entered, ERROR on failure, TRY_AGAIN if the frame is not on the current screen
     */
    private static Result tryToEnterText(DeviceIF device, String targetId, String textToEnter, boolean shouldClearTextbox, int charsToClear, boolean shouldClickToFocus,
    		StringBuilder errorMessageOut, boolean isBrowserWindowInXML, StopInformer si, long timeOutSec, StringBuilder layoutXMLOut){
        
        LFrame frame;
        Dimension screenSize = new Dimension();
        Vector<LFrame> lFrameVector = new Vector<LFrame>();
        try {
			if(null == (frame = OnDeviceLayoutService.getLFrameIfOnCurrentScreen(device, targetId, screenSize, lFrameVector, layoutXMLOut, errorMessageOut, isBrowserWindowInXML, si)))
				return Result.TRY_AGAIN;
	        // With an iOS device running the UI automation app, clearing is not done here but
	        // signalled as Clear in the extra parameters instead; other iOS devices clear as many
	        // characters as the frame's current text holds.
	        if(shouldClearTextbox && !(isIOSDevice(device) && isIOSUIAutoAppRunning(device))) {
                if(isIOSDevice(device)){
                    charsToClear = frame.text.length();
                }
	        	if(OnDeviceClearTextbox.ClearTextBox(targetId, charsToClear, device, errorMessageOut, si) == false) {
		        	return Result.ERROR;
		        }
            }
	        // shouldClearTextbox is passed on so the iOS parameter string can carry Clear or
	        // NoClear.
	        if(enterTextIntoFrame(device, screenSize, shouldClickToFocus, frame, textToEnter, errorMessageOut, shouldClearTextbox, si)){
	        	return Result.SUCCESS;
	        }else {
	        	return Result.ERROR;
	        }
		} catch (OnDeviceLayoutService.LFrameErrorException e) {
			// A lookup exception ends the whole loop as ERROR rather than retrying.
			return Result.ERROR;
		}
    }

    private static boolean enterTextIntoFrame(DeviceIF device, Dimension sizeOfScreen,  boolean shouldClickToFocus, LFrame frame, String textToEnter, StringBuilder errorMessageOut, boolean shouldClearTextBox, StopInformer si){
        if(shouldClickToFocus)
        {
            // A margin of -1 makes clickLFrame use its default pixel margin, and a hold of 0 is
            // sent as a 50 ms tap.
            if(false == OnDeviceClickObject.clickLFrame(device, frame, sizeOfScreen, -1, 0L, errorMessageOut, si)) {
                return false;
            }
        }
        
        try {
            // This pause runs whether or not a focus tap was made.
            Thread.sleep(4000);
        } catch (InterruptedException e1) {
            errorMessageOut.append("Interrupted running enterTextIntoFrame");
            return false;
        }
        String additionalParameters = "";
        if(isIOSDevice(device)) {
            additionalParameters = formatIOSAdditionalParameters(frame, device, shouldClearTextBox);
        }
        return DeviceCommandList.getDeviceCommandList(device).typeTextWait(textToEnter, (frame.address+""), errorMessageOut, additionalParameters, si);        
    }
    
    /**
     * Produces a string such as the frame's converted form followed by ",isNotAutoApp,NoClear";
     * the device is queried again for the automation app.
     */
    protected static String formatIOSAdditionalParameters(LFrame frame, DeviceIF device, boolean shouldClearTextBox){
        StringBuilder sb = new StringBuilder();
        sb.append(OnDeviceLFrameStringConverter.convertToString(frame));
        sb.append(",");
        if(isIOSDevice(device) && isIOSUIAutoAppRunning(device)) {
            sb.append("isAutoApp");
        } else {
            sb.append("isNotAutoApp");
        }
        sb.append(",");
        if (shouldClearTextBox) {
            sb.append("Clear");
        } else {
            sb.append("NoClear");            
        }
        
        return sb.toString();
    }

    public static boolean isIOSDevice(DeviceIF deviceIF){
        boolean result = false;
        Device device = deviceIF.getDevice();
        // Only the APPLICATION component platform decides this; ENSEMBLE_BRIDGE counts as iOS.
        Platform applicationPlatform = Platform.getDevicePlatform(device, PlatformComponentType.APPLICATION);
        if(applicationPlatform == Platform.ENSEMBLE_BRIDGE)
            result = true;
        return result;
    }

    public static boolean isIOSUIAutoAppRunning(DeviceIF deviceIF){
        boolean result = false;
        StringBuilder errorMessageOut = new StringBuilder();
        StringBuilder isiOSUIAutomationApp = new StringBuilder();

        // True only if the request succeeds and the reply text is exactly "true"; request errors
        // are kept in a local builder and dropped.
        if (DeviceCommandList.getDeviceCommandList(deviceIF).requestIsIosAutoAppRunning(errorMessageOut, isiOSUIAutomationApp)) {
            result = isiOSUIAutomationApp.toString().equals("true");
        }
        return result;
    }

}
