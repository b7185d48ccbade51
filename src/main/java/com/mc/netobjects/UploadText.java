/*
 * Holds one text entry of a WatchUpload request: the text and its language, an upload ID, a
 * threshold, two colours with a fore-or-back choice, a display flag, and a canvas box given by X,
 * Y, width and height. WatchUpload.growUploadText makes each one with the no-argument constructor
 * and appends it to its UploadText array, and the caller then fills it through the setters. The
 * setters store values as given, with no range checks.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of WatchUpload.
 */
public class UploadText extends NetObject
{
	private int BackgroundColor;
	private int FailThreshold;
	private int ForeOrBack;
	private int ForegroundColor;
	private int HeightCanvas;
	private boolean IsSecondaryDisplay;
	/**
	 * TextToWatch and TextToWatchLanguage stay null until they are set, every int field starts at
	 * 0, and IsSecondaryDisplay starts at false.
	 */
	private String TextToWatch;
	private String TextToWatchLanguage;
	private int UploadID;
	private int WidthCanvas;
	private int XCanvas;
	private int YCanvas;

	public UploadText()
	{
	}

	public UploadText(NetSession session)
	{
		super(session);
	}

	/** Returns the UploadText carried by the message, or null if it carries another one. */
	public static UploadText factory(NetMessage message)
	{
		return decode(message, UploadText.class);
	}

	public int getBackgroundColor() { return BackgroundColor; }
	public void setBackgroundColor(int value) { BackgroundColor = value; }

	public int getFailThreshold() { return FailThreshold; }
	public void setFailThreshold(int value) { FailThreshold = value; }

	public int getForeOrBack() { return ForeOrBack; }
	public void setForeOrBack(int value) { ForeOrBack = value; }

	public int getForegroundColor() { return ForegroundColor; }
	public void setForegroundColor(int value) { ForegroundColor = value; }

	public int getHeightCanvas() { return HeightCanvas; }
	public void setHeightCanvas(int value) { HeightCanvas = value; }

	public boolean getIsSecondaryDisplay() { return IsSecondaryDisplay; }
	public void setIsSecondaryDisplay(boolean value) { IsSecondaryDisplay = value; }

	public String getTextToWatch() { return TextToWatch; }
	public void setTextToWatch(String value) { TextToWatch = value; }

	public String getTextToWatchLanguage() { return TextToWatchLanguage; }
	public void setTextToWatchLanguage(String value) { TextToWatchLanguage = value; }

	/**
	 * The same UploadID field name appears in UploadWeb, WatchEnable and WatchMatch.
	 */
	public int getUploadID() { return UploadID; }
	public void setUploadID(int value) { UploadID = value; }

	public int getWidthCanvas() { return WidthCanvas; }
	public void setWidthCanvas(int value) { WidthCanvas = value; }

	public int getXCanvas() { return XCanvas; }
	public void setXCanvas(int value) { XCanvas = value; }

	public int getYCanvas() { return YCanvas; }
	public void setYCanvas(int value) { YCanvas = value; }
}
