package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class ScrollingImageResponse extends NetObject
{
	private String ErrorMessage;
	private FrameID[] FrameID = new FrameID[0];
	private boolean Success;

	public ScrollingImageResponse()
	{
	}

	public ScrollingImageResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the ScrollingImageResponse carried by the message, or null if it carries another one. */
	public static ScrollingImageResponse factory(NetMessage message)
	{
		return decode(message, ScrollingImageResponse.class);
	}

	public String getErrorMessage() { return ErrorMessage; }
	public void setErrorMessage(String value) { ErrorMessage = value; }

	public FrameID[] getFrameID() { return FrameID; }
	public void setFrameID(FrameID[] value) { FrameID = value == null ? new FrameID[0] : value; }

	/** Appends a new FrameID to FrameID and returns it. */
	public FrameID growFrameID()
	{
		FrameID item = new FrameID();
		FrameID = append(FrameID, item);
		return item;
	}

	public boolean getSuccess() { return Success; }
	public void setSuccess(boolean value) { Success = value; }
}
