package com.mc.obmodel;

/**
 * A time zone users choose from.
 */
public class TimeZone extends DataObject {

	public String getDescription() {
		return getString("Description");
	}

	public String getShortDesc() {
		return getString("ShortDesc");
	}
}
