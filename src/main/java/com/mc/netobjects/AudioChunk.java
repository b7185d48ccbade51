package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * A piece of the device's audio, pushed while audio is enabled.
 */
public class AudioChunk extends NetObject
{
	private byte[] Data;

	public AudioChunk()
	{
	}

	public AudioChunk(NetSession session)
	{
		super(session);
	}

	/** Returns the AudioChunk carried by the message, or null if it carries another one. */
	public static AudioChunk factory(NetMessage message)
	{
		return decode(message, AudioChunk.class);
	}

	public byte[] getData() { return Data; }
	public void setData(byte[] value) { Data = value; }
}
