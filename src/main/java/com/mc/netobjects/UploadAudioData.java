package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class UploadAudioData extends NetObject
{
	private AudioData AudioData = new AudioData();

	public UploadAudioData()
	{
	}

	public UploadAudioData(NetSession session)
	{
		super(session);
	}

	/** Returns the UploadAudioData carried by the message, or null if it carries another one. */
	public static UploadAudioData factory(NetMessage message)
	{
		return decode(message, UploadAudioData.class);
	}

	public AudioData getAudioData() { return AudioData; }
	public void setAudioData(AudioData value) { AudioData = value; }
}
