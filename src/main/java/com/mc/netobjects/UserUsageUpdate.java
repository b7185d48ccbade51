/*
 * Reports usage counters pushed by the server for both the customer and the user: current and
 * daily usage in seconds for each, the minutes used of the customer's trial, and the IDs of the
 * usage and trial records the counters belong to. Its field names match those the obmodel classes
 * read: CustomerUsage has CurrentUsageInSeconds and CurrentDailyUsageInSeconds, and CustomerTrial
 * has MinutesUsed.
 */
package com.mc.netobjects;

import com.mc.net.NetMessage;
import com.mc.net.NetObject;
import com.mc.net.NetSession;

/**
 * Message from the server.
 */
public class UserUsageUpdate extends NetObject
{
	/**
	 * As ints, the seconds counters reach at most 2,147,483,647, about 68 years, and a field that
	 * is never set reads 0.
	 */
	private int CustomerCurrentDailyUsageInSeconds;
	private int CustomerCurrentUsageInSeconds;
	private int CustomerTrialID;
	/**
	 * Trial use is counted in minutes while every other counter is in seconds, so comparing them
	 * needs a factor of 60: 30 trial minutes equal 1800 seconds.
	 */
	private int CustomerTrialMinutesUsed;
	private int CustomerUsageID;
	private int UserCurrentDailyUsageInSeconds;
	private int UserCurrentUsageInSeconds;
	private int UserUsageID;

	public UserUsageUpdate()
	{
	}

	public UserUsageUpdate(NetSession session)
	{
		super(session);
	}

	/** Returns the UserUsageUpdate carried by the message, or null if it carries another one. */
	public static UserUsageUpdate factory(NetMessage message)
	{
		return decode(message, UserUsageUpdate.class);
	}

	public int getCustomerCurrentDailyUsageInSeconds() { return CustomerCurrentDailyUsageInSeconds; }
	public void setCustomerCurrentDailyUsageInSeconds(int value) { CustomerCurrentDailyUsageInSeconds = value; }

	public int getCustomerCurrentUsageInSeconds() { return CustomerCurrentUsageInSeconds; }
	public void setCustomerCurrentUsageInSeconds(int value) { CustomerCurrentUsageInSeconds = value; }

	public int getCustomerTrialID() { return CustomerTrialID; }
	public void setCustomerTrialID(int value) { CustomerTrialID = value; }

	public int getCustomerTrialMinutesUsed() { return CustomerTrialMinutesUsed; }
	public void setCustomerTrialMinutesUsed(int value) { CustomerTrialMinutesUsed = value; }

	public int getCustomerUsageID() { return CustomerUsageID; }
	public void setCustomerUsageID(int value) { CustomerUsageID = value; }

	public int getUserCurrentDailyUsageInSeconds() { return UserCurrentDailyUsageInSeconds; }
	public void setUserCurrentDailyUsageInSeconds(int value) { UserCurrentDailyUsageInSeconds = value; }

	public int getUserCurrentUsageInSeconds() { return UserCurrentUsageInSeconds; }
	public void setUserCurrentUsageInSeconds(int value) { UserCurrentUsageInSeconds = value; }

	public int getUserUsageID() { return UserUsageID; }
	public void setUserUsageID(int value) { UserUsageID = value; }
}
