package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * An event about the lock on a device, pushed by its ensemble server: Kind is one of the constants;
 * Minutes for TIMEOUT_NEAR and RESERVATION_NEAR, Title and Reason as the kind needs them.
 */
public class DeviceEvent extends NetObject
{
	public static final String TIMEOUT_NEAR = "TIMEOUT_NEAR";
	public static final String LOCK_REVOKED = "LOCK_REVOKED";
	public static final String REVOKED_FROM_QUEUE = "REVOKED_FROM_QUEUE";
	public static final String AVAILABLE_FROM_QUEUE = "AVAILABLE_FROM_QUEUE";
	public static final String RESERVATION_NEAR = "RESERVATION_NEAR";
	public static final String REVOKE_AHEAD = "REVOKE_AHEAD";
	public static final String INFO = "INFO";

	private String Kind;
	private int Minutes;
	private String Reason;
	private String Title;

	public DeviceEvent()
	{
	}

	public DeviceEvent(NetSession session)
	{
		super(session);
	}

	/** Returns the DeviceEvent carried by the message, or null if it carries another one. */
	public static DeviceEvent factory(NetMessage message)
	{
		return decode(message, DeviceEvent.class);
	}

	public String getKind() { return Kind; }
	public void setKind(String value) { Kind = value; }

	public int getMinutes() { return Minutes; }
	public void setMinutes(int value) { Minutes = value; }

	public String getReason() { return Reason; }
	public void setReason(String value) { Reason = value; }

	public String getTitle() { return Title; }
	public void setTitle(String value) { Title = value; }
}
