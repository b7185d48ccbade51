package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of ImageHeaderSaveRequest.
 */
public class ImageHeaderObject extends NetObject
{
	private String ID;
	private byte[] ImageData;
	private String ImageFormat;

	public ImageHeaderObject()
	{
	}

	public ImageHeaderObject(NetSession session)
	{
		super(session);
	}

	/** Returns the ImageHeaderObject carried by the message, or null if it carries another one. */
	public static ImageHeaderObject factory(NetMessage message)
	{
		return decode(message, ImageHeaderObject.class);
	}

	public String getID() { return ID; }
	public void setID(String value) { ID = value; }

	public byte[] getImageData() { return ImageData; }
	public void setImageData(byte[] value) { ImageData = value; }

	public String getImageFormat() { return ImageFormat; }
	public void setImageFormat(String value) { ImageFormat = value; }
}
