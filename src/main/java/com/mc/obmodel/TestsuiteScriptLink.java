package com.mc.obmodel;

/**
 * A link from a script of a test suite to the next, by return code.
 */
public class TestsuiteScriptLink extends DataObject {

	public String getScriptReturnCode() {
		return getString("ScriptReturnCode");
	}

	public boolean getIsFail() {
		return getBoolean("IsFail");
	}

	public int getTimesToTry() {
		return getInt("TimesToTry");
	}

	public int getTargetTestsuiteScriptWID() {
		return getInt("TargetTestsuiteScriptWID");
	}

	public int getResourceBundleSlotnum() {
		return getInt("ResourceBundleSlotnum");
	}

	public ResourceBundle getResourceBundle() {
		return getRef(ResourceBundle.class, "ResourceBundleID");
	}
}
