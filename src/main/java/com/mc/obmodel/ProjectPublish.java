package com.mc.obmodel;

/**
 * A publish of a project.
 */
public class ProjectPublish extends DataObject {

	public long getTimestamp() {
		return getLong("Timestamp");
	}
}
