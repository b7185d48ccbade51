package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Turns the sending of the device's audio (AudioChunk pushes) on or off.
 */
public class AudioControl extends NetObject
{
	private boolean Enabled;

	public AudioControl()
	{
	}

	public AudioControl(NetSession session)
	{
		super(session);
	}

	/** Returns the AudioControl carried by the message, or null if it carries another one. */
	public static AudioControl factory(NetMessage message)
	{
		return decode(message, AudioControl.class);
	}

	public boolean getEnabled() { return Enabled; }
	public void setEnabled(boolean value) { Enabled = value; }
}
