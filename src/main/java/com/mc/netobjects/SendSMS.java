package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the access server.
 */
public class SendSMS extends NetObject
{
	private String DeviceId;
	private String PhoneNumber;
	private String TextMessage;

	public SendSMS()
	{
	}

	public SendSMS(NetSession session)
	{
		super(session);
	}

	/** Returns the SendSMS carried by the message, or null if it carries another one. */
	public static SendSMS factory(NetMessage message)
	{
		return decode(message, SendSMS.class);
	}

	public String getDeviceId() { return DeviceId; }
	public void setDeviceId(String value) { DeviceId = value; }

	public String getPhoneNumber() { return PhoneNumber; }
	public void setPhoneNumber(String value) { PhoneNumber = value; }

	public String getTextMessage() { return TextMessage; }
	public void setTextMessage(String value) { TextMessage = value; }
}
