package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Sets the zoom of the device's video, in percent.
 */
public class VideoZoom extends NetObject
{
	private int Zoom;

	public VideoZoom()
	{
	}

	public VideoZoom(NetSession session)
	{
		super(session);
	}

	/** Returns the VideoZoom carried by the message, or null if it carries another one. */
	public static VideoZoom factory(NetMessage message)
	{
		return decode(message, VideoZoom.class);
	}

	public int getZoom() { return Zoom; }
	public void setZoom(int value) { Zoom = value; }
}
