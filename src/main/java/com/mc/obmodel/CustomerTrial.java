package com.mc.obmodel;

import java.util.Date;

/**
 * The trial of a customer: its minutes and end date.
 */
public class CustomerTrial extends DataObject {

	public int getID() {
		return getInt("ID");
	}

	public int getMinutesForTrial() {
		return getInt("MinutesForTrial");
	}

	public int getMinutesUsed() {
		return getInt("MinutesUsed");
	}

	public Date getTrialExpireDate() {
		return getDate("TrialExpireDate");
	}
}
