package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server.
 */
public class ImageHeaderVerificationRequest extends NetObject
{
	private String ImageHeaderID;

	public ImageHeaderVerificationRequest()
	{
	}

	public ImageHeaderVerificationRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the ImageHeaderVerificationRequest carried by the message, or null if it carries another one. */
	public static ImageHeaderVerificationRequest factory(NetMessage message)
	{
		return decode(message, ImageHeaderVerificationRequest.class);
	}

	public String getImageHeaderID() { return ImageHeaderID; }
	public void setImageHeaderID(String value) { ImageHeaderID = value; }
}
