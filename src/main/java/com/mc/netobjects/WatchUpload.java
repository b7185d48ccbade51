package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class WatchUpload extends NetObject
{
	private UploadAudio[] UploadAudio = new UploadAudio[0];
	private UploadImage[] UploadImage = new UploadImage[0];
	private UploadText[] UploadText = new UploadText[0];
	private UploadWeb[] UploadWeb = new UploadWeb[0];

	public WatchUpload()
	{
	}

	public WatchUpload(NetSession session)
	{
		super(session);
	}

	/** Returns the WatchUpload carried by the message, or null if it carries another one. */
	public static WatchUpload factory(NetMessage message)
	{
		return decode(message, WatchUpload.class);
	}

	public UploadAudio[] getUploadAudio() { return UploadAudio; }
	public void setUploadAudio(UploadAudio[] value) { UploadAudio = value == null ? new UploadAudio[0] : value; }

	/** Appends a new UploadAudio to UploadAudio and returns it. */
	public UploadAudio growUploadAudio()
	{
		UploadAudio item = new UploadAudio();
		UploadAudio = append(UploadAudio, item);
		return item;
	}

	public UploadImage[] getUploadImage() { return UploadImage; }
	public void setUploadImage(UploadImage[] value) { UploadImage = value == null ? new UploadImage[0] : value; }

	/** Appends a new UploadImage to UploadImage and returns it. */
	public UploadImage growUploadImage()
	{
		UploadImage item = new UploadImage();
		UploadImage = append(UploadImage, item);
		return item;
	}

	public UploadText[] getUploadText() { return UploadText; }
	public void setUploadText(UploadText[] value) { UploadText = value == null ? new UploadText[0] : value; }

	/** Appends a new UploadText to UploadText and returns it. */
	public UploadText growUploadText()
	{
		UploadText item = new UploadText();
		UploadText = append(UploadText, item);
		return item;
	}

	public UploadWeb[] getUploadWeb() { return UploadWeb; }
	public void setUploadWeb(UploadWeb[] value) { UploadWeb = value == null ? new UploadWeb[0] : value; }

	/** Appends a new UploadWeb to UploadWeb and returns it. */
	public UploadWeb growUploadWeb()
	{
		UploadWeb item = new UploadWeb();
		UploadWeb = append(UploadWeb, item);
		return item;
	}
}
