/*
 * Carries six audio settings as plain fields, filled through setters before sending or by factory
 * from a received message. Nothing here checks the values or how AudioType, AudioFormat and the
 * tone fields relate to one another.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class PlayAudioRequest extends NetObject
{
	/**
	 * The int fields start at 0 and the two String fields at null, so anything never set holds
	 * those values.
	 */
	private String AudioFormat;
	private int AudioHeaderID;
	private int AudioType;
	private String DTMFToneSequence;
	private int ToneDuration;
	private int Version;

	public PlayAudioRequest()
	{
	}

	public PlayAudioRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the PlayAudioRequest carried by the message, or null if it carries another one. */
	public static PlayAudioRequest factory(NetMessage message)
	{
		return decode(message, PlayAudioRequest.class);
	}

	public String getAudioFormat() { return AudioFormat; }
	public void setAudioFormat(String value) { AudioFormat = value; }

	public int getAudioHeaderID() { return AudioHeaderID; }
	public void setAudioHeaderID(int value) { AudioHeaderID = value; }

	public int getAudioType() { return AudioType; }
	public void setAudioType(int value) { AudioType = value; }

	public String getDTMFToneSequence() { return DTMFToneSequence; }
	public void setDTMFToneSequence(String value) { DTMFToneSequence = value; }

	public int getToneDuration() { return ToneDuration; }
	public void setToneDuration(int value) { ToneDuration = value; }

	public int getVersion() { return Version; }
	public void setVersion(int value) { Version = value; }
}
