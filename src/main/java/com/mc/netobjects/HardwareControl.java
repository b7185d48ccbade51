/*
 * Carries seven boolean hardware switches and an int OrientationState, each with a getter and
 * setter; factory rebuilds an instance from a received NetMessage. Either constructor leaves every
 * flag false and OrientationState at 0, so an instance sent without any setter calls carries all
 * switches false.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device, also a message from the server.
 */
public class HardwareControl extends NetObject
{
	/**
	 * The flags are independent of one another; nothing here stops EnableBattery and
	 * EnableWallPower, for example, from both being true, so any combination is stored and sent as
	 * given.
	 */
	private boolean EnableBattery;
	private boolean EnableBrightLED;
	private boolean EnableDataCable;
	private boolean EnableLowBattery;
	private boolean EnableRfSwitch;
	private boolean EnableUSBPower;
	private boolean EnableWallPower;
	/**
	 * A raw int with no range check, 0 by default; its meaning is left to whatever code reads it.
	 */
	private int OrientationState;

	public HardwareControl()
	{
	}

	public HardwareControl(NetSession session)
	{
		super(session);
	}

	/** Returns the HardwareControl carried by the message, or null if it carries another one. */
	public static HardwareControl factory(NetMessage message)
	{
		return decode(message, HardwareControl.class);
	}

	public boolean getEnableBattery() { return EnableBattery; }
	public void setEnableBattery(boolean value) { EnableBattery = value; }

	public boolean getEnableBrightLED() { return EnableBrightLED; }
	public void setEnableBrightLED(boolean value) { EnableBrightLED = value; }

	public boolean getEnableDataCable() { return EnableDataCable; }
	public void setEnableDataCable(boolean value) { EnableDataCable = value; }

	public boolean getEnableLowBattery() { return EnableLowBattery; }
	public void setEnableLowBattery(boolean value) { EnableLowBattery = value; }

	public boolean getEnableRfSwitch() { return EnableRfSwitch; }
	public void setEnableRfSwitch(boolean value) { EnableRfSwitch = value; }

	public boolean getEnableUSBPower() { return EnableUSBPower; }
	public void setEnableUSBPower(boolean value) { EnableUSBPower = value; }

	public boolean getEnableWallPower() { return EnableWallPower; }
	public void setEnableWallPower(boolean value) { EnableWallPower = value; }

	public int getOrientationState() { return OrientationState; }
	public void setOrientationState(int value) { OrientationState = value; }
}
