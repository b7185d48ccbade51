package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class CacheImageHeaders extends NetObject
{
	private ImageHeaderID[] ImageHeaderID = new ImageHeaderID[0];

	public CacheImageHeaders()
	{
	}

	public CacheImageHeaders(NetSession session)
	{
		super(session);
	}

	/** Returns the CacheImageHeaders carried by the message, or null if it carries another one. */
	public static CacheImageHeaders factory(NetMessage message)
	{
		return decode(message, CacheImageHeaders.class);
	}

	public ImageHeaderID[] getImageHeaderID() { return ImageHeaderID; }
	public void setImageHeaderID(ImageHeaderID[] value) { ImageHeaderID = value == null ? new ImageHeaderID[0] : value; }

	/** Appends a new ImageHeaderID to ImageHeaderID and returns it. */
	public ImageHeaderID growImageHeaderID()
	{
		ImageHeaderID item = new ImageHeaderID();
		ImageHeaderID = append(ImageHeaderID, item);
		return item;
	}
}
