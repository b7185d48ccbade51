/*
 * Holds one image entry of WatchUpload: the raw ImageData bytes with their ImageFormat and header
 * ID, a Width and Height, an Inc rectangle given by IncX, IncY, IncWidth and IncHeight, and three
 * thresholds for area, color and pixel. The class stores these values only and derives none from
 * another. Width and Height are not read from ImageData, and the Inc rectangle is not checked
 * against them.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of WatchUpload.
 */
public class UploadImage extends NetObject
{
	private int AreaThreshold;
	private int ColorThreshold;
	private int Height;
	/**
	 * Starts null with either constructor, unlike the int fields, which start at 0.
	 */
	private byte[] ImageData;
	private String ImageFormat;
	/**
	 * ImageHeaderId is a String, unlike AudioHeaderID in UploadAudio, which is an int.
	 */
	private String ImageHeaderId;
	private int ImageVersion;
	private int IncHeight;
	private int IncWidth;
	private int IncX;
	private int IncY;
	private boolean IsFixed;
	private boolean IsSecondaryDisplay;
	private int PixelThreshold;
	private int UploadID;
	private int Width;

	public UploadImage()
	{
	}

	public UploadImage(NetSession session)
	{
		super(session);
	}

	/** Returns the UploadImage carried by the message, or null if it carries another one. */
	public static UploadImage factory(NetMessage message)
	{
		return decode(message, UploadImage.class);
	}

	public int getAreaThreshold() { return AreaThreshold; }
	public void setAreaThreshold(int value) { AreaThreshold = value; }

	public int getColorThreshold() { return ColorThreshold; }
	public void setColorThreshold(int value) { ColorThreshold = value; }

	public int getHeight() { return Height; }
	public void setHeight(int value) { Height = value; }

	/**
	 * Returns the stored array itself, and setImageData stores the caller's array as is. Changing
	 * those bytes afterwards therefore changes this object's ImageData.
	 */
	public byte[] getImageData() { return ImageData; }
	public void setImageData(byte[] value) { ImageData = value; }

	public String getImageFormat() { return ImageFormat; }
	public void setImageFormat(String value) { ImageFormat = value; }

	public String getImageHeaderId() { return ImageHeaderId; }
	public void setImageHeaderId(String value) { ImageHeaderId = value; }

	public int getImageVersion() { return ImageVersion; }
	public void setImageVersion(int value) { ImageVersion = value; }

	public int getIncHeight() { return IncHeight; }
	public void setIncHeight(int value) { IncHeight = value; }

	public int getIncWidth() { return IncWidth; }
	public void setIncWidth(int value) { IncWidth = value; }

	public int getIncX() { return IncX; }
	public void setIncX(int value) { IncX = value; }

	public int getIncY() { return IncY; }
	public void setIncY(int value) { IncY = value; }

	public boolean getIsFixed() { return IsFixed; }
	public void setIsFixed(boolean value) { IsFixed = value; }

	public boolean getIsSecondaryDisplay() { return IsSecondaryDisplay; }
	public void setIsSecondaryDisplay(boolean value) { IsSecondaryDisplay = value; }

	public int getPixelThreshold() { return PixelThreshold; }
	public void setPixelThreshold(int value) { PixelThreshold = value; }

	public int getUploadID() { return UploadID; }
	public void setUploadID(int value) { UploadID = value; }

	public int getWidth() { return Width; }
	public void setWidth(int value) { Width = value; }
}
