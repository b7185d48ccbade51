package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Makes the ensemble server keep a capture of the device's screen or sound: CaptureType IMAGE (the frame
 * StartFrameID), AUDIO or VIDEO (StartFrameID to EndFrameID); answered by SaveCaptureResponse.
 */
public class SaveCapture extends NetObject
{
	public static final String IMAGE = "IMAGE";
	public static final String AUDIO = "AUDIO";
	public static final String VIDEO = "VIDEO";

	private String CaptureType;
	private int EndFrameID;
	private int StartFrameID;
	private VideoCaptureParams VideoCaptureParams = new VideoCaptureParams();

	public SaveCapture()
	{
	}

	public SaveCapture(NetSession session)
	{
		super(session);
	}

	/** Returns the SaveCapture carried by the message, or null if it carries another one. */
	public static SaveCapture factory(NetMessage message)
	{
		return decode(message, SaveCapture.class);
	}

	public String getCaptureType() { return CaptureType; }
	public void setCaptureType(String value) { CaptureType = value; }

	public int getEndFrameID() { return EndFrameID; }
	public void setEndFrameID(int value) { EndFrameID = value; }

	public int getStartFrameID() { return StartFrameID; }
	public void setStartFrameID(int value) { StartFrameID = value; }

	public VideoCaptureParams getVideoCaptureParams() { return VideoCaptureParams; }
	public void setVideoCaptureParams(VideoCaptureParams value) { VideoCaptureParams = value; }
}
