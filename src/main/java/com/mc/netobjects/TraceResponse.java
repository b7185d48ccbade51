package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class TraceResponse extends NetObject
{
	private String OutPutFileName;
	private int Response;
	private long TimeDiff;

	public TraceResponse()
	{
	}

	public TraceResponse(NetSession session)
	{
		super(session);
	}

	/** Returns the TraceResponse carried by the message, or null if it carries another one. */
	public static TraceResponse factory(NetMessage message)
	{
		return decode(message, TraceResponse.class);
	}

	public String getOutPutFileName() { return OutPutFileName; }
	public void setOutPutFileName(String value) { OutPutFileName = value; }

	public int getResponse() { return Response; }
	public void setResponse(int value) { Response = value; }

	public long getTimeDiff() { return TimeDiff; }
	public void setTimeDiff(long value) { TimeDiff = value; }
}
