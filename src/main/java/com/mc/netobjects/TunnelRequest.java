package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Opens (Open) or closes a tunnel of the given Type (TunnelInitInfo.Type) from the client to the device.
 */
public class TunnelRequest extends NetObject
{
	private boolean Force;
	private boolean Open;
	private String Options;
	private String Type;

	public TunnelRequest()
	{
	}

	public TunnelRequest(NetSession session)
	{
		super(session);
	}

	/** Returns the TunnelRequest carried by the message, or null if it carries another one. */
	public static TunnelRequest factory(NetMessage message)
	{
		return decode(message, TunnelRequest.class);
	}

	public boolean getForce() { return Force; }
	public void setForce(boolean value) { Force = value; }

	public boolean getOpen() { return Open; }
	public void setOpen(boolean value) { Open = value; }

	public String getOptions() { return Options; }
	public void setOptions(String value) { Options = value; }

	public String getType() { return Type; }
	public void setType(String value) { Type = value; }
}
