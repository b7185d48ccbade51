package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class ImageHeaderVerificationResponse extends NetObject
{
	private String ImageHeaderID;
	private boolean IsExists;

	public ImageHeaderVerificationResponse()
	{
	}

	public ImageHeaderVerificationResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the ImageHeaderVerificationResponse carried by the message, or null if it carries another one. */
	public static ImageHeaderVerificationResponse factory(NetMessage message)
	{
		return decode(message, ImageHeaderVerificationResponse.class);
	}

	public String getImageHeaderID() { return ImageHeaderID; }
	public void setImageHeaderID(String value) { ImageHeaderID = value; }

	public boolean getIsExists() { return IsExists; }
	public void setIsExists(boolean value) { IsExists = value; }
}
