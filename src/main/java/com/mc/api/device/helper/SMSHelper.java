package com.mc.api.device.helper;

import com.mc.api.common.HelperBase;

/**
 * Configures an SMS sent to a device: either the download link of an application (by ID) or a text.
 */
public class SMSHelper extends HelperBase {

	private int applicationID;
	private String messageText;

	@Override
	public void resetToDefault() {
		applicationID = 0;
		messageText = null;
	}

	/**
	 * @return the application whose link is sent, 0 for none
	 */
	public int getApplicationID() {
		return applicationID;
	}

	public void setApplicationID(int applicationID) {
		this.applicationID = applicationID;
	}

	/**
	 * @return the text sent when no application is set
	 */
	public String getMessageText() {
		return messageText;
	}

	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}
}
