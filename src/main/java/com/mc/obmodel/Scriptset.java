/*
 * Read-only view of a script set. It points to script versions (latest and checked out) and to its
 * project, folders, test environment and resource instance, each through getRef on a named ID
 * field.
 */
package com.mc.obmodel;

import java.util.List;

/**
 * A script with its versions; also a test suite.
 */
public class Scriptset extends DataObject {

	public int getID() {
		return getInt("ID");
	}

	public String getName() {
		return getString("Name");
	}

	public int getProjectID() {
		return getInt("ProjectID");
	}

	public Project getProject() {
		return getRef(Project.class, "ProjectID");
	}

	/**
	 * LatestScriptID and CheckedOutScriptID are separate links, so the latest and checked-out
	 * versions can be different Script records.
	 */
	public Script getLatestScript() {
		return getRef(Script.class, "LatestScriptID");
	}

	public boolean getIsCheckedOut() {
		return getBoolean("IsCheckedOut");
	}

	public Muser getCheckedOutMuser() {
		return getRef(Muser.class, "CheckedOutMuserID");
	}

	public Script getCheckedOutScript() {
		return getRef(Script.class, "CheckedOutScriptID");
	}

	public boolean getIsRecordplaybackScript() {
		return getBoolean("IsRecordplaybackScript");
	}

	public boolean getIsTestsuite() {
		return getBoolean("IsTestsuite");
	}

	public ResourceInstance getResourceInstance() {
		return getRef(ResourceInstance.class, "ResourceInstanceID");
	}

	public TestEnvironment getTestEnvironment() {
		return getRef(TestEnvironment.class, "TestEnvironmentID");
	}

	public ScriptFolder getScriptFolder() {
		return getRef(ScriptFolder.class, "ScriptFolderID");
	}

	public TestsuiteFolder getTestsuiteFolder() {
		return getRef(TestsuiteFolder.class, "TestsuiteFolderID");
	}

	/**
	 * Suite members are the TestsuiteScript children whose TestsuiteID field, rather than a
	 * ScriptsetID field, refers to this set, and they are returned as a List.
	 */
	public List<TestsuiteScript> getTestsuiteTestsuiteScripts() {
		return getChildList(TestsuiteScript.class, "TestsuiteID");
	}
}
