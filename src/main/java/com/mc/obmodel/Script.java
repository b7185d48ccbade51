package com.mc.obmodel;

/**
 * A version of a script: its elements and devices.
 */
public class Script extends DataCollection {

	public int getID() {
		return getInt("ID");
	}

	public String getName() {
		return getString("Name");
	}

	public int getNumDevices() {
		return getInt("NumDevices");
	}

	public int getScriptsetID() {
		return getInt("ScriptsetID");
	}

	public Scriptset getScriptset() {
		return getRef(Scriptset.class, "ScriptsetID");
	}

	public DataTable getDataTable() {
		return getRef(DataTable.class, "DataTableID");
	}

	public ScriptDevice[] getScriptDevices() {
		return getChildren(ScriptDevice.class, "ScriptID");
	}

	public ScriptElement[] getScriptElements() {
		return getChildren(ScriptElement.class, "ScriptID");
	}

	/**
	 * @return a new DataTable of this Script, created by the current transaction
	 */
	public DataTable newDataTable() {
		return newChild(DataTable.class);
	}
}
