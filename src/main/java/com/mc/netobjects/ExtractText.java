/*
 * Carries the values of an ExtractText message as seven ints and one string, each read and written
 * through plain accessors. An instance is built either empty or bound to a NetSession, and factory
 * rebuilds one from a received NetMessage through NetObject.decode.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class ExtractText extends NetObject
{
	/**
	 * Colours are raw ints; nothing here checks or splits them, so any int is stored and sent
	 * exactly as given.
	 */
	private int BackgroundColor;
	private int ForegroundColor;
	/**
	 * The canvas rectangle is XCanvas, YCanvas, WidthCanvas and HeightCanvas, with no bounds
	 * check, so a zero or negative size is stored unchanged.
	 */
	private int HeightCanvas;
	private int SelectedColor;
	/**
	 * Stays null until set, while every int field starts at 0.
	 */
	private String TextToWatchLanguage;
	private int WidthCanvas;
	private int XCanvas;
	private int YCanvas;

	public ExtractText()
	{
	}

	public ExtractText(NetSession session)
	{
		super(session);
	}

	/** Returns the ExtractText carried by the message, or null if it carries another one. */
	public static ExtractText factory(NetMessage message)
	{
		return decode(message, ExtractText.class);
	}

	public int getBackgroundColor() { return BackgroundColor; }
	public void setBackgroundColor(int value) { BackgroundColor = value; }

	public int getForegroundColor() { return ForegroundColor; }
	public void setForegroundColor(int value) { ForegroundColor = value; }

	public int getHeightCanvas() { return HeightCanvas; }
	public void setHeightCanvas(int value) { HeightCanvas = value; }

	public int getSelectedColor() { return SelectedColor; }
	public void setSelectedColor(int value) { SelectedColor = value; }

	public String getTextToWatchLanguage() { return TextToWatchLanguage; }
	public void setTextToWatchLanguage(String value) { TextToWatchLanguage = value; }

	public int getWidthCanvas() { return WidthCanvas; }
	public void setWidthCanvas(int value) { WidthCanvas = value; }

	public int getXCanvas() { return XCanvas; }
	public void setXCanvas(int value) { XCanvas = value; }

	public int getYCanvas() { return YCanvas; }
	public void setYCanvas(int value) { YCanvas = value; }
}
