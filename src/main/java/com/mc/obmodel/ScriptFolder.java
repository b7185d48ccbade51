/*
 * Folder record whose getScriptFolder resolves another ScriptFolder through the ScriptFolderID
 * field, which lets folders nest.
 */
package com.mc.obmodel;

/**
 * A folder of scripts.
 */
public class ScriptFolder extends DataObject {

	public String getName() {
		return getString("Name");
	}

	public ScriptFolder getScriptFolder() {
		return getRef(ScriptFolder.class, "ScriptFolderID");
	}
}
