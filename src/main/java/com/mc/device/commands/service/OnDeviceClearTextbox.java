package com.mc.device.commands.service;

import com.mc.api.script.StopInformer;
import com.mc.common.ensemble.DeviceIF;

import java.awt.Dimension;

public class OnDeviceClearTextbox {
	public static boolean ClearTextBox(String lFrame, DeviceIF device, StringBuilder errorMessageOut) {
		// -1 means the count is taken from the frame's text, and no stop informer is passed.
		return ClearTextBox(lFrame, -1, device, errorMessageOut, null);
	}

	public static boolean ClearTextBox(String lFrame, int charsRequestedToClear, DeviceIF device, StringBuilder errorMessageOut,
			StopInformer si) {
		Dimension screenSize = new Dimension();
		int numberOfCharsRemaining=0;
		int charsToDelete=numberOfCharsRemaining;
		boolean charsToDeletePassedFromUser=false;
		if(charsRequestedToClear >=0){
			//delete this many chars from the textbox
			charsToDeletePassedFromUser = true;
			numberOfCharsRemaining = charsRequestedToClear;
		}
		LFrame frame;//for the textbox
		try {
			frame = OnDeviceLayoutService.getLFrameIfOnCurrentScreen(device, lFrame, screenSize, errorMessageOut, true, si);
		} catch (OnDeviceLayoutService.LFrameErrorException e) {
			errorMessageOut.append(" happened while clearing text box");
			return false;
		}
		
		if (frame == null) {
			errorMessageOut.append("Problems clearing the text box, frame not on screen");
			return false;
		}

		//if user did not pass values in, get number of chars in textbox
		if(!charsToDeletePassedFromUser){
			numberOfCharsRemaining = frame.text.length();//get # of chars in the textbox
			// An empty text falls back to the description length.
			if((numberOfCharsRemaining==0) && (frame.description.length() > 0)){//fall back to the description
				numberOfCharsRemaining = frame.description.length();
			}
		}
		
		// This also applies when the caller asked for 0 characters.
		if((numberOfCharsRemaining==0) && frame.isChrome()){
			numberOfCharsRemaining = frame.description.length();
		}
		
		while (numberOfCharsRemaining>0) {
			// Outside iOS the frame is looked up again and clicked on every pass so the textbox
			// keeps focus.
			if (!OnDeviceEnterText.isIOSDevice(device)) {
				try {
					// numberOfCharsRemaining still holds its prior value
					frame = OnDeviceLayoutService.getLFrameIfOnCurrentScreen(device, lFrame, screenSize, errorMessageOut, true, si);
					if (!OnDeviceClickObject.clickLFrame(device, frame, screenSize, -1, 0, errorMessageOut, si)) {// click into textbox to focus there
						return false;
					}
				} catch (OnDeviceLayoutService.LFrameErrorException e) {
					errorMessageOut.append(" happened while clearing text box");
					return false;
				}
			}
			// pick how many characters to delete in this pass
			if (OnDeviceEnterText.isIOSDevice(device)) {
				// On iOS each pass deletes half the requested count, at least 1. For example, 10
				// requested gives 5 and 5. When counted from the frame, -1/2 is 0, so one
				// character goes per pass.
				charsToDelete = Math.min(Math.max(charsRequestedToClear/2, 1), numberOfCharsRemaining);
			} else {
				// Other devices delete at most 3 per pass, so 7 gives 3, 3, 1.
				charsToDelete = Math.min( numberOfCharsRemaining, 3 );
			}
			if (!OnDeviceEnterText.sendDeleteKey(device, charsToDelete, frame.address + "", errorMessageOut))
				return false;
			numberOfCharsRemaining = numberOfCharsRemaining - charsToDelete;
		}
		return true;
	}

}
