/*
 * Holds the settings of one audio entry of WatchUpload: a header ID, an UploadID, an Encoding
 * name, a Type number, a DTMF tone sequence with minimum and maximum waits, and a detect
 * threshold. The class only stores these values and computes nothing from them. It checks no
 * range, so MinimumDTMFToneWait may be set above MaximumDTMFToneWait and is kept as given.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of WatchUpload.
 */
public class UploadAudio extends NetObject
{
	private int AudioHeaderID;
	/**
	 * DTMFToneSequence and Encoding are the only String fields and start null. All the int fields
	 * start at 0.
	 */
	private String DTMFToneSequence;
	private String Encoding;
	private int MaximumDTMFToneWait;
	private int MinimumAudioDetectThreshold;
	private int MinimumDTMFToneWait;
	private int Type;
	private int UploadID;

	public UploadAudio()
	{
	}

	public UploadAudio(NetSession session)
	{
		super(session);
	}

	/** Returns the UploadAudio carried by the message, or null if it carries another one. */
	public static UploadAudio factory(NetMessage message)
	{
		return decode(message, UploadAudio.class);
	}

	public int getAudioHeaderID() { return AudioHeaderID; }
	public void setAudioHeaderID(int value) { AudioHeaderID = value; }

	public String getDTMFToneSequence() { return DTMFToneSequence; }
	public void setDTMFToneSequence(String value) { DTMFToneSequence = value; }

	public String getEncoding() { return Encoding; }
	public void setEncoding(String value) { Encoding = value; }

	public int getMaximumDTMFToneWait() { return MaximumDTMFToneWait; }
	public void setMaximumDTMFToneWait(int value) { MaximumDTMFToneWait = value; }

	public int getMinimumAudioDetectThreshold() { return MinimumAudioDetectThreshold; }
	public void setMinimumAudioDetectThreshold(int value) { MinimumAudioDetectThreshold = value; }

	public int getMinimumDTMFToneWait() { return MinimumDTMFToneWait; }
	public void setMinimumDTMFToneWait(int value) { MinimumDTMFToneWait = value; }

	public int getType() { return Type; }
	public void setType(int value) { Type = value; }

	public int getUploadID() { return UploadID; }
	public void setUploadID(int value) { UploadID = value; }
}
