package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of CacheImageHeaders.
 */
public class ImageHeaderID extends NetObject
{
	private String ImageID;

	public ImageHeaderID()
	{
	}

	public ImageHeaderID(NetSession session)
	{
		super(session);
	}

	/** Returns the ImageHeaderID carried by the message, or null if it carries another one. */
	public static ImageHeaderID factory(NetMessage message)
	{
		return decode(message, ImageHeaderID.class);
	}

	public String getImageID() { return ImageID; }
	public void setImageID(String value) { ImageID = value; }
}
