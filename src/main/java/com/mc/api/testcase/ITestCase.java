/*
 * Marks a script as a test case that can report a GUID.
 */
package com.mc.api.testcase;

import com.mc.api.script.IScript;

public interface ITestCase extends IScript {
	
	public String getGuid();

}
