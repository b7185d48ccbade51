package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Part of ExtractTextResponse.
 */
public class ExtractedText extends NetObject
{
	private String TextExtracted;

	public ExtractedText()
	{
	}

	public ExtractedText(NetSession session)
	{
		super(session);
	}

	/** Returns the ExtractedText carried by the message, or null if it carries another one. */
	public static ExtractedText factory(NetMessage message)
	{
		return decode(message, ExtractedText.class);
	}

	public String getTextExtracted() { return TextExtracted; }
	public void setTextExtracted(String value) { TextExtracted = value; }
}
