package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of UploadAudioData.
 */
public class AudioData extends NetObject
{
	private byte[] DataBuffer;
	private int SequenceNumber;
	private int StreamType;

	public AudioData()
	{
	}

	public AudioData(NetSession session)
	{
		super(session);
	}

	/** Returns the AudioData carried by the message, or null if it carries another one. */
	public static AudioData factory(NetMessage message)
	{
		return decode(message, AudioData.class);
	}

	public byte[] getDataBuffer() { return DataBuffer; }
	public void setDataBuffer(byte[] value) { DataBuffer = value; }

	public int getSequenceNumber() { return SequenceNumber; }
	public void setSequenceNumber(int value) { SequenceNumber = value; }

	public int getStreamType() { return StreamType; }
	public void setStreamType(int value) { StreamType = value; }
}
