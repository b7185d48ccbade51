/*
 * Carries the text fields and numeric ID of one dashboard step start as private values with
 * getters and setters, and factory rebuilds an instance from a received NetMessage.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Request to the ensemble server for a device.
 */
public class DashboardStepStart extends NetObject
{
	private String Description;
	/**
	 * Defaults to 0 and the setter takes any int, so a 0 here cannot be told apart from an unset
	 * ID.
	 */
	private int ID;
	private String ScriptPath;
	private String StepName;
	private String TestName;

	/**
	 * Leaves Description, ScriptPath, StepName and TestName null and ID at 0 until their setters
	 * run.
	 */
	public DashboardStepStart()
	{
	}

	public DashboardStepStart(NetSession session)
	{
		super(session);
	}

	/** Returns the DashboardStepStart carried by the message, or null if it carries another one. */
	public static DashboardStepStart factory(NetMessage message)
	{
		return decode(message, DashboardStepStart.class);
	}

	public String getDescription() { return Description; }
	public void setDescription(String value) { Description = value; }

	public int getID() { return ID; }
	public void setID(int value) { ID = value; }

	public String getScriptPath() { return ScriptPath; }
	public void setScriptPath(String value) { ScriptPath = value; }

	public String getStepName() { return StepName; }
	public void setStepName(String value) { StepName = value; }

	public String getTestName() { return TestName; }
	public void setTestName(String value) { TestName = value; }
}
