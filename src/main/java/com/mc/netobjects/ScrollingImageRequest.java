/*
 * Bundles eleven settings for a device request: key delay, hold time, mode and virtual key, limits
 * on scrolls and time, a region given as X, Y, width and height, and a secondary display flag.
 * Each is a plain field, set one at a time, with no checks.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class ScrollingImageRequest extends NetObject
{
	private int KeyDelayTime;
	private int KeyHoldTime;
	/**
	 * KeyMode and KeyVirtual are free text and stay null until set.
	 */
	private String KeyMode;
	private String KeyVirtual;
	/**
	 * The two limits read 0 when never set.
	 */
	private int MaxScrolls;
	private int MaxTime;
	/**
	 * The region is four separate ints with no bounds check. RegionX 10, RegionY 20, RegionWidth
	 * 300 and RegionHeight 400 give a box whose far corner is at 310, 420.
	 */
	private int RegionHeight;
	private int RegionWidth;
	private int RegionX;
	private int RegionY;
	/**
	 * False until set.
	 */
	private boolean SecondaryDisplay;

	public ScrollingImageRequest()
	{
	}

	public ScrollingImageRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the ScrollingImageRequest carried by the message, or null if it carries another one. */
	public static ScrollingImageRequest factory(NetMessage message)
	{
		return decode(message, ScrollingImageRequest.class);
	}

	public int getKeyDelayTime() { return KeyDelayTime; }
	public void setKeyDelayTime(int value) { KeyDelayTime = value; }

	public int getKeyHoldTime() { return KeyHoldTime; }
	public void setKeyHoldTime(int value) { KeyHoldTime = value; }

	public String getKeyMode() { return KeyMode; }
	public void setKeyMode(String value) { KeyMode = value; }

	public String getKeyVirtual() { return KeyVirtual; }
	public void setKeyVirtual(String value) { KeyVirtual = value; }

	public int getMaxScrolls() { return MaxScrolls; }
	public void setMaxScrolls(int value) { MaxScrolls = value; }

	public int getMaxTime() { return MaxTime; }
	public void setMaxTime(int value) { MaxTime = value; }

	public int getRegionHeight() { return RegionHeight; }
	public void setRegionHeight(int value) { RegionHeight = value; }

	public int getRegionWidth() { return RegionWidth; }
	public void setRegionWidth(int value) { RegionWidth = value; }

	public int getRegionX() { return RegionX; }
	public void setRegionX(int value) { RegionX = value; }

	public int getRegionY() { return RegionY; }
	public void setRegionY(int value) { RegionY = value; }

	public boolean getSecondaryDisplay() { return SecondaryDisplay; }
	public void setSecondaryDisplay(boolean value) { SecondaryDisplay = value; }
}
