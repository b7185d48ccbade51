/*
 * Contract for a script entity in a test suite pass. It exposes the entity's identity and
 * sequence, its macro details, and per-return-code answers: the final action, the jump target and
 * the cleanup macro.
 */
package com.mc.test.testsuite.model;

import java.util.Map;

import com.mc.test.testsuite.model.AbstractTestSuitePass.AbstractTestSuiteScriptEntity.AbstractTestSuiteScriptLink;
import com.mc.test.testsuite.model.AbstractTestSuitePass.ReturnCode;

public interface ITestSuiteScriptEntity {

	public boolean isMacro();
	public int getCleanupMacroID(String returnCode);
	public String getCleanupMacroName(String returnCode);
	public int getCleanupMacroScriptID(String returnCode);
	public int getCleanupMacroScriptSlotNum(String returnCode);
	public ReturnCode getFinalAction(String returnCode);
	public int getTestSuiteScriptID();
	public int getResourceBundleID();
	public String getMacroName();
	public int getMacroScriptSlotNum();
	public int getScriptID();
	public String getScriptName();
	public int getScriptSequence();
	public ITestSuiteScriptEntity getTargetTestSuiteScript(String returnCode);
	public Map<String, AbstractTestSuiteScriptLink> getTestSuiteScriptLinkList();
	/**
	 * The one-argument form consumes a retry; passing false here only previews the target.
	 */
	public abstract ITestSuiteScriptEntity getTargetTestSuiteScript(String returnCode, boolean decrementTimesToTry);	
}
