package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class ExtractTextResponse extends NetObject
{
	private ExtractedText ExtractedText = new ExtractedText();

	public ExtractTextResponse()
	{
	}

	public ExtractTextResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the ExtractTextResponse carried by the message, or null if it carries another one. */
	public static ExtractTextResponse factory(NetMessage message)
	{
		return decode(message, ExtractTextResponse.class);
	}

	public ExtractedText getExtractedText() { return ExtractedText; }
	public void setExtractedText(ExtractedText value) { ExtractedText = value; }
}
