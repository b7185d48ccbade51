/*
 * Polls the device screen about once a second for an object by id and returns its text, or its
 * description when asked, until found, stopped or timed out. There is no scrolling. Each poll
 * refills allExtractedStrings with the text of interactable on-screen frames, so callers get
 * visible strings even when the target is missing. Layout XML from the deciding poll is appended
 * to layoutXMLOut on success, lookup error, stop and timeout.
 */
package com.mc.device.commands.service;

import com.mc.api.script.StopInformer;
import com.mc.common.ensemble.DeviceIF;

import java.awt.Dimension;
import java.util.Vector;

public class OnDeviceExtractText {

	public static String extractTextFromLFrame(String targetId, DeviceIF device, StopInformer si, int timeoutSeconds, 
			Vector<String> allExtractedStrings, StringBuilder errorMessageOut, StringBuilder layoutXMLOut) {
		return extractTextFromLFrame(targetId, device, si, timeoutSeconds, 
				allExtractedStrings, errorMessageOut, layoutXMLOut, false);
	}
	
	public static String extractTextFromLFrame(String targetId, DeviceIF device, StopInformer si, int timeoutSeconds, 
			Vector<String> allExtractedStrings, StringBuilder errorMessageOut, StringBuilder layoutXMLOut, boolean useDescription) {
	    	
	    	StringBuilder layoutXML;
	    	LFrame frame;
	        long timeoutMill = timeoutSeconds*1000;
	        long startTime = System.currentTimeMillis();
	        
	        Dimension screenSizeOut = new Dimension();
	        long now = startTime;
	        do{
	        	layoutXML = new StringBuilder();
	        	Vector<LFrame> framesOut = new Vector<LFrame>(100);
	        	try {
	        		// Cleared each poll so the list holds only the latest screen's strings.
	        		allExtractedStrings.clear();
					// The browser address bar flag is passed as true here.
					if(null != (frame = OnDeviceLayoutService.getLFrameIfOnCurrentScreen(device, targetId, screenSizeOut, framesOut, layoutXML, errorMessageOut, true, si))) {
						layoutXMLOut.append(layoutXML);
						getAllTextFromFrames(framesOut, screenSizeOut, allExtractedStrings);//we did find the frame we are looking for, but it doesn't hurt to add all text from the other frames passed out as well. 
						if (useDescription) {
		        		return frame.description;
						} else {
							return frame.text;
						}
					}
				} catch (OnDeviceLayoutService.LFrameErrorException e) {
					layoutXMLOut.append(layoutXML);
					return null;
				}
	        	// On a miss the strings from this screen are still collected before waiting.
	        	getAllTextFromFrames(framesOut, screenSizeOut, allExtractedStrings);
	            if(si != null) {
	                if(si.isStopping()) {
	            		layoutXMLOut.append(layoutXML);
	                    errorMessageOut.append("Script stopped in OnDeviceExtractText");
	                    return null;
	                }
	            }
	        	try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
			        errorMessageOut.append("Interrupted running OnDeviceExtractText");
			        return null;
				}
	        	now = System.currentTimeMillis();
	        	// Layout is appended only on the last poll, once time has run out, so layoutXMLOut
	        	// gets one screen rather than one per poll.
	        	if(now-startTime > timeoutMill || now < startTime) {
		    		layoutXMLOut.append(layoutXML);
	        	}
	        }while(now-startTime <= timeoutMill && now >= startTime);
	        
        	errorMessageOut.append("Timed out in extractTextFromLframe, couldn't find the frame");
        return null;
	}
	
    /**
     * Add the text of every interactable frame with text that is on the screen to stringsOut
     * @param frames
     * @param screenSize if null, frames are not checked against the screen
     * @return stringsOut, or a new vector if stringsOut was null
     */
    public static Vector<String> getAllTextFromFrames(Vector<LFrame> frames, Dimension screenSize, Vector<String> stringsOut){
        // When stringsOut is null the caller must use the returned vector to see the results.
        if(stringsOut == null)
            stringsOut = new Vector<String>();
        
        if(frames == null) 
            return stringsOut;
        
        for(LFrame frame : frames) {
            // Frames that are not interactable or have empty matching text are skipped, and a null
            // screenSize drops the on-screen test.
            if(frame.interactable && !frame.getTextForFrameMatching().isEmpty() &&
               (screenSize == null || OnDeviceLayoutService.isFrameOnScreen(frame, screenSize)) )
                stringsOut.add(frame.getTextForFrameMatching());
        }
        
        return stringsOut;
    }
}
