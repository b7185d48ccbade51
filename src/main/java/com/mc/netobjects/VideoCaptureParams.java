/*
 * Groups the capture settings sent inside requests to the ensemble server: compression quality,
 * frame rate, whether audio is included, whether the secondary display is used, and the video type
 * as text.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of requests to the ensemble server.
 */
public class VideoCaptureParams extends NetObject
{
	private int CompressionQuality;
	private int FrameRate;
	private boolean IncludeAudio;
	/**
	 * This field is named SecondaryDisplay here but IsSecondaryDisplay in UploadText, and the
	 * getters follow each class's own field name.
	 */
	private boolean SecondaryDisplay;
	/**
	 * VideoType is null until it is set, and the int settings start at 0, with no range check in
	 * the setters.
	 */
	private String VideoType;

	public VideoCaptureParams()
	{
	}

	public VideoCaptureParams(NetSession session)
	{
		super(session);
	}

	/** Returns the VideoCaptureParams carried by the message, or null if it carries another one. */
	public static VideoCaptureParams factory(NetMessage message)
	{
		return decode(message, VideoCaptureParams.class);
	}

	public int getCompressionQuality() { return CompressionQuality; }
	public void setCompressionQuality(int value) { CompressionQuality = value; }

	public int getFrameRate() { return FrameRate; }
	public void setFrameRate(int value) { FrameRate = value; }

	public boolean getIncludeAudio() { return IncludeAudio; }
	public void setIncludeAudio(boolean value) { IncludeAudio = value; }

	public boolean getSecondaryDisplay() { return SecondaryDisplay; }
	public void setSecondaryDisplay(boolean value) { SecondaryDisplay = value; }

	public String getVideoType() { return VideoType; }
	public void setVideoType(String value) { VideoType = value; }
}
