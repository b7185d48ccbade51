package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server.
 */
public class ImageHeaderSaveRequest extends NetObject
{
	private ImageHeaderObject ImageHeaderObject = new ImageHeaderObject();

	public ImageHeaderSaveRequest()
	{
	}

	public ImageHeaderSaveRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the ImageHeaderSaveRequest carried by the message, or null if it carries another one. */
	public static ImageHeaderSaveRequest factory(NetMessage message)
	{
		return decode(message, ImageHeaderSaveRequest.class);
	}

	public ImageHeaderObject getImageHeaderObject() { return ImageHeaderObject; }
	public void setImageHeaderObject(ImageHeaderObject value) { ImageHeaderObject = value; }
}
