package com.mc.obmodel;

/**
 * An ensemble server, which hosts devices.
 */
public class Ensemble extends DataObject {

	public String getHostname() {
		return getString("Hostname");
	}

	public int getPort() {
		return getInt("Port");
	}

	public String getLocation() {
		return getString("Location");
	}
}
