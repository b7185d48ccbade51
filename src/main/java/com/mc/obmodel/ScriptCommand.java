package com.mc.obmodel;

/**
 * A command a script element runs.
 */
public class ScriptCommand extends DataObject {

	@Override
	boolean hasStringID() {
		return true;
	}

	public String getID() {
		return getString("ID");
	}
}
