package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * A screen image of a device (PNG in ImageData), pushed while the session holds the MONITOR lock each
 * time the screen changes, and the answer to FrameRequest (without ImageData when there is no such
 * frame). FrameID counts hundredths of a second of the device's video.
 */
public class VideoFrame extends NetObject
{
	private int FrameID;
	private int Height;
	private byte[] ImageData;
	private int Width;

	public VideoFrame()
	{
	}

	public VideoFrame(NetSession session)
	{
		super(session);
	}

	/** Returns the VideoFrame carried by the message, or null if it carries another one. */
	public static VideoFrame factory(NetMessage message)
	{
		return decode(message, VideoFrame.class);
	}

	public int getFrameID() { return FrameID; }
	public void setFrameID(int value) { FrameID = value; }

	public int getHeight() { return Height; }
	public void setHeight(int value) { Height = value; }

	public byte[] getImageData() { return ImageData; }
	public void setImageData(byte[] value) { ImageData = value; }

	public int getWidth() { return Width; }
	public void setWidth(int value) { Width = value; }
}
