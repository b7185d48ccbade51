/*
 * Read-only view of one script entry in a suite: its sequence and slot numbers, the script set and
 * resource bundle it references, and its outgoing links keyed by TestsuiteScriptID.
 */
package com.mc.obmodel;

import java.util.List;

/**
 * A script of a test suite.
 */
public class TestsuiteScript extends DataObject {

	public int getID() {
		return getInt("ID");
	}

	public int getScriptSequence() {
		return getInt("ScriptSequence");
	}

	public int getSlotNum() {
		return getInt("SlotNum");
	}

	public Scriptset getScriptScriptset() {
		return getRef(Scriptset.class, "ScriptScriptsetID");
	}

	public ResourceBundle getResourceBundle() {
		return getRef(ResourceBundle.class, "ResourceBundleID");
	}

	public List<TestsuiteScriptLink> getTestsuiteScriptLinks() {
		return getChildList(TestsuiteScriptLink.class, "TestsuiteScriptID");
	}
}
