package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Asks for the screen image shown at FrameID + Step, answered by a VideoFrame; FrameID -1 asks for the
 * current screen.
 */
public class FrameRequest extends NetObject
{
	private int FrameID;
	private int Step;

	public FrameRequest()
	{
	}

	public FrameRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the FrameRequest carried by the message, or null if it carries another one. */
	public static FrameRequest factory(NetMessage message)
	{
		return decode(message, FrameRequest.class);
	}

	public int getFrameID() { return FrameID; }
	public void setFrameID(int value) { FrameID = value; }

	public int getStep() { return Step; }
	public void setStep(int value) { Step = value; }
}
