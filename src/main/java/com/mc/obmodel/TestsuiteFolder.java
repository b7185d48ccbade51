/*
 * Reads a folder's name and its enclosing folder through TestsuiteFolderID.
 */
package com.mc.obmodel;

/**
 * A folder of test suites.
 */
public class TestsuiteFolder extends DataObject {

	public String getName() {
		return getString("Name");
	}

	public TestsuiteFolder getTestsuiteFolder() {
		return getRef(TestsuiteFolder.class, "TestsuiteFolderID");
	}
}
