package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class PressKeys extends NetObject
{
	private KeyData[] KeyData = new KeyData[0];

	public PressKeys()
	{
	}

	public PressKeys(NetSession session)
	{
		super(session);
	}

	/** Returns the PressKeys carried by the message, or null if it carries another one. */
	public static PressKeys factory(NetMessage message)
	{
		return decode(message, PressKeys.class);
	}

	public KeyData[] getKeyData() { return KeyData; }
	public void setKeyData(KeyData[] value) { KeyData = value == null ? new KeyData[0] : value; }

	/** Appends a new KeyData to KeyData and returns it. */
	public KeyData growKeyData()
	{
		KeyData item = new KeyData();
		KeyData = append(KeyData, item);
		return item;
	}
}
